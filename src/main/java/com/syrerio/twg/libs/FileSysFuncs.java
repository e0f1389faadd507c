package com.syrerio.twg.libs;

import java.io.File;

/**
 * File system queries: the DOS attribute bits of a file (0x01 read-only, 0x02 hidden,
 * 0x10 directory), 0 when it does not exist.
 */
public class FileSysFuncs
{
   public static long getFileAttributes(String path)
   {
      File f = new File(path);
      if (!f.exists())
         return 0;
      long attrs = 0;
      if (!f.canWrite())
         attrs |= 0x01;
      if (f.isHidden())
         attrs |= 0x02;
      if (f.isDirectory())
         attrs |= 0x10;
      return attrs;
   }
}
