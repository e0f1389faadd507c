package com.syrerio.twg.libs.counter;

/**
 * Extends a raw counter that wraps or restarts into a count that only grows: a reading below the
 * previous one adds the capacity (a wrap) or, with no capacity set, the previous reading (a
 * restart from zero).
 */
public class CountExtender implements Cloneable {

  private long iCapacity;
  private long iBase;
  private long iLast;
  private boolean iFirst = true;

  public CountExtender() {
  }

  public void setValue(long aRaw) {
    if (!iFirst && aRaw < iLast)
      iBase += iCapacity > 0 ? iCapacity : iLast;
    iLast = aRaw;
    iFirst = false;
  }

  public long getValue() {
    return iBase + iLast;
  }

  public void clear() {
    iBase = 0;
    iLast = 0;
    iFirst = true;
  }

  public void setCapacity(long aCapacity) {
    iCapacity = aCapacity;
  }

  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  public String toString() {
    return "CountExtender[value=" + getValue() + " capacity=" + iCapacity + "]";
  }
}
