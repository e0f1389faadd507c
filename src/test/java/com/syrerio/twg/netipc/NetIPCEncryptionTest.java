package com.syrerio.twg.netipc;

import static org.junit.Assert.*;

import com.syrerio.twg.libs.CmdPacket;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The encryption jobs with the agent side in this JVM on 127.0.0.1 and the
 * server stand-in (encryption on) as a second process on 127.0.0.2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetIPCEncryptionTest
{
    static final String STANDIN = "IP::127.0.0.2";
    static int port;
    static Process standin;
    static LinkedBlockingQueue lines = new LinkedBlockingQueue();
    static TWGNetMgrServiceNode netMgr;
    static File root;
    static Probe probe;

    /** Counts the commands that reach it and answers 0. */
    static class Probe extends ServiceNode
    {
        volatile int runs;
        Probe() throws Exception { super("Probe"); }
        public boolean CommandReceived(Command cmd)
        {
            runs++;
            cmd.SetReturnCode(0L);
            return true;
        }
    }

    @BeforeClass
    public static void setUp() throws Exception
    {
        root = Files.createTempDirectory("netipcenc").toFile();
        DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        port = s.getLocalPort();
        s.close();
        System.setProperty("twg.root", new File(root, "agent").getPath());
        System.setProperty("twg.netipc.address", "127.0.0.1");
        System.setProperty("twg.netipc.port", Integer.toString(port));
        System.setProperty("twg.netipc.retryInterval", "100");
        System.setProperty("twg.netipc.retries", "2");
        System.setProperty("twg.netipc.pingProcessingInterval", "100");
        System.setProperty("twg.ipc.featureflags", "64");
        System.clearProperty("twg.netipc.encryption");
        netMgr = new TWGNetMgrServiceNode();
        probe = new Probe();
        NetIPCJobsTest.domainInterval(probe, 300);
        standin = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", new File("target/classes").getAbsolutePath(),
            "-Dtwg.root=" + new File(root, "standin"), "-Dtwg.netipc.port=" + port,
            "-Dtwg.netipc.retryInterval=100", "-Dtwg.netipc.retries=2", "-Dtwg.standin.timeout=3000",
            "-Dtwg.netipc.encryption=true", "com.syrerio.twg.standin.TWGServerStandIn")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final BufferedReader r = new BufferedReader(new InputStreamReader(standin.getInputStream(), "UTF-8"));
        new Thread()
        {
            public void run()
            {
                try
                {
                    for (String l; (l = r.readLine()) != null; )
                        lines.put(l);
                }
                catch (Exception e)
                {
                }
            }
        }.start();
        await("READY");
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        System.clearProperty("twg.netipc.encryption");
        if (standin != null)
            standin.destroyForcibly().waitFor();
        probe.Close();
        netMgr.Close();
        TWGIPCTransport.Stop();
        for (String k : new String[] {"twg.root", "twg.netipc.address", "twg.netipc.port", "twg.netipc.retryInterval",
            "twg.netipc.retries", "twg.netipc.pingProcessingInterval", "twg.ipc.featureflags"})
            System.clearProperty(k);
        new ProcessBuilder("rm", "-rf", root.getPath()).start().waitFor();
    }

    static String await(String prefix) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            String l = (String) lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull("no stand-in line " + prefix, l);
            if (l.startsWith(prefix))
                return l;
        }
    }

    /** The stand-in sends the command line; its result line. */
    static String standin(String line) throws Exception
    {
        OutputStream o = standin.getOutputStream();
        o.write((line + "\n").getBytes("UTF-8"));
        o.flush();
        return await("RC ");
    }

    static void waitFor(String what, java.util.concurrent.Callable c) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!Boolean.TRUE.equals(c.call()))
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** A command both ways: to Probe here from the stand-in, and to the stand-in from here. */
    static void commandsBothWays() throws Exception
    {
        int runs = probe.runs;
        assertTrue(standin("IP::127.0.0.1::Probe 0x123 LONG:5").startsWith("RC 0x0 "));
        assertEquals(runs + 1, probe.runs);
        Command cmd = new Command(0x124L);
        cmd.SetDestinationAddress(STANDIN + "::StandIn");
        cmd.SetTimeOut(3000);
        assertTrue(probe.SendCommand(cmd));
        assertEquals(0L, cmd.ReturnCode());
    }

    @Test
    public void keyExchangeAfterDiscoveryThenEncrypted() throws Exception
    {
        waitFor("the stand-in known and online", () -> {
            SystemNode sn = SystemNode.FindByAddress(STANDIN);
            return sn != null && sn.snid.IsOnline() && sn.snid.isManager();
        });
        final long uid = SystemNode.FindByAddress(STANDIN).snid.UniqueID();

        // encryption off here, on at the stand-in: no exchange, commands in clear
        commandsBothWays();
        assertEquals(0L, DHKeyManager.getInstance().getUIDFromKeys(STANDIN));
        assertFalse(new EncryptObject(STANDIN).isEncryptionRequired());

        // on at both: the next ping ack starts the exchange, both sides end with the key
        System.setProperty("twg.netipc.encryption", "true");
        waitFor("the key exchange", () -> SymmetricKeyStatus.getInstance().contains(uid));
        assertTrue(SystemNode.FindByAddress(STANDIN).snid.AreKeysReady());
        assertTrue(new EncryptObject(STANDIN).isEncryptionRequired());
        // each side rejects clear data from the other now, so an answer means encrypted both ways
        commandsBothWays();
    }

    /** ENCRYPTED holding SIMPLE_SEND of a command for Probe. */
    static byte[] encrypted(byte[] dgram, SymmetricKeyInformation key) throws Exception
    {
        byte[] signed = KeyExchangeLayoutTest.cat(dgram, new IPCDigest(1).getSignature(0L, dgram));
        byte[] iv = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
        return KeyExchangeLayoutTest.cat(new byte[] { TWGDatagram.DGRAM_ENCRYPTED }, iv,
            EncryptObject.encrypt(signed, 0, signed.length, iv, DHKeyManager.getInstance().getLocalUID(), key));
    }

    static byte[] simpleSend(int xfer) throws Exception
    {
        Command c = new Command(0x125L);
        c.SetDestinationAddress("IP::127.0.0.1::Probe");
        return KeyExchangeLayoutTest.cat(new byte[] { TWGDatagram.DGRAM_SIMPLE_SEND },
            KeyExchangeLayoutTest.le(xfer, 2), KeyExchangeLayoutTest.le(xfer, 4), CmdPacket.Build(c, false));
    }

    @Test
    public void wrongSignatureOrKeyIsDropped() throws Exception
    {
        long uid = DHKeyManager.getInstance().getUIDFromKeys(STANDIN);
        assertTrue(SymmetricKeyStatus.getInstance().contains(uid));
        SymmetricKeyInformation key = SymmetricKeyManager.getInstance().getLocalSymmetricKeyInformation(uid);
        byte[] other = Arrays.copyOf(key.getKey(), key.getKey().length);
        other[0] ^= 1;
        int runs = probe.runs;

        DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
        InetAddress agent = InetAddress.getByName("127.0.0.1");
        // SEND_DH_VER with a wrong signature, claiming another UID for the stand-in's address
        byte[] dh = KeyExchangeLayoutTest.cat(new byte[] { TWGDatagram.DGRAM_SEND_DH_VER }, new byte[32],
            new byte[] { 1, 0 }, KeyExchangeLayoutTest.le(0x4242L, 8), KeyExchangeLayoutTest.le(256, 4),
            DHKeyManager.getInstance().getLocalPublicKey());
        byte[][] bad = { dh, encrypted(simpleSend(0x7f01), new SymmetricKeyInformation(key.getCipher(), other)),
            simpleSend(0x7f02) /* in clear */ };
        for (byte[] d : bad)
            s.send(new DatagramPacket(d, d.length, agent, port));
        // then the same command under the right key: it runs, the others did not
        byte[] good = encrypted(simpleSend(0x7f03), key);
        s.send(new DatagramPacket(good, good.length, agent, port));
        s.close();
        waitFor("the command under the right key", () -> probe.runs > runs);
        Thread.sleep(300);
        assertEquals(runs + 1, probe.runs);
        assertEquals(uid, DHKeyManager.getInstance().getUIDFromKeys(STANDIN));
    }
}
