package com.syrerio.twg.libs;

import java.nio.charset.StandardCharsets;

/**
 * An array of strings with a byte form: LONG count, then for each string LONG byte length and
 * its UTF-8 bytes (LONGs are 4-byte little-endian, as IntelByteBuffer writes them).
 */
public class TWGStringArray
{
  private String[] _values = new String[0];

  public TWGStringArray() { }

  public int getLength() { return _values.length; }

  public String getValueAt(int i) { return _values[i]; }

  public String[] getValue() { return _values; }

  public void setValue(String[] v) { _values = v.clone(); }

  public void setValue(String[] v, int start, int len)
  {
    _values = new String[len];
    System.arraycopy(v, start, _values, 0, len);
  }

  public void appendValue(String s)
  {
    String[] n = new String[_values.length + 1];
    System.arraycopy(_values, 0, n, 0, _values.length);
    n[_values.length] = s;
    _values = n;
  }

  /** Keeps the first len strings (0 empties the array). */
  public void setLength(int len)
  {
    String[] n = new String[len];
    System.arraycopy(_values, 0, n, 0, Math.min(len, _values.length));
    _values = n;
  }

  public int writeDataValueLength()
  {
    int len = 4;
    for (int i = 0; i < _values.length; i++)
      len += 4 + bytes(_values[i]).length;
    return len;
  }

  /** Writes the byte form at off; returns the offset after it. */
  public int writeDataValue(byte[] buf, int off)
  {
    off = putLONG(buf, off, _values.length);
    for (int i = 0; i < _values.length; i++) {
      byte[] b = bytes(_values[i]);
      off = putLONG(buf, off, b.length);
      System.arraycopy(b, 0, buf, off, b.length);
      off += b.length;
    }
    return off;
  }

  /** Reads the byte form at off; returns the offset after it. */
  public int readDataValue(byte[] buf, int off)
  {
    int n = getLONG(buf, off);
    off += 4;
    _values = new String[n];
    for (int i = 0; i < n; i++) {
      int len = getLONG(buf, off);
      _values[i] = new String(buf, off + 4, len, StandardCharsets.UTF_8);
      off += 4 + len;
    }
    return off;
  }

  private static byte[] bytes(String s)
  {
    return (s == null) ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
  }

  private static int putLONG(byte[] b, int off, int v)
  {
    for (int i = 0; i < 4; i++)
      b[off + i] = (byte) (v >> (8 * i));
    return off + 4;
  }

  private static int getLONG(byte[] b, int off)
  {
    return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
  }
}
