package com.syrerio.twg.filetransfer.agent;

import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/** Builds FileBase commands and reads their answers. */
class FTTestSupport
{
  /** A command to dest; String is CompUnicode, Integer ULONG, Short USHORT, Long Long64, byte[] as is. */
  static Command cmd(String dest, int code, Object... parms)
  {
    Command c = new Command(code);
    c.SetDestinationAddress(dest);
    c.SetTimeOut(20000);
    for (Object p : parms)
    {
      byte[] b;
      if (p instanceof String)
      {
        b = new byte[IntelByteBuffer.GetCompUnicodeLength((String) p)];
        IntelByteBuffer.WriteCompUnicode(b, (String) p, 0);
      }
      else if (p instanceof Integer)
        IntelByteBuffer.WriteULONG(b = new byte[4], ((Integer) p).longValue(), 0);
      else if (p instanceof Short)
        IntelByteBuffer.WriteUSHORT(b = new byte[2], ((Short) p).intValue(), 0);
      else if (p instanceof Long)
        IntelByteBuffer.WriteLong64(b = new byte[8], ((Long) p).longValue(), 0);
      else
        b = (byte[]) p;
      c.AttachInputParm(b);
    }
    return c;
  }

  static Command send(ServiceNode from, Command c) throws Exception
  {
    if (!from.SendCommand(c))
      throw new AssertionError("not answered: " + c);
    return c;
  }

  static String str(Command c, int i)
  {
    return IntelByteBuffer.ReadCompUnicode(c.OutputParm(i), 0);
  }

  static long ulong(Command c, int i)
  {
    return IntelByteBuffer.ReadULONG(c.OutputParm(i), 0);
  }

  static byte[] random(int n, long seed)
  {
    byte[] b = new byte[n];
    new Random(seed).nextBytes(b);
    return b;
  }

  static File write(File f, byte[] data) throws Exception
  {
    Files.write(f.toPath(), data);
    return f;
  }

  /** The 11-byte date record of a GMT time (seconds precision). */
  static byte[] dateRecord(long millis)
  {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    cal.setTimeInMillis(millis);
    IntelByteBuffer b = new IntelByteBuffer(11);
    b.WriteUCHAR(cal.get(Calendar.HOUR_OF_DAY));
    b.WriteUCHAR(cal.get(Calendar.MINUTE));
    b.WriteUCHAR(cal.get(Calendar.SECOND));
    b.WriteUCHAR(0);
    b.WriteUCHAR(cal.get(Calendar.DATE));
    b.WriteUCHAR(cal.get(Calendar.MONTH) + 1);
    b.WriteUSHORT(cal.get(Calendar.YEAR));
    b.WriteSHORT(0);
    b.WriteUCHAR(0);
    return b.GetBuffer();
  }

  /** The GMT time that a date record holds, in ms. */
  static long recordTime(byte[] r)
  {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    cal.clear();
    cal.set(IntelByteBuffer.ReadUSHORT(r, 6), r[5] - 1, r[4], r[0], r[1], r[2]);
    return cal.getTimeInMillis();
  }
}
