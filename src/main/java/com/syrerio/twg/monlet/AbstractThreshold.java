/*
 * Tracks how long a monitored stat has spent in each alert level and decides when an alert event
 * should be reported. The public refresh(Stat) runs the cycle under the stat's lock. It measures
 * the time since the previous refresh and lets the subclass update the per-level timers in
 * refresh(long). It then picks the highest-priority active level through currentState and lets the
 * subclass decide on alerts in assignAlert. Those decisions go through checkAlert,
 * switchedToNormal and checkChange, then firstAlert or resendAlert, and finally report, which asks
 * the subclass for the event and records what was reported. Make chooses the subclass from the
 * threshold's data type.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.number.Nums;
import com.syrerio.twg.libs.string.Strings;

/**
   AbstractThreshold holds the data pertaining to a particular Stat and 
   implements calculation routines that are necessary for reporting.
   @see com.syrerio.twg.monlet.Threshold
*/

public abstract class AbstractThreshold implements MonletConstants, MonitorConstants {
	
  /**
   * Level chosen by currentState on the latest refresh; stored as a byte and returned as an int by
   * refresh(Stat).
   */
  protected byte iCurrentState;
  /**
   * Last level passed to report(); starting at normal sends the first non-normal level through
   * firstAlert in checkAlert.
   */
  protected byte iReportedState;
  /**
   * Latest value seen by processChange, while iReportedChange holds the value at the last report;
   * iChangeInit seeds both from the first sample, so that sample never counts as a change.
   */
  protected Object iChangeValue;
  private Object iReportedChange;
  private boolean iChangeInit = true;
  /**
   * Per-level timers are zero when the level is inactive, and currentState reads only whether they
   * are non-zero; iInterval is the last refresh gap and iTimeSinceReport sums gaps until report()
   * zeroes it.
   */
  protected long iHighETime, iHighWTime, iLowWTime, iLowETime, iNormalTime, iHighRTime, iLowRTime, iChangeTime,
    iTimeInRange, iInterval, iTimeSinceReport;
  // For type check without having to know what type it indeed is
  protected Object iSource;
  protected Stat aStat;
  /**
   * Time of the last refresh or reset, the base for the next interval.
   */
  protected long iTimestamp;
  protected AgentThresholdRaw iTd;
  /**
   * Flags taken from bits of the configured alert types in the constructor.
   */
  protected boolean iAlertTypeLe, iAlertTypeLw, iAlertTypeHw, iAlertTypeHe, iAlertTypeNs, iAlertTypeCs;
  protected EventQueue iQueue;

  // Generates a threshold for a stat.  See Factory pattern
  public static Threshold Make( AgentThresholdRaw threshold, Object aSource ) {
    return Make(threshold, aSource, new Object[0] );
  }
  public static Threshold Make( AgentThresholdRaw threshold, Object aSource, Object[] anEvents ) {
    Threshold result;
    // The switch is on the exact value, so only 1 gives a NumericThreshold; 2, 0 or 3 all give a
    // StringThreshold.
    switch ( threshold.getDataType() ) {
      case 1: // numeric threshold
        result = new NumericThreshold( threshold, aSource, anEvents );
        break;
      case 2: // string threshold
        result = new StringThreshold( threshold, aSource, anEvents );
        break;
      default:
        result = new StringThreshold( threshold, aSource, anEvents );
    }
    return result;
  }

  /**
   * If bit 0x20 is set only the change flag is turned on and the others stay false, e.g. 0x21
   * yields no high-error flag; otherwise 31 (0x1F) turns on all five other flags.
   */
  protected AbstractThreshold( AgentThresholdRaw threshold, Object aSource ) {
    iTd = threshold;
    iSource = aSource;
    byte alertTypes = iTd.getAlertTypes();
    iReportedState = NORMAL_STATE_THRESHOLD;
    iCurrentState = 0;
    iAlertTypeCs = 0 != ( alertTypes & 0x20 );
    if ( iAlertTypeCs ) {
      // Stamps iTimestamp, so the first refresh interval is measured from construction.
      reset();
      return;
    }
    iAlertTypeLe = 0 != ( alertTypes & 2 );
    iAlertTypeLw = 0 != ( alertTypes & 8 );
    iAlertTypeNs = 0 != ( alertTypes & 0x10 );
    iAlertTypeHw = 0 != ( alertTypes & 4 );
    iAlertTypeHe = 0 != ( alertTypes & 1 );
    reset();
  }

  // return the current level that the stat if in.  It checks the amount of time the 
  // stat has been in a given level and level takes priority (error over warnings e.g)
  protected byte currentState() {
    // give CHANGE_STATE notification highest priority
    if ( iChangeTime != 0 ) {
      return CHANGED_THRESHOLD;
    }
    // give error notification higher priority then warning
    else if( iHighETime != 0 ) {
      return HIGH_ERROR_THRESHOLD;
    }
    else if( iLowETime != 0 ) {
      return LOW_ERROR_THRESHOLD;
    }
    else if( iHighWTime != 0 ) {
      return HIGH_WARNING_THRESHOLD;
    }
    else if( iLowWTime != 0 ) {
      return LOW_WARNING_THRESHOLD;
    }
    else if( iNormalTime != 0 ) {
      return NORMAL_STATE_THRESHOLD;
    }
    // With every timer at zero the level is also normal, so an idle stat reads as normal.
    return NORMAL_STATE_THRESHOLD;
  }

  /**
   * Zeroes the timers and counters and restamps the clock; iCurrentState, iReportedState and the
   * change-tracking values are left alone, so the last reported level survives.
   */
  protected void reset() {
    iChangeTime = 0;
    iHighRTime = 0;
    iLowRTime = 0;
    iNormalTime = 0;
    iLowETime = 0;
    iLowWTime = 0;
    iHighWTime = 0;
    iHighETime = 0;
    iTimestamp = Nums.now();
    iTimeSinceReport = 0;
    iInterval = 0;
  }

  public abstract void refresh( long interval );
  public abstract void assignAlert();
  protected abstract long getHighError();
  protected abstract long getHighWarning();
  protected abstract long getLowWarning();
  protected abstract long getLowError();
  public long getValue() {
    return 0;
  }

  public String getStringValue() {
    return null;
  }

  public byte xlateAlertType( byte x ) {
    // Only CHANGED_THRESHOLD is replaced by the configured alert-type byte; any other value passes
    // through unchanged.
    return CHANGED_THRESHOLD == x ? iTd.getAlertTypes() : x;
  }

  public String toString() {
	  return Strings.forToString( this, new StringBuffer().append( " CurrentState =" )
    .append( iCurrentState )
		.append( " ReportedState =" )
    .append( iReportedState ) 
    .append( " Time in range =" )
		.append( iTimeInRange ) 
    .append( " Time since last report =" )
		.append( iTimeSinceReport ) 
    .append( " Time since last refresh =" )
		.append( iInterval ) 
    .append( iAlertTypeLe ? new StringBuffer()
           .append( " low error time=" )
				   .append( iLowETime )
				   .toString() : ""
           ) 
    .append( iAlertTypeLw ? new StringBuffer()
           .append( " low warning time=" )
				   .append( iLowWTime ).toString() : "" 
           )
	  .append( iAlertTypeHw ? new StringBuffer()
           .append( " high warning time=" )
				   .append( iHighWTime )
				   .toString() : ""
           )
    .append( iAlertTypeHe ? new StringBuffer()
           .append( " high error time=" )
				   .append( iHighETime )
				   .toString() : ""
           )
    .append( iAlertTypeNs ? new StringBuffer()
           .append( " normal state time=" )
				   .append( iNormalTime )
				   .toString() : "" 
           )
    .append( iAlertTypeCs ? new StringBuffer()
           .append( " changed state time=" )
				   .append( iChangeTime )
				   .toString() : "" 
           )
    .append( " Stat =" )
    .append( aStat )
	  .append( " Threshold =" )
    .append( iTd )
    .append(" Event queue =")
    .append(iQueue)
    .toString()
  );
  }

  /**
   * The order matters: the interval is fixed before the subclass updates timers, the state is
   * chosen after, and assignAlert sees the new state. For example, a timestamp of 10000 and now at
   * 12500 give an interval of 2500, which is also added to iTimeSinceReport.
   */
  public int refresh( final Stat aStat ) {
	  RasAdapter ra = RasAdapter.entry( this, "refresh", "update threshold" );
		this.aStat = aStat;
	  synchronized ( aStat ) {
      long now = Nums.now();
      iInterval = now - iTimestamp;
		  iTimestamp = now;
		  iTimeSinceReport += iInterval;
      refresh( iInterval );
      iCurrentState = currentState();
      assignAlert();
	  }
	  // The debug text, which runs toString, is built only when tracing is registered.
	  if ( ra.isReg() ) {
		  ra.debug( new StringBuffer().append( "" ).append( this ).toString() );
	  }
	  ra.exit();
	  return iCurrentState;
  }

  protected int ms2secs( final long ms ) {
    // The division is on longs, so the result is truncated: 1999 ms gives 1, not 2.
    return (int) ( ms / MS_PER_SEC );
  }

  // delays are configured in seconds, kept here in milliseconds
  protected long getSendDelay() {
    // A configured delay of 5 becomes 5 * MS_PER_SEC.
    return iTd.getSendDelay() * MS_PER_SEC;
  }

  protected long getResendDelay() {
    return iTd.getResendDelay() * MS_PER_SEC;
  }

  /**
   * aValue must be non-null. With "A" reported, a sample "B" returns the interval (1000). Another
   * "B" with iChangeTime at 1000 returns 2000. A new "C" returns only 1000 again, and a return to
   * "A" gives 0.
   */
  protected long processChange( Object aValue, final long interval ) {
    if ( iChangeInit ) {
      iChangeValue = aValue;
      iReportedChange = aValue;
      iChangeInit = false;
    }
    if ( aValue.equals( iReportedChange ) ) {
      return 0;
    }
    final boolean match = aValue.equals( iChangeValue );
    if ( !match ) {
      iChangeValue = aValue;
    }
    if ( iChangeTime != 0 ) {
      return interval + ( match ? iChangeTime : 0 );
    }
    return match ? 0 : interval;
  }

  /**
   * Nothing is sent while the last report was a change; otherwise normal is reported once, after
   * iNormalTime passes the send delay.
   */
  protected void switchedToNormal() {
    if ( iReportedState == CHANGED_THRESHOLD ) {
      return;
    }
    if ( iReportedState != iCurrentState ) {
      firstAlert( iNormalTime, iNormalTime );
    }
  }

  protected void checkChange() {
    firstAlert( iChangeTime, iChangeTime );
  }

  /**
   * If the last report was on neither of these levels, such as a change or the other side's level,
   * normal is reported at once with the last interval as time in range, and the timers are then
   * reset.
   */
  protected void checkAlert( final byte errorThresh, final byte warningThresh, final long sTime, final long aTime ) {
    // last report was the normal state
    if ( iReportedState == NORMAL_STATE_THRESHOLD ) {
      firstAlert( sTime, aTime );
    }
    // last report was not error or warning alert
    else if ( iReportedState != errorThresh && iReportedState != warningThresh ) {
      // report a return to the normal state
      iCurrentState = NORMAL_STATE_THRESHOLD;
      iTimeInRange = iInterval;
      report();
      reset();
    }
    // last report was warning alert and current state is error
    else if ( iReportedState == warningThresh && iCurrentState == errorThresh ) {
      firstAlert( sTime, aTime );
    }
    // last report was an error alert and current state is warning
    else if ( iReportedState == errorThresh && iCurrentState == warningThresh ) {
      firstAlert( sTime, aTime );
    }
    // state has not changed, check if a notification needs to be re-sent
    else {
      // Same level as reported, so only a resend can happen.
      resendAlert( aTime );
    }
  }

  /**
   * The test is strictly greater, so a state time exactly equal to the send delay does not report
   * yet.
   */
  protected void firstAlert( final long stateTime, final long alertTime ) {
    if ( stateTime > getSendDelay() ) {
      iTimeInRange = alertTime;
      report();
    }
  }

  protected void resendAlert( final long alertTime ) {
    // A resend delay of zero turns resends off.
    if ( getResendDelay() == 0 ) {
      return;
    }
    if ( iTimeSinceReport > getResendDelay() ) {
      iTimeInRange = alertTime;
      report();
    }
  }  

  /**
   * The event is built before the fields change, so reportThresholdEvent still sees the previous
   * iReportedState. Clearing iChangeTime restarts change timing, while the other level timers are
   * kept.
   */
  private void report() {
    RasAdapter ra = RasAdapter.entry(this, "report", "send threshold event to queue");
    final Object anEvent = reportThresholdEvent();
    if ( ra.isReg() ) {
      ra.debug(new StringBuffer().append("reported event=").append(anEvent).toString());
    }
    iTimeSinceReport = 0;
    iReportedState = iCurrentState;
    iReportedChange = iChangeValue;
    iChangeTime = 0;
    ra.exit();
  }
  
  public void clearQueue() {
	  iQueue.clear();
  }
  
  public void remove( final Object anEvent ) {
	  iQueue.remove( anEvent );
  }
  
  public void enqueue( final Object anEvent ) {
	  iQueue.enqueue( anEvent );
  }
  
  /**
   * Produces the event object that report() logs; subclasses decide what is sent.
   */
  protected abstract Object reportThresholdEvent();
  protected abstract void sendThresholdEvent( final Object anEvent );
  public abstract void storeEvent( final Object anEvent );
  public abstract void eraseEvent( final Object anEvent );
}
