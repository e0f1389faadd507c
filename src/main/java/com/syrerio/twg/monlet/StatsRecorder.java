package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.container.CircularBuffer;
import com.syrerio.twg.libs.container.Value;
import com.syrerio.twg.libs.container.ValueRefresher;

// Purpose:
//   To house a single attribute that records Stats
//
// Responsibilities:
//   Maintains a limited history of a single attribute
//
// Collaborations:
// This class implements the ValueRefresher interface and keeps
// the recorded stats in a CircularBuffer.

public class StatsRecorder extends CircularBuffer implements ValueRefresher {

  private Object iValue;

  public Object getValue() { return iValue; }
  public void setValue(Object anObj) { iValue = anObj; }


  /**
   * Records the current value
   */
  public void refresh() {
    refresh((Stat)iValue);
  }


  /**
   * @param aStat The object containing the value to be saved for historical purposes
   */
  public void refresh(Stat aStat) {
    if(RasAdapter.isHighAlone())
      RasAdapter.debugHAlone(this, "refresh", aStat + "");
    push(new MinStat(aStat.getValue(), aStat.getTimeStamp(),
                     ((RawStat) aStat.getStat()).getReturnCode()));
  }


  /**
   * Inner class to hold customized value, implemented just like value
   * bean in other cases, except the return code field is also needed
   */
  public class MinStat extends Value {
    int iRc;
    long iTimeStamp;

    MinStat(Object anObj, long aTimeStamp, int iRcCode) {
      super(anObj);
      iTimeStamp = aTimeStamp;
      iRc = iRcCode;
    }

    /**
     * @return The return code
     */
    public int getRc() { return iRc; }

    /**
     * @return The time stamp
     */
    public long getTimeStamp() { return iTimeStamp; }
  }


  /**
   * @param aSize Number of elements in the underlying history queue
   */
  StatsRecorder(int aSize) {
    super(aSize);
  }


  /**
   * @param aStart The earliest time
   * @param aStop The latest time
   * @return Objects within the time range
   */
  Object[] getTimeRange(long aStart, long aStop) {
    RasAdapter ra = RasAdapter.entryH(this, "getTimeRange", "get recorded objects in a given time range");

    // Calculate
    Object[] anArray = super.get();
    MinStat[] aMinStat = new MinStat[anArray.length];

    for (int i = 0; i < anArray.length; i++) {
      aMinStat[i] = (MinStat) anArray[i];
    }

    int startIndex = findStartIndex(aMinStat, aStart);
    if (startIndex == -1) {
      return null;
    }

    int stopIndex = findStopIndex(aMinStat, aStop);
    if (stopIndex == -1) {
      return null;
    }

    Object[] results = new Object[stopIndex - startIndex + 1];

    for (int i = startIndex, j = 0; i <= stopIndex; i++, j++) {
      results[j] = aMinStat[i];
    }

    // Clean up
    ra.exitH();
    return results;
  }


  /**
   * Finds the index into the array of (MinStat) objects, based on first time
   * @param aObjs, the object array
   * @param aStart, the earliest time
   * @return the index, or -1 if failure
   */
  public static int findStartIndex(Object[] aObjs, long aStart) {
    int anIndex = -1;
    RasAdapter ra =
      RasAdapter.entryH("StatsRecorder", "findStartIndex", "find earliest stat");
    if(aObjs != null) {
      for (int i = 0; i < aObjs.length; i++) {
        MinStat aMinStat = (MinStat) aObjs[i];
        long someStartTime = aMinStat.getTimeStamp();
        if (someStartTime >= aStart) {
          anIndex = i;
          break;
        }
      }
    }
    ra.exitH();
    return anIndex;
  }


  /**
   * Finds the last index into the array of (MinStat) objects, based on last time
   * @param aObjs, the object array
   * @param aStop, the latest time
   * @return the index, or -1 if failure
   */
  public static int findStopIndex(Object[] aObjs, long aStop) {
    int anIndex = -1;
    for (int i = aObjs.length - 1; i >= 0; i--) {
      MinStat aMinStat = (MinStat) aObjs[i];
      long someStopTime = aMinStat.getTimeStamp();
      if (someStopTime <= aStop) {
        anIndex = i;
        break;
      }
    }
    return anIndex;
  }


  /**
   * For debugging
   * @return String content
   */
  public String toString() {
    return GpUtil.forToString(this, super.toString() +
                                    "Value="+getValue());
  }
}
