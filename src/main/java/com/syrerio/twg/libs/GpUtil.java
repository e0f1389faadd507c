package com.syrerio.twg.libs;

/** General helpers. */
public class GpUtil
{
  /** The current time in milliseconds. */
  public static long now()
  {
    return System.currentTimeMillis();
  }

  /** The usual toString form: "ClassName[body]". */
  public static String forToString(Object obj, String body)
  {
    return getClassNameOnly(obj) + "[" + body + "]";
  }

  /** The class name of obj without its package. */
  public static String getClassNameOnly(Object obj)
  {
    String n = obj.getClass().getName();
    return n.substring(n.lastIndexOf('.') + 1);
  }

  /** The part of s before the last delim, or s when delim is not in it. */
  public static String trimFromLast(String s, String delim)
  {
    int i = s.lastIndexOf(delim);
    return (i < 0) ? s : s.substring(0, i);
  }

  /** The characters of s as hex, four digits each, separated by blanks. */
  public static String hexDump(String s)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
    {
      String h = Integer.toHexString(s.charAt(i));
      if (i > 0)
        sb.append(' ');
      sb.append("0000".substring(h.length())).append(h);
    }
    return sb.toString();
  }

  /** Loads the properties file f into props. */
  public static void loadProperties(java.util.Properties props, java.io.File f) throws java.io.IOException
  {
    java.io.InputStream in = new java.io.FileInputStream(f);
    try
    {
      props.load(in);
    }
    finally
    {
      in.close();
    }
  }
}
