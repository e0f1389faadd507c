package com.syrerio.twg.procman.agent;

/**
 * A running process as the process monitor sees it: its pid and the file name of its executable.
 */
public interface ProcMonItem {
  public long getPid();

  public String getCommand();
}
