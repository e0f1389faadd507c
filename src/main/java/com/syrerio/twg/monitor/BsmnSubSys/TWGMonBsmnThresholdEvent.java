package com.syrerio.twg.monitor.BsmnSubSys;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * A threshold event sent to the server.
 * <p>
 * Layout (little-endian): int32 size, byte version 1, int32 threshold id, int64 creation time,
 * byte data type, byte alert type, int64 managed object id, int32 group id, int64 actual value,
 * int32 time (epoch seconds the state began), int32 duration (seconds), int32 offset of the value
 * string from the record start (0 = none), then that compressed-Unicode string.
 * <p>
 * Events are compared by identity.
 */
public class TWGMonBsmnThresholdEvent {

  private static final int FIXED_SIZE = 51;

  private int iThreshID;
  private long iThreshCTAD;
  private byte iDataType;
  private byte iAlertType;
  private long iManagedObjID;
  private int iGroupID;
  private long iActualValue;
  private int iTime;
  private int iDuration;
  private String iThreshValueString;

  public TWGMonBsmnThresholdEvent() {
  }

  public TWGMonBsmnThresholdEvent(IntelByteBuffer aBuf) {
    int aStart = aBuf.GetOffset();
    aBuf.ReadLONG();
    aBuf.ReadCHAR();
    iThreshID = aBuf.ReadLONG();
    iThreshCTAD = aBuf.ReadLong64();
    iDataType = aBuf.ReadCHAR();
    iAlertType = aBuf.ReadCHAR();
    iManagedObjID = aBuf.ReadLong64();
    iGroupID = aBuf.ReadLONG();
    iActualValue = aBuf.ReadLong64();
    iTime = aBuf.ReadLONG();
    iDuration = aBuf.ReadLONG();
    int aStrOffset = aBuf.ReadLONG();
    if (aStrOffset != 0)
      iThreshValueString = aBuf.ReadCompUnicode(aStart + aStrOffset);
  }

  public void setThreshID(int anId) { iThreshID = anId; }
  public int getThreshID() { return iThreshID; }
  public void setThreshCTAD(long aCtad) { iThreshCTAD = aCtad; }
  public void setDataType(byte aType) { iDataType = aType; }
  public void setAlertType(byte aType) { iAlertType = aType; }
  public byte getAlertType() { return iAlertType; }
  public void setManagedObjID(long anId) { iManagedObjID = anId; }
  public void setGroupID(int anId) { iGroupID = anId; }
  public void setActualValue(long aValue) { iActualValue = aValue; }
  public void setTime(int aTime) { iTime = aTime; }
  public void setDuration(int aDuration) { iDuration = aDuration; }
  public void setThreshValueString(String aValue) { iThreshValueString = aValue; }

  public IntelByteBuffer getIntelByteBuffer() {
    int aSize = FIXED_SIZE
        + (iThreshValueString == null ? 0 : IntelByteBuffer.GetCompUnicodeLength(iThreshValueString));
    IntelByteBuffer aBuf = new IntelByteBuffer(aSize);
    aBuf.WriteLONG(aSize);
    aBuf.WriteCHAR(1);
    aBuf.WriteLONG(iThreshID);
    aBuf.WriteLong64(iThreshCTAD);
    aBuf.WriteCHAR(iDataType);
    aBuf.WriteCHAR(iAlertType);
    aBuf.WriteLong64(iManagedObjID);
    aBuf.WriteLONG(iGroupID);
    aBuf.WriteLong64(iActualValue);
    aBuf.WriteLONG(iTime);
    aBuf.WriteLONG(iDuration);
    aBuf.WriteLONG(iThreshValueString == null ? 0 : FIXED_SIZE);
    if (iThreshValueString != null)
      aBuf.WriteCompUnicode(iThreshValueString);
    return aBuf;
  }

  public String toString() {
    return "TWGMonBsmnThresholdEvent[id=" + iThreshID + " ctad=" + iThreshCTAD + " dataType=" + iDataType
        + " alertType=" + iAlertType + " moid=" + iManagedObjID + " group=" + iGroupID
        + " value=" + iActualValue + " string=" + iThreshValueString + " time=" + iTime
        + " duration=" + iDuration + "]";
  }
}
