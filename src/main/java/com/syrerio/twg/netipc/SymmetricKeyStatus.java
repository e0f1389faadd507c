package com.syrerio.twg.netipc;

import java.util.Hashtable;

/**
 * The UIDs of the peers whose symmetric key exchange has completed: added
 * when SEND_ENCRYPT_ACK is sent for a received key or received for a key
 * sent. Data datagrams to those peers go encrypted (EncryptObject).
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

    public void addUID(long uid)
    {
        uids.put(new Long(uid), Boolean.TRUE);
    }

    public void removeUID(long uid)
    {
        uids.remove(new Long(uid));
    }
}
