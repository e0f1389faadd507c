package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.NoSuchKeyException;
import com.syrerio.twg.libs.ProgramLimitException;
import com.syrerio.twg.libs.QueueBatch;
import com.syrerio.twg.libs.RcHashtable;
import com.syrerio.twg.libs.RcObject;
import com.syrerio.twg.libs.RefreshQueueElement;
import com.syrerio.twg.libs.Refresher;
import com.syrerio.twg.libs.adapter.EnumerationAdapter;
import com.syrerio.twg.libs.container.ValueRefresher;
import com.syrerio.twg.libs.string.Strings;

import java.util.Enumeration;

/**
* Pool of stats.<br>
* A RC Table biniding the paths hit on this refresh and their stats
*/
public class MonStats implements CommonConstants, Refresher {
    private Object iDest;
    private MonletAdapter iMa;
    private RcHashtable iPaths;
    private boolean iRefreshing = false;

    MonStats(Object aDest, Object aSource) {
        iDest = aDest;
        iPaths = new RcHashtable();
        iMa = (MonletAdapter) aSource;
    }

    /**
        reset all the monstats at this source
    */
    public void reset() {
        for (Enumeration pathEnum = iPaths.elements();
            pathEnum.hasMoreElements();
            ) {
            ((MonletStat) ((RcObject) pathEnum.nextElement()).getValue()).reset();
        }
    }

    /**
     * add the stat to the paths monletstat
     */
    public void add(
        byte statType,
        TWGMonPath aPath,
        ValueRefresher aValue) {
        // Stats are grouped under the base path, so paths sharing a base share one MonletStat.
        add(statType, aValue, put("" + Handle.getBasePath(aPath)), aPath);
    }

    /** 
        do the association of interval stat to monstat
    */
    private void add(
        byte statType,
        ValueRefresher aValue,
        MonletStat aMonletStat,
        TWGMonPath aPath) {
        // map between the stat and its value source
        Stat aStat =
            Stat.Make(statType, Handle.getMode(aPath), aValue);
        // Links both ways: the refresher feeds the stat and the stat observes the MonletStat.
        aValue.setValue(aStat);
        aMonletStat.addObserver(aStat);
        aStat.setStat(aMonletStat);
    }

    /**
     * adds a value to the monstats. adds it if it was not already there, increments it's ref count if it was there
     */
    public synchronized MonletStat put(String pathId) {
        MonletStat aResult = null;
        try {
            // The first call probes for an existing entry; a NoSuchKeyException from it is
            // swallowed.
            MonletStat aMonletStat = (MonletStat) iPaths.rcPut(pathId);
            aResult = aMonletStat == null ? new MonletStat() : aMonletStat;
            // Stores the found or new MonletStat, bumping its ref count; after an error the result
            // can be null.
            iPaths.rcPut(pathId, aResult);
        } catch (ProgramLimitException e) {
            RasAdapter.errorAlone(this, "put", "adding to MonStats", e);
        } catch (NoSuchKeyException e) { ; }
        if (RasAdapter.isRegAlone())
            RasAdapter.
                debugAlone(
                    this,
                    "put",
                    " path="
                        + pathId
                        + " path table="
                        + iPaths);
        return aResult;
    }

    /**
     * stores the aMonletStat in the monstats
     */
    public synchronized MonletStat put(String pathId, MonletStat aMonletStat)
    throws NoSuchKeyException {
        if (RasAdapter.isRegAlone())
            RasAdapter.
                debugAlone(
                    this,
                    "put",
                    " path="
                        + pathId
                        + " path table="
                        + iPaths);
        return (MonletStat) iPaths.rcPut(pathId, aMonletStat);
    }

    /**
     * gets a value from the monstats. does not update the ref count
     */
    public MonletStat get(String pathId) {
        if (RasAdapter.isHighAlone())
            RasAdapter.
                debugHAlone(
                    this,
                    "get",
                    " path="
                        + pathId
                        + rasFilter(iPaths));
        return (MonletStat) iPaths.get(pathId);
    }

    /**
     * remove a ref to the value from the monstats. decrements the ref count and removes it if the last one.
     */
    public synchronized MonletStat rcRemove(String pathId) {
        if (RasAdapter.isRegAlone())
            RasAdapter.
                debugAlone(
                    this,
                    "rcRemove",
                    " path="
                        + pathId
                        + " path table="
                        + iPaths);
        // The entry goes away only when its ref count reaches zero.
        return (MonletStat) iPaths.rcRemove(pathId);
    }

    /**
     * remove a ref to the value from the monstats. decrements the ref count and removes it if the last one.
     */
    public synchronized MonletStat remove(String pathId) {
        if (RasAdapter.isRegAlone())
            RasAdapter.
                debugAlone(
                    this,
                    "remove",
                    " path="
                        + pathId
                        + " path table="
                        + iPaths);
        // Same as rcRemove: decrements the ref count rather than removing outright.
        return (MonletStat) iPaths.rcRemove(pathId);
    }

    /**
            generic refresh
    */
    public void requestRefresh(QueueBatch anUpdateQueue) {
        // The flag is read without the lock, so two callers racing can both enqueue.
        if (iRefreshing) return; // allow only 1 in the queue
        synchronized (this) {
            iRefreshing = true;
        }
        anUpdateQueue.enqueue(new RefreshQueueElement(this));
    }

    /**
    updates data source-level stats objects with current values
    */
    public synchronized void refresh() {
        RasAdapter ra =
            RasAdapter.entryH(
                this,
                "refresh",
                "updates data source-level stats objects with current values");
        iMa.refreshMonStats(this);
        // Cleared only after refreshMonStats returns, allowing the next request.
        iRefreshing = false;
        ra.exitH();
    }

    /**
     * @return true if keys and values are empty
     */
    public synchronized boolean isEmpty() {
        return iPaths.isEmpty();
    }

    public Object getSysId() {
        return iDest;
    }

    Enumeration keys() {
        return new EnumerationAdapter(iPaths.keys());
    }

    Enumeration elements() {
        return new EnumerationAdapter(iPaths.elements());
    }

    /**
        leaves the table out of the trace when tables are excluded
    */
    private static String rasFilter(Object anObject) {
        // When tables are excluded, the debug trace stays short.
        return MonletProperties.getExcludeTables() ?
            "" : " path table=" + anObject;
    }

    public String toString() {
        return Strings.forToString(this, "Monstats table=" + iPaths);
    }
}
