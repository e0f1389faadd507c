package com.syrerio.twg.libs.container;

/**
 * A key with an element.
 */
public class Pair {

  private Object iKey;
  private Object iElement;

  public Pair(Object aKey, Object anElement) {
    iKey = aKey;
    iElement = anElement;
  }

  public Object getKey() {
    return iKey;
  }

  public Object getElement() {
    return iElement;
  }

  public String toString() {
    return "Pair[" + iKey + "=" + iElement + "]";
  }
}
