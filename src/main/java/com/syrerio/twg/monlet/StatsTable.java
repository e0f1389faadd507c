/*
 * Groups value refreshers by the monlet name that the source adapter returns for each handle,
 * keeping one MonStats per name in a hashtable. put creates the MonStats on first use, adds the
 * value under the handle's path, and asks it to refresh on the shared update queue. refresh queues
 * every stored group in the same way. remove detaches the value's observer from the matching stat
 * and drops a group when it becomes empty or has no matching stat.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.QueueBatch;
import com.syrerio.twg.libs.Refresher;
import com.syrerio.twg.libs.container.ValueRefresher;
import com.syrerio.twg.libs.string.Strings;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observer;

public class StatsTable implements CommonConstants, Refresher
{
   private Hashtable iSt = new Hashtable();
   private MonletAdapter iSource;
   private MonletMgr iMgr;


   StatsTable(MonletAdapter aSource, MonletMgr aMgr)
   {
      iSource = aSource;
      iMgr = aMgr;
   }


   public void put(final String aHandle, final ValueRefresher aValue,
                        final boolean isNumber)
   {
      final RasAdapter ra = RasAdapter.entryH(this, "put",
                                    "add new stat for: " + aHandle);
      final Object anId = getId(aHandle);
      MonStats aMs = getStats(anId);
      if (null == aMs)
      {
         aMs = new MonStats(anId, iSource);
      }
      if (null != aMs)
      {
         // Stored again on every call, so a MonStats created just above becomes visible to refresh
         // and remove.
         iSt.put(anId, aMs);
         // The number flag is passed on as a byte: 1 for numeric values, 0 otherwise.
         aMs.add(isNumber ? (byte) 1 : (byte) 0, 
                 Handle.getPath(aHandle), aValue);
         aMs.requestRefresh(anUpdateQueue);
      }
      if (ra.isHigh()) ra.debugH("iSt=" + iSt);
      ra.exitH();
   }

   private Object getId(final String aHandle)
   {
      return iSource.getMonletName(aHandle);
   }

   private MonStats getStats(final Object anId)
   {
      return (MonStats)iSt.get(anId);
   }

   private String getPath(final String aHandle)
   {
      return "" + Handle.getBasePath(aHandle);
   }

   public void remove(final String aHandle, final ValueRefresher aValue)
   {
      final Object anId = getId(aHandle);
      // A handle that the source cannot map to a monlet name is ignored.
      if (null == anId) return;
      final MonStats aMs = getStats(anId);
      if (null == aMs)
      {
         iSt.remove(anId);
         return;
      }
      final MonletStat aMonletStat = aMs.remove(getPath(aHandle));
      if (null == aMonletStat)
      {
         iSt.remove(anId);
         return;
      }
      // The group is dropped once its last stat is gone, but the observer is still detached below.
      if (aMs.isEmpty()) iSt.remove(anId);
      if (RasAdapter.isHighAlone())
         RasAdapter.debugHAlone(this, "delete", 
                        "" + aMonletStat.countObservers() + " observers before delete for " +
                           MonletUtil.getId(aMonletStat));
      // The refresher's value must be an Observer, otherwise this cast throws ClassCastException.
      aMonletStat.deleteObserver((Observer)aValue.getValue());
      if (RasAdapter.isHighAlone())
         RasAdapter.debugHAlone(this, "delete",
                        "" + aMonletStat.countObservers() + " observers remain for " +
                           MonletUtil.getId(aMonletStat));
   }

   public void refresh()
   {
      final RasAdapter ra = RasAdapter.entryH(this, "refresh",
                                    "refresh monitored IDs");
      if (ra.isHigh() && !MonletProperties.getExcludeTables())
         ra.debugH("Main tables=" + iMgr);
      // Each key maps to a MonStats stored by put, so every group is queued for a refresh again.
      for (final Enumeration stEnum = iSt.keys(); stEnum.hasMoreElements();)
      {
         getStats(stEnum.nextElement()).requestRefresh(anUpdateQueue);
      }
      ra.exitH();
   }

   public String toString()
   {
      return Strings.forToString(this, "contents=" + iSt);
   }

   private static final int GETTER_THREADS = 1;


   /**
    * A single getter thread serves every group queued by put and refresh.
    */
   private QueueBatch anUpdateQueue = new QueueBatch(
      "Monlet Stats gatherer", GETTER_THREADS, true, IDLE_THREAD_LIFE);

}
