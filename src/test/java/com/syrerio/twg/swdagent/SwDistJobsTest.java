package com.syrerio.twg.swdagent;

import static org.junit.Assert.*;

import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.TWGStringArray;
import com.syrerio.twg.netipc.TWGSvcMgrServiceNode;
import com.syrerio.twg.procman.ProcManCrypt;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** The jobs of the software distribution agent, driven by commands as the server sends them. */
public class SwDistJobsTest
{
  File root, dest;
  TWGSwDistAgent agent;
  SwdServer server;

  @Before
  public void setUp() throws Exception
  {
    root = SwdServer.newRoot();
    dest = new File(root, "dest");
    agent = new TWGSwDistAgent();
    server = new SwdServer("Server");
  }

  @After
  public void tearDown() throws Exception
  {
    server.close();
    agent.Close();
    SwdServer.delete(root);
    System.clearProperty("twg.root");
  }

  String definition(int pkgType, int platform, String extra)
  {
    return "package_type=" + pkgType + "\nplatform_type=" + platform + "\n"
         + "linux_platform_prefix=" + dest + "\nlinux_default_dir_mode=0750\n"
         + "linux_before_prog_path=before.sh\nlinux_before_prog_from_src=true\nlinux_before_cmd_line=-v\n"
         + "linux_after_prog_path=after.sh\nlinux_after_prog_from_src=true\nlinux_after_cmd_line=done\n"
         + "required_memory=16\nrequired_disk_space=dest,1\n" + extra;
  }

  byte[] installBlock(String after)
  {
    return new PkgBlock(definition(0, 256, ""))
      .file("TivoliCntlDir/linux_before", 0755, "#!/bin/sh\necho before $1 > " + root + "/before.out\n")
      .file("TivoliCntlDir/linux_after", 0755, after)
      .dir("app", 0750)
      .file("app/hello.txt", 0640, "hello world\n")
      .link("app/link", "hello.txt")
      .end();
  }

  @Test
  public void streamedInstall() throws Exception
  {
    server.info();
    server.stream("pkg1.blk", installBlock("#!/bin/sh\necho after $1 > " + root + "/after.out\n"));
    assertEquals(Arrays.asList(1, 17, 2), server.statusUntil(2, -1));
    server.send(4099, SwdServer.U("pkg1.blk"));
    assertEquals(Arrays.asList(3, 4), server.statusUntil(4, -1));
    assertEquals("before -v\n", new String(Files.readAllBytes(new File(root, "before.out").toPath())));
    assertEquals("after done\n", new String(Files.readAllBytes(new File(root, "after.out").toPath())));
    assertEquals("hello world\n", new String(Files.readAllBytes(new File(dest, "app/hello.txt").toPath())));
    assertEquals(0640, ((Integer) Files.getAttribute(new File(dest, "app/hello.txt").toPath(), "unix:mode")) & 07777);
    assertEquals("hello.txt", Files.readSymbolicLink(new File(dest, "app/link").toPath()).toString());
    assertFalse(new File("TivoliCntlDir").exists());
  }

  @Test
  public void streamedInstallOverLongerFile() throws Exception
  {
    write(new File(dest, "app/hello.txt"), "an older hello world, longer than the new one\n");
    server.info();
    server.stream("pkg4.blk", installBlock("#!/bin/sh\n"));
    server.statusUntil(2, -1);
    server.send(4099, SwdServer.U("pkg4.blk"));
    assertEquals(Arrays.asList(3, 4), server.statusUntil(4, -1));
    assertEquals("hello world\n", new String(Files.readAllBytes(new File(dest, "app/hello.txt").toPath())));
  }

  @Test
  public void twoBeforeProgramsGetTheirOwnInputs() throws Exception
  {
    String in = "TivoliCntlDir/linux_before_in", prog = "#!/bin/sh\necho $1 >> " + root + "/before.out\n";
    byte[] blk = new PkgBlock(definition(0, 256, "linux_before_prog_path=one.sh\u0006two.sh\nlinux_after_prog_path=\n"
                                          + "linux_before_input_path=" + in + "1\u0006" + in + "2\nlinux_before_input_from_src=true\n"))
      .file("TivoliCntlDir/linux_before1", 0755, prog)
      .file(in + "1", 0644, "first\n")
      .file("TivoliCntlDir/linux_before2", 0755, prog)
      .file(in + "2", 0644, "second\n")
      .file("app/a.txt", 0644, "a")
      .end();
    server.info();
    server.stream("pre2.blk", blk);
    server.statusUntil(2, -1);
    server.send(4099, SwdServer.U("pre2.blk"));
    assertEquals(Arrays.asList(3, 4), server.statusUntil(4, -1));
    assertEquals(in + "1\n" + in + "2\n", new String(Files.readAllBytes(new File(root, "before.out").toPath())));
    assertFalse(new File("TivoliCntlDir").exists());
  }

  @Test
  public void failingAfterProgramReportsCodeAndStderr() throws Exception
  {
    server.info();
    server.stream("pkg2.blk", installBlock("#!/bin/sh\necho broken >&2\nexit 3\n"));
    server.statusUntil(2, -1);
    server.send(4099, SwdServer.U("pkg2.blk"));
    for (int i = 0; i < 500 && agent.getPackagePath() != null; i++)
      Thread.sleep(10);                       // all statuses queued: one poll takes them
    Command c = null;
    List seen = new java.util.ArrayList();
    while (!seen.contains(-65250)) {
      c = server.send(4104, SwdServer.L(server.seq++));
      for (int i = c.NumOutputParms() - 2; i >= 0; i -= 2) {
        int st = SwdServer.L(c.OutputParm(i), 4);
        seen.add(st);
        if (st == 4096) {
          TWGStringArray err = new TWGStringArray();
          err.readDataValue(c.OutputParm(i + 1), 0);
          assertEquals("broken", err.getValueAt(0));
        }
        if (st == -65250)
          assertEquals(3, SwdServer.L(c.OutputParm(i + 1), 20 + SwdServer.L(c.OutputParm(i + 1), 8)));
      }
    }
    assertEquals(Arrays.asList(3, 4096, -65250), seen);
  }

  @Test
  public void packageForAnotherPlatformIsRefused() throws Exception
  {
    server.info();
    byte[] blk = new PkgBlock(definition(0, 64, "")).file("app/a.txt", 0644, "a").end();
    server.stream("aix.blk", blk);
    List seen = server.statusUntil(-1);
    assertEquals(Arrays.asList(1, -65200), seen);
    assertFalse(new File(dest, "app/a.txt").exists());
  }

  static void write(File f, String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("UTF-8"), java.nio.file.StandardOpenOption.CREATE,
                java.nio.file.StandardOpenOption.APPEND);
  }

  @Test
  public void sessionInfoAndIdleWatchdog() throws Exception
  {
    write(new File(root, "data/TWGSwDst.Prp"), "Limit.Streaming.Bandwidth=1\nStreaming.Bandwidth=2.5\nStream.From.Redirector=1\n");
    write(new File(root, "data/Registry.properties"), "CurrentVersion.RestrictSoftwareDistribution=1\n");
    Command c = server.info();
    assertEquals(0, c.ReturnCode());
    byte[] info = c.OutputParm(0);
    assertEquals(3, IntelByteBuffer.ReadUSHORT(info, 0));
    assertEquals(1, IntelByteBuffer.ReadUSHORT(info, 2));
    assertEquals(49152, SwdServer.L(info, 4));
    assertEquals(2560, SwdServer.L(info, 8));
    assertEquals(1, SwdServer.L(info, 12));
    assertEquals(1, SwdServer.L(c.OutputParm(1), 0));
    Thread.sleep(150);                       // idle longer than the time-out, three periods
    for (int i = 0; i < 3; i++)
      agent.PeriodicCallback();
    for (int i = 0; i < 100 && c.ReturnCode() != Command.RC_NO_SUCH_SERVICE; i++) {
      Thread.sleep(10);
      c = server.send(4106);
    }
    assertEquals(Command.RC_NO_SUCH_SERVICE, c.ReturnCode());
  }

  @Test
  public void preferencesReadAndReplaced() throws Exception
  {
    assertEquals(2, server.send(4107).ReturnCode());
    TWGStringArray sa = new TWGStringArray();
    sa.appendValue("Always.Use.Streaming=1");
    sa.appendValue("Streaming.Bandwidth=5");
    byte[] b = new byte[sa.writeDataValueLength()];
    sa.writeDataValue(b, 0);
    assertEquals(0, server.send(4108, SwdServer.L(0), b).ReturnCode());
    Command c = server.send(4107);
    assertEquals(0, c.ReturnCode());
    assertEquals(2, SwdServer.L(c.OutputParm(0), 0));
    TWGStringArray got = new TWGStringArray();
    got.readDataValue(c.OutputParm(1), 0);
    assertEquals(2, got.getLength());
    assertTrue(Arrays.asList(got.getValue()).containsAll(Arrays.asList(sa.getValue())));
    sa.appendValue("no equals sign");
    b = new byte[sa.writeDataValueLength()];
    sa.writeDataValue(b, 0);
    assertEquals(4, server.send(4108, SwdServer.L(0), b).ReturnCode());
    assertEquals(2, SwdServer.L(server.send(4107).OutputParm(0), 0));    // the refused set kept the file
  }

  @Test
  public void operatingSystemUserIsChecked() throws Exception
  {
    String user = "swdt" + (System.nanoTime() % 100000);
    Assume.assumeTrue(new File("/usr/sbin/useradd").exists() && "root".equals(System.getProperty("user.name")));
    assertEquals(0, run("/usr/sbin/useradd", "-M", user));
    try {
      assertEquals(0, run("/bin/sh", "-c", "echo '" + user + ":Pa55-word' | /usr/sbin/chpasswd"));
      assertEquals(0, check(user, "Pa55-word"));
      assertEquals(1340, check(user, "wrong"));
      assertEquals(1340, check(user + "x", "Pa55-word"));
    }
    finally {
      run("/usr/sbin/userdel", user);
    }
  }

  long check(String user, String password) throws Exception
  {
    return server.send(4110, ProcManCrypt.encrypt(SwdServer.U(user)), ProcManCrypt.encrypt(SwdServer.U(password))).ReturnCode();
  }

  static int run(String... cmd) throws Exception
  {
    return new ProcessBuilder(cmd).inheritIO().start().waitFor();
  }

  @Test
  public void uninstallRemovesInstalledFiles() throws Exception
  {
    server.info();
    server.stream("pkg3.blk", installBlock("#!/bin/sh\n"));
    server.statusUntil(2, -1);
    server.send(4099, SwdServer.U("pkg3.blk"));
    assertEquals(4, server.statusUntil(4, -1).get(1));
    write(new File(dest, "app/keep.txt"), "mine");
    byte[] blk = new PkgBlock(definition(5, 256, "").replace("linux_a", "x_a").replace("linux_b", "x_b"))
      .file("TivoliCntlDir/aix_after_removal", 0755, "#!/bin/sh\n")   // another platform's, skipped
      .dir("app", 0750)
      .entry("070702", "app/hello.txt", 0100640, new byte[0])
      .entry("030308", "app/keep.txt", 0100640, new byte[0])
      .entry("070702", "app/link", 0120777, new byte[0])
      .end();
    server.stream("un3.blk", blk);
    server.statusUntil(2, -1);
    server.send(4099, SwdServer.U("un3.blk"));
    assertEquals(Arrays.asList(3, 4), server.statusUntil(4, -1));
    assertFalse(new File(dest, "app/hello.txt").exists());
    assertFalse(Files.exists(new File(dest, "app/link").toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));
    assertTrue(new File(dest, "app/keep.txt").exists());
  }

  static boolean threadAlive(String name)
  {
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals(name) && t.isAlive())
        return true;
    return false;
  }

  /** The service stopped when idle in the middle of a stream; started again it resumes it. */
  @Test
  public void interruptedStreamResumes() throws Exception
  {
    StringBuffer big = new StringBuffer();
    for (int i = 0; big.length() < 70000; i++)
      big.append("line ").append(i).append('\n');
    byte[] blk = new PkgBlock(definition(0, 256, "linux_before_prog_path=\nlinux_after_prog_path=\n")).file("app/big.txt", 0644, big.toString()).end();
    server.info();
    server.send(4097, SwdServer.U("big.blk"), SwdServer.L(blk.length), SwdServer.L(1));
    server.send(4098, SwdServer.U("big.blk"), SwdServer.L(0), Arrays.copyOf(blk, 49152));
    assertEquals(Arrays.asList(1, 17), server.statusUntil(17, -1));
    Thread.sleep(150);
    for (int i = 0; i < 3; i++)
      agent.PeriodicCallback();
    for (int i = 0; i < 100 && threadAlive("Streaming"); i++)
      Thread.sleep(10);
    assertFalse(threadAlive("Streaming"));

    agent = new TWGSwDistAgent();                       // the service started again
    server.info();
    Command c = server.send(4100, SwdServer.U("big.blk"), SwdServer.L(blk.length), SwdServer.L(49152));
    assertEquals(8194, SwdServer.L(c.OutputParm(0), 0));
    int seek = SwdServer.L(c.OutputParm(1), 0);
    assertEquals(49151, seek);
    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
    crc.update(blk, 0, seek);
    assertEquals((int) crc.getValue(), SwdServer.L(c.OutputParm(2), 0));
    server.send(4098, SwdServer.U("big.blk"), SwdServer.L(seek), Arrays.copyOfRange(blk, seek, blk.length));
    assertEquals(Arrays.asList(1, 17, 2), server.statusUntil(2, -1));
    server.send(4099, SwdServer.U("big.blk"));
    assertEquals(Arrays.asList(3, 4), server.statusUntil(4, -1));
    assertEquals(big.toString(), new String(Files.readAllBytes(new File(dest, "app/big.txt").toPath()), "UTF-8"));
  }

  static void waitFor(File f) throws Exception
  {
    for (int i = 0; i < 500 && !f.exists(); i++)
      Thread.sleep(10);
    assertTrue(f.exists());
  }

  @Test
  public void resumeWithUnknownStatusFileIsReported() throws Exception
  {
    write(new File(root, "data/temp/swdstat.dat"), "no status file");
    server.info();
    server.send(4100, SwdServer.U("x.blk"), SwdServer.L(100), SwdServer.L(49152));
    assertEquals(-65210, server.statusUntil(-1).get(0));
  }

  /** An abort while the after program runs is put off to its end (phase 3); 4128 asks about it. */
  @Test
  public void runPhaseQueryDuringAbort() throws Exception
  {
    File running = new File(root, "running"), go = new File(root, "go");
    server.info();
    server.stream("run.blk", installBlock("#!/bin/sh\ntouch " + running + "\nwhile [ ! -f " + go + " ]; do sleep 0.02; done\n"));
    server.statusUntil(2, -1);
    server.send(4099, SwdServer.U("run.blk"));
    waitFor(running);
    try {
    assertEquals(1, server.send(4128, SwdServer.U("\\\\host\\share"), SwdServer.U("corr")).ReturnCode());
    Command c = server.send(4109, SwdServer.U("run.blk"));
    assertEquals(3, SwdServer.L(c.OutputParm(0), 0));
    assertEquals(1, server.send(4128, SwdServer.U("\\\\host\\share"), SwdServer.U("corr")).ReturnCode());
    }
    finally {
      write(go, "");
    }
    for (int i = 0; i < 500 && agent.getPackagePath() != null; i++)
      Thread.sleep(10);
    assertNull(agent.getPackagePath());
  }

  /** An abort while the block streams stops the service through SvcMgr; the next command starts it. */
  @Test
  public void abortStopsServiceAndNextCommandStartsIt() throws Exception
  {
    agent.Close();
    TWGSvcMgrServiceNode svcMgr = new TWGSvcMgrServiceNode();      // starts SoftwareDist
    try {
      agent = (TWGSwDistAgent) ServiceNode.GetServiceNode("SoftwareDist");
      StringBuffer big = new StringBuffer();
      while (big.length() < 60000)
        big.append("0123456789");
      byte[] blk = new PkgBlock(definition(0, 256, "linux_before_prog_path=\nlinux_after_prog_path=\n"))
        .file("app/big.txt", 0644, big.toString()).end();
      server.info();
      server.send(4097, SwdServer.U("ab.blk"), SwdServer.L(blk.length), SwdServer.L(1));
      server.send(4098, SwdServer.U("ab.blk"), SwdServer.L(0), Arrays.copyOf(blk, 49152));
      server.statusUntil(17, -1);
      File pkg = agent.getPackagePath();
      assertTrue(pkg.exists());
      Command c = server.send(4109, SwdServer.U("ab.blk"));
      assertEquals(2, SwdServer.L(c.OutputParm(0), 0));
      for (int i = 0; i < 200 && !agent.IsClosed(); i++)
        Thread.sleep(10);
      assertTrue(agent.IsClosed());
      assertFalse(pkg.exists());
      for (int i = 0; i < 100 && threadAlive("Streaming"); i++)
        Thread.sleep(10);
      assertFalse(threadAlive("Streaming"));
      assertEquals(0, server.info().ReturnCode());
      assertNotSame(agent, ServiceNode.GetServiceNode("SoftwareDist"));
    }
    finally {
      svcMgr.Close();
    }
  }
}
