package com.syrerio.twg.libs.string;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import com.syrerio.twg.libs.GpUtil;

/** String helpers. */
public class Strings
{
  /** The usual toString form: "ClassName[body]". */
  public static String forToString(Object obj, String body)
  {
    return GpUtil.forToString(obj, body);
  }

  /** The tokens of s between the delimiter characters (no empty tokens). */
  public static Vector toVector(String s, String delim)
  {
    Vector v = new Vector();
    StringTokenizer st = new StringTokenizer(s, delim);
    while (st.hasMoreTokens())
      v.addElement(st.nextToken());
    return v;
  }

  /** The elements of v joined with delim. */
  public static String getVector(Vector v, String delim)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < v.size(); i++)
    {
      if (i > 0)
        sb.append(delim);
      sb.append(v.elementAt(i));
    }
    return sb.toString();
  }

  /** The part of s before the first delim, or s when delim is not in it. */
  public static String trimFrom(String s, String delim)
  {
    int i = s.indexOf(delim);
    return (i < 0) ? s : s.substring(0, i);
  }

  /** s without the prefix (repeated) it starts with. */
  public static String trimLeading(String s, String prefix)
  {
    while (prefix.length() > 0 && s.startsWith(prefix))
      s = s.substring(prefix.length());
    return s;
  }

  /** prefix + suffixes[i], for each i. */
  public static String[] appendTo(String prefix, String[] suffixes)
  {
    String[] r = new String[suffixes.length];
    for (int i = 0; i < suffixes.length; i++)
      r[i] = prefix + suffixes[i];
    return r;
  }

  /** The stack of the current thread. */
  public static String getStackTrace()
  {
    return getStackTrace(new Throwable("stack"));
  }

  public static String getStackTrace(Throwable t)
  {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
}
