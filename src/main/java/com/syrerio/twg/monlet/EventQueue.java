package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.container.CircularBuffer;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnThresholdEvent;

/*  put events on the queue and deliver
 */
public class EventQueue extends CircularBuffer
implements MonitorConstants {
  private AbstractThreshold iOwner;
  private AgentThresholdRaw iTd;
  private Object iWaiting; // the object in this queue being transmitted

  /*  start with an empty queue
   */
  EventQueue(AbstractThreshold anOwner, AgentThresholdRaw aThresh) {
    this(anOwner, aThresh, new TWGMonBsmnThresholdEvent[0]);
  }

  /*  append on startup
   */
  EventQueue(AbstractThreshold anOwner, AgentThresholdRaw aThresh, Object[] anEvents) {
    // Capacity comes from the threshold; pushing beyond it drops the oldest event, which put then
    // erases.
    super(aThresh.getQueueSize());

    iOwner = anOwner;
    iTd = aThresh;
    for (int i=0; i<anEvents.length; i++)
      super.push(anEvents[i]);
  } /* endexit */

  /*  add to the end of queue, bouncing the oldest message
   */
  public synchronized Object put(Object anEvent) {
    RasAdapter ra = RasAdapter.entryH(this, "put", "add threshold event to queue");

    // push returns the event bounced off the full buffer, if any.
    Object aResult = super.push(anEvent);
    if (ra.isHigh()) ra.debugH("null state: " + isNull() +
        "capacity: " + capacity());

    // A lone event goes out at once; otherwise the new one is marked queued and filed, and the
    // oldest is sent instead.
    if (isNull() || size() == 1) {
      send(anEvent);
    } else {
      setQueued(anEvent);
      if (aResult != null) erase(aResult);
      send();
    } /* endif */

    ra.exitH();

    return aResult;
  } // exit put echoes aResult

  /*  remove the one without rereading the file
   */
  public synchronized void remove(Object anEvent) {
    RasAdapter ra = RasAdapter.entryH(this, "remove", "remove threshold event from queue");

    // Only the oldest event is removed, since only it is ever being sent; other acknowledgements
    // are ignored.
    if (anEvent == oldest()) { // get rid of it
      remove();
      erase(anEvent);

      if (ra.isHigh()) ra.debugH("queue size after: " + size());
    } /* endif */
    // else noop

    // send the oldest remaining event, if any
    send();

    ra.exitH();
  } // exit remove

  /*  remove all of queue from file
   */
  public synchronized void clear() {
    RasAdapter ra = RasAdapter.entryH(this, "clear", "remove all these events from this queue and file");

    Object[] anEvents = get();
    if (anEvents != null) {
      for (int i = 0; i < anEvents.length; i++)
				erase(anEvents[i]);
    } // endif

    super.clear();

    ra.exit();
	}

	private void erase(Object anEvent) {
		// Clearing iWaiting lets the next send go out, even for the same event object.
		iWaiting = null;
		iOwner.eraseEvent(anEvent);
	}

  /*  forget the event being transmitted and mark the oldest one as queued
   */
  public synchronized void enqueue(Object anEvent) {
    iWaiting = null;
    // The send is marked failed so a later requestSend retries it.
    if (anEvent == oldest()) setQueued((TWGMonBsmnThresholdEvent)anEvent);
  } // exit enqueue
  
/*  set the queued bit and store in the file if not already done
   */
  private void setQueued(Object anEvent) {
    RasAdapter ra = RasAdapter.entryH(this, "setQueued", "mark an event as queued");

    TWGMonBsmnThresholdEvent anEvt = (TWGMonBsmnThresholdEvent)anEvent;
		byte type = anEvt.getAlertType();

    // Bit 0x40 of the alert type flags an event as queued; it is stored only once, the first time
    // the bit is set.
    if ((type & 0x40) 
		!= 0x40) {
      anEvt.setAlertType((byte)(type | 0x40));
      iOwner.storeEvent(anEvent);
    } /* endif */

    ra.exitH();
  }

  /** public entry for manually waking up the eventqueue send
   */
  public synchronized void requestSend() {
    send();
  }

  /*  attempt to send the message down at the agent level
   *  assume success for now
   */
  private void send(Object anEvent) {
    // An event already in transmission is not sent twice.
    if (iWaiting == anEvent) return;
    iWaiting = anEvent;
    iOwner.sendThresholdEvent((TWGMonBsmnThresholdEvent)anEvent);
  }

  private void send() {
    if (!isEmpty()) send(oldest());
  }
} /* endclass */
