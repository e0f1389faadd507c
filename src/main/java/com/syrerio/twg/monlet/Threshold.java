/*
 * Turns a threshold's current state into TWGMonBsmnThresholdEvent records and moves them through
 * an EventQueue to the source object, which the send, store and erase methods all cast to
 * MonletMgr, so the source must be one. reportThresholdEvent builds an event from the definition
 * iTd and the current state and only queues it. The constructor and refresh each ask the queue to
 * send, after the queue exists or the state has changed. Limit getters truncate the definition's
 * double values to long.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnThresholdEvent;

/**
 * Intent:
 *
 * Provide a monitor going to merely update the value of the stat + set state,
 * queueing threshold events for sending to the source.
 *
 */
abstract public class Threshold extends AbstractThreshold {

    protected Threshold(AgentThresholdRaw aThreshold, Object aSource,
      Object[] anEvents) {
        super(aThreshold, aSource);
        iQueue = new EventQueue(this, aThreshold, anEvents);
        // Events restored at startup are sent at once, oldest first, once the queue is in place:
        // an answer that comes back at once then finds it.
        iQueue.requestSend();
    }

    private TWGMonBsmnThresholdEvent xlate() {
        TWGMonBsmnThresholdEvent t = new TWGMonBsmnThresholdEvent();
        t.setThreshID(getThreshId());

        t.setThreshCTAD(iTd.getThreshCTAD());
        t.setDataType(iTd.getDataType());
        t.setAlertType(xlateAlertType(iCurrentState));
        t.setManagedObjID(iTd.getMOID());
        t.setGroupID(iTd.getGroupID());
        t.setActualValue(getValue());
        // The time reported is when the current in-range period began: a timestamp of 10000 ms
        // with 4000 ms in range gives 6000 ms, converted by ms2secs.
        t.setTime(ms2secs(iTimestamp - iTimeInRange));
        t.setDuration(ms2secs(iTimeInRange));
        t.setThreshValueString(getStringValue());

        return t;
    }

    public int refresh(Stat aStat) {
        // The base update runs before the send request, so any events it queued are already on the
        // queue; its result is passed back unchanged.
        int result = super.refresh(aStat);
        iQueue.requestSend();
        return result;
    }

    protected Object reportThresholdEvent() {
        RasAdapter ra = RasAdapter.entry(this, "reportThresholdEvent",
          "report threshold event to queue");
        TWGMonBsmnThresholdEvent anEvent = xlate();
        // The queued object is also the one returned.
        iQueue.put(anEvent);
        ra.exit();
        return anEvent;
    }

    protected void sendThresholdEvent(Object anEvent) {
        RasAdapter ra = RasAdapter.entry(this, "sendThresholdEvent",
          "send threshold event to source");
        ((MonletMgr) iSource).sendThresholdEvent((TWGMonBsmnThresholdEvent)
          anEvent, iTd, this);
        ra.exit();
    }

    public void storeEvent(Object anEvent) {
        ((MonletMgr) iSource).storeEvent(getSuid(), anEvent);
    }

    public void eraseEvent(Object anEvent) {
        ((MonletMgr) iSource).eraseEvent(anEvent);
    }

    private long toLong(double num) {
        // The cast drops the fraction toward zero: 9.7 becomes 9 and -2.5 becomes -2.
        return (long) num;
    }

    protected long getHighError() {
        return toLong(iTd.getHighError());
    }
    protected long getHighWarning() {
        return toLong(iTd.getHighWarning());
    }
    protected long getLowWarning() {
        return toLong(iTd.getLowWarning());
    }
    protected long getLowError() {
        return toLong(iTd.getLowError());
    }

    public int getThreshId() {
        return iTd.getThreshID();
    }

    public long getSuid() {
        return MonletUtil.xlateUID(iTd.getServerUID());
    }

    public AgentThresholdRaw getThreshold() {
        return iTd;
    }

    /**
     * This takes a Threshold rather than Object, so it applies only to Threshold-typed arguments.
     * Two thresholds match when both the server UID and the threshold ID are equal.
     */
    public boolean equals(Threshold aThresh) {
        return aThresh.getSuid() == getSuid()
          && aThresh.getThreshId() == getThreshId();
    }

}
