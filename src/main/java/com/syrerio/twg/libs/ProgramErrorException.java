package com.syrerio.twg.libs;

public class ProgramErrorException extends Exception {

  public ProgramErrorException() {
  }

  public ProgramErrorException(String aMessage) {
    super(aMessage);
  }
}
