package com.syrerio.twg.monitor;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * An attribute path: a list of level names.
 * <p>
 * Layout (little-endian): int32 size of the whole record, int32 level count, then each level as a
 * compressed-Unicode string.
 */
public class TWGMonAttributePath {

  private String[] iLevels;

  public TWGMonAttributePath(String[] aLevels) {
    iLevels = aLevels.clone();
  }

  /**
   * Reads a path at the buffer's offset and moves the offset past it.
   */
  public TWGMonAttributePath(IntelByteBuffer aBuf) {
    aBuf.ReadLONG();
    iLevels = new String[aBuf.ReadLONG()];
    for (int i = 0; i < iLevels.length; i++)
      iLevels[i] = aBuf.ReadCompUnicode();
  }

  public String[] getPathText() {
    return iLevels.clone();
  }

  public int getPathLevels() {
    return iLevels.length;
  }

  public String getPathAtLevel(int aLevel) {
    return iLevels[aLevel];
  }

  /**
   * @return true when aPath is a leading part of this path, shorter than it
   */
  public boolean containsPath(TWGMonAttributePath aPath) {
    if (aPath.iLevels.length >= iLevels.length)
      return false;
    for (int i = 0; i < aPath.iLevels.length; i++)
      if (!iLevels[i].equals(aPath.iLevels[i]))
        return false;
    return true;
  }

  public int getIntelByteBufferSize() {
    int aSize = 8;
    for (int i = 0; i < iLevels.length; i++)
      aSize += IntelByteBuffer.GetCompUnicodeLength(iLevels[i]);
    return aSize;
  }

  /**
   * Writes the path at the buffer's offset and moves the offset past it.
   */
  public IntelByteBuffer writeIntelByteBuffer(IntelByteBuffer aBuf) {
    aBuf.WriteLONG(getIntelByteBufferSize());
    aBuf.WriteLONG(iLevels.length);
    for (int i = 0; i < iLevels.length; i++)
      aBuf.WriteCompUnicode(iLevels[i]);
    return aBuf;
  }

  public boolean equals(Object anObj) {
    return anObj instanceof TWGMonAttributePath
        && java.util.Arrays.equals(iLevels, ((TWGMonAttributePath) anObj).iLevels);
  }

  public int hashCode() {
    return java.util.Arrays.hashCode(iLevels);
  }

  public String toString() {
    StringBuffer aResult = new StringBuffer();
    for (int i = 0; i < iLevels.length; i++)
      aResult.append('[').append(iLevels[i]).append(']');
    return aResult.toString();
  }
}
