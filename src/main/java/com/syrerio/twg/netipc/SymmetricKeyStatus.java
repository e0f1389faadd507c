package com.syrerio.twg.netipc;

import java.util.Hashtable;

/**
 * The UIDs of the peers whose symmetric key exchange has completed.
 * Nothing adds to it while NetIPC encryption is off (Part 3 does).
 */
public class SymmetricKeyStatus
{
    private static SymmetricKeyStatus instance = new SymmetricKeyStatus();
    private Hashtable uids = new Hashtable();

    public static SymmetricKeyStatus getInstance()
    {
        return instance;
    }

    public boolean contains(long uid)
    {
        return uids.containsKey(new Long(uid));
    }

    public void removeUID(long uid)
    {
        uids.remove(new Long(uid));
    }
}
