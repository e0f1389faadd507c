/*
 * Reports a stat as its change since the first value stored after construction or reset. The first
 * setValue records a baseline, and later getValue calls return the current value minus that
 * baseline; until a value arrives getValue returns 0. For example, setValue(100) then
 * setValue(130) yields 0 and then 30. reset clears the baseline, and sync copies value and
 * baseline from another stat while holding both locks.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.Refresher;

/**
 * Normalized stats use the first stat value
 * and always compute value - first value.
 */
public class NormalStat extends CalculatedStat
{
  private long iFirstValue;
  private boolean iFirstTime = true;

  NormalStat(Long aValue) { super(aValue); setValue(aValue); }
  NormalStat(Refresher aRefresher) { super(aRefresher); }
  NormalStat(long value) { super(value); setValue(value); }

  public synchronized Object getValue()
  {
    return new Long(iFirstTime ? 0L : ((Long) super.getValue()).longValue() - iFirstValue);
  }

  public final synchronized void setValue(long value)
  {
    super.setValue(value);
    if (iFirstTime)
    {
      iFirstValue = (Long) super.getValue();
      iFirstTime = false;
    }
  }

  public synchronized void reset()
  {
    iFirstValue = 0;
    iFirstTime = true;
    super.reset();
  }

  public synchronized void sync(Stat aStat)
  {
    if (aStat == null) return;
    // Lock the source stat
    synchronized(aStat)
    {
      super.sync(aStat);
      // aStat must be a NormalStat, because both fields are read through casts after super.sync
      // has already copied the value.
      iFirstValue = ((NormalStat) aStat).getFirstValue();
      iFirstTime = ((NormalStat) aStat).isFirstTime();
    }
  }

  public long getFirstValue() { return iFirstValue; }

  public boolean isFirstTime() { return iFirstTime; }

  public String toString()
  {
    return GpUtil.forToString(this, super.toString() + ", FirstValue=" + iFirstValue);
  }

}
