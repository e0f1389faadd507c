package com.syrerio.twg.libs.container;

import java.util.Observable;

/**
 * A value whose observers are told of each new value, with an argument.
 */
public class ObservableValue extends Observable {

  private Object iValue;

  public ObservableValue() {
  }

  public ObservableValue(Object aValue) {
    iValue = aValue;
  }

  public Object getValue() {
    return iValue;
  }

  /**
   * Sets the value and notifies the observers with the given argument.
   */
  public void setValue(Object aValue, Object anArg) {
    synchronized (this) {
      iValue = aValue;
      setChanged();
    }
    notifyObservers(anArg);
  }

  public boolean equals(Object anObj) {
    if (!(anObj instanceof ObservableValue))
      return false;
    Object aValue = ((ObservableValue) anObj).getValue();
    return iValue == null ? aValue == null : iValue.equals(aValue);
  }

  public int hashCode() {
    return iValue == null ? 0 : iValue.hashCode();
  }
}
