package com.syrerio.twg.libs;

import com.syrerio.twg.log.TWGRas;

/**
 * A daemon thread, started by its constructor, that refreshes its target once every period until
 * it is interrupted.
 */
public class RefreshThread extends Thread {

  private Refresher iTarget;
  private int iPeriod;

  public RefreshThread(Refresher aTarget, int aPeriodMs) {
    super("RefreshThread");
    iTarget = aTarget;
    iPeriod = aPeriodMs;
    setDaemon(true);
    start();
  }

  public void run() {
    while (!isInterrupted()) {
      try {
        Thread.sleep(iPeriod);
      }
      catch (InterruptedException e) {
        return;
      }
      try {
        iTarget.refresh();
      }
      catch (RuntimeException e) {
        TWGRas.error(512L, "RefreshThread.run: refresh failed", e);
      }
    }
  }
}
