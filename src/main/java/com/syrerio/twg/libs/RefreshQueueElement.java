package com.syrerio.twg.libs;

/**
 * A queue element that refreshes its Refresher when processed.
 */
public class RefreshQueueElement implements QueueElement {

  private Refresher iRefresher;

  public RefreshQueueElement(Refresher aRefresher) {
    iRefresher = aRefresher;
  }

  public void process(int aQueueType) {
    iRefresher.refresh();
  }
}
