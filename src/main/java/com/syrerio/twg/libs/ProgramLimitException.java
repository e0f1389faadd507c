package com.syrerio.twg.libs;

public class ProgramLimitException extends Exception {

  public ProgramLimitException(String aMessage) {
    super(aMessage);
  }
}
