package com.syrerio.twg.libs;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/** A table from int keys to objects, kept in key order. Inserting a key again replaces it. */
public class IntKeyTable
{
  private final TreeMap map = new TreeMap();

  public synchronized void InsertObject(int key, Object obj)
  {
    map.put(new Integer(key), obj);
  }

  /** The object of key, or null. */
  public synchronized Object FindObject(int key)
  {
    return map.get(new Integer(key));
  }

  /** Removes key; returns its object, or null. */
  public synchronized Object RemoveObject(int key)
  {
    return map.remove(new Integer(key));
  }

  public synchronized int Count()
  {
    return map.size();
  }

  /** The keys in ascending order. */
  public synchronized int[] GetAllKeys()
  {
    int[] keys = new int[map.size()];
    int i = 0;
    for (Iterator it = map.keySet().iterator(); it.hasNext();)
      keys[i++] = ((Integer) it.next()).intValue();
    return keys;
  }

  /** The objects as they are now (later changes to the table do not affect it). */
  public synchronized Enumeration GetObjects()
  {
    return new Vector(map.values()).elements();
  }
}
