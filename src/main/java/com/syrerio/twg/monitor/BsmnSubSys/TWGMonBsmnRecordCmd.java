package com.syrerio.twg.monitor.BsmnSubSys;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * A recording request: the client handle and a time in milliseconds (the start of the range asked
 * for, or the agent's time in a reply), with its return code.
 * <p>
 * Layout (little-endian, 21 bytes): int32 size, byte version 1, int32 rc, int32 client handle,
 * int64 time in milliseconds.
 */
public class TWGMonBsmnRecordCmd {

  public static final int SIZE = 21;

  private int iRc;
  private int iClientHandle;
  private long iTime;

  public TWGMonBsmnRecordCmd(IntelByteBuffer aBuf) {
    aBuf.ReadLONG();
    aBuf.ReadCHAR();
    iRc = aBuf.ReadLONG();
    iClientHandle = aBuf.ReadLONG();
    iTime = aBuf.ReadLong64();
  }

  public int getClientHandle() {
    return iClientHandle;
  }

  public long getTimeInMsecs() {
    return iTime;
  }

  public void setTimeStamp(long aTimeMs) {
    iTime = aTimeMs;
  }

  public void setRC(int aRc) {
    iRc = aRc;
  }

  public IntelByteBuffer getIntelByteBuffer() {
    IntelByteBuffer aBuf = new IntelByteBuffer(SIZE);
    aBuf.WriteLONG(SIZE);
    aBuf.WriteCHAR(1);
    aBuf.WriteLONG(iRc);
    aBuf.WriteLONG(iClientHandle);
    aBuf.WriteLong64(iTime);
    return aBuf;
  }
}
