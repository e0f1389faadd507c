package com.syrerio.twg.libs;

public class ProgramLimitException extends Exception {

  public ProgramLimitException() {
  }

  public ProgramLimitException(String aMessage) {
    super(aMessage);
  }
}
