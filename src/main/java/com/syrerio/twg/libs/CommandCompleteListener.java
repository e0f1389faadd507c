package com.syrerio.twg.libs;

/** Told when an asynchronously sent command has its reply (or has failed or timed out). */
public interface CommandCompleteListener
{
  public void CommandComplete(Command cmd);
}
