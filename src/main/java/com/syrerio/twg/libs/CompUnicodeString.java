package com.syrerio.twg.libs;

/**
 * The compressed-Unicode string form (see IntelByteBuffer, which reads and writes it).
 */
public class CompUnicodeString
{
  /** Bytes of the encoded form, NUL included; the same as IntelByteBuffer.GetCompUnicodeLength. */
  public static int GetEncodedLength(String s)
  {
    return IntelByteBuffer.GetCompUnicodeLength(s);
  }
}
