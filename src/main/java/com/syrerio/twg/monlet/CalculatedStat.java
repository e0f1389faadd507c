package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.Refresher;
import com.syrerio.twg.libs.counter.CountExtender;

/**
 A CalculatedStat is a NumberStat whose value is kept by a CountExtender.
 @see com.syrerio.twg.monlet.Stat
 @see com.syrerio.twg.monlet.NumberStat
 */
public class CalculatedStat extends NumberStat {

	private CountExtender iCounter;

	protected CalculatedStat(long value) {
		super(value);
		iCounter = new CountExtender();
	}

	protected CalculatedStat(Long aValue) {
		super(aValue);
		iCounter = new CountExtender();
	}

	protected CalculatedStat(Refresher aRefresher) {
		super(aRefresher);
		iCounter = new CountExtender();
	}

	/**
	 Method to pass a value to the counter; the stat then takes the counter's value.
	 @param value Value passed to the counter
	 */
	public synchronized void setValue(long value) {
		iCounter.setValue(value);
		// The stat's own value is taken from the counter, not the raw value passed in.
		super.setValue(getCount());
	}

	/**
	 Method to reset the Stat
	 */
	public synchronized void reset() {
		// The counter is cleared before the base reset so both start from zero together.
		iCounter.clear();
		super.reset();
	}

	// Current value of the counter
	private long getCount() {
		return iCounter.getValue();
	}

	/**
	 Retrieves the stat value
	 @return The Stat value
	 */
	public synchronized Object getValue() {
		// The value returned comes from the counter, not from the base stat's stored value.
		return new Long(getCount());
	}

	/**
	 Method to set the capacity of the counter
	 @param countSize The capacity of the counter
	 */
	public synchronized void setCapacity(long countSize) {
		iCounter.setCapacity(countSize);
	}

	/**
	 Method which makes this stat equal the passed stat.  This clones the counter so calculations will
	 continue uninterupped
	 @param aStat Stat to use for syncronization
	 */
	public synchronized void sync(Stat aStat) {
		if (aStat == null) {
			return;
		}
		// Locking the source stat keeps its value and counter consistent while both are copied.
		synchronized (aStat) {
			super.sync(aStat);
			// A source that is not a CalculatedStat throws ClassCastException after the base sync
			// has already run.
			iCounter = (CountExtender) ((CalculatedStat) aStat).getCounter()
					.clone();
		}
	}

	public CountExtender getCounter() {
		return iCounter;
	}

	public synchronized Object clone() {
		CalculatedStat aCs;
		try {
			aCs = (CalculatedStat) super.clone();
			// The counter is cloned so the copy and this stat never share one counter.
			aCs.iCounter = (CountExtender) iCounter.clone();
			return aCs;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public String toString() {
		return GpUtil.forToString(this, new StringBuffer().append(super.toString()).append(" Calculated=").append(iCounter).toString());
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow( Throwable throwable ) throws T
	   {
	       // The unchecked cast lets a checked exception escape without a throws clause; the
	       // return type lets callers write throw rethrow(e).
	       throw (T) throwable;
	   }
}
