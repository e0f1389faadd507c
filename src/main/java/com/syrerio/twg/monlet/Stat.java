package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.RefreshSource;
import com.syrerio.twg.libs.Refresher;
import com.syrerio.twg.libs.container.ObservingValue;

import java.util.Observable;

// Identity:
//   Holds a stat value for analysis.
//
//   A Stat instance knows if it is a number or string, the last value and
// when that last value was set. It can also reset itself.
//
// Collaboration:
//   If a Refresher is set, it is refreshed whenever a value is set.

public class Stat extends ObservingValue
  implements CommonConstants, RefreshSource {

  // Byte indicating how the value should be handled
  public static final byte STRING = 0;
  public static final byte NUMBER = 1;

  // To reset values
  public static final byte RESET = 2;

  // Refreshed whenever a value is set
  protected Refresher iRefresher;

  // When this instance was last set
  private long iTimeStamp;

  // Live stats
  private Object iStat;


  // Factory method to provide a single object
  public static NumberStat Make(long aValue) {
    return new NumberStat(aValue);
  }

  public static NumberStat Make(Long aValue) {
    return new NumberStat(aValue);
  }

  public static StringStat Make(String aValue) {
    return new StringStat(aValue);
  }


  // Factory method to provide a single object
  public static Stat Make(byte aType, int aMode, Refresher aRefresher) {
    switch(aMode) {
    case 0:
      return new NumberStat(aRefresher);
    case 1:
      return new IntervalStat(aRefresher);
    case RESET:
      return new NormalStat(aRefresher);
    }
    if(aType == Stat.NUMBER) return new NumberStat(aRefresher);
    return new StringStat(aRefresher);
  }


  // Resets the statistics
  public void reset() {
  }


  // Default constructor
  protected Stat() {;}


  // Constructor, as with all other Stat types
  protected Stat(Refresher aRefresher) {
    setRefresher(aRefresher);
  }


  // To inject the refresher, as is the case with other Stat types
  public void setRefresher(Refresher aRefresher) {
    iRefresher = aRefresher;
  }


  // Sets the live stats
  public void setStat(Object anObject) {
    iStat = anObject;
  }


  // Returns the live stats
  public Object getStat() {
    return iStat;
  }


  // To explicitly set a value, as is done in ObservingValue
  public synchronized void setValue(Object anObject) {
    setValue(anObject, Boolean.FALSE);
  }


  // To explicitly set a value, as is done in ObservingValue
  public synchronized void setValue(Object anObject, Boolean aReset) {
    if(aReset.booleanValue()) {
      reset();
    } else {
      super.setValue(anObject);
      setTimeStamp();
    }
    if(RasAdapter.isHighAlone())
      RasAdapter.debugHAlone(this, "setValue", "Object="+anObject+
                                               " this id=" + MonletUtil.getId(this));
    // Propagate value if Refresher exists
    if(iRefresher != null) iRefresher.refresh();
  }


  // Records when the value was set
  private void setTimeStamp() {
    iTimeStamp = GpUtil.now();
  }


  // Returns the value as stored
  public final Object getRawValue() {
    return getValue();
  }


  // Time stamp of the last set value
  public long getTimeStamp() {
    return iTimeStamp;
  }


  // Encode the attribute type
  byte extractType() {
    if(getValue() instanceof String) return STRING;
    return NUMBER;
  }


  // Copies the time stamp and live stats from another Stat
  public void sync(Stat aStat) {
    // In case the incoming value is null
    if(aStat == null) return;
    synchronized(aStat) {
      iTimeStamp = aStat.getTimeStamp();
      iStat = aStat.getStat();
      RasAdapter.debugAlone(this, "sync", "Stat="+aStat);
    }
  }


//-----------------------------------------------
//
//  Overridden Observation Methods
//
//-----------------------------------------------

  public void update(Observable obj, Object arg) {
    if(((Boolean) arg).booleanValue()) reset();
    super.update(obj, arg);
  }


//-----------------------------------------------
//
//  Transcription
//
//-----------------------------------------------
  // For debugging
  public String toString() {
    return GpUtil.forToString(this, "Value="+getValue()+" TimeStamp="+iTimeStamp+" id="+MonletUtil.getId(this)+
                                    " Live stats="+iStat);
  }
}
