package com.syrerio.twg.util;

/**
 * A record store could not be opened, read or written.
 */
public class DataStoreException extends Exception {

  public DataStoreException(String aMessage) {
    super(aMessage);
  }
}
