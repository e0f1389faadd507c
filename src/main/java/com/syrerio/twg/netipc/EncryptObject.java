package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.log.TWGRas;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the datagrams exchanged with one peer (named by its address
 * PROTOCOL::ADDRESS), with the symmetric key of SymmetricKeyManager. The
 * ciphers, all in CBC mode with PKCS#5 padding: 1 DES (8-byte key), 2 two-key
 * triple-DES (24-byte key whose last 8 bytes repeat the first 8), 3
 * triple-DES (24 bytes), 4 AES-128 (16 bytes); a longer key is used by its
 * first bytes. DES ciphers take the 8-byte IV given; AES takes that IV
 * followed by the 8 little-endian bytes of the receiver's UID.
 *
 * An encrypted datagram is ENCRYPTED (0xA2), a random 8-byte IV, then the
 * ciphertext of the plain datagram followed by its IPCDigest (version 1)
 * signature, by which a datagram under another key is told and dropped.
 */
public class EncryptObject
{
    private static SecureRandom random = new SecureRandom();

    private String addrKey;
    private long uid;

    public EncryptObject(String addrKey)
    {
        this.addrKey = addrKey;
        uid = DHKeyManager.getInstance().getUIDFromKeys(addrKey);
    }

    /** True if encryption is on here and the key exchange with the peer has completed. */
    public boolean isEncryptionRequired()
    {
        return TWGSecMgrServiceNode.isEncryptionEnabled() && uid != 0L
            && SymmetricKeyStatus.getInstance().contains(uid);
    }

    /**
     * The datagram to send for plain[off, off+len): encrypted if encryption is
     * required, else the plain bytes; null if it must be encrypted and cannot be.
     */
    public byte[] encrypt(byte[] plain, int off, int len)
    {
        byte[] body = new byte[len];
        System.arraycopy(plain, off, body, 0, len);
        if (!isEncryptionRequired())
            return body;
        SymmetricKeyInformation key = SymmetricKeyManager.getInstance().getLocalSymmetricKeyInformation(uid);
        if (key == null)
        {
            TWGRas.error(64L, "EncryptObject: no key for " + addrKey);
            return null;
        }
        try
        {
            byte[] sig = new IPCDigest(1).getSignature(0L, body);
            byte[] signed = new byte[len + sig.length];
            System.arraycopy(body, 0, signed, 0, len);
            System.arraycopy(sig, 0, signed, len, sig.length);
            byte[] iv = new byte[8];
            random.nextBytes(iv);
            byte[] ct = encrypt(signed, 0, signed.length, iv, uid, key);
            if (ct == null)
                return null;
            byte[] out = new byte[9 + ct.length];
            out[0] = TWGDatagram.DGRAM_ENCRYPTED;
            System.arraycopy(iv, 0, out, 1, 8);
            System.arraycopy(ct, 0, out, 9, ct.length);
            return out;
        }
        catch (IOException e)
        {
            TWGRas.error(64L, "EncryptObject: cannot sign datagram to " + addrKey, e);
            return null;
        }
    }

    /**
     * The plain datagram inside a received ENCRYPTED datagram of len bytes, or
     * null if there is no key for the sender or it does not decrypt under it.
     */
    public byte[] decrypt(byte[] data, int len)
    {
        SymmetricKeyInformation key = SymmetricKeyManager.getInstance().getLocalSymmetricKeyInformation(uid);
        if (key == null || len < 9)
            return null;
        byte[] iv = new byte[8];
        System.arraycopy(data, 1, iv, 0, 8);
        byte[] signed = decrypt(data, 9, len - 9, iv, DHKeyManager.getInstance().getLocalUID(), key);
        try
        {
            int siglen = new IPCDigest(1).getSignature(0L, new byte[0]).length;
            if (signed == null || signed.length < siglen)
                return null;
            byte[] plain = new byte[signed.length - siglen];
            byte[] sig = new byte[siglen];
            System.arraycopy(signed, 0, plain, 0, plain.length);
            System.arraycopy(signed, plain.length, sig, 0, siglen);
            return MessageDigest.isEqual(sig, new IPCDigest(1).getSignature(0L, plain)) ? plain : null;
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** The key length of the cipher; 0 for an unknown cipher. */
    static int getKeyLength(int cipher)
    {
        switch (cipher)
        {
        case 1:
            return 8;
        case 2:
        case 3:
            return 24;
        case 4:
            return 16;
        default:
            return 0;
        }
    }

    /** data[off, off+len) encrypted with key; null on failure. */
    public static byte[] encrypt(byte[] data, int off, int len, byte[] iv8, long peerUid,
                                 SymmetricKeyInformation key)
    {
        return crypt(Cipher.ENCRYPT_MODE, data, off, len, iv8, peerUid, key);
    }

    /** data[off, off+len) decrypted with key; null on failure. */
    public static byte[] decrypt(byte[] data, int off, int len, byte[] iv8, long peerUid,
                                 SymmetricKeyInformation key)
    {
        return crypt(Cipher.DECRYPT_MODE, data, off, len, iv8, peerUid, key);
    }

    private static byte[] crypt(int mode, byte[] data, int off, int len, byte[] iv8, long peerUid,
                                SymmetricKeyInformation key)
    {
        int keylen = getKeyLength(key.getCipher());
        if (keylen == 0 || key.getKey() == null || key.getKey().length < keylen)
        {
            TWGRas.error(64L, "EncryptObject: no cipher " + key.getCipher() + " key");
            return null;
        }
        String alg = (key.getCipher() == 1) ? "DES" : (key.getCipher() == 4) ? "AES" : "DESede";
        byte[] iv = iv8;
        if (key.getCipher() == 4)
        {
            iv = new byte[16];
            System.arraycopy(iv8, 0, iv, 0, 8);
            IntelByteBuffer.WriteLong64(iv, peerUid, 8);
        }
        try
        {
            Cipher c = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key.getKey(), 0, keylen, alg), new IvParameterSpec(iv));
            return c.doFinal(data, off, len);
        }
        catch (GeneralSecurityException e)
        {
            if (TWGRas.isTraceNETIPC)
                TWGRas.debug(64L, "EncryptObject: cipher " + key.getCipher() + " failed: " + e);
            return null;
        }
    }
}
