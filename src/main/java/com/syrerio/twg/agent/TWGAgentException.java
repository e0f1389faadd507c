package com.syrerio.twg.agent;

/**
 * Thrown by the agent when a service of an agent extension cannot be registered.
 */
public class TWGAgentException extends Exception
{
  public TWGAgentException(String msg)
  {
    super(msg);
  }
}
