package com.syrerio.twg.netipc;

/**
 * A key agreed with a peer.
 */
public class KeyInformation
{
    private byte[] key;

    public KeyInformation(byte[] key)
    {
        this.key = key;
    }

    public byte[] getKey()
    {
        return key;
    }
}
