package com.syrerio.twg.monlet;

import static org.junit.Assert.*;

import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.file.TWGIndexedFile;
import com.syrerio.twg.monitor.TWGMonAttributePath;
import com.syrerio.twg.monitor.BsmnSubSys.*;
import com.syrerio.twg.util.DataStore;
import com.syrerio.twg.util.DataStoreEnumeration;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the monitor subagent, driven as a server drives them: commands sent to the service
 * node "TWGMonitorClientNC" that TWGMonSubagentExt registers, with the Sentry monlet that the
 * monlet adapter starts from extensions/Sentry.TWGMonlet.
 */
public class MonitorJobsTest {

  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  static final byte[] UID = { 7, 0, 0, 0, 0, 0, 0, 0 };
  static String oldRoot;
  static Server server;
  static TWGMonSubagentExt ext;

  /** The server's side: sends commands and answers threshold events (511) with a set code. */
  static class Server extends ServiceNode {
    volatile long answer;
    final Vector events = new Vector();
    Server() throws Exception { super("MonTestServer"); }
    public boolean CommandReceived(Command cmd) {
      if (cmd.CommandCode() == 511)
        events.add(new TWGMonBsmnThresholdEvent(new IntelByteBuffer(cmd.InputParm(0))));
      cmd.SetReturnCode(cmd.CommandCode() == 511 ? answer : 1);
      return true;
    }
    Command send(int code, byte[]... parms) throws Exception {
      Command cmd = new Command(code);
      cmd.SetDestinationAddress("TWGMonitorClientNC");
      for (byte[] p : parms)
        cmd.AttachInputParm(p);
      assertTrue("reply to " + code, SendCommand(cmd));
      assertEquals(0L, cmd.ReturnCode());
      return cmd;
    }
  }

  @BeforeClass public static void start() throws Exception {
    oldRoot = System.getProperty("twg.root");
    System.setProperty("twg.root", tmp.getRoot().getPath());
    File data = new File(tmp.getRoot(), "data");
    data.mkdirs();
    FileWriter w = new FileWriter(new File(data, "Monlet.properties"));
    w.write("SampleRate=200\nSamples=10\n");
    w.close();
    MonletProperties.setProperties("Monlet.properties");
    server = new Server();
    startAgent();
  }

  @AfterClass public static void stop() throws Exception {
    stopAgent();
    server.Close();
    if (oldRoot == null) System.clearProperty("twg.root"); else System.setProperty("twg.root", oldRoot);
  }

  static void startAgent() throws Exception {
    ext = new TWGMonSubagentExt();
    ext.initAgentExtension();
  }

  /** Stops the agent as the process end would: monlets, node, threads. */
  static void stopAgent() throws Exception {
    TWGMonSubagent node = (TWGMonSubagent) field(TWGMonSubagent.class, "aSn", null);
    MonletMgr mgr = (MonletMgr) field(TWGMonSubagent.class, "iMm", node);
    SentryMonlet sentry = (SentryMonlet) mgr.iMa.getMonlet(new TWGMonPath().addLevel("Sentry"));
    ext.terminateAgentExtension();
    node.Close();
    mgr.iRefreshThread.interrupt();
    sentry.monitor = false;
    sentry.runner.interrupt();
    // a new process starts with no path ids
    Handle.getPaths().clear();
  }

  static Object field(Class c, String name, Object o) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static byte[] path(Locale loc, String... levels) {
    TWGMonPath p = new TWGMonPath(new Vector(Arrays.asList(levels)), loc);
    return p.writeIntelByteBuffer(new IntelByteBuffer(p.getIntelByteBufferSize())).GetBuffer();
  }

  static byte[] path(String... levels) { return path(Locale.ENGLISH, levels); }

  static byte[] list(int n) { return new TWGMonBsmnParmList(n).getIntelByteBuffer().GetBuffer(); }

  static byte[] handle(int h) { return new TWGMonBsmnHandle(h).getIntelByteBuffer().GetBuffer(); }

  static IntelByteBuffer out(Command cmd, int i) { return new IntelByteBuffer(cmd.OutputParm(i)); }

  /** The return code of a threshold id or record command reply. */
  static int rc(Command cmd, int i) { return out(cmd, i).ReadLONG(5); }

  /** A record command: size, version, rc, client handle, time in ms. */
  static byte[] record(int h, long ms) {
    IntelByteBuffer b = new IntelByteBuffer(21);
    b.WriteLONG(21);
    b.WriteCHAR(1);
    b.WriteLONG(0);
    b.WriteLONG(h);
    b.WriteLong64(ms);
    return b.GetBuffer();
  }

  /** Adds (258) or deletes (257) the Sentry command of [group, leaf]. */
  static void sentry(int code, String cmdline, int type, String group, String leaf) throws Exception {
    SentryCommand sc = new SentryCommand(code);
    sc.setCommandLine(cmdline);
    sc.setSuggestedPollingInterval(1);
    sc.setValueType(type);
    sc.setRealName(new TWGMonAttributePath(new String[] { group, leaf }));
    sc.setDisplayName(new TWGMonAttributePath(new String[] { group + " name", leaf + " name" }));
    sc.setDisplayName(new TWGMonAttributePath(new String[] { group + " Name", leaf + " Name" }), Locale.GERMAN);
    byte[] ic = new MonletIndepCmd(0, sc.writeToByteArray(), 7L).getIntelByteBuffer().GetBuffer();
    server.send(269, path("Sentry"), ic);
  }

  static String[] nodes(Locale loc, String... levels) throws Exception {
    Command cmd = server.send(256, path(loc, levels));
    int n = new TWGMonBsmnParmList(out(cmd, 0)).getItemCount();
    String[] names = new String[n];
    for (int i = 0; i < n; i++) {
      IntelByteBuffer b = out(cmd, i + 1);
      names[i] = b.ReadCompUnicode(b.ReadLONG(17)) + "=" + b.ReadCompUnicode(b.ReadLONG(13)) + ":" + b.GetBuffer()[11];
    }
    Arrays.sort(names);
    return names;
  }

  static int acquire(String... levels) throws Exception {
    TWGMonBsmnHandle h = new TWGMonBsmnHandle(out(server.send(257, list(1), path(levels)), 1));
    assertEquals(0, h.getRC());
    return h.getHandleAsInt();
  }

  static TWGMonData data(int h) throws Exception {
    return new TWGMonData(out(server.send(260, list(1), handle(h)), 1));
  }

  static void waitFor(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
      Thread.sleep(100);
    assertTrue(done.getAsBoolean());
  }

  static int sentryRecords(String leaf) throws Exception {
    DataStore ds = new DataStore(new File(tmp.getRoot(), "data/sentry.dat").getPath());
    ds.open();
    int[] n = new int[1];
    ds.enumerate(new DataStoreEnumeration() {
      public void element(long key, byte[] d, int len) {
        if (new SentryCommand(d).getRealName().getPathAtLevel(1).equals(leaf)) n[0]++;
      }
    });
    ds.close();
    return n[0];
  }

  static double lastPoint(Command cmd) {
    int n = new TWGMonBsmnParmList(out(cmd, 1)).getItemCount();
    return n == 0 ? -1 : new TWGMonData(out(cmd, n + 1)).getNumericValue();
  }

  static byte[] threshold(AgentThresholdRaw t) {
    // no send delay, a queue of 5 events
    IntelByteBuffer b = t.getIntelByteBuffer();
    b.WriteLONG(0, 42);
    b.WriteLONG(5, b.GetBuffer().length - 4);
    return b.GetBuffer();
  }

  /** Command 256 lists the monlets and their attribute tree, named in the locale asked for. */
  @Test public void listsMonletsAndTree() throws Exception {
    sentry(258, "echo 1", 0, "Tree", "Leaf");
    assertTrue(Arrays.asList(nodes(Locale.GERMAN)).contains("Sentry=Sentry-Monitore:0"));
    assertTrue(Arrays.asList(nodes(Locale.ENGLISH)).contains("Sentry=Sentry Monitors:0"));
    assertTrue(Arrays.asList(nodes(Locale.GERMAN, "Sentry")).contains("Tree=Tree Name:0"));
    assertArrayEquals(new String[] { "Leaf=Leaf name:1" }, nodes(Locale.FRENCH, "Sentry", "Tree"));
  }

  /** A command added by 269/258 is an attribute with its output as value; kept; deleted. */
  @Test public void sentryCommandsAddKeepDelete() throws Exception {
    sentry(258, "echo hello", 1, "Cmds", "Hello");
    assertEquals(1, sentryRecords("Hello"));
    int h = acquire("Sentry", "Cmds", "Hello");
    waitFor(() -> { try { return "hello".equals(data(h).getStringValue()); } catch (Exception e) { return false; } });
    server.send(258, list(1), handle(h));
    stopAgent();
    startAgent();
    assertArrayEquals(new String[] { "Hello=Hello name:1" }, nodes(Locale.ENGLISH, "Sentry", "Cmds"));
    sentry(257, "", 1, "Cmds", "Hello");
    assertEquals(0, sentryRecords("Hello"));
    assertEquals(0, nodes(Locale.ENGLISH, "Sentry", "Cmds").length);
  }

  /** Handle, metadata, value, release; a released or unknown handle gives code 8. */
  @Test public void handlesAndData() throws Exception {
    sentry(258, "echo 42", 0, "Data", "Answer");
    int h = acquire("Sentry", "Data", "Answer");
    // the metadata's data type is the byte at 13
    assertEquals(1, out(server.send(259, list(1), handle(h)), 1).GetBuffer()[13]);
    waitFor(() -> { try { return data(h).getNumericValue() == 42; } catch (Exception e) { return false; } });
    assertEquals(0, data(h).getRC());
    Command rel = server.send(258, list(1), handle(h));
    assertEquals(0, new TWGMonBsmnHandle(out(rel, 1)).getRC());
    assertEquals(8, data(h).getRC());
    assertEquals(8, data(99999).getRC());
  }

  /** Threshold events to the server, resent until acknowledged, kept across a restart. */
  @Test public void thresholdsAndEvents() throws Exception {
    sentry(258, "echo 42", 0, "Thr", "Value");
    AgentThresholdRaw t = new AgentThresholdRaw(40, 30, -10, -20);
    server.answer = 1;
    assertEquals(0, rc(server.send(261, path("Sentry", "Thr", "Value"), threshold(t)), 0));
    long now = System.currentTimeMillis() / 1000;
    // unacknowledged: queued (0x40) and sent again
    waitFor(() -> server.events.stream().anyMatch(e -> ((TWGMonBsmnThresholdEvent) e).getAlertType() == 0x41));
    TWGMonBsmnThresholdEvent e = (TWGMonBsmnThresholdEvent) server.events.get(0);
    assertEquals(t.getThreshID(), e.getThreshID());
    assertEquals(42, e.getIntelByteBuffer().ReadLong64(31));
    assertTrue(Math.abs(e.getIntelByteBuffer().ReadLONG(39) - now) <= 2);
    stopAgent();
    server.events.clear();
    server.answer = 0;
    startAgent();
    waitFor(() -> server.events.stream().anyMatch(x -> ((TWGMonBsmnThresholdEvent) x).getAlertType() == 0x41));
    waitFor(() -> { try { return new TWGIndexedFile(tmp.getRoot() + "/data/aevent.ini", false).isEmpty(); } catch (Exception x) { return false; } });
    byte[] uid = new TWGMonBsmnThresholdId(UID).getIntelByteBuffer().GetBuffer();
    Command ids = server.send(263, path("Sentry", "Thr", "Value"), uid);
    assertEquals(1, new TWGMonBsmnParmList(out(ids, 0)).getItemCount());
    assertEquals(t.getThreshID(), new TWGMonBsmnThresholdId(out(ids, 1)).getThreshID());
    byte[] del = new TWGMonBsmnThresholdId(t.getThreshID(), t.getThreshCTAD(), UID).getIntelByteBuffer().GetBuffer();
    assertEquals(0, rc(server.send(264, path("Sentry", "Thr", "Value"), del), 0));
    assertEquals(0, new TWGMonBsmnParmList(out(server.send(263, path("Sentry", "Thr", "Value"), uid), 0)).getItemCount());
    assertTrue(new TWGIndexedFile(tmp.getRoot() + "/data/athresh.ini", false).isEmpty());
  }

  /** A threshold delete with id 0 removes every threshold of the path. */
  @Test public void deleteAllThresholdsOfPath() throws Exception {
    sentry(258, "echo 5", 0, "ThrAll", "Five");
    byte[] p = path("Sentry", "ThrAll", "Five");
    assertEquals(0, rc(server.send(261, p, threshold(new AgentThresholdRaw(40, 30, -10, -20))), 0));
    assertEquals(0, rc(server.send(261, p, threshold(new AgentThresholdRaw(90, 80, 1, 0))), 0));
    byte[] uid = new TWGMonBsmnThresholdId(UID).getIntelByteBuffer().GetBuffer();
    assertEquals(2, new TWGMonBsmnParmList(out(server.send(263, p, uid), 0)).getItemCount());
    byte[] del = new TWGMonBsmnThresholdId(0, 0, UID).getIntelByteBuffer().GetBuffer();
    assertEquals(0, rc(server.send(264, p, del), 0));
    assertEquals(0, new TWGMonBsmnParmList(out(server.send(263, p, uid), 0)).getItemCount());
    server.events.clear();
  }

  /** Record an attribute, fetch the recorded values, stop. */
  @Test public void recording() throws Exception {
    sentry(258, "echo 7", 0, "Rec", "Seven");
    int h = acquire("Sentry", "Rec", "Seven");
    long start = System.currentTimeMillis();
    byte[] rec = record(h, start);
    assertEquals(0, rc(server.send(265, rec), 0));
    Command[] got = new Command[1];
    waitFor(() -> { try { got[0] = server.send(267, rec); return lastPoint(got[0]) == 7.0; } catch (Exception e) { return false; } });
    int n = new TWGMonBsmnParmList(out(got[0], 1)).getItemCount();
    assertEquals(n + 2, got[0].NumOutputParms());
    assertTrue(n >= 1 && new TWGMonData(out(got[0], 2)).getTimeStampInSecs() >= start / 1000);
    server.send(266, rec);
    assertEquals(8, rc(server.send(267, rec), 0));
    server.send(258, list(1), handle(h));
  }

  /** The sample rate and history size come from Monlet.properties. */
  @Test public void monletProperties() throws Exception {
    sentry(258, "echo 6", 0, "Props", "Six");
    int h = acquire("Sentry", "Props", "Six");
    // the metadata's base pulse and recorded points are at 14 and 18
    IntelByteBuffer md = out(server.send(259, list(1), handle(h)), 1);
    assertEquals(200, md.ReadLONG(14));
    assertEquals(10, md.ReadLONG(18));
    server.send(258, list(1), handle(h));
  }
}
