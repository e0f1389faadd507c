package com.syrerio.twg.libs;

/**
 * Little-endian ("Intel" byte order) reader and writer over a byte array with a cursor, plus
 * static helpers on raw arrays.
 *
 * Reads and writes without an offset work at the cursor and advance it; those with an offset
 * work at that absolute index and leave the cursor alone. Reads past the end throw
 * ArrayIndexOutOfBoundsException.
 *
 * String forms:
 * - ASCIIZ: one byte per character (ISO-8859-1), then a NUL.
 * - UTF-8: the UTF-8 bytes only, no length and no terminator (the parm length bounds it).
 * - CompUnicode ("compressed Unicode"): each character in one byte if it is 0x01-0x7F, in two
 *   bytes if it is 0x00 or 0x80-0x7FF, in three bytes otherwise (the modified UTF-8 form, so
 *   the encoding never holds a NUL), followed by a NUL. ASCII text takes its length + 1 bytes.
 *   CompUnicodeString holds the same form.
 */
public class IntelByteBuffer
{
  private byte[] buf;
  private int offset;

  public IntelByteBuffer(int size)
  {
    buf = new byte[size];
  }

  public IntelByteBuffer(byte[] b)
  {
    buf = b;
  }

  /** The backing array itself, full length. */
  public byte[] GetBuffer()
  {
    return buf;
  }

  public void SetBuffer(byte[] b)
  {
    buf = b;
  }

  public int GetOffset()
  {
    return offset;
  }

  public void SetOffset(int off)
  {
    offset = off;
  }

  // ---------------------------------------------------------------- instance reads

  public byte ReadCHAR()
  {
    return buf[offset++];
  }

  public short ReadUCHAR()
  {
    return (short) (buf[offset++] & 0xff);
  }

  public short ReadSHORT()
  {
    short v = (short) ReadUSHORT(buf, offset);
    offset += 2;
    return v;
  }

  public int ReadUSHORT()
  {
    int v = ReadUSHORT(buf, offset);
    offset += 2;
    return v;
  }

  public int ReadUSHORT(int off)
  {
    return ReadUSHORT(buf, off);
  }

  public int ReadLONG()
  {
    int v = ReadLONG(buf, offset);
    offset += 4;
    return v;
  }

  public int ReadLONG(int off)
  {
    return ReadLONG(buf, off);
  }

  public long ReadULONG()
  {
    long v = ReadULONG(buf, offset);
    offset += 4;
    return v;
  }

  public long ReadULONG(int off)
  {
    return ReadULONG(buf, off);
  }

  public long ReadLong64()
  {
    long v = ReadLong64(buf, offset);
    offset += 8;
    return v;
  }

  public long ReadLong64(int off)
  {
    return ReadLong64(buf, off);
  }

  public double ReadDouble()
  {
    return Double.longBitsToDouble(ReadLong64());
  }

  public byte[] ReadCHARArray(int len)
  {
    byte[] b = ReadCHARArray(offset, len);
    offset += len;
    return b;
  }

  public byte[] ReadCHARArray(int off, int len)
  {
    if (off + len > buf.length)
      throw new ArrayIndexOutOfBoundsException(off + len);
    byte[] b = new byte[len];
    System.arraycopy(buf, off, b, 0, len);
    return b;
  }

  public String ReadASCIIZ()
  {
    String s = ReadASCIIZ(buf, offset);
    offset += GetASCIIZLength(s);
    return s;
  }

  public String ReadCompUnicode()
  {
    int[] end = new int[1];
    String s = decodeCompUnicode(buf, offset, end);
    offset = end[0];
    return s;
  }

  public String ReadCompUnicode(int off)
  {
    return ReadCompUnicode(buf, off);
  }

  // ---------------------------------------------------------------- instance writes

  public void WriteCHAR(int v)
  {
    buf[offset++] = (byte) v;
  }

  public void WriteUCHAR(int v)
  {
    buf[offset++] = (byte) v;
  }

  public void WriteUCHAR(int v, int off)
  {
    buf[off] = (byte) v;
  }

  public void WriteSHORT(int v)
  {
    offset = WriteUSHORT(buf, v, offset);
  }

  public void WriteUSHORT(int v)
  {
    offset = WriteUSHORT(buf, v, offset);
  }

  public void WriteUSHORT(int v, int off)
  {
    WriteUSHORT(buf, v, off);
  }

  public void WriteLONG(int v)
  {
    offset = WriteLONG(buf, v, offset);
  }

  public void WriteLONG(int v, int off)
  {
    WriteLONG(buf, v, off);
  }

  public void WriteULONG(long v)
  {
    offset = WriteULONG(buf, v, offset);
  }

  public void WriteULONG(long v, int off)
  {
    WriteULONG(buf, v, off);
  }

  public void WriteLong64(long v)
  {
    offset = WriteLong64(buf, v, offset);
  }

  public void WriteLong64(long v, int off)
  {
    WriteLong64(buf, v, off);
  }

  public void WriteDouble(double v)
  {
    WriteLong64(Double.doubleToLongBits(v));
  }

  public void WriteFloat(float v)
  {
    WriteLONG(Float.floatToIntBits(v));
  }

  public void WriteCHARArray(byte[] b)
  {
    WriteCHARArray(b, 0, b.length);
  }

  public void WriteCHARArray(byte[] b, int off, int len)
  {
    System.arraycopy(b, off, buf, offset, len);
    offset += len;
  }

  public void WriteASCIIZ(String s)
  {
    offset = WriteASCIIZ(buf, s, offset);
  }

  public void WriteUTF8(String s)
  {
    offset = WriteUTF8(buf, s, offset);
  }

  public void WriteCompUnicode(String s)
  {
    offset = WriteCompUnicode(buf, s, offset);
  }

  public void WriteCompUnicode(String s, int off)
  {
    WriteCompUnicode(buf, s, off);
  }

  // ---------------------------------------------------------------- static reads

  public static short ReadUCHAR(byte[] b, int off)
  {
    return (short) (b[off] & 0xff);
  }

  public static int ReadUSHORT(byte[] b, int off)
  {
    return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
  }

  public static int ReadLONG(byte[] b, int off)
  {
    return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16)
      | ((b[off + 3] & 0xff) << 24);
  }

  public static long ReadULONG(byte[] b, int off)
  {
    return ReadLONG(b, off) & 0xffffffffL;
  }

  public static long ReadLong64(byte[] b, int off)
  {
    return ReadULONG(b, off) | ((long) ReadLONG(b, off + 4) << 32);
  }

  /** Characters up to the NUL (or the end of the array), one byte each. */
  public static String ReadASCIIZ(byte[] b, int off)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = off; i < b.length && b[i] != 0; i++)
      sb.append((char) (b[i] & 0xff));
    return sb.toString();
  }

  /** UTF-8 text from off up to the end of the array (or a NUL). */
  public static String ReadUTF8(byte[] b, int off)
  {
    int end = off;
    while (end < b.length && b[end] != 0)
      end++;
    return new String(b, off, end - off, java.nio.charset.StandardCharsets.UTF_8);
  }

  public static String ReadCompUnicode(byte[] b, int off)
  {
    return decodeCompUnicode(b, off, new int[1]);
  }

  // ---------------------------------------------------------------- static writes (return the offset after the write)

  public static int WriteUSHORT(byte[] b, int v, int off)
  {
    b[off] = (byte) v;
    b[off + 1] = (byte) (v >> 8);
    return off + 2;
  }

  public static int WriteLONG(byte[] b, int v, int off)
  {
    b[off] = (byte) v;
    b[off + 1] = (byte) (v >> 8);
    b[off + 2] = (byte) (v >> 16);
    b[off + 3] = (byte) (v >> 24);
    return off + 4;
  }

  public static int WriteULONG(byte[] b, long v, int off)
  {
    return WriteLONG(b, (int) v, off);
  }

  public static int WriteLong64(byte[] b, long v, int off)
  {
    WriteLONG(b, (int) v, off);
    return WriteLONG(b, (int) (v >> 32), off + 4);
  }

  public static int WriteLONGArray(byte[] b, int[] v, int off)
  {
    for (int i = 0; i < v.length; i++)
      off = WriteLONG(b, v[i], off);
    return off;
  }

  public static int WriteASCIIZ(byte[] b, String s, int off)
  {
    for (int i = 0; i < s.length(); i++)
      b[off++] = (byte) s.charAt(i);
    b[off++] = 0;
    return off;
  }

  public static int WriteUTF8(byte[] b, String s, int off)
  {
    if (s == null)
      return off;
    byte[] u = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    System.arraycopy(u, 0, b, off, u.length);
    return off + u.length;
  }

  public static int WriteCompUnicode(byte[] b, String s, int off)
  {
    if (s != null)
    {
      for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        if (c >= 0x01 && c <= 0x7f)
          b[off++] = (byte) c;
        else if (c <= 0x7ff)
        {
          b[off++] = (byte) (0xc0 | (c >> 6));
          b[off++] = (byte) (0x80 | (c & 0x3f));
        }
        else
        {
          b[off++] = (byte) (0xe0 | (c >> 12));
          b[off++] = (byte) (0x80 | ((c >> 6) & 0x3f));
          b[off++] = (byte) (0x80 | (c & 0x3f));
        }
      }
    }
    b[off++] = 0;
    return off;
  }

  // ---------------------------------------------------------------- lengths and dumps

  /** Bytes of the ASCIIZ form, NUL included. */
  public static int GetASCIIZLength(String s)
  {
    return s.length() + 1;
  }

  public static int GetUTF8Length(String s)
  {
    return (s == null) ? 0 : s.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
  }

  /** Bytes of the CompUnicode form, NUL included (a null string is written as ""). */
  public static int GetCompUnicodeLength(String s)
  {
    int len = 1;
    if (s != null)
    {
      for (int i = 0; i < s.length(); i++)
      {
        char c = s.charAt(i);
        len += (c >= 0x01 && c <= 0x7f) ? 1 : (c <= 0x7ff) ? 2 : 3;
      }
    }
    return len;
  }

  /** Hex dump of b, two digits per byte. */
  public static String BytesToString(byte[] b)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < b.length; i++)
    {
      sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
      sb.append(Character.forDigit(b[i] & 0xf, 16));
    }
    return sb.toString();
  }

  private static String decodeCompUnicode(byte[] b, int off, int[] end)
  {
    StringBuffer sb = new StringBuffer();
    int c;
    while ((c = b[off++] & 0xff) != 0)
    {
      if (c < 0x80)
        sb.append((char) c);
      else if (c < 0xe0)
        sb.append((char) (((c & 0x1f) << 6) | (b[off++] & 0x3f)));
      else
      {
        sb.append((char) (((c & 0x0f) << 12) | ((b[off] & 0x3f) << 6) | (b[off + 1] & 0x3f)));
        off += 2;
      }
    }
    end[0] = off;
    return sb.toString();
  }
}
