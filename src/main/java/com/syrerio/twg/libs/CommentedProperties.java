package com.syrerio.twg.libs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties that write a comment block before each key that has one (addKeyComment). The
 * comment is written as given, so it holds its own '#' marks and line ends.
 */
public class CommentedProperties extends Properties
{
  private final Hashtable comments = new Hashtable();

  public void addKeyComment(String key, String comment)
  {
    comments.put(key, comment);
  }

  /** Writes the header, the date, then each key (sorted) after its comment, in ISO-8859-1. */
  public synchronized void store(OutputStream out, String header) throws IOException
  {
    Writer w = new OutputStreamWriter(out, "ISO-8859-1");
    String nl = System.getProperty("line.separator");
    if (header != null)
      w.write("#" + header + nl);
    w.write("#" + new Date() + nl);
    for (Iterator it = new TreeSet(keySet()).iterator(); it.hasNext();)
    {
      String key = (String) it.next();
      String comment = (String) comments.get(key);
      if (comment != null)
      {
        w.write(comment);
        if (!comment.endsWith("\n"))
          w.write(nl);
      }
      // one-entry Properties give the escaped "key=value" line (after their date line)
      Properties one = new Properties();
      one.setProperty(key, getProperty(key));
      java.io.ByteArrayOutputStream bs = new java.io.ByteArrayOutputStream();
      one.store(bs, null);
      String s = bs.toString("ISO-8859-1");
      w.write(s.substring(s.indexOf('\n') + 1));
    }
    w.flush();
  }
}
