package com.syrerio.twg.SoftwarePackageEditor.pkgeditbase;

/** Package definition values as the agent uses them. */
public class TWGPackageDefinition
{
  /** The stored value, trimmed; "" for an absent value. */
  public static String prepValForDisplay(String raw)
  {
    return (raw == null) ? "" : raw.trim();
  }
}
