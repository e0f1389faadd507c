package com.syrerio.twg.libs;

/** Small system helpers. */
public class TWGUtils
{
  /** The value of an environment variable of this process, or null when it is not set. */
  public static String getEnvVarValue(String name)
  {
    return System.getenv(name);
  }
}
