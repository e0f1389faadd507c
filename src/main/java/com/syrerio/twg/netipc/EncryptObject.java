package com.syrerio.twg.netipc;

/**
 * Encryption of the datagrams sent to one peer.
 * This version cannot encrypt: NetIPC encryption is off, so datagrams go in
 * clear, and where encryption would be required it fails (null), so that
 * nothing that must be encrypted is sent in clear. Part 3 brings the cipher.
 */
public class EncryptObject
{
    private String addrKey;

    public EncryptObject(String addrKey)
    {
        this.addrKey = addrKey;
    }

    public boolean isEncryptionRequired()
    {
        return TWGSecMgrServiceNode.isEncryptionEnabled();
    }

    /** The datagram to send: the plain bytes, or null if it had to be encrypted. */
    public byte[] encrypt(byte[] plain, int off, int len)
    {
        if (isEncryptionRequired())
            return null;
        byte[] out = new byte[len];
        System.arraycopy(plain, off, out, 0, len);
        return out;
    }

    /** No cipher: null (failure). */
    public static byte[] encrypt(byte[] data, int off, int len, byte[] iv, long peerUid,
                                 SymmetricKeyInformation key)
    {
        return null;
    }
}
