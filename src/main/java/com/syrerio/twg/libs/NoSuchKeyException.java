package com.syrerio.twg.libs;

public class NoSuchKeyException extends Exception {

  public NoSuchKeyException() {
  }
}
