package com.syrerio.twg.monlet;

import com.syrerio.twg.log.TWGRas;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class that represents a Monlet Server Extension that provides tabular data.
 *
 *
 * <p>
 * This is a sub-class of <code>TabularDataProbe</code> that uses the index of
 * the row into the list of rows returned by the <code>rows()</code> method as
 * the row identifier passed to the row specific DataProbeAttribute methods.
 *
 *
 *
 **/


public abstract class TabularDataProbeByIndex extends TabularDataProbe {


    /**
     * <code>rows</code> method returns an Hashtable of the rows in the table.
     * The keys of this table are the row names.
     * Its elements are objects representing the row identifiers.
     */
    abstract protected Hashtable rows() throws MonletProviderException;


    /**
     * <code>rowNames</code> method returns an Enumeration of table rows names of
     * type String.
     */
    public Enumeration rowNames()
    throws MonletProviderException {
        Hashtable rows;
        try {
            rows = rows();
        } catch (MonletProviderException e) {
            TWGRas.error(512L,
                "Error getting row names: "+e.toString());
            // The failure is logged and then rethrown unchanged, so callers still see the original
            // exception.
            throw e;
        }
        // Row names are the Hashtable keys, so their order is not defined and duplicates cannot
        // occur.
        return rows.keys();
    }

    /**
     * Return the value that uniquely identifies the row specified by the
     * parameter.
     * @param rname the row name as specified by the monlet agent.
     * @return an Object second parameter coded for use with one of the
     * row dependent attribute DataProbe methods. The value is an Integer
     * object.
     */
    protected Object getArgForRowName(String rname)
    throws MonletProviderException {
        // Rows are fetched again on every lookup, so the index reflects the current table rather
        // than a cached one.
        Hashtable rows = rows();
        // Values in the rows() table must be Integer; any other type fails this cast with a
        // ClassCastException.
        Integer arg = (Integer)rows.get(rname);
        if (arg == null) {
            throw new MonletTableInvalidRowException(
                "Invalid row name: "+rname);
        }
        return arg;		
    }

}
