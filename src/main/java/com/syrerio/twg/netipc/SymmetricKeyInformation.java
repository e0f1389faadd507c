package com.syrerio.twg.netipc;

/**
 * A symmetric key and the id of its cipher.
 */
public class SymmetricKeyInformation
{
    private int cipher;
    private byte[] key;

    public SymmetricKeyInformation(int cipher, byte[] key)
    {
        this.cipher = cipher;
        this.key = key;
    }

    public int getCipher()
    {
        return cipher;
    }

    public byte[] getKey()
    {
        return key;
    }
}
