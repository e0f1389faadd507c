package com.syrerio.twg.evtsub;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * The types of events this agent's providers can send, published as the EventPublication
 * record. Written as: LONG count, then each descriptor.
 */
public class TWGEventPublication
{
  private TWGEventSourceDescriptor [] descriptors;

  public TWGEventPublication(TWGEventSourceDescriptor [] descriptors)
  {
    this.descriptors=descriptors;
  }

  public IntelByteBuffer toIntelByteBuffer()
  {
    return TWGEventDescriptor.toIntelByteBuffer(descriptors);
  }
}
