package com.syrerio.twg.monitor.BsmnSubSys;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * Names one threshold of one server: threshold id, creation time (CTAD) and server unique id, with
 * a return code.
 * <p>
 * Layout (little-endian, 29 bytes): int32 size, byte version 1, int32 rc, int32 threshold id,
 * int64 creation time, 8 bytes server unique id.
 */
public class TWGMonBsmnThresholdId {

  public static final int SIZE = 29;

  private int iRc;
  private int iThreshID;
  private long iThreshCTAD;
  private byte[] iServerUID;

  public TWGMonBsmnThresholdId(int aThreshID, long aThreshCTAD, byte[] aServerUID) {
    iThreshID = aThreshID;
    iThreshCTAD = aThreshCTAD;
    iServerUID = uid(aServerUID);
  }

  /**
   * Threshold id 0 and creation time 0 for the server.
   */
  public TWGMonBsmnThresholdId(byte[] aServerUID) {
    this(0, 0L, aServerUID);
  }

  public TWGMonBsmnThresholdId(IntelByteBuffer aBuf) {
    aBuf.ReadLONG();
    aBuf.ReadCHAR();
    iRc = aBuf.ReadLONG();
    iThreshID = aBuf.ReadLONG();
    iThreshCTAD = aBuf.ReadLong64();
    iServerUID = aBuf.ReadCHARArray(8);
  }

  private static byte[] uid(byte[] aServerUID) {
    byte[] aUid = new byte[8];
    System.arraycopy(aServerUID, 0, aUid, 0, Math.min(8, aServerUID.length));
    return aUid;
  }

  public byte[] getServerUID() {
    return iServerUID;
  }

  public int getThreshID() {
    return iThreshID;
  }

  public long getThreshCTAD() {
    return iThreshCTAD;
  }

  public void setRC(int aRc) {
    iRc = aRc;
  }

  public IntelByteBuffer getIntelByteBuffer() {
    IntelByteBuffer aBuf = new IntelByteBuffer(SIZE);
    aBuf.WriteLONG(SIZE);
    aBuf.WriteCHAR(1);
    aBuf.WriteLONG(iRc);
    aBuf.WriteLONG(iThreshID);
    aBuf.WriteLong64(iThreshCTAD);
    aBuf.WriteCHARArray(iServerUID);
    return aBuf;
  }
}
