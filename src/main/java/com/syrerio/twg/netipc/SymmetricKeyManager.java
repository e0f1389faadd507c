package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.log.TWGRas;

import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * The symmetric key used with each peer, by the peer's UID: made here for a
 * peer and sent to it in SEND_ENCRYPT, or received from it that way.
 */
public class SymmetricKeyManager
{
    private static SymmetricKeyManager instance = new SymmetricKeyManager();

    private Hashtable keys = new Hashtable();  // Long uid -> SymmetricKeyInformation
    private SecureRandom random = new SecureRandom();

    public static SymmetricKeyManager getInstance()
    {
        return instance;
    }

    /** Makes a new random key of the cipher for the peer uid; false if the cipher is unknown. */
    public boolean generateNewKey(long uid, int cipher)
    {
        int len = EncryptObject.getKeyLength(cipher);
        if (len == 0)
        {
            TWGRas.error(64L, "SymmetricKeyManager: unknown cipher " + cipher);
            return false;
        }
        byte[] key = new byte[len];
        random.nextBytes(key);
        if (cipher == 2)  // two-key triple-DES: only 16 bytes are sent
            System.arraycopy(key, 0, key, 16, 8);
        keys.put(new Long(uid), new SymmetricKeyInformation(cipher, key));
        return true;
    }

    /** Makes a new key of the cipher that TWGSecMgrServiceNode prefers. */
    public boolean generateNewKey(long uid)
    {
        return generateNewKey(uid, TWGSecMgrServiceNode.getCipher());
    }

    public boolean containsAgentKey(long uid)
    {
        return keys.containsKey(new Long(uid));
    }

    public SymmetricKeyInformation getLocalSymmetricKeyInformation(long uid)
    {
        return (SymmetricKeyInformation) keys.get(new Long(uid));
    }

    public void removeKey(long uid)
    {
        keys.remove(new Long(uid));
    }

    public long getLocalUID()
    {
        return DHKeyManager.getInstance().getLocalUID();
    }

    /**
     * Takes a received SEND_ENCRYPT from addrKey: the type byte, then, under
     * the session key agreed with the sender (cipher 3 with a zero IV for a
     * version 0 peer, cipher 4 with the two UIDs as IV otherwise), the type
     * byte, the sender's UID, LONG cipher and the key (16 bytes for cipher 2).
     * Keeps the key for the sender and marks its exchange complete. Returns
     * the sender's UID, or 0 if the datagram is dropped (traced).
     */
    public long ProcessEncryptionInfo(byte[] data, int len, String addrKey)
    {
        DHKeyManager dh = DHKeyManager.getInstance();
        long uid = dh.getUIDFromKeys(addrKey);
        KeyInformation session = dh.getKeyInformation(uid);
        if (session == null)
        {
            TWGRas.error(64L, "SymmetricKeyManager: dropped SEND_ENCRYPT from " + addrKey + ": no session key");
            return 0L;
        }
        byte[] pt;
        if (dh.getVersion(uid) < TWGDatagram.ENC_VERSION2)
            pt = EncryptObject.decrypt(data, 1, len - 1, new byte[8], 0L,
                new SymmetricKeyInformation(3, session.getKey()));
        else
        {
            byte[] uidBytes = new byte[8];
            IntelByteBuffer.WriteLong64(uidBytes, uid, 0);
            pt = EncryptObject.decrypt(data, 1, len - 1, uidBytes, getLocalUID(),
                new SymmetricKeyInformation(4, session.getKey()));
        }
        if (pt == null || pt.length < 13 || pt[0] != TWGDatagram.DGRAM_SEND_ENCRYPT
            || IntelByteBuffer.ReadLong64(pt, 1) != uid)
        {
            TWGRas.error(64L, "SymmetricKeyManager: dropped SEND_ENCRYPT from " + addrKey + ": decryption failed");
            return 0L;
        }
        int cipher = IntelByteBuffer.ReadLONG(pt, 9);
        byte[] key = new byte[pt.length - 13];
        System.arraycopy(pt, 13, key, 0, key.length);
        if (cipher == 2 && key.length == 16)
        {
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
            key = k;
        }
        if (key.length != EncryptObject.getKeyLength(cipher))
        {
            TWGRas.error(64L, "SymmetricKeyManager: dropped SEND_ENCRYPT from " + addrKey + ": cipher "
                + cipher + " with a key of " + key.length + " bytes");
            return 0L;
        }
        keys.put(new Long(uid), new SymmetricKeyInformation(cipher, key));
        SymmetricKeyStatus.getInstance().addUID(uid);
        if (TWGRas.isTraceNETIPC)
            TWGRas.debug(64L, "SymmetricKeyManager: cipher " + cipher + " key received from UID "
                + Long.toHexString(uid) + " at " + addrKey);
        return uid;
    }

    /**
     * Takes a received SEND_ENCRYPT_ACK from addrKey (type byte and its
     * IPCDigest signature, of the sender's version): the key sent to the
     * sender is in use, its exchange complete. Returns the sender's UID, or 0
     * if the datagram is dropped (traced).
     */
    public long ProcessEncryptionInfoAck(byte[] data, int len, String addrKey)
    {
        long uid = DHKeyManager.getInstance().getUIDFromKeys(addrKey);
        try
        {
            if (!containsAgentKey(uid)
                || new IPCDigest(DHKeyManager.getInstance().getVersion(uid)).checkSignature(0L, data, len) == null)
            {
                TWGRas.error(64L, "SymmetricKeyManager: dropped SEND_ENCRYPT_ACK from " + addrKey
                    + ": no key sent or wrong signature");
                return 0L;
            }
        }
        catch (java.io.IOException e)
        {
            TWGRas.error(64L, "SymmetricKeyManager: dropped SEND_ENCRYPT_ACK from " + addrKey, e);
            return 0L;
        }
        SymmetricKeyStatus.getInstance().addUID(uid);
        if (TWGRas.isTraceNETIPC)
            TWGRas.debug(64L, "SymmetricKeyManager: key exchange with UID " + Long.toHexString(uid) + " complete");
        return uid;
    }
}
