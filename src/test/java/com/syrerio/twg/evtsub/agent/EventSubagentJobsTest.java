package com.syrerio.twg.evtsub.agent;

import static org.junit.Assert.*;

import com.syrerio.twg.agent.TWGAgent;
import com.syrerio.twg.alertmgr.TWGBaseEvent;
import com.syrerio.twg.alertmgr.TWGEventForwarder;
import com.syrerio.twg.evtsub.TWGEventPublication;
import com.syrerio.twg.libs.CmdPacket;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.monlet.MonletProperties;
import com.syrerio.twg.netipc.DistConfigMgrAddUpdateDelCmd;
import com.syrerio.twg.netipc.DistConfigMgrSubscribeCmd;
import com.syrerio.twg.netipc.DistConfigRecord;
import com.syrerio.twg.netipc.TWGSvcMgrServiceNode;

import example.evtsub.FileEventProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the event subagent, with the agent started as TWGAgent starts it and the install
 * root in a temporary folder. The event service of every destination lives in this process: a
 * node under TWGEventForwarder.EVENT_SERVICE_NAME, reached for IP::HOST addresses through a
 * stand-in for the NetIPC transport that delivers here for the hosts in "reachable".
 */
public class EventSubagentJobsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Events taken by the event service: "destination event" ("" is this system's server). */
  private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
  private final Set<String> reachable = Collections.synchronizedSet(new HashSet<String>());
  private final File providerDescriptor = new File("extensions", "TestExample.EventProviderExt");
  private ServiceNode eventService;
  private ServiceNode client;
  private ServiceNode.RemoteSender seam;
  private int seq;

  @Before
  public void setUp() throws Exception
  {
    System.setProperty("twg.root", tmp.getRoot().getPath());
    // The agent starts every part: SoftwareDist works under SwPkInst, the monitor reads its files anew
    new File(tmp.getRoot(), "data").mkdirs();
    FileOutputStream reg = new FileOutputStream(new File(tmp.getRoot(), "data/Registry.properties"));
    reg.write(("CurrentVersion.SwPkInst=" + tmp.getRoot() + "/\n").getBytes());
    reg.close();
    MonletProperties.setProperties("Monlet.properties");
    java.net.DatagramSocket free = new java.net.DatagramSocket(0);
    System.setProperty("twg.netipc.port", "" + free.getLocalPort());
    free.close();
    seam = new ServiceNode.RemoteSender()
    {
      public boolean SendRemote(ServiceNode from, final Command cmd)
      {
        String dest = cmd.DestinationAddress();
        int i = dest.lastIndexOf("::");
        if (!reachable.contains(dest.substring(0, i)))
          return false;
        Command rcv = new CmdPacket(CmdPacket.Build(cmd, false), 0).ToCommand();
        return ServiceNode.DeliverCommand(rcv, dest.substring(i + 2),
          dest.substring(0, i) + "::" + cmd.ReturnAddress(), new ServiceNode.ReplySink()
          {
            public boolean Reply(Command answered)
            {
              return new CmdPacket(CmdPacket.Build(answered, true), 0).CompleteCommand(cmd);
            }
          });
      }
    };
    client = new ServiceNode();
  }

  /** Starts the agent as TWGAgent does, then puts the stand-in for the transport in its place. */
  private void startAgent() throws Exception
  {
    TWGAgent.start();
    ServiceNode.remoteSender = seam;
  }

  @After
  public void tearDown() throws Exception
  {
    TWGAgent.stop();
    client.Close();
    if (eventService != null)
      eventService.Close();
    ServiceNode.remoteSender = null;
    providerDescriptor.delete();
    System.clearProperty("twg.root");
    System.clearProperty("twg.netipc.port");
  }

  private void startEventService() throws Exception
  {
    eventService = new ServiceNode(TWGEventForwarder.EVENT_SERVICE_NAME)
    {
      public boolean CommandReceived(Command cmd)
      {
        String from = cmd.DestinationAddress();
        String host = (from.indexOf("::") < 0) ? "" : from.substring(0, from.lastIndexOf("::"));
        received.add(host + " " + IntelByteBuffer.BytesToString(cmd.InputParm(0)));
        cmd.SetReturnCode(cmd.CommandCode() == TWGEventForwarder.COMMAND_EVENT ? 0 : 1);
        return true;
      }
    };
  }

  private static void await(String what, Callable<Boolean> c) throws Exception
  {
    long end = System.currentTimeMillis() + 10000;
    while (!c.call())
    {
      if (System.currentTimeMillis() > end)
        fail("timed out waiting for " + what);
      Thread.sleep(50);
    }
  }

  private long send(Command cmd) throws Exception
  {
    cmd.SetTimeOut(5000);
    assertTrue(client.SendCommand(cmd));
    return cmd.ReturnCode();
  }

  /** The event as it travels (hex of its bytes). */
  private static String hex(TWGBaseEvent e)
  {
    return IntelByteBuffer.BytesToString(e.toIntelByteBuffer().GetBuffer());
  }

  private static TWGBaseEvent event(String quals, String text, long group)
  {
    TWGBaseEvent e = new TWGBaseEvent("Example", quals.split("\\."), text);
    e.setGroupId(group);
    return e;
  }

  /** Sends e to the subscribers; returns where it went (a barrier event sent after it ends the wait). */
  private List<String> routed(TWGBaseEvent e) throws Exception
  {
    received.clear();
    assertEquals(0, SendEvent.toSubscribers(e));
    final String barrier = "IP::127.0.0.99 " + hex(event("Barrier", "b" + (++seq), 0));
    assertEquals(0, TWGEventSubagent.sendEvent(event("Barrier", "b" + seq, 0), "127.0.0.99"));
    await("barrier", () -> received.contains(barrier));
    List<String> r = new ArrayList<String>(received);
    r.remove(barrier);
    return r;
  }

  private void subscription(long server, long object, int flags, String family, String quals)
    throws Exception
  {
    // The record data as the server writes it: LONG count, then each descriptor
    String[] q = (quals == null) ? new String[0] : quals.split("\\.");
    int len = 8 + IntelByteBuffer.GetCompUnicodeLength(family);
    for (int i = 0; i < q.length; i++)
      len += IntelByteBuffer.GetCompUnicodeLength(q[i]);
    IntelByteBuffer b = new IntelByteBuffer(len);
    b.WriteLONG(1);
    b.WriteCompUnicode(family);
    b.WriteLONG(q.length);
    for (int i = 0; i < q.length; i++)
      b.WriteCompUnicode(q[i]);
    byte[] data = b.GetBuffer();
    assertEquals(0, send(new DistConfigMgrAddUpdateDelCmd("EventSubscription",
      new DistConfigRecord(server, object, 0, flags, data))));
  }

  private int queuedEvents(Properties p) throws Exception
  {
    File f = new File(tmp.getRoot(), "data/QueuedEventsAgent.ini");
    p.clear();
    if (f.exists())
    {
      FileInputStream in = new FileInputStream(f);
      p.load(in);
      in.close();
    }
    return p.size() / 3;
  }

  private void writeProviderDescriptor() throws Exception
  {
    FileOutputStream out = new FileOutputStream(providerDescriptor);
    out.write(("event.provider.classname=" + FileEventProvider.class.getName() + "\n").getBytes());
    out.close();
  }

  /** The agent starts the event subagent from its descriptor and stops it. */
  @Test
  public void agentStartsAndStopsEventSubagent() throws Exception
  {
    startAgent();
    assertEquals(TWGEventSubagentServiceNode.RETURN_CODE_INVALID_COMMAND,
      send(commandTo(TWGEventSubagentServiceNode.SERVICE_NODE_NAME, 0x7777)));
    TWGAgent.stop();
    Command cmd = commandTo(TWGEventSubagentServiceNode.SERVICE_NODE_NAME, 0x7777);
    assertFalse(client.SendCommand(cmd));
    assertEquals(Command.RC_NO_SUCH_SERVICE, cmd.ReturnCode());
  }

  private static Command commandTo(String dest, long code)
  {
    Command cmd = new Command(code);
    cmd.SetDestinationAddress(dest);
    return cmd;
  }

  /** Command 512 to an address or to this system's id; unknown id; too few parms. */
  @Test
  public void sendEventCommandReachesDestination() throws Exception
  {
    startEventService();
    reachable.add("IP::127.0.0.2");
    startAgent();
    TWGBaseEvent e = event("Disk.Full", "disk full", 0);
    assertEquals(0, send(new SendEventCommand("127.0.0.2", e)));
    await("event at 127.0.0.2", () -> received.contains("IP::127.0.0.2 " + hex(e)));

    long localId = IntelByteBuffer.ReadLong64(ServiceNode.LocalUniqueID(), 0);
    assertEquals(0, send(new SendEventCommand(localId, e, 30)));
    await("event at this system", () -> received.contains(" " + hex(e)));

    assertEquals(SendEventCommand.RETURN_CODE_UNKNOWN_SERVER, send(new SendEventCommand(localId + 1, e)));
    Command two = commandTo(TWGEventSubagentServiceNode.SERVICE_NODE_NAME, SendEventCommand.COMMAND_CODE);
    two.AttachInputParm(e.toIntelByteBuffer().GetBuffer());
    two.AttachInputParm(new byte[4]);
    assertEquals(SendEventCommand.RETURN_CODE_ERROR, send(two));
  }

  /** An undeliverable event is kept across a restart and delivered; an expired one is dropped. */
  @Test
  public void undeliveredEventSurvivesRestart() throws Exception
  {
    startAgent();
    TWGBaseEvent kept = event("Disk.Full", "kept", 0);
    assertEquals(0, TWGEventSubagent.sendEvent(event("Disk.Full", "expired", 0), "127.0.0.3", 0));
    assertEquals(0, TWGEventSubagent.sendEvent(kept, "127.0.0.3", 720));
    final Properties p = new Properties();
    final String keptData = IntelByteBuffer.BytesToString(kept.toIntelByteBuffer().GetBuffer());
    await("expired event dropped", () -> queuedEvents(p) == 1 && keptData.equals(p.getProperty("event.1.data")));
    TWGAgent.stop();
    assertEquals(1, queuedEvents(p));
    assertEquals("127.0.0.3", p.getProperty("event.1.destination"));

    startEventService();
    reachable.add("IP::127.0.0.3");
    startAgent();
    // The first attempt at start went through the real transport; a new event wakes the sender
    TWGBaseEvent wake = event("Disk.Full", "wake", 0);
    assertEquals(0, TWGEventSubagent.sendEvent(wake, "127.0.0.3", 720));
    await("queued event delivered", () -> received.contains("IP::127.0.0.3 " + hex(kept)));
    await("queue file emptied", () -> queuedEvents(p) == 0);
    assertEquals(2, received.size());
  }

  /** The server list from SvcMgr (0x1001) replaces the known servers; "*" reaches each. */
  @Test
  public void serverListChangesReachSubagent() throws Exception
  {
    startEventService();
    reachable.addAll(Arrays.asList("IP::127.0.0.1", "IP::127.0.0.2"));
    startAgent();
    TWGSvcMgrServiceNode.addServer(0, 101L, "server1", "127.0.0.1");
    TWGSvcMgrServiceNode.addServer(0, 102L, "server2", "127.0.0.2");
    TWGBaseEvent probe = event("Probe", "probe", 0);
    await("server 102 known", () -> send(new SendEventCommand(102L, probe)) == 0);

    TWGBaseEvent all = event("Disk.Full", "to all", 0);
    assertEquals(0, send(new SendEventCommand("*", all)));
    await("event at both servers", () ->
      received.contains("IP::127.0.0.1 " + hex(all)) && received.contains("IP::127.0.0.2 " + hex(all)));

    TWGSvcMgrServiceNode.removeServer(101L);
    await("server 101 removed", () -> send(new SendEventCommand(101L, probe)) == 2);
    received.clear();
    TWGBaseEvent all2 = event("Disk.Full", "to all again", 0);
    assertEquals(0, send(new SendEventCommand("*", all2)));
    TWGBaseEvent barrier = event("Barrier", "after", 0);
    assertEquals(0, send(new SendEventCommand("127.0.0.1", barrier)));
    await("barrier", () -> received.contains("IP::127.0.0.1 " + hex(barrier)));
    assertEquals(Arrays.asList("IP::127.0.0.2 " + hex(all2), "IP::127.0.0.1 " + hex(barrier)), received);
  }

  /** Subscription records reach the subagent; events go to the matching servers only. */
  @Test
  public void subscriptionsRouteEvents() throws Exception
  {
    writeProviderDescriptor();
    startEventService();
    reachable.addAll(Arrays.asList("IP::127.0.0.1", "IP::127.0.0.2", "IP::127.0.0.99"));
    startAgent();
    TWGSvcMgrServiceNode.addServer(0, 101L, "server1", "127.0.0.1");
    TWGSvcMgrServiceNode.addServer(0, 102L, "server2", "127.0.0.2");
    subscription(101L, 7L, DistConfigRecord.FLAG_GROUP_OBJECT, "Example", "Disk");
    subscription(102L, 5L, DistConfigRecord.FLAG_MANAGED_OBJECT, "Example", "Net");

    final List<String> disk = Arrays.asList("IP::127.0.0.1 " + hex(event("Disk.Full", "disk", 7)));
    await("disk event routed to server 101", () -> routed(event("Disk.Full", "disk", 0)).equals(disk));
    final List<String> net = Arrays.asList("IP::127.0.0.2 " + hex(event("Net.Down", "net", 0)));
    await("net event routed to server 102", () -> routed(event("Net.Down", "net", 0)).equals(net));

    assertEquals(0, send(new DistConfigMgrAddUpdateDelCmd("EventSubscription", new DistConfigRecord(
      101L, 7L, 0, DistConfigRecord.FLAG_GROUP_OBJECT | DistConfigRecord.FLAG_DELETED, null))));
    await("deleted subscription stops events", () -> routed(event("Disk.Full", "disk", 0)).isEmpty());
  }

  /** A provider from extensions/ is published (once, also after a restart), given its subscriptions, and its events routed. */
  @Test
  public void eventProviderIsPublishedAndRouted() throws Exception
  {
    writeProviderDescriptor();
    startEventService();
    reachable.add("IP::127.0.0.21");
    startAgent();
    TWGAgent.stop();
    startAgent();

    DistConfigMgrSubscribeCmd pub = new DistConfigMgrSubscribeCmd("EventPublication", 0x7001);
    assertEquals(0, send(pub));
    assertEquals(1, pub.numRecordsReturned());
    assertArrayEquals(new TWGEventPublication(new FileEventProvider().getEventSourceDescriptors())
      .toIntelByteBuffer().GetBuffer(), pub.getData(0));

    TWGSvcMgrServiceNode.addServer(0, 201L, "server21", "127.0.0.21");
    subscription(201L, 0L, 0, "Example", null);
    final File dir = new File(tmp.getRoot(), "data/" + FileEventProvider.DIRECTORY);
    final String expected = "IP::127.0.0.21 " + hex(event("Disk.Full", "disk full", 0));
    await("provider event routed", () ->
    {
      File f = new File(dir, "Disk.Full.event");
      if (!f.exists())
      {
        File t = new File(dir, "event.tmp");
        FileOutputStream out = new FileOutputStream(t);
        out.write("disk full".getBytes());
        out.close();
        t.renameTo(f);
      }
      return received.contains(expected);
    });
  }

  /** EventSubagent.properties gets its default; event.lifespan sets how long events are kept. */
  @Test
  public void lifespanPropertyIsWrittenAndUsed() throws Exception
  {
    File props = new File(tmp.getRoot(), "data/EventSubagent.properties");
    startAgent();
    Properties p = new Properties();
    FileInputStream in = new FileInputStream(props);
    p.load(in);
    in.close();
    assertEquals("720", p.getProperty("event.lifespan"));
    TWGAgent.stop();

    FileOutputStream out = new FileOutputStream(props);
    out.write("event.lifespan=5\n".getBytes());
    out.close();
    startAgent();
    long before = System.currentTimeMillis();
    assertEquals(0, TWGEventSubagent.sendEvent(event("Disk.Full", "x", 0), "127.0.0.9"));
    final Properties q = new Properties();
    await("event queued", () -> queuedEvents(q) == 1);
    long expires = Long.parseLong(q.getProperty("event.1.expires"));
    assertTrue(expires >= before + 5 * 60000L && expires <= System.currentTimeMillis() + 5 * 60000L);
  }
}
