package com.syrerio.twg.util;

/** A registry value is missing or cannot be read. */
public class RegistryException extends Exception
{
  public RegistryException(String msg)
  {
    super(msg);
  }
}
