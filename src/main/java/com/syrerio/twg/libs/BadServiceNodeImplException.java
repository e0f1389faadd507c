package com.syrerio.twg.libs;

/** A service node cannot be created under the name given (empty, or already in use). */
public class BadServiceNodeImplException extends Exception
{
  public BadServiceNodeImplException(String msg)
  {
    super(msg);
  }
}
