package com.syrerio.twg.evtsub;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * The types of events a server subscribes to: the data of an EventSubscription record.
 * Written as: LONG count, then each descriptor.
 */
public class TWGEventSubscription
{
  private TWGEventDescriptor [] descriptors;

  public TWGEventSubscription(IntelByteBuffer buf)
  {
    descriptors=new TWGEventDescriptor[buf.ReadLONG()];
    for (int i=0; i<descriptors.length; i++)
      descriptors[i]=new TWGEventDescriptor(buf);
  }

  public TWGEventDescriptor [] getEventDescriptors()
  {
    return descriptors;
  }
}
