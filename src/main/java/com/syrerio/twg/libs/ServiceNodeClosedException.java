package com.syrerio.twg.libs;

/** The service node has been closed. */
public class ServiceNodeClosedException extends ServiceNodeException
{
  public ServiceNodeClosedException(String msg)
  {
    super(msg);
  }
}
