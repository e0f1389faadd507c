package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;

// Purpose:
//   To manage statistical types for which monitoring is provided.
//
// Responsibilities:
//   Holds various specific attributes of stat types.

public class StatType {

  public static final byte UNKNOWN = 0;

  // Various fields associated with a stat type
  int iId;
  byte iType = UNKNOWN;
  String iName = "Unknown";
  boolean iData;
  boolean iCounter;
  boolean iNumber;
  String iFormat;
  String iUnits;


  StatType() {}


  StatType(int anId, String aName, byte aType,
           boolean aData, boolean aCounter, boolean aNumber) {

    this(anId, aName, aType, aData, aCounter, aNumber,
         aNumber ? "%.0f" : "%s", "");
  }


  StatType(int anId, String aName, byte aType,
           boolean aData, boolean aCounter, boolean aNumber,
           String aFormat, String aUnits) {

    iId = anId;
    iName = aName;
    iType = aType;
    iData = aData;
    iCounter = aCounter;
    iNumber = aNumber;
    iFormat = aFormat;
    iUnits = aUnits;
  }


  public int getIdentifier() { return iId; }
  public String getName() { return iName; }
  public byte getType() { return iType; }
  public boolean isData() { return iData; }
  public boolean isCounter() { return iCounter; }
  public boolean isNumber() { return iNumber; }
  public String getFormat() { return iFormat; }
  public String getUnits() { return iUnits; }

  public void setNumeric(boolean aBoolean) {iNumber = aBoolean;}

  // For Debugging
  public String toString() {
    return GpUtil.forToString(this, "Identifier: "+iId+", Name: "+iName+
                              ", Type: "+iType+", Valid data: "+iData+", Counter: "+
                              iCounter+", Number:"+iNumber);
  }
}
