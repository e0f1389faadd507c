package com.syrerio.twg.netipc;

import java.io.IOException;

/**
 * Signature of key-exchange datagrams.
 * This version has no signing key (NetIPC encryption is off) and refuses to
 * sign. Part 3 brings the signature.
 */
public class IPCDigest
{
    private int version;

    public IPCDigest(int version)
    {
        this.version = version;
    }

    public byte[] getSignature(long seed, byte[] data) throws IOException
    {
        throw new IOException("IPCDigest: no signing key (NetIPC encryption is off)");
    }
}
