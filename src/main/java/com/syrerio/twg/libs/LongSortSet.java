package com.syrerio.twg.libs;

import java.util.TreeMap;

/**
 * Objects kept in the order of their long keys.
 */
public class LongSortSet {

  private TreeMap iValues = new TreeMap();

  public LongSortSet() {
  }

  public void InsertValue(long aKey, Object aValue) {
    iValues.put(new Long(aKey), aValue);
  }

  /**
   * @return the objects in ascending key order
   */
  public Object[] GetObjects() {
    return iValues.values().toArray();
  }
}
