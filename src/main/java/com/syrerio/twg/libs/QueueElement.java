package com.syrerio.twg.libs;

/** Work item of a QueueBatch or QueueTimer. */
public interface QueueElement
{
  public void process(int qtype);
}
