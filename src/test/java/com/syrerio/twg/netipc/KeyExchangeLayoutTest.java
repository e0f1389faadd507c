package com.syrerio.twg.netipc;

import static org.junit.Assert.*;

import com.syrerio.twg.libs.IntelByteBuffer;

import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The wire layouts of the key exchange, checked against the JDK's own
 * crypto as a peer would compute them: the signed DH datagrams and the key
 * transfer (SEND_ENCRYPT) both ways.
 */
public class KeyExchangeLayoutTest
{
    static DHKeyManager dh = DHKeyManager.getInstance();

    /** An address that keeps the datagram sent to it. */
    static class Capture extends TWGNetAddress
    {
        String name;
        byte[] sent;
        Capture(String name) { this.name = name; }
        public String getProtocolName() { return "IP"; }
        public String getAddressName() { return name; }
        public TWGDatagramSocket getDatagramSocket() { return null; }
        public void SendDatagram(byte[] buf, int len) { sent = Arrays.copyOf(buf, len); }
    }

    @BeforeClass
    public static void setUp() throws Exception
    {
        System.setProperty("twg.root", Files.createTempDirectory("keylayout").toString());
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        new ProcessBuilder("rm", "-rf", System.clearProperty("twg.root")).start().waitFor();
    }

    static byte[] cat(byte[]... parts)
    {
        byte[] out = new byte[0];
        for (byte[] p : parts)
        {
            int n = out.length;
            out = Arrays.copyOf(out, n + p.length);
            System.arraycopy(p, 0, out, n, p.length);
        }
        return out;
    }

    static byte[] le(long v, int n)
    {
        byte[] b = new byte[8];
        IntelByteBuffer.WriteLong64(b, v, 0);
        return Arrays.copyOf(b, n);
    }

    static byte[] hmac(String alg, byte[] data) throws Exception
    {
        Mac m = Mac.getInstance(alg);
        m.init(new SecretKeySpec(new byte[8], alg));
        return m.doFinal(data);
    }

    static byte[] crypt(int mode, String alg, byte[] key, byte[] iv, byte[] data) throws Exception
    {
        Cipher c = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    @Test
    public void dhDatagramsCarryKeyedDigestOfTypeAndRest() throws Exception
    {
        Capture a = new Capture("peer-sig");
        byte[] key = dh.getLocalPublicKey();
        byte[] uid = le(dh.getLocalUID(), 8);

        TWGDatagram.SendDHVerInfoAck(a);
        byte[] rest = cat(new byte[] { 1, 0 }, uid, le(256, 4), key);
        assertArrayEquals(cat(new byte[] { 0x5A }, hmac("HmacSHA256", cat(new byte[] { 0x5A }, rest)), rest), a.sent);
        assertEquals(dh.getLocalUID(), dh.ProcessDHInfo(a.sent, a.sent.length, "IP::peer-sig"));
        assertEquals(1, dh.getVersion(dh.getLocalUID()));

        TWGDatagram.SendDHInfoAck(a);
        rest = cat(uid, key);
        assertArrayEquals(cat(new byte[] { 0x3A }, hmac("HmacMD5", cat(new byte[] { 0x3A }, rest)), rest), a.sent);

        // signed by the version of the peer at the address (1 here)
        TWGDatagram.SendEncryptionInfoAck(a);
        assertArrayEquals(cat(new byte[] { 0x1A }, hmac("HmacSHA256", new byte[] { 0x1A })), a.sent);
    }

    @Test
    public void keyTransferWrapsWithAgreedKeyPerVersion() throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
        kpg.initialize(new DHParameterSpec(DHKeyManager.P, DHKeyManager.G));
        long local = dh.getLocalUID();
        byte[][] sessions = new byte[2][];
        for (int ver = 0; ver <= 1; ver++)
        {
            // a peer of this version sends its public key (SEND_DH or SEND_DH_VER)
            KeyPair peer = kpg.generateKeyPair();
            long peerUid = 0x5151000L + ver;
            byte[] y = DHKeyManager.toBytes(((DHPublicKey) peer.getPublic()).getY());
            byte type = (ver == 1) ? TWGDatagram.DGRAM_SEND_DH_VER : TWGDatagram.DGRAM_SEND_DH;
            byte[] rest = (ver == 1) ? cat(new byte[] { 1, 0 }, le(peerUid, 8), le(256, 4), y) : cat(le(peerUid, 8), y);
            byte[] dg = cat(new byte[] { type }, new IPCDigest(ver).getSignature(0L, cat(new byte[] { type }, rest)), rest);
            assertEquals(peerUid, dh.ProcessDHInfo(dg, dg.length, "IP::peer" + ver));

            KeyAgreement ka = KeyAgreement.getInstance("DH");
            ka.init(peer.getPrivate());
            ka.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(
                new BigInteger(1, dh.getLocalPublicKey()), DHKeyManager.P, DHKeyManager.G)), true);
            byte[] session = sessions[ver] = MessageDigest.getInstance("SHA-256").digest(ka.generateSecret());

            // a two-key triple-DES key goes as its first 16 bytes, wrapped by cipher 3 (v0) or 4 (v1)
            assertTrue(SymmetricKeyManager.getInstance().generateNewKey(peerUid, 2));
            byte[] k = SymmetricKeyManager.getInstance().getLocalSymmetricKeyInformation(peerUid).getKey();
            assertArrayEquals(Arrays.copyOfRange(k, 0, 8), Arrays.copyOfRange(k, 16, 24));
            Capture a = new Capture("peer" + ver);
            TWGDatagram.SendEncryptionInfo(a);
            assertEquals(TWGDatagram.DGRAM_SEND_ENCRYPT, a.sent[0]);
            byte[] ct = Arrays.copyOfRange(a.sent, 1, a.sent.length);
            byte[] pt = (ver == 1)
                ? crypt(Cipher.DECRYPT_MODE, "AES", Arrays.copyOf(session, 16), cat(le(local, 8), le(peerUid, 8)), ct)
                : crypt(Cipher.DECRYPT_MODE, "DESede", Arrays.copyOf(session, 24), new byte[8], ct);
            assertArrayEquals(cat(new byte[] { TWGDatagram.DGRAM_SEND_ENCRYPT }, le(local, 8), le(2, 4),
                Arrays.copyOf(k, 16)), pt);
        }

        // received: the v1 peer's SEND_ENCRYPT with 16 bytes of cipher 2 gives the 24-byte key
        long peerUid = 0x5151001L;
        byte[] k16 = new byte[16];
        Arrays.fill(k16, (byte) 0x3C);
        k16[15] = 7;
        byte[] pt = cat(new byte[] { TWGDatagram.DGRAM_SEND_ENCRYPT }, le(peerUid, 8), le(2, 4), k16);
        byte[] dg = cat(new byte[] { TWGDatagram.DGRAM_SEND_ENCRYPT }, crypt(Cipher.ENCRYPT_MODE, "AES",
            Arrays.copyOf(sessions[1], 16), cat(le(peerUid, 8), le(local, 8)), pt));
        assertEquals(0L, SymmetricKeyManager.getInstance().ProcessEncryptionInfo(dg, dg.length, "IP::peer0"));
        assertFalse(SymmetricKeyStatus.getInstance().contains(peerUid));
        assertEquals(peerUid, SymmetricKeyManager.getInstance().ProcessEncryptionInfo(dg, dg.length, "IP::peer1"));
        SymmetricKeyInformation got = SymmetricKeyManager.getInstance().getLocalSymmetricKeyInformation(peerUid);
        assertEquals(2, got.getCipher());
        assertArrayEquals(cat(k16, Arrays.copyOf(k16, 8)), got.getKey());
        assertTrue(SymmetricKeyStatus.getInstance().contains(peerUid));
        SymmetricKeyStatus.getInstance().removeUID(peerUid);
    }
}
