package com.syrerio.twg.libs.container;

/**
 * A holder of one value.
 */
public class Value {

  private Object iValue;

  public Value() {
  }

  public Value(Object anObj) {
    iValue = anObj;
  }

  public Object getValue() {
    return iValue;
  }

  public void setValue(Object anObj) {
    iValue = anObj;
  }

  public String toString() {
    return "Value[" + iValue + "]";
  }
}
