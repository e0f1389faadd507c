package com.syrerio.twg.libs.container;

import java.util.Observable;
import java.util.Observer;

/**
 * A value that copies the value of the ObservableValue it observes.
 */
public class ObservingValue implements Observer {

  private Object iValue;

  public ObservingValue() {
  }

  public Object getValue() {
    return iValue;
  }

  public void setValue(Object aValue) {
    iValue = aValue;
  }

  /**
   * Takes the observed value through the overridable setValue.
   */
  public void update(Observable anObs, Object anArg) {
    setValue(((ObservableValue) anObs).getValue());
  }
}
