package com.syrerio.twg.libs;

import java.util.TreeMap;

/**
 * Objects kept under String keys in ascending key order. GetValues returns the keys and
 * GetObjects the objects, both in that order, as snapshots.
 */
public class StringSortSet {
  private TreeMap set = new TreeMap();

  public synchronized void InsertValue(String key, Object obj) {
    set.put(key, obj);
  }

  public synchronized void RemoveValue(String key) {
    set.remove(key);
  }

  public synchronized Object GetObject(String key) {
    return set.get(key);
  }

  public synchronized Object[] GetValues() {
    return set.keySet().toArray();
  }

  public synchronized Object[] GetObjects() {
    return set.values().toArray();
  }

  public synchronized int Length() {
    return set.size();
  }
}
