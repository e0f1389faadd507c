package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.log.TWGRas;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Hashtable;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Diffie-Hellman key manager of the network IPC layer: the key pair of this
 * process (2048-bit MODP group of RFC 3526, generator 2), and per peer UID the
 * session key agreed from the public key that the peer sent in SEND_DH /
 * SEND_DH_VER or their acks (SHA-256 of the shared secret), the peer's
 * encryption version (0 for SEND_DH, 1 for SEND_DH_VER) and the address it
 * came from. A public key goes on the wire as the big-endian public value,
 * 256 bytes.
 */
public class DHKeyManager
{
    static final BigInteger P = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22"
      + "514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6"
      + "F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3D"
      + "C2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB"
      + "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E8603"
      + "9B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
      + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    static final BigInteger G = BigInteger.valueOf(2);
    private static final int KEY_LENGTH = 256;

    private static DHKeyManager instance = new DHKeyManager();

    private KeyPair keyPair;
    private byte[] publicKey;
    private Hashtable uidsByAddress = new Hashtable();  // address key -> Long uid
    private Hashtable sessionKeys = new Hashtable();    // Long uid -> KeyInformation
    private Hashtable versions = new Hashtable();       // Long uid -> Integer version

    public static DHKeyManager getInstance()
    {
        return instance;
    }

    /** The public value of this process's key pair, made on the first call; null if it cannot be made. */
    public synchronized byte[] getLocalPublicKey()
    {
        if (publicKey == null)
        {
            try
            {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
                kpg.initialize(new DHParameterSpec(P, G));
                keyPair = kpg.generateKeyPair();
                publicKey = toBytes(((DHPublicKey) keyPair.getPublic()).getY());
            }
            catch (GeneralSecurityException e)
            {
                TWGRas.error(64L, "DHKeyManager: cannot make the Diffie-Hellman key pair", e);
            }
        }
        return publicKey;
    }

    /** The unique id of this system; 0 if there is none. */
    public long getLocalUID()
    {
        try
        {
            return IntelByteBuffer.ReadLong64(ServiceNode.LocalUniqueID(), 0);
        }
        catch (ServiceNodeException e)
        {
            TWGRas.error(64L, "DHKeyManager: no local unique id", e);
            return 0L;
        }
    }

    /** The UID of the peer whose key came from the address addrKey (PROTOCOL::ADDRESS); 0 if none. */
    public long getUIDFromKeys(String addrKey)
    {
        Long uid = (Long) uidsByAddress.get(addrKey);
        return (uid == null) ? 0L : uid.longValue();
    }

    /** The session key agreed with the peer uid; null if none. */
    public KeyInformation getKeyInformation(long uid)
    {
        return (KeyInformation) sessionKeys.get(new Long(uid));
    }

    /** The encryption version of the peer uid (0 unless it sent SEND_DH_VER or its ack). */
    public int getVersion(long uid)
    {
        Integer v = (Integer) versions.get(new Long(uid));
        return (v == null) ? 0 : v.intValue();
    }

    /**
     * Takes a received SEND_DH, SEND_DH_ACK (version 0: type, signature, UID,
     * public key) or SEND_DH_VER, SEND_DH_VER_ACK (version 1: type, signature,
     * USHORT version, UID, ULONG key length, public key) from addrKey: checks
     * its signature, agrees the session key with the peer's public key and
     * keeps it under the peer's UID. Returns that UID, or 0 if the datagram
     * is dropped (traced).
     */
    public long ProcessDHInfo(byte[] data, int len, String addrKey)
    {
        boolean ver = (data[0] == TWGDatagram.DGRAM_SEND_DH_VER || data[0] == TWGDatagram.DGRAM_SEND_DH_VER_ACK);
        try
        {
            byte[] signed = new IPCDigest(ver ? 1 : 0).checkSignature(0L, data, len);
            if (signed == null)
            {
                TWGRas.error(64L, "DHKeyManager: dropped DH datagram with a wrong signature from " + addrKey);
                return 0L;
            }
            IntelByteBuffer buf = new IntelByteBuffer(signed);
            buf.SetOffset(ver ? 3 : 1);
            long uid = buf.ReadLong64();
            int keylen = ver ? buf.ReadLONG() : signed.length - 9;
            if (keylen != signed.length - buf.GetOffset() || uid == 0L)
            {
                TWGRas.error(64L, "DHKeyManager: dropped malformed DH datagram from " + addrKey);
                return 0L;
            }
            byte[] key = buf.ReadCHARArray(keylen);
            if (getLocalPublicKey() == null)
                return 0L;
            KeyAgreement ka = KeyAgreement.getInstance("DH");
            ka.init(keyPair.getPrivate());
            ka.doPhase(KeyFactory.getInstance("DH").generatePublic(
                new DHPublicKeySpec(new BigInteger(1, key), P, G)), true);
            byte[] session = MessageDigest.getInstance("SHA-256").digest(ka.generateSecret());
            synchronized (this)
            {
                Long id = new Long(uid);
                uidsByAddress.put(addrKey, id);
                sessionKeys.put(id, new KeyInformation(session));
                versions.put(id, new Integer(ver ? 1 : 0));
            }
            if (TWGRas.isTraceNETIPC)
                TWGRas.debug(64L, "DHKeyManager: session key agreed with UID " + Long.toHexString(uid)
                    + " at " + addrKey + ", version " + (ver ? 1 : 0));
            return uid;
        }
        catch (IOException e)
        {
            TWGRas.error(64L, "DHKeyManager: dropped DH datagram from " + addrKey, e);
        }
        catch (GeneralSecurityException e)
        {
            TWGRas.error(64L, "DHKeyManager: dropped DH datagram with a bad key from " + addrKey, e);
        }
        return 0L;
    }

    /** The value as exactly KEY_LENGTH big-endian bytes. */
    static byte[] toBytes(BigInteger v)
    {
        byte[] b = v.toByteArray();
        byte[] out = new byte[KEY_LENGTH];
        int n = Math.min(b.length, KEY_LENGTH);
        System.arraycopy(b, b.length - n, out, KEY_LENGTH - n, n);
        return out;
    }
}
