package com.syrerio.twg.libs;

/** The password does not belong to the user id. */
public class TWGBadPasswordException extends Exception
{
  public TWGBadPasswordException(String msg) { super(msg); }
}
