package com.syrerio.twg.netipc;

import static org.junit.Assert.*;

import com.syrerio.twg.agent.TWGAgent;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of NetIPC with the agent started in this JVM on 127.0.0.1 and the
 * server stand-in as a second process on 127.0.0.2, on a free port.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetIPCJobsTest
{
    static File root;
    static int port;
    static Process standin;
    static java.util.ArrayList lines = new java.util.ArrayList();
    static Watcher watcher;

    /** Subscribed to SvcMgr's server list: keeps the last list it was sent. */
    static class Watcher extends ServiceNode
    {
        volatile int servers = -1;
        volatile int count;
        Watcher() throws Exception { super("Watcher"); }
        public boolean CommandReceived(Command cmd)
        {
            if (cmd.CommandCode() == 0x77)
                count++;
            if (cmd.CommandCode() == 4097L)
                servers = cmd.NumInputParms();
            return true;
        }
    }

    @BeforeClass
    public static void setUp() throws Exception
    {
        root = Files.createTempDirectory("netipc").toFile();
        DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        port = s.getLocalPort();
        s.close();
        System.setProperty("twg.root", new File(root, "agent").getPath());
        System.setProperty("twg.netipc.address", "127.0.0.1");
        System.setProperty("twg.netipc.port", Integer.toString(port));
        System.setProperty("twg.netipc.retryInterval", "200");
        System.setProperty("twg.netipc.retries", "2");
        System.setProperty("twg.netipc.pingProcessingInterval", "100");
        System.setProperty("twg.ipc.featureflags", "64");
        new File(root, "agent/data").mkdirs();
        Files.write(new File(root, "agent/data/Registry.properties").toPath(),
            ("CurrentVersion.SwPkInst=" + root + "/agent/\n").getBytes());
        com.syrerio.twg.monlet.MonletProperties.setProperties("Monlet.properties");
        TWGAgent.start();
        watcher = new Watcher();
        Command sub = new Command(774L);
        sub.SetDestinationAddress("SvcMgr");
        byte[] code = new byte[8];
        IntelByteBuffer.WriteLong64(code, 4097L, 0);
        sub.AttachInputParm(code);
        assertTrue(watcher.SendCommand(sub));
        domainInterval(watcher, 500);
        startStandIn();
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        if (standin != null)
            standin.destroyForcibly().waitFor();
        watcher.Close();
        TWGAgent.stop();
        for (String k : new String[] {"twg.root", "twg.netipc.address", "twg.netipc.port", "twg.netipc.retryInterval",
            "twg.netipc.retries", "twg.netipc.pingProcessingInterval", "twg.ipc.featureflags"})
            System.clearProperty(k);
        new ProcessBuilder("rm", "-rf", root.getPath()).start().waitFor();
    }

    /** NetMgr's ChangeDomain: the default ping interval of the domain $$TWG$$ (tag 1). */
    static void domainInterval(ServiceNode from, int ms) throws Exception
    {
        byte[] d = new byte[4 + IntelByteBuffer.GetCompUnicodeLength("$$TWG$$")];
        IntelByteBuffer.WriteLONG(d, ms, 0);
        IntelByteBuffer.WriteCompUnicode(d, "$$TWG$$", 4);
        Command c = new Command(TWGNetMgrServiceNode.COMMAND_CHANGE_DOMAIN);
        c.SetDestinationAddress("NetMgr");
        c.AttachInputParm(d);
        c.AttachInputParm(new byte[] {1, 0, 0, 0});
        assertTrue(from.SendCommand(c));
        assertEquals(1L, c.ReturnCode());
    }

    static void startStandIn() throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", new File("target/classes").getAbsolutePath(),
            "-Dtwg.root=" + new File(root, "standin"), "-Dtwg.netipc.port=" + port,
            "-Dtwg.netipc.retryInterval=200", "-Dtwg.netipc.retries=2", "-Dtwg.standin.timeout=3000",
            "com.syrerio.twg.standin.TWGServerStandIn");
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        standin = pb.start();
        final BufferedReader r = new BufferedReader(new InputStreamReader(standin.getInputStream(), "UTF-8"));
        new Thread()
        {
            public void run()
            {
                try
                {
                    for (String l; (l = r.readLine()) != null; )
                    {
                        synchronized (lines)
                        {
                            lines.add(l);
                            lines.notifyAll();
                        }
                    }
                }
                catch (Exception e)
                {
                }
            }
        }.start();
        await("READY");
    }

    /**
     * The first stand-in record not taken yet that starts with prefix: its
     * line and its parm lines (hex and text).
     */
    static String[] await(String prefix) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        synchronized (lines)
        {
            while (true)
            {
                for (int i = 0; i < lines.size(); i++)
                {
                    String l = (String) lines.get(i);
                    if (l == null || !l.startsWith(prefix))
                        continue;
                    int n = l.matches(".* (out|parms)=\\d+$") ? Integer.parseInt(l.replaceAll(".*=", "")) : 0;
                    if (i + n >= lines.size())
                        break;
                    String[] rec = new String[n + 1];
                    for (int j = 0; j <= n; j++)
                    {
                        String p = ((String) lines.set(i + j, null)).trim();
                        rec[j] = (j == 0) ? p : p.substring(p.indexOf(' ') + 1);
                    }
                    return rec;
                }
                long left = end - System.currentTimeMillis();
                assertTrue("no stand-in line " + prefix, left > 0);
                lines.wait(left);
            }
        }
    }

    /** Sends a command line to the stand-in and returns its result record. */
    static String[] standin(String line) throws Exception
    {
        OutputStream o = standin.getOutputStream();
        o.write((line + "\n").getBytes("UTF-8"));
        o.flush();
        return await("RC ");
    }

    static SystemNode standinNode() throws Exception
    {
        return SystemNode.FindByAddress("IP::127.0.0.2");
    }

    static void waitFor(String what, java.util.concurrent.Callable c) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!Boolean.TRUE.equals(c.call()))
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static String hex(byte[] b)
    {
        return IntelByteBuffer.BytesToString(b);
    }

    // Commands between the processes, postponed replies, errors.
    @Test
    public void commands() throws Exception
    {
        String[] r = standin("IP::127.0.0.1::NetMgr 0x601 LONG:0");
        assertTrue(r[0], r[0].startsWith("RC 0x0 "));
        assertTrue(r.length > 1);
        // get-info: the reply is postponed until the ping ack of the stand-in arrives
        r = standin("IP::127.0.0.1::NetMgr 0x605 ASCIIZ:127.0.0.2");
        assertTrue(r[0], r[0].startsWith("RC 0x0 ") && r.length == 2);
        assertTrue(r[1], r[1].endsWith("IP.127.0.0.2.\""));
        r = standin("IP::127.0.0.1::NoSuchService 1");
        assertTrue(r[0], r[0].startsWith("RC 0xffff0003 "));
        long t = System.currentTimeMillis();
        r = standin("IP::127.0.0.3::NetMgr 0x601 LONG:0");
        assertTrue(r[0], r[0].startsWith("RC 0xffff0005 "));
        assertTrue(System.currentTimeMillis() - t < 3000);
    }

    // The stand-in's boot ping ack makes the agent discover it as an online manager;
    // SvcMgr gives it to the event subagent, which sends it an event for all servers.
    @Test
    public void discovery() throws Exception
    {
        online();
        standin("IP::127.0.0.1::TWGEventSubagent 512 CompUnicode:Job2+LONG:0+Long64:0+CompUnicode:hello"
            + " LONG:10 LONG:0+CompUnicode:*");
        String[] r = await("RECEIVED TWGEventServer code=0x210 ");
        assertTrue(r[1], r[1].endsWith("\"Job2.............hello.\""));
    }

    static void online() throws Exception
    {
        waitFor("stand-in known as online manager", new java.util.concurrent.Callable()
        {
            public Object call() throws Exception
            {
                SystemNode sn = standinNode();
                return sn != null && sn.snid.IsOnline() && sn.snid.isManager();
            }
        });
        waitFor("server list of 1", new java.util.concurrent.Callable()
        {
            public Object call() { return watcher.servers == 1; }
        });
    }

    // Presence: offline after the retries when the stand-in stops, online when it is back.
    @Test
    public void presence() throws Exception
    {
        online();
        standin.destroyForcibly().waitFor();
        waitFor("offline", new java.util.concurrent.Callable()
        {
            public Object call() throws Exception { return !standinNode().snid.IsOnline(); }
        });
        waitFor("server list empty", new java.util.concurrent.Callable()
        {
            public Object call() { return watcher.servers == 0; }
        });
        startStandIn();
        online();
    }

    // NetMgr's update records, restore of systems and the domain's ping interval.
    @Test
    public void netMgr() throws Exception
    {
        online();
        SystemNode sn = standinNode();
        String[] r = standin("IP::127.0.0.1::NetMgr 0x601 LONG:0+LONG:1");
        assertTrue(r[0], r[0].startsWith("RC 0x0 "));
        String rec = null;
        for (int i = 1; i < r.length; i++)
            if (r[i].startsWith("04000000"))
                rec = r[i].substring(8, r[i].indexOf(' '));
        assertNotNull("no system record", rec);
        assertTrue(rec, rec.endsWith("4950003132372e302e302e3200"));

        // restore: a system at 127.0.0.4 with tag 9 from the stand-in's record
        SystemNodeItemData snid = new SystemNodeItemData();
        snid.SetName("restored");
        snid.SetProtocolName("IP");
        snid.SetProtocolAddress("127.0.0.4");
        snid.SetUniqueID(0x1234L);
        byte[] b = new byte[snid.GetSNIDLength(true)];
        snid.WriteSNID(b, 0, true);
        int ts = SystemNode.GlobalTimestamp();
        r = standin("IP::127.0.0.1::NetMgr 0x602 LONG:1+LONG:300 LONG:9+hex:" + hex(b));
        assertEquals("0100000000000000 \"........\"", r[1]);
        assertEquals("restored", SystemNode.FindByTag(9).snid.Name());

        // a poll with the current timestamp waits until a system changes
        ts = SystemNode.GlobalTimestamp();
        OutputStream o = standin.getOutputStream();
        o.write(("IP::127.0.0.1::NetMgr 0x601 LONG:" + ts + "\n").getBytes("UTF-8"));
        o.flush();
        Thread.sleep(300);
        synchronized (lines)
        {
            assertNull(lines.get(lines.size() - 1));
        }
        SystemNode.FindByTag(9).UpdateTimestamp();
        r = await("RC ");
        assertTrue(r[0], r[0].startsWith("RC 0x0 "));
        assertTrue(r[r.length - 1].startsWith("0400000009000000"));

        // the domain's interval: pings stop when it is -1 (disabled)
        byte[] d = new byte[4 + IntelByteBuffer.GetCompUnicodeLength("$$TWG$$")];
        IntelByteBuffer.WriteLONG(d, -1, 0);
        IntelByteBuffer.WriteCompUnicode(d, "$$TWG$$", 4);
        r = standin("IP::127.0.0.1::NetMgr 0x604 hex:" + hex(d) + " LONG:1");
        assertTrue(r[0], r[0].startsWith("RC 0x1 "));
        standin.destroyForcibly().waitFor();
        Thread.sleep(1000);
        assertTrue(standinNode().snid.IsOnline());
        domainInterval(watcher, 300);
        waitFor("offline", new java.util.concurrent.Callable()
        {
            public Object call() throws Exception { return !standinNode().snid.IsOnline(); }
        });
        SystemNode.RemoveNodeByTag(9);
        startStandIn();
    }

    // Licence keys in common are recorded as a conflict on both sides; different keys are not.
    @Test
    public void sharedLicenceKeysAreAConflict() throws Exception
    {
        online();
        byte[] other = new byte[8];
        IntelByteBuffer.WriteLong64(other, standinNode().snid.UniqueID(), 0);
        String[] r = standin("IP::127.0.0.1::NetMgr 0x603 Long64:0x1111");
        assertTrue(r[0], r[0].startsWith("RC 0x0 "));
        standin("NetMgr 0x603 Long64:0x2222");
        Thread.sleep(500);
        assertFalse(conflict(standin("NetMgr 0x601 LONG:0")));
        r = standin("IP::127.0.0.1::NetMgr 0x601 LONG:0");    // a conflict of another test may be listed
        assertFalse(conflict(r) && r[r.length - 1].indexOf(hex(other)) > 0);

        standin("NetMgr 0x603 Long64:0x1111");
        Thread.sleep(500);
        String[] mine = standin("NetMgr 0x601 LONG:0");
        String[] agent = standin("IP::127.0.0.1::NetMgr 0x601 LONG:0");
        assertTrue(conflict(mine));
        assertTrue(conflict(agent));
        assertTrue(agent[agent.length - 1], agent[agent.length - 1].indexOf(hex(other) + "1111000000000000") > 0);
        byte[] own = ServiceNode.LocalUniqueID();
        assertTrue(mine[mine.length - 1], mine[mine.length - 1].indexOf(hex(own) + "1111000000000000") > 0);
    }

    static boolean conflict(String[] r)
    {
        return r[r.length - 1].startsWith("06");    // the licence conflicts record, after the systems
    }

    /** An address that keeps what is sent to it. */
    static class Cap extends TWGNetAddress
    {
        java.util.Vector sent = new java.util.Vector();
        public String getProtocolName() { return "IP"; }
        public String getAddressName() { return "127.0.0.9"; }
        public TWGDatagramSocket getDatagramSocket() { return null; }
        public void SendDatagram(byte[] b, int len) { sent.addElement(java.util.Arrays.copyOf(b, len)); }
        byte[] take() { return (byte[]) sent.remove(0); }
    }

    // The ping and discovery acks this side sends are read by SystemNode as meant.
    @Test
    public void layoutPingAndDiscoveryAcks() throws Exception
    {
        Cap a = new Cap();
        TWGIPCTransport net = TWGIPCTransport.Start();
        net.SendPingAck(a, 0, TWGDatagram.PING_XATTR_PING_BOOT);
        byte[] ack = a.take();
        assertEquals(67, ack.length);
        long uid = IntelByteBuffer.ReadLong64(ServiceNode.LocalUniqueID(), 0);
        assertEquals(uid, IntelByteBuffer.ReadLong64(ack, TWGDatagram.DGRAM_PING_ACK_UID_OFF));
        // an unknown system's boot ping ack is answered with a discovery request
        SystemNode.ProcessPingAck(ack, ack.length, a);
        assertEquals("c00000000000", hex(a.take()));
        net.SendDiscoveryAck(a);
        byte[] dack = a.take();
        SystemNode.ProcessDiscoveryAck(dack, dack.length, a);
        SystemNode sn = SystemNode.FindByAddress("IP::127.0.0.9");
        assertEquals(ServiceNode.LocalSystemName(), sn.snid.Name());
        assertEquals(uid, sn.snid.UniqueID());
        assertEquals(SystemNodeItemData.ATTRIB_AGENT, sn.snid.Attribs());
        assertEquals(IntelByteBuffer.ReadLONG(ack, 31), sn.snid.getStartTime());
        assertEquals(ack[30] * 15, sn.snid.getTimeZone());
        assertEquals(ack[57], sn.snid.getArchType());
        assertTrue(sn.snid.IsOnline());
        ack[TWGDatagram.DGRAM_PING_ACK_IDPACK_OFF + 50] = TWGDatagram.PING_XATTR_PING_SHUTDOWN;
        SystemNode.ProcessPingAck(ack, ack.length, a);
        assertFalse(sn.snid.IsOnline());
        int[] tags = SystemNode.GetAllTags();
        for (int i = 0; i < tags.length; i++)
            if (SystemNode.FindByTag(tags[i]) == sn)
                SystemNode.RemoveNodeByTag(tags[i]);
    }

    // A licence check with our own UID, or too short, is ignored; one with a key
    // in common is recorded and answered only when the sender asked for a reply.
    @Test
    public void layoutLicenceCheck() throws Exception
    {
        Cap a = new Cap();
        Command c = new Command(0);
        c.AttachInputParm(new byte[] {0x33, 0x33, 0, 0, 0, 0, 0, 0});
        SystemNode.UpdateLicenseKeyList(c);
        TWGDatagram.SendLicenseCheck(a, false, new long[] {0x3333L});
        byte[] lc = a.take();
        assertEquals(1, lc[1]);
        int ts = SystemNode.GlobalTimestamp();
        SystemNode.ProcessLicenseCheck(lc, lc.length, a);
        SystemNode.ProcessLicenseCheck(lc, 10, a);
        assertEquals(ts, SystemNode.GlobalTimestamp());
        lc[2] ^= 1;
        lc[1] = 0;
        SystemNode.ProcessLicenseCheck(lc, lc.length, a);
        assertTrue(SystemNode.GlobalTimestamp() > ts);
        assertTrue(a.sent.isEmpty());
        lc[1] = 1;
        SystemNode.ProcessLicenseCheck(lc, lc.length, a);
        assertEquals(0, a.take()[1]);
    }

    // A command's datagram is acknowledged every time it comes, and delivered once;
    // the reply carries the request's key back.
    @Test
    public void layoutSimpleSend() throws Exception
    {
        DatagramSocket raw = new DatagramSocket(port, InetAddress.getByName("127.0.0.5"));
        raw.setSoTimeout(2000);
        Command cmd = new Command(0x77);
        cmd.SetDestinationAddress("IP::127.0.0.1::Watcher");
        byte[] pkt = com.syrerio.twg.libs.CmdPacket.Build(cmd, false);
        byte[] dg = new byte[7 + pkt.length];
        dg[0] = TWGDatagram.DGRAM_SIMPLE_SEND;
        IntelByteBuffer.WriteUSHORT(dg, 77, 1);
        IntelByteBuffer.WriteLONG(dg, 4242, 3);
        System.arraycopy(pkt, 0, dg, 7, pkt.length);
        assertTrue(TWGDatagram.formatDatagramDebug(dg, 0).endsWith("CID=119 DA=IP::127.0.0.1::Watcher RA=)"));
        java.net.DatagramPacket p = new java.net.DatagramPacket(dg, dg.length, InetAddress.getByName("127.0.0.1"), port);
        int before = watcher.count;
        raw.send(p);
        raw.send(p);
        int acks = 0, replies = 0;
        try
        {
            while (acks < 2 || replies < 1)
            {
                java.net.DatagramPacket in = new java.net.DatagramPacket(new byte[2048], 2048);
                raw.receive(in);
                byte[] d = in.getData();
                if (d[0] == TWGDatagram.DGRAM_SIMPLE_SEND_ACK && TWGDatagram.GetXferID(d) == 77)
                    acks++;
                else if (d[0] == TWGDatagram.DGRAM_SIMPLE_SEND)
                {
                    replies++;
                    assertEquals(4242, IntelByteBuffer.ReadLONG(d, 3));
                    assertTrue(new com.syrerio.twg.libs.CmdPacket(d, 7).IsReply());
                    byte[] ackb = new byte[3];
                    ackb[0] = TWGDatagram.DGRAM_SIMPLE_SEND_ACK;
                    IntelByteBuffer.WriteUSHORT(ackb, TWGDatagram.GetXferID(d), 1);
                    raw.send(new java.net.DatagramPacket(ackb, 3, in.getSocketAddress()));
                }
            }
        }
        finally
        {
            raw.close();
        }
        Thread.sleep(200);
        assertEquals(before + 1, watcher.count);
    }
}
