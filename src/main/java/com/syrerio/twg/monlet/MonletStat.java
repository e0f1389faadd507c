package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.string.Strings;

/**
 Monlet Stat.
 The class stores a raw Stat (<I>TWGMonData</I>).  Stats may be numeric
 or character format, this class decodes the raw Stat
 and passes its value on when refreshed.
 */
public class MonletStat extends RawStat
{

  private TWGMonData iStat;
  private StatType iType = new StatType();
  private boolean iReset;

/**
   Refresh stat.
   This method should only be called by a heartbeat thread.
 */
  public void refresh()
  {

    if (iStat == null) return;
    // The pending reset flag is passed along with the value and cleared only after it is used, so
    // one reset applies to exactly one refresh.
    setValue(getStatValue(iStat), new Boolean(iReset));
    setReturnCode(iStat.getRC());
    iReset = false;
  }

/**
   Reset stat.
   Causes the stat to be reset (count from zero), the actual stat is not
   updated until refresh is called.
 */
  public void reset()
  {
    iReset = true;
    if (RasAdapter.isHighAlone()) RasAdapter.debugHAlone(this, "reset",
                                                         "MonletStat=" + this);
  }

/**
   Get the raw <I>TWGMonData</I> Stat for this instance.
 */
  public TWGMonData getStat() { return iStat; }

  private Object getStatValue(TWGMonData aBd)
  {
    // Numeric data is cast from its raw form to long, so any fractional part is dropped.
    if (iType.isNumber()) return new Long((long) aBd.getNumericValue());
     else return aBd.getStringValue();
  }

  private void setStatValue(TWGMonData aBd, Object aValue)
  {
    // aValue must be a Long for number types and a String otherwise, or a ClassCastException is
    // thrown.
    if (iType.isNumber()) aBd.setNumericValue(((Long) aValue).longValue());
     else aBd.setStringValue((String) aValue);
  }

/**
   Set this stat with the values from a <I>TWGMonData<I> instance.
 */
  public void setStat(TWGMonData aStat)
  {
    iStat = aStat;
  }

/**
   Get the <I>StatType</I> associated with this instance.

   @see StatType
 */
  public StatType getType() { return iType; }

/**
   Set the <I>Stat</I> type. The type is fixed and should not be changed by
   applications.
 */
  public void setType(StatType aStatType) { iType = aStatType; }

/**
   Create a Bossman record (<I>TWGMonData</I> instance) holding the given
   time stamp and value and the return code of the raw stat.
 */
   public TWGMonData extractBd(long aTime, Object aValue)
   {
     TWGMonData aBd = new TWGMonData();
     RasAdapter ra = RasAdapter.entryH(this, "extractBd", "make Bossman data");
     if (ra.isHigh())
       ra.debugH("raw type=" + iType + " Stat=" + aValue + " iStat=" + iStat);
     // With no raw stat or no value, the record returned is empty, with no time stamp, value or
     // return code set.
     if ((iStat != null) && (aValue != null))
     {
       aBd.setTimeStampInMsecs(aTime);
       setStatValue(aBd, aValue);
       aBd.setRC(iStat.getRC());
     }

     ra.exitH();
     return aBd;
   }

  public String toString()
  {
    return Strings.forToString(this, " Stat: " + iStat + " Type: " + iType);
  }

}
