package com.syrerio.twg.procman.agent;

/**
 * An entry of a process list that can be copied.
 */
public interface ProcessListItem {
  public Object clone();
}
