/*
 * Classifies a string statistic against a threshold's lists of error, warning and normal strings.
 * refresh matches the current value, falls back to the configured default type when nothing
 * matches, and adds up how long each state has held. xlateAlertType maps the high states to their
 * plain alert types. assignAlert acts on the current state using those times.
 */
package com.syrerio.twg.monlet;

public class StringThreshold extends Threshold
{

   StringThreshold(AgentThresholdRaw aThreshold, Object aSource,
                        Object[] anEvents)
   {
      super(aThreshold, aSource, anEvents);
   }


   public String getStringValue()
   {
      return (String)aStat.getValue();
   }

   public void refresh(final long refr)
   {
      String s = getStringValue();
      if (null == s)
      {
         RasAdapter.errorAlone(this, "refresh", "null");
         return;
      }
      // Each list is searched only when its alert type is enabled, and a Find result of -1 means
      // no match.
      boolean change = iAlertTypeCs;
      boolean error = iAlertTypeHe ? iTd.getErrorStrings().Find(s) != -1 : false;
      boolean warning = iAlertTypeHw ? iTd.getWarningStrings().Find(s) != -1 : false;
      boolean normal = iAlertTypeNs ? iTd.getNormalStrings().Find(s) != -1 : false;
      if (!error && !warning && !normal)
      {
         // no configured string matched: fall back to the default string type
         switch (iTd.getDefaultStringType())
         {
            default:
               normal = true;
               break;
            case ERROR_THRESHOLD:
               error = true;
               break;
            case WARNING_THRESHOLD:
               warning = true;
               break;
         }
      }
      // A state that holds on this refresh adds refr to its timer, and any other state resets to
      // 0. For example, two refreshes of 30 while in error give iHighETime 60 and iHighWTime 0.
      iChangeTime = change ? processChange(s, refr) : 0;
      iHighETime = error ? iHighETime + refr : 0;
      iHighWTime = warning ? iHighWTime + refr : 0;
      iNormalTime = normal ? iNormalTime + refr : 0;
   }

   public byte xlateAlertType(final byte aCurrent)
   {
      byte bt;
      switch (aCurrent)
      {
         // An unknown state logs an error and then falls through into the normal case, so it
         // yields NORMAL_STATE_THRESHOLD.
         default:
            RasAdapter ra = RasAdapter.entry(this, "xlateAlertType",
                                    "translate to correct alert type");
            ra.error("Program error: Incorrect threshold, Normal state returned.");
            ra.exit();
         case NORMAL_STATE_THRESHOLD:
            bt = NORMAL_STATE_THRESHOLD;
            break;
         case HIGH_WARNING_THRESHOLD:
            bt = WARNING_THRESHOLD;
            break;
         case HIGH_ERROR_THRESHOLD:
            bt = ERROR_THRESHOLD;
            break;
         case CHANGED_THRESHOLD:
            bt = CHANGED_THRESHOLD;
            break;
      }
      return super.xlateAlertType(bt);
   }

   public void assignAlert()
   {
      // States other than these four leave the alert unchanged.
      switch (iCurrentState)
      {
         case HIGH_ERROR_THRESHOLD:
            checkAlert(HIGH_ERROR_THRESHOLD, HIGH_WARNING_THRESHOLD, iHighETime, iHighETime);
            break;
         case HIGH_WARNING_THRESHOLD:
            checkAlert(HIGH_ERROR_THRESHOLD, HIGH_WARNING_THRESHOLD, iHighWTime, iHighWTime);
            break;
         case NORMAL_STATE_THRESHOLD:
            switchedToNormal();
            break;
         case CHANGED_THRESHOLD:
            checkChange();
            break;
      }
   }
}
