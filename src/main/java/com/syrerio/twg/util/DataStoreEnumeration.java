package com.syrerio.twg.util;

/**
 * Called by DataStore.enumerate once for each stored record.
 */
public interface DataStoreEnumeration {

  void element(long key, byte[] data, int length);
}
