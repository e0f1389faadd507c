package com.syrerio.twg.libs;

import java.util.TreeMap;

/**
 * Objects kept under long keys; GetObjects returns them in ascending key order.
 */
public class LongSortSet {
  private TreeMap set = new TreeMap();

  public synchronized void InsertValue(long key, Object obj) {
    set.put(new Long(key), obj);
  }

  public synchronized Object[] GetObjects() {
    return set.values().toArray();
  }
}
