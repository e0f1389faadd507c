package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.IntelByteBuffer;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signature of the key-exchange datagrams: a keyed digest (HMAC) of the
 * signed bytes, keyed with the 8 little-endian bytes of the seed. Version 0
 * (SEND_DH and its ack) is HMAC-MD5, 16 bytes; version 1 and later
 * (SEND_DH_VER and its ack) HMAC-SHA256, 32 bytes.
 *
 * A signed datagram goes as: type byte, signature, the rest; the signature
 * covers the type byte and the rest.
 */
public class IPCDigest
{
    private int version;

    public IPCDigest(int version)
    {
        this.version = version;
    }

    private String algorithm()
    {
        return (version < 1) ? "HmacMD5" : "HmacSHA256";
    }

    public byte[] getSignature(long seed, byte[] data) throws IOException
    {
        try
        {
            byte[] key = new byte[8];
            IntelByteBuffer.WriteLong64(key, seed, 0);
            Mac mac = Mac.getInstance(algorithm());
            mac.init(new SecretKeySpec(key, algorithm()));
            return mac.doFinal(data);
        }
        catch (GeneralSecurityException e)
        {
            IOException iox = new IOException("IPCDigest: " + e);
            iox.initCause(e);
            throw iox;
        }
    }

    /**
     * The signed bytes of a received datagram (its type byte and what follows
     * the signature), or null if its signature does not match them.
     */
    public byte[] checkSignature(long seed, byte[] data, int len) throws IOException
    {
        int siglen = getSignature(seed, new byte[0]).length;
        if (len < 1 + siglen)
            return null;
        byte[] signed = new byte[len - siglen];
        signed[0] = data[0];
        System.arraycopy(data, 1 + siglen, signed, 1, len - 1 - siglen);
        byte[] sig = new byte[siglen];
        System.arraycopy(data, 1, sig, 0, siglen);
        return MessageDigest.isEqual(sig, getSignature(seed, signed)) ? signed : null;
    }
}
