package com.syrerio.twg.monitor.BsmnSubSys;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * The count of the parms that follow it.
 * <p>
 * Layout (little-endian, 9 bytes): int32 size, byte version 1, int32 item count.
 */
public class TWGMonBsmnParmList {

  public static final int SIZE = 9;

  private int iItemCount;

  public TWGMonBsmnParmList(int anItemCount) {
    iItemCount = anItemCount;
  }

  public TWGMonBsmnParmList(IntelByteBuffer aBuf) {
    aBuf.ReadLONG();
    aBuf.ReadCHAR();
    iItemCount = aBuf.ReadLONG();
  }

  public int getItemCount() {
    return iItemCount;
  }

  public IntelByteBuffer getIntelByteBuffer() {
    IntelByteBuffer aBuf = new IntelByteBuffer(SIZE);
    aBuf.WriteLONG(SIZE);
    aBuf.WriteCHAR(1);
    aBuf.WriteLONG(iItemCount);
    return aBuf;
  }

  public String toString() {
    return "TWGMonBsmnParmList[items=" + iItemCount + "]";
  }
}
