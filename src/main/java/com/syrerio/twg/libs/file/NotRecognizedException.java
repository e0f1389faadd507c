package com.syrerio.twg.libs.file;

/**
 * The file exists but is not of the expected kind.
 */
public class NotRecognizedException extends Exception {

  public NotRecognizedException(String aMessage) {
    super(aMessage);
  }
}
