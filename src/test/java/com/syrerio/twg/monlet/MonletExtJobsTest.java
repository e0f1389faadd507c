package com.syrerio.twg.monlet;

import static org.junit.Assert.*;

import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.monitor.BsmnSubSys.*;
import com.syrerio.twg.procman.ProcMonPacket;
import com.syrerio.twg.procman.agent.MONPROC;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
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
 * The jobs of the process monitor (MONPROC) and of the generic monlets, driven as a server drives
 * them: commands to "TWGMonitorClientNC", whose monlet adapter starts the monlets of
 * extensions/*.TWGMonlet. The generic monlets name the example plug-ins of stubs/examples, so
 * their descriptors are written here, with their node files and their input files.
 */
public class MonletExtJobsTest {

  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  static final String[] MONLETS = { "TestStatic", "TestTree", "TestNodes" };
  static Server server;
  static TWGMonSubagentExt ext;
  static File tree;

  static class Server extends ServiceNode {
    final Vector events = new Vector();
    Server() throws Exception { super("ProcMonTestServer"); }
    public boolean CommandReceived(Command cmd) {
      if (cmd.CommandCode() == 511)
        events.add(new TWGMonBsmnThresholdEvent(new IntelByteBuffer(cmd.InputParm(0))));
      cmd.SetReturnCode(0);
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

  static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
  }

  static void descriptor(String name, String cls, String more) throws Exception {
    write(new File("extensions", name + ".TWGMonlet"), "twg.extension.classname=" + cls
        + "\ntwg.extension.nlsclassname=com.syrerio.twg.monlet.MonletNls\ntwg.monlet.file.path="
        + tmp.getRoot() + "/nodes/\n" + more);
  }

  @BeforeClass public static void start() throws Exception {
    System.setProperty("twg.root", tmp.getRoot().getPath());
    write(new File(tmp.getRoot(), "data/Monlet.properties"), "SampleRate=200\nSamples=10\n");
    MonletProperties.setProperties("Monlet.properties");
    // the inputs of the example plug-ins
    tree = new File(tmp.getRoot(), "tree");
    write(new File(tree, "a.txt"), "one\ntwo\nthree\n");
    write(new File(tmp.getRoot(), "data/example-scalar.txt"), "3\n4\n5\n");
    write(new File(tmp.getRoot(), "data/example-files.txt"), tree + "/a.txt\n");
    write(new File(tmp.getRoot(), "data/example-nodes.txt"), "srv/web cpu=12 state=up\nsrv/db cpu=3\nlab/x n=1\n");
    // TWGMonletImpl: a static tree of node files
    descriptor("TestStatic", "com.syrerio.twg.monlet.TWGMonletImpl", "twg.monlet.root.name=Example\n");
    write(new File(tmp.getRoot(), "nodes/Example.MonletNode"), "# scalar attributes and a table\n"
        + "examples.monlet.ExampleScalarProbe total %.1f\nexamples.monlet.ExampleScalarProbe last %s\n"
        + "Files.MonletTable examples.monlet.ExampleFileProbe\n");
    write(new File(tmp.getRoot(), "nodes/Files.MonletTable"), "size %0.0f\nname %s\n");
    // TWGMonletTreeImpl: the directories of a root-dirs node file
    descriptor("TestTree", "com.syrerio.twg.monlet.TWGMonletTreeImpl",
        "twg.monlet.root.name=FileTree\ntwg.monlet.root.dirs=FileTreeDirs\n");
    write(new File(tmp.getRoot(), "nodes/FileTreeDirs.MonletNode"), "/" + tmp.getRoot().getPath().split("/")[1] + "\n");
    write(new File(tmp.getRoot(), "nodes/FileTree.MonletNode"),
        "f examples.monlet.ExampleFileProbe size %0.0f\nexamples.monlet.ExampleFileProbe lines %0.0f\n");
    // TWGMonletTreeImpl2: the tree of a node provider
    descriptor("TestNodes", "com.syrerio.twg.monlet.TWGMonletTreeImpl2",
        "twg.monlet.root.name=NodeTree\ntwg.monlet.node.provider=examples.monlet.ExampleNodeProvider\n");
    write(new File(tmp.getRoot(), "nodes/NodeTree.MonletNode"), "examples.monlet.ExampleNodeProvider keys %0.0f\n");
    server = new Server();
    startAgent();
  }

  @AfterClass public static void stop() throws Exception {
    try {
      stopAgent();
      server.Close();
    } finally {
      for (String m : MONLETS)
        new File("extensions", m + ".TWGMonlet").delete();
      System.clearProperty("twg.root");
    }
  }

  static void startAgent() throws Exception {
    ext = new TWGMonSubagentExt();
    ext.initAgentExtension();
  }

  static MonletMgr mgr() throws Exception {
    return (MonletMgr) field(TWGMonSubagent.class, "iMm", field(TWGMonSubagent.class, "aSn", null));
  }

  static MONPROC monproc() throws Exception {
    return (MONPROC) mgr().iMa.getMonlet(new TWGMonPath().addLevel("MONPROC"));
  }

  /** Stops the agent as the process end would: monlets, node, threads. */
  static void stopAgent() throws Exception {
    MonletMgr mgr = mgr();
    MONPROC mon = monproc();
    Thread gather = (Thread) field(MONPROC.class, "gatherThread", mon);
    ext.terminateAgentExtension();
    ((ServiceNode) field(TWGMonSubagent.class, "aSn", null)).Close();
    mgr.iRefreshThread.interrupt();
    mon.finalize();
    while (gather.isAlive()) {
      gather.interrupt();
      gather.join(100);
    }
    Handle.getPaths().clear();
  }

  static Object field(Class c, String name, Object o) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static byte[] path(String... levels) {
    TWGMonPath p = new TWGMonPath(new Vector(Arrays.asList(levels)), Locale.ENGLISH);
    return p.writeIntelByteBuffer(new IntelByteBuffer(p.getIntelByteBufferSize())).GetBuffer();
  }

  static byte[] list(int n) { return new TWGMonBsmnParmList(n).getIntelByteBuffer().GetBuffer(); }

  static byte[] handle(int h) { return new TWGMonBsmnHandle(h).getIntelByteBuffer().GetBuffer(); }

  static IntelByteBuffer out(Command cmd, int i) { return new IntelByteBuffer(cmd.OutputParm(i)); }

  /** The nodes at a path, each "name=display name:leaf:data type", sorted. */
  static String[] nodes(String... levels) throws Exception {
    Command cmd = server.send(256, path(levels));
    int n = new TWGMonBsmnParmList(out(cmd, 0)).getItemCount();
    String[] names = new String[n];
    for (int i = 0; i < n; i++) {
      IntelByteBuffer b = out(cmd, i + 1);
      names[i] = b.ReadCompUnicode(b.ReadLONG(17)) + "=" + b.ReadCompUnicode(b.ReadLONG(13)) + ":"
          + b.GetBuffer()[11] + ":" + b.GetBuffer()[12];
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

  static void waitValue(int h, double value) throws Exception {
    waitFor(() -> { try { return data(h).getNumericValue() == value; } catch (Exception e) { return false; } });
  }

  static void waitText(int h, String value) throws Exception {
    waitFor(() -> { try { return value.equals(data(h).getStringValue()); } catch (Exception e) { return false; } });
  }

  /** A process monitor definition: size, executable, fail alert, timeout (s). */
  static byte[] packet(String exe, boolean alert, int timeout) {
    IntelByteBuffer b = new IntelByteBuffer(12 + IntelByteBuffer.GetCompUnicodeLength(exe));
    b.WriteLONG(b.GetBuffer().length);
    b.WriteCompUnicode(exe);
    b.WriteLONG(alert ? 1 : 0);
    b.WriteLONG(timeout);
    return b.GetBuffer();
  }

  /** Sends a process monitor command (269 to MONPROC) and returns the reply's data. */
  static IntelByteBuffer procmon(int code, byte[] payload) throws Exception {
    IntelByteBuffer data = new IntelByteBuffer(4 + payload.length);
    data.WriteLONG(code);
    System.arraycopy(payload, 0, data.GetBuffer(), 4, payload.length);
    byte[] ic = new MonletIndepCmd(0, data.GetBuffer(), 7L).getIntelByteBuffer().GetBuffer();
    return new MonletIndepCmd(out(server.send(269, path("MONPROC"), ic), 0)).getDataArray();
  }

  /** This server's monitors (0x114): "EXECUTABLE:fail alert:timeout". */
  static String[] monitors() throws Exception {
    IntelByteBuffer b = procmon(0x114, new byte[0]);
    String[] m = new String[(int) b.ReadULONG()];
    for (int i = 0; i < m.length; i++) {
      ProcMonPacket p = new ProcMonPacket(b);
      m[i] = p.getExecutable() + ":" + p.getFailAlert() + ":" + p.getTimeout();
    }
    return m;
  }

  /** A copy of sleep under a name of its own, so no other process counts. */
  static File program(String name) throws Exception {
    File f = new File(tmp.getRoot(), name + (System.nanoTime() % 100000));
    Files.copy(new File("/bin/sleep").toPath(), f.toPath());
    f.setExecutable(true);
    return f;
  }

  /** Monitors added by the independent commands count a process; kept; replaced; deleted. */
  @Test public void processMonitor() throws Exception {
    File prog = program("pmjob");
    String name = prog.getName().toUpperCase();
    byte[] key = procmon(0x102, packet(prog.getPath(), false, 0)).GetBuffer();
    assertTrue(Arrays.asList(monitors()).contains(name + ":false:0"));
    assertTrue(Arrays.asList(nodes("MONPROC")).contains(name + "=" + name + ":0:0"));
    String[] leaves = nodes("MONPROC", name);
    assertEquals(10, leaves.length);
    assertEquals("00000008=Times started:1:1", leaves[7]);
    int started = acquire("MONPROC", name, "00000008");
    int stopped = acquire("MONPROC", name, "00000009");
    int active = acquire("MONPROC", name, "00000001");
    Process p = new ProcessBuilder(prog.getPath(), "30").start();
    try {
      monproc().updateProcessData();
      waitValue(active, 1);
      waitValue(started, 1);
      IntelByteBuffer pids = procmon(0x111, new byte[0]);
      assertEquals(1, pids.ReadLONG());
    } finally {
      p.destroy();
      p.waitFor();
    }
    monproc().updateProcessData();
    waitValue(active, 0);
    waitValue(stopped, 1);
    // kept in twgpmon.ini across a restart
    stopAgent();
    startAgent();
    assertTrue(Arrays.asList(monitors()).contains(name + ":false:0"));
    procmon(0x103, packet(prog.getPath(), true, 60));
    assertTrue(Arrays.asList(monitors()).contains(name + ":true:60"));
    procmon(0x101, key);
    assertFalse(Arrays.asList(monitors()).toString().contains(name));
    assertFalse(Arrays.asList(nodes("MONPROC")).contains(name + "=" + name + ":0:0"));
  }

  /** A threshold on a process monitor attribute sends a threshold event (511). */
  @Test public void processMonitorThreshold() throws Exception {
    File prog = program("pmthr");
    String name = prog.getName().toUpperCase();
    procmon(0x102, packet(prog.getName(), false, 0));
    // limits are whole numbers (0.5 would be 0): no process is normal, one is an error
    AgentThresholdRaw t = new AgentThresholdRaw(1, 1, -10, -20);
    IntelByteBuffer b = t.getIntelByteBuffer();
    b.WriteLONG(0, 42); // no send delay
    b.WriteLONG(5, b.GetBuffer().length - 4); // a queue of 5 events
    // the threshold id's return code is at 5
    assertEquals(0, out(server.send(261, path("MONPROC", name, "00000001"), b.GetBuffer()), 0).ReadLONG(5));
    Process p = new ProcessBuilder(prog.getPath(), "30").start();
    try {
      monproc().updateProcessData();
      waitFor(() -> server.events.size() > 0);
    } finally {
      p.destroy();
      p.waitFor();
    }
    TWGMonBsmnThresholdEvent e = (TWGMonBsmnThresholdEvent) server.events.get(0);
    assertEquals(t.getThreshID(), e.getThreshID());
    assertEquals(1, e.getIntelByteBuffer().ReadLong64(31));
  }

  /** TWGMonletImpl browses its node files; values come from the providers named there. */
  @Test public void staticTree() throws Exception {
    assertArrayEquals(new String[] { "Files=Files:0:0", "last=last:1:2", "total=total:1:1" }, nodes("TestStatic"));
    String row = tree + "/a.txt";
    assertArrayEquals(new String[] { row + "=" + row.substring(1) + ":0:0" }, nodes("TestStatic", "Files"));
    assertArrayEquals(new String[] { "name=name:1:2", "size=size:1:1" }, nodes("TestStatic", "Files", row));
    waitValue(acquire("TestStatic", "total"), 12);
    waitText(acquire("TestStatic", "last"), "5");
    waitValue(acquire("TestStatic", "Files", row, "size"), 14);
  }

  /** TWGMonletTreeImpl browses the directories of its root-dirs file. */
  @Test public void directoryTree() throws Exception {
    Vector<String> levels = new Vector<String>();
    levels.add("TestTree");
    for (String dir : tree.getPath().substring(1).split("/"))
      levels.add("/" + dir);
    assertEquals(Arrays.asList("/" + levels.get(1).substring(1) + "=" + levels.get(1).substring(1) + ":0:0"),
        Arrays.asList(nodes("TestTree")));
    assertArrayEquals(new String[] { "/a.txt=a.txt:0:0", "lines=lines:1:1" }, nodes(levels.toArray(new String[0])));
    levels.add("/a.txt");
    assertArrayEquals(new String[] { "lines=lines:1:1", "size=size:1:1" }, nodes(levels.toArray(new String[0])));
    levels.add("lines");
    waitValue(acquire(levels.toArray(new String[0])), 3);
  }

  /** TWGMonletTreeImpl2 browses the tree of its node provider; values are per row. */
  @Test public void providerTree() throws Exception {
    assertArrayEquals(new String[] { "count=count:1:1", "lab=lab:0:0", "srv=srv:0:0" }, nodes("TestNodes"));
    assertArrayEquals(new String[] { "count=count:1:1", "db=db:0:0", "web=web:0:0" }, nodes("TestNodes", "srv"));
    assertArrayEquals(new String[] { "cpu=cpu:1:1", "keys=keys:1:1", "state=state:1:2" }, nodes("TestNodes", "srv", "web"));
    waitValue(acquire("TestNodes", "srv", "count"), 2);
    waitValue(acquire("TestNodes", "srv", "web", "cpu"), 12);
    waitValue(acquire("TestNodes", "srv", "db", "cpu"), 3);
    waitText(acquire("TestNodes", "srv", "web", "state"), "up");
    waitValue(acquire("TestNodes", "srv", "web", "keys"), 2);
  }
}
