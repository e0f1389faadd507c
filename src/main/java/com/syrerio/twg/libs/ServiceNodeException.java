package com.syrerio.twg.libs;

/** An IPC service node operation failed. */
public class ServiceNodeException extends Exception
{
  public ServiceNodeException(String msg)
  {
    super(msg);
  }
}
