package com.syrerio.twg.SoftwarePackageEditor.pkgeditbase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/** CRC32 of the start of a file. */
public class TWGCRC32
{
  /**
   * @return [0] the CRC32 of the first length - blockSize bytes (of none when length is smaller),
   *         [1] the CRC32 of the first length bytes; both -1 when length is negative or the file
   *         is shorter
   */
  public static int[] getPartialFileCRC32(String path, long length, int blockSize) throws IOException
  {
    int[] crcs = { -1, -1 };
    long part = Math.max(0, length - blockSize);
    if (length < 0)
      return crcs;
    CRC32 crc = new CRC32();
    InputStream in = new FileInputStream(path);
    try {
      byte[] buf = new byte[8192];
      long done = 0;
      if (part == 0)
        crcs[0] = (int) crc.getValue();
      while (done < length) {
        int n = in.read(buf, 0, (int) Math.min(buf.length, (done < part ? part : length) - done));
        if (n < 0)
          return new int[] { -1, -1 };
        crc.update(buf, 0, n);
        done += n;
        if (done == part)
          crcs[0] = (int) crc.getValue();
      }
      crcs[1] = (int) crc.getValue();
    }
    finally {
      in.close();
    }
    return crcs;
  }
}
