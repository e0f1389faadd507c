package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.adapter.EnumerationAdapter;
import com.syrerio.twg.libs.container.Value;
import com.syrerio.twg.libs.container.ValueRefresher;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Intent:
 *
 * The runtime collection of all the thresholds.  This is a thread safe table.
 * Things that want access to the table must do the locking.  The most global
 *  ValueRefresher is a multiplexer to all entries in this table.
 */
public class ThresholdTable extends Value
implements ValueRefresher {

    private Hashtable iThresholds = new Hashtable();


    public ThresholdTable() {
    }

    public void put(Object key, Object value) {
        iThresholds.put(key, value);
    }

    public Object get(Object key) {
        return iThresholds.get(key);
    }

    public Object remove(Object key) {
        return iThresholds.remove(key);
    }

    public boolean isEmpty() {
        return iThresholds.isEmpty();
    }

    public int size() {
        return iThresholds.size();
    }

    Enumeration keys() {
       return new EnumerationAdapter(iThresholds.keys());
    }

    Enumeration elements() {
       return new EnumerationAdapter(iThresholds.elements());
    }

    /**
     * Every entry gets the same Stat from this table's value; entries must be Threshold or the
     * cast fails.
     */
    public void refresh() {
        Enumeration eEnum = elements();
        while (eEnum.hasMoreElements()) {
           ((Threshold) eEnum.nextElement()).refresh((Stat) getValue());
        }
    }

    public String toString() {
        return GpUtil.forToString(this,
            " Thresholds="+iThresholds);
    }


} //  class ThresholdTable
