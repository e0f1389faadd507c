package com.syrerio.twg.monitor.BsmnSubSys;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * A monitor handle with its return code.
 * <p>
 * Layout (little-endian, 13 bytes): int32 size, byte version 1, int32 handle, int32 rc.
 */
public class TWGMonBsmnHandle {

  public static final int SIZE = 13;

  private int iHandle;
  private int iRc;

  /**
   * The empty handle: -1, return code 8 (invalid handle).
   */
  public TWGMonBsmnHandle() {
    this(-1);
    iRc = 8;
  }

  public TWGMonBsmnHandle(int aHandle) {
    iHandle = aHandle;
  }

  public TWGMonBsmnHandle(IntelByteBuffer aBuf) {
    aBuf.ReadLONG();
    aBuf.ReadCHAR();
    iHandle = aBuf.ReadLONG();
    iRc = aBuf.ReadLONG();
  }

  public int getHandleAsInt() {
    return iHandle;
  }

  public int getRC() {
    return iRc;
  }

  public void setRC(int aRc) {
    iRc = aRc;
  }

  public IntelByteBuffer getIntelByteBuffer() {
    IntelByteBuffer aBuf = new IntelByteBuffer(SIZE);
    aBuf.WriteLONG(SIZE);
    aBuf.WriteCHAR(1);
    aBuf.WriteLONG(iHandle);
    aBuf.WriteLONG(iRc);
    return aBuf;
  }

  public String toString() {
    return "TWGMonBsmnHandle[handle=" + iHandle + " rc=" + iRc + "]";
  }
}
