package com.syrerio.twg.evtsub;

/**
 * Type of the events an event provider can send.
 */
public class TWGEventSourceDescriptor extends TWGEventDescriptor
{
  public TWGEventSourceDescriptor(String family, String [] qualifiers)
  {
    super(family, qualifiers);
  }
}
