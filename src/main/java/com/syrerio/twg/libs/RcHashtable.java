package com.syrerio.twg.libs;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A table whose keys carry a reference count: a key stays until its last reference is removed.
 */
public class RcHashtable {

  private Hashtable iTable = new Hashtable();

  public RcHashtable() {
  }

  /**
   * Adds one reference to the key, creating it with no value.
   * @return the current value, null for a new key
   */
  public synchronized Object rcPut(Object aKey) throws ProgramLimitException {
    RcObject aRco = (RcObject) iTable.get(aKey);
    if (aRco == null) {
      aRco = new RcObject(null);
      iTable.put(aKey, aRco);
    }
    if (aRco.getCount() == Long.MAX_VALUE)
      throw new ProgramLimitException("reference count limit for " + aKey);
    aRco.addRef();
    return aRco.getValue();
  }

  /**
   * Sets the value of a referenced key; the count stays as it is.
   * @return the previous value
   */
  public synchronized Object rcPut(Object aKey, Object aValue) throws NoSuchKeyException {
    RcObject aRco = (RcObject) iTable.get(aKey);
    if (aRco == null)
      throw new NoSuchKeyException();
    Object aPrevious = aRco.getValue();
    aRco.setValue(aValue);
    return aPrevious;
  }

  /**
   * Drops one reference; the key goes with its last reference.
   * @return the stored value, null if the key is unknown
   */
  public synchronized Object rcRemove(Object aKey) {
    RcObject aRco = (RcObject) iTable.get(aKey);
    if (aRco == null)
      return null;
    if (aRco.release() <= 0)
      iTable.remove(aKey);
    return aRco.getValue();
  }

  /**
   * Removes the key whatever its count.
   * @return the stored value, or null
   */
  public synchronized Object remove(Object aKey) {
    RcObject aRco = (RcObject) iTable.remove(aKey);
    return aRco == null ? null : aRco.getValue();
  }

  public synchronized Object get(Object aKey) {
    RcObject aRco = (RcObject) iTable.get(aKey);
    return aRco == null ? null : aRco.getValue();
  }

  public synchronized boolean containsKey(Object aKey) {
    return iTable.containsKey(aKey);
  }

  public synchronized long getCount(Object aKey) {
    RcObject aRco = (RcObject) iTable.get(aKey);
    return aRco == null ? 0 : aRco.getCount();
  }

  public synchronized RcObject getRco(Object aKey) {
    return (RcObject) iTable.get(aKey);
  }

  public synchronized Enumeration keys() {
    return iTable.keys();
  }

  /**
   * @return the RcObject wrappers
   */
  public synchronized Enumeration elements() {
    return iTable.elements();
  }

  public synchronized boolean isEmpty() {
    return iTable.isEmpty();
  }

  public synchronized String toString() {
    return iTable.toString();
  }
}
