package com.syrerio.twg.util;

/**
 * A record store failed on reading or writing its file.
 */
public class DataStoreIOException extends DataStoreException {

  public DataStoreIOException(String aMessage) {
    super(aMessage);
  }
}
