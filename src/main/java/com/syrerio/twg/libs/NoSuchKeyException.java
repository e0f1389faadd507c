package com.syrerio.twg.libs;

public class NoSuchKeyException extends Exception {

  public NoSuchKeyException() {
  }

  public NoSuchKeyException(String aMessage) {
    super(aMessage);
  }
}
