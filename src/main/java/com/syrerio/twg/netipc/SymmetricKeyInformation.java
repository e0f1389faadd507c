package com.syrerio.twg.netipc;

/**
 * A symmetric key and the id of its cipher (see EncryptObject): 1 DES,
 * 2 two-key triple-DES (24 bytes, the last 8 the same as the first 8),
 * 3 triple-DES, 4 AES-128.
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
