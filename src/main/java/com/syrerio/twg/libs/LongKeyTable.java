package com.syrerio.twg.libs;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** A table from long keys to objects, kept in key order. Inserting a key again replaces it. */
public class LongKeyTable
{
  private final TreeMap map = new TreeMap();

  public synchronized void InsertObject(long key, Object obj)
  {
    map.put(new Long(key), obj);
  }

  /** The object of key, or null. */
  public synchronized Object FindObject(long key)
  {
    return map.get(new Long(key));
  }

  /** Removes key; returns its object, or null. */
  public synchronized Object RemoveObject(long key)
  {
    return map.remove(new Long(key));
  }

  public synchronized int Count()
  {
    return map.size();
  }

  /** The keys in ascending order. */
  public synchronized long[] GetAllKeys()
  {
    long[] keys = new long[map.size()];
    int i = 0;
    for (Iterator it = map.keySet().iterator(); it.hasNext();)
      keys[i++] = ((Long) it.next()).longValue();
    return keys;
  }

  /** The objects, in the order of GetAllKeys(). */
  public synchronized Object[] GetAllObjects()
  {
    return map.values().toArray();
  }
}
