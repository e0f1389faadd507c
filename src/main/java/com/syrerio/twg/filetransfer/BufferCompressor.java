package com.syrerio.twg.filetransfer;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses the data of a transfer chunk (zlib, java.util.zip). The level is the compression value
 * of the request: 1 (fastest) to 9 (smallest); higher values count as 9.
 */
public class BufferCompressor
{
   private int level = Deflater.DEFAULT_COMPRESSION;

   public void setCompressionLevel(int level)
   {
      this.level = Math.min(level, Deflater.BEST_COMPRESSION);
   }

   public byte[] compress(byte[] in)
   {
      Deflater d = new Deflater(level);
      d.setInput(in);
      d.finish();
      ByteArrayOutputStream out = new ByteArrayOutputStream(in.length / 2 + 64);
      byte[] buf = new byte[8192];
      while (!d.finished())
         out.write(buf, 0, d.deflate(buf));
      d.end();
      return out.toByteArray();
   }

   /**
    * Returns the originalSize bytes that in holds, or null when in is not a compressed buffer of
    * that size.
    */
   public byte[] decompress(byte[] in, int originalSize)
   {
      Inflater inf = new Inflater();
      try
      {
         inf.setInput(in);
         byte[] out = new byte[originalSize + 1];
         int n = 0;
         while (!inf.finished() && n <= originalSize)
         {
            int r = inf.inflate(out, n, out.length - n);
            if (r == 0 && (inf.needsInput() || inf.needsDictionary()))
               break;
            n += r;
         }
         if (n != originalSize || !inf.finished())
            return null;
         return java.util.Arrays.copyOf(out, originalSize);
      }
      catch (DataFormatException e)
      {
         return null;
      }
      finally
      {
         inf.end();
      }
   }
}
