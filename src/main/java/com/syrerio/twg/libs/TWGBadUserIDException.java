package com.syrerio.twg.libs;

/** The user id is not a user of this system. */
public class TWGBadUserIDException extends Exception
{
  public TWGBadUserIDException(String msg) { super(msg); }
}
