/*
 * A Stat whose value is a string, and whose reset sets it to "" before the base reset runs.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.Refresher;

public class StringStat extends Stat
{

   public StringStat(final String aString)
   {
      setValue(aString);
   }

   public StringStat(final Refresher aRefresher)
   {
      super(aRefresher);
   }


   public synchronized void reset()
   {
      setValue("");
      super.reset();
   }
}
