package com.syrerio.twg.libs;

/**
 * A value with a count of the references held on it.
 */
public class RcObject {

  private Object iValue;
  private long iCount;

  public RcObject(Object aValue) {
    iValue = aValue;
  }

  public Object getValue() {
    return iValue;
  }

  public void setValue(Object aValue) {
    iValue = aValue;
  }

  public long getCount() {
    return iCount;
  }

  long addRef() {
    return ++iCount;
  }

  long release() {
    return --iCount;
  }

  public String toString() {
    return "RcObject[count=" + iCount + " value=" + iValue + "]";
  }
}
