package com.syrerio.twg.libs;

/**
 * A clock that ticks once per period, counted from its creation. A thread that calls nextTick
 * waits for the next tick; an interrupt ends the wait early.
 */
public class NotifyClock {
  private long start = System.currentTimeMillis();
  private long period;

  public NotifyClock(int period) {
    this.period = period;
  }

  /**
   * Waits for the next tick and returns its time in milliseconds.
   */
  public long nextTick() {
    long now = System.currentTimeMillis();
    long tick = start + ((now - start) / period + 1) * period;

    try {
      Thread.sleep(tick - now);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return System.currentTimeMillis();
    }
    return tick;
  }
}
