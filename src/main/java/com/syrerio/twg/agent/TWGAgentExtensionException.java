package com.syrerio.twg.agent;

/**
 * Thrown when an agent extension cannot be loaded, initialized, run or terminated.
 */
public class TWGAgentExtensionException extends Exception
{
  public TWGAgentExtensionException(String msg)
  {
    super(msg);
  }
}
