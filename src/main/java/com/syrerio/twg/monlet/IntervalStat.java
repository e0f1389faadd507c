package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.Refresher;

/**
 * object that contains a stats value and the previous
 * value.<br>
 * interval is calculated on return.<br>
 * Negative intervals return 0
 */
public class IntervalStat extends CalculatedStat {
    private long iPreviousValue;
    private boolean iFirstTime = true;

    /**
     * @param aValue the starting value
     */
    IntervalStat(Long aValue) {
        super(aValue);
        // Primes the previous value to the start value, so the first interval is 0.
        setValue(aValue);
    }

    /**
     * @param aRefresher the source of the stat's values
     */
    IntervalStat(Refresher aRefresher) {
        super(aRefresher);
    }

    /**
     * @param value the starting value
     */
    IntervalStat(long value) {
        super(value);
        setValue(value);
    }

    /**
     * stores the new value, keeping the current one as previous<br>
     */
    public final synchronized void setValue(long value) {
        // Later calls move the old current value into previous before it is overwritten.
        if (!iFirstTime) setPrevious();
        super.setValue(value);
        // On the first call previous equals the new value, giving an interval of 0.
        if (iFirstTime) setPrevious();
        iFirstTime = false;
    }

    /**
     * set previous to current
     */
    private void setPrevious() {
        iPreviousValue = ((Long) super.getValue()).longValue();
    }

    /**
     * difference between last 2 setValue() invocations<br>
     * Negative intervals return 0
     */
    public synchronized Object getValue() {
        // For example, previous 100 and current 90 gives 0, not -10, as after a counter reset.
        return new Long(Math.max(0, ((Long) super.getValue()).longValue() - iPreviousValue));
    }

    public synchronized void sync(Stat aStat) {
        if (aStat == null) return;
        // Locks the source stat too so its current and previous values are copied as a consistent
        // pair.
        synchronized (aStat) {
            super.sync(aStat);
            // The cast requires aStat to be an IntervalStat.
            iPreviousValue = ((IntervalStat) aStat).getPrevious();
            iFirstTime = ((IntervalStat) aStat).isFirstTime();
        }
    }

    /**
     * @return previous value
     */
    public long getPrevious() {
        return iPreviousValue;
    }

    /**
     * @return true on the first interval
     */
    public boolean isFirstTime() {
        return iFirstTime;
    }

    public synchronized void reset() {
        iPreviousValue = 0;
        iFirstTime = true;
        super.reset();
    }

    /**
     * facilitate ras
     */
    public String toString() {
        return GpUtil.forToString(this, super.toString()
                + ", Interval=" + getValue());
    }
}
