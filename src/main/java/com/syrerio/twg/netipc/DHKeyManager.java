package com.syrerio.twg.netipc;

/**
 * Diffie-Hellman key manager of the network IPC layer.
 * This version has no key pair and no agreed keys: NetIPC encryption is off,
 * and every key look-up reports "no key". Part 3 brings the key exchange.
 */
public class DHKeyManager
{
    private static DHKeyManager instance = new DHKeyManager();

    public static DHKeyManager getInstance()
    {
        return instance;
    }

    /** No local public key: null. */
    public byte[] getLocalPublicKey()
    {
        return null;
    }

    /** No key pair, so no UID bound to it: 0. */
    public long getLocalUID()
    {
        return 0L;
    }

    /** No DH information received from any address: 0. */
    public long getUIDFromKeys(String addrKey)
    {
        return 0L;
    }

    /** No agreed session key: null. */
    public KeyInformation getKeyInformation(long uid)
    {
        return null;
    }

    /** No exchange, so the version of the first protocol: 0. */
    public int getVersion(long uid)
    {
        return 0;
    }
}
