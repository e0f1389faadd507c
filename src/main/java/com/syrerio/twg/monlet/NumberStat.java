package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.Refresher;

/**
 * Class to calculate NumberStat(s) (how many items - number of processes or
 * number of entries...).
 */
public class NumberStat extends Stat
{
  NumberStat(Long aValue) { super.setValue(aValue); }
  NumberStat(long value) { setVal(value); }
  NumberStat(Refresher aRefresher) { super(aRefresher); }

  private void setVal(long value) { super.setValue(new Long(value)); }

  public synchronized void setValue(Object aValue)
  {
    // aValue must be a Long, or a ClassCastException is thrown.
    setValue(((Long) aValue).longValue());
  }

  public synchronized void setValue(long value) { setVal(value); }

  public synchronized void reset()
  {
    // The count is set back to zero before the parent's reset runs.
    setVal(0);
    super.reset();
  }
}
