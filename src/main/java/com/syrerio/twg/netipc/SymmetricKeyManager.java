package com.syrerio.twg.netipc;

/**
 * Symmetric keys used with each peer.
 * This version makes no keys (NetIPC encryption is off): it holds none and
 * reports every generation as failed. Part 3 brings the keys.
 */
public class SymmetricKeyManager
{
    private static SymmetricKeyManager instance = new SymmetricKeyManager();

    public static SymmetricKeyManager getInstance()
    {
        return instance;
    }

    public boolean generateNewKey(long uid, int cipher)
    {
        return false;
    }

    public boolean generateNewKey(long uid)
    {
        return false;
    }

    public boolean containsAgentKey(long uid)
    {
        return false;
    }

    public SymmetricKeyInformation getLocalSymmetricKeyInformation(long uid)
    {
        return null;
    }

    public void removeKey(long uid)
    {
    }

    public long getLocalUID()
    {
        return 0L;
    }
}
