/*
 * Tracks a Long statistic against high and low error and warning limits. The constructor caches
 * the four limits. Each refresh call adds the elapsed interval to the timer of the band the value
 * is in and zeroes the timers of the other bands. assignAlert then hands the timer for the current
 * state to checkAlert, so it reads the counts that refresh last left.
 */
package com.syrerio.twg.monlet;

public class NumericThreshold extends Threshold
{

    public long getValue()
    {
        // Unboxes the statistic: a non-Long value fails with ClassCastException, and a null one
        // fails with NullPointerException.
        return ((Long)aStat.getValue()).longValue();
    }

    NumericThreshold(AgentThresholdRaw aThreshold, Object aSource, Object[]  anEvents)
    {
        super(aThreshold, aSource, anEvents);
        iAlertTypeNs = true;
        // The limits are read once here, so refresh compares against these cached copies.
        iHighError = getHighError();
        iHighWarning = getHighWarning();
        iLowWarning = getLowWarning();
        iLowError = getLowError();
    }

    public void refresh(long interval)
    {
        Long aVal = ((Long)aStat.getValue());
        // A missing value is logged and the call returns early, so every timer keeps its previous
        // count.
        if (aVal == null)
        {
            RasAdapter.errorAlone(this, "refresh","null");
            return;
        }
        long v = aVal.longValue();
        iChangeTime = iAlertTypeCs ? processChange(aVal, interval) : 0;
        iLowETime = iAlertTypeLe && v <= iLowError? iLowETime + interval : 0;
        // A value counts as low warning only when it is not also in an enabled low error band.
        // Example: with low error 10 and low warning 20, a value of 15 adds to warning time, while
        // a value of 8 zeroes warning time and adds to error time.
        iLowWTime = iAlertTypeLw && v <= iLowWarning && (!iAlertTypeLe || v > iLowError)? iLowWTime + interval : 0;
        // The range timer keeps running across a move between warning and error, and resets only
        // once both timers of its side are zero.
        iLowRTime = iLowETime + iLowWTime == 0 ? 0 : iLowRTime + interval;
        iHighWTime = iAlertTypeHw && v >= iHighWarning && (!iAlertTypeHe || v < iHighError)? iHighWTime + interval : 0;
        iHighETime = iAlertTypeHe && v >= iHighError? iHighETime + interval : 0;
        iHighRTime = iHighETime + iHighWTime == 0 ? 0 : iHighRTime + interval;
        // Normal time grows only while neither range timer is running.
        iNormalTime = iLowRTime + iHighRTime == 0 ? iNormalTime + interval : 0;
    }

    public void assignAlert()
    {
        switch(iCurrentState)
        {
            case HIGH_ERROR_THRESHOLD:
                checkAlert(HIGH_ERROR_THRESHOLD, HIGH_WARNING_THRESHOLD, iHighETime, iHighETime);
                break;

            case LOW_ERROR_THRESHOLD:
                checkAlert(LOW_ERROR_THRESHOLD, LOW_WARNING_THRESHOLD, iLowETime, iLowETime);

                break;

            case HIGH_WARNING_THRESHOLD:
                checkAlert(HIGH_ERROR_THRESHOLD, HIGH_WARNING_THRESHOLD, iHighWTime, iHighWTime);

                break;

            case LOW_WARNING_THRESHOLD:
                checkAlert(LOW_ERROR_THRESHOLD, LOW_WARNING_THRESHOLD, iLowWTime, iLowWTime);

                break;

            case NORMAL_STATE_THRESHOLD:
                switchedToNormal();
                break;

            case CHANGED_THRESHOLD:
                checkChange();
                break;

            default:
                break;
        }
    }

    private long iHighError;
    private long iHighWarning;
    private long iLowWarning;
    private long iLowError;
}
