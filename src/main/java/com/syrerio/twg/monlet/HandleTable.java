/*
 * Checks handles with Handle's static parsing and answers type and leaf queries from the
 * MonletAdapter, looked up by the handle's path id; forwarding to the stats table comes from the
 * superclass.
 */
package com.syrerio.twg.monlet;

public class HandleTable extends HandleTableForward {
    MonletAdapter iSource;

    public HandleTable(MonletAdapter aSource, StatsTable aSt) {
        super(aSt);
        iSource = aSource;
    }

    /**
     * @return true if able to connect, false if not able to connect
     */
    public boolean connect() {
        return true;
    }

    public boolean tryHandle(String handle) {
        return Handle.isValid(handle);
    }

    public Object getType(String handle) {
        return iSource.getType(Handle.getPathId(handle));
    }

    public boolean tryPath(String handle) {
        return iSource.isLeaf(Handle.getPathId(handle));
    }
}
