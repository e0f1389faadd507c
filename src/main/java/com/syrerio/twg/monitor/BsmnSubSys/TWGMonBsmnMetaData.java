package com.syrerio.twg.monitor.BsmnSubSys;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * Describes the data of a monitored attribute.
 * <p>
 * Layout (little-endian): int32 size, byte version 1, int32 rc, int32 native rc, byte data type
 * (1 numeric, 2 string), int32 base pulse (ms), int32 max recorded points, int32 units enum, then
 * the format string and the units label as compressed-Unicode strings.
 */
public class TWGMonBsmnMetaData {

  private static final int FIXED_SIZE = 26;

  private int iRc;
  private int iNativeRC;
  private byte iDataType;
  private int iBasePulse;
  private int iMaxRecordedPoints;
  private int iUnitsEnum;
  private String iFormatStr = "";
  private String iUnitsLabel = "";

  public TWGMonBsmnMetaData(int aRc) {
    iRc = aRc;
  }

  public void setNativeRC(int aRc) { iNativeRC = aRc; }
  public byte getDataType() { return iDataType; }
  public void setDataType(byte aType) { iDataType = aType; }
  public void setBasePulse(int aPulse) { iBasePulse = aPulse; }
  public void setMaxRecordedPoints(int aPoints) { iMaxRecordedPoints = aPoints; }
  public void setUnitsEnum(int anEnum) { iUnitsEnum = anEnum; }
  public String getFormatStr() { return iFormatStr; }
  public void setFormatStr(String aFormat) { iFormatStr = aFormat == null ? "" : aFormat; }
  public String getUnitsLabel() { return iUnitsLabel; }
  public void setUnitsLabel(String aLabel) { iUnitsLabel = aLabel == null ? "" : aLabel; }

  public IntelByteBuffer getIntelByteBuffer() {
    int aSize = FIXED_SIZE + IntelByteBuffer.GetCompUnicodeLength(iFormatStr)
        + IntelByteBuffer.GetCompUnicodeLength(iUnitsLabel);
    IntelByteBuffer aBuf = new IntelByteBuffer(aSize);
    aBuf.WriteLONG(aSize);
    aBuf.WriteCHAR(1);
    aBuf.WriteLONG(iRc);
    aBuf.WriteLONG(iNativeRC);
    aBuf.WriteCHAR(iDataType);
    aBuf.WriteLONG(iBasePulse);
    aBuf.WriteLONG(iMaxRecordedPoints);
    aBuf.WriteLONG(iUnitsEnum);
    aBuf.WriteCompUnicode(iFormatStr);
    aBuf.WriteCompUnicode(iUnitsLabel);
    return aBuf;
  }

  public String toString() {
    return "TWGMonBsmnMetaData[rc=" + iRc + " nativeRC=" + iNativeRC + " type=" + iDataType
        + " basePulse=" + iBasePulse + " maxPoints=" + iMaxRecordedPoints + " unitsEnum=" + iUnitsEnum
        + " format=" + iFormatStr + " units=" + iUnitsLabel + "]";
  }
}
