/*
 * Passes handle set and remove events on to a StatsTable, but only for objects that are
 * ValueRefresher instances. The class is looked up by name once and cached in a static field
 * shared by every instance.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.container.ValueRefresher;

/**
 * Generic forward to table of stats
 */
public abstract class HandleTableForward extends AbstractHandleTable {
    StatsTable iSt;
    static Class valueRefresherClass;

    public HandleTableForward(StatsTable aSt) {
        iSt = aSt;
    }

    /**
     * forward to create/associate handle with stats module 
     */
    public void forwardSet(String handle, Object anObj, boolean isNumber) {
        if (canRefresh(anObj))
            iSt.put(handle, (ValueRefresher) anObj, isNumber);
    }

    public void forwardRemove(String handle, Object anObj) {
        if (canRefresh(anObj))
            iSt.remove(handle, (ValueRefresher) anObj);
    }

    private boolean canRefresh(Object anObj) {
        final String valueRefresherName = "com.syrerio.twg.libs.container.ValueRefresher";
        // The first call loads the class and stores it; later calls reuse the cached Class.
        return (valueRefresherClass == null ?
                (valueRefresherClass = classFor(valueRefresherName)) : valueRefresherClass).isInstance(anObj);
    }

    static Class classFor(final String string) {
        try {
            return Class.forName(string);
        } catch (ClassNotFoundException ex) {
            // A missing class becomes an Error with the checked exception as its cause, so callers
            // need no throws clause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
