package com.syrerio.twg.swdagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.syrerio.twg.swdagent.SwdServer.L;
import static com.syrerio.twg.swdagent.SwdServer.U;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.TWGStringArray;
import com.syrerio.twg.procman.ProcManCrypt;

/**
 * Redirected software distribution: the server's commands 4105, 4101, 4102, 4104 and
 * 4100 sent to the SoftwareDist node, the package fetched from an FTP redirector.
 */
public class RedirectedDistTest
{
  private File root;
  private File dest;
  private File inst;
  private TestRedirector ftp;
  private SwdServer server;
  private TWGSwDistAgent agent;
  private int uid;
  private int gid;

  @Before
  public void setUp() throws Exception
  {
    root = SwdServer.newRoot();
    inst = new File(root, "inst");
    dest = new File(root, "dest");
    uid = ((Integer) Files.getAttribute(root.toPath(), "unix:uid")).intValue();
    gid = ((Integer) Files.getAttribute(root.toPath(), "unix:gid")).intValue();
    ftp = new TestRedirector(new File(root, "ftp"), 0);
    server = new SwdServer("SwdTestServer");
    agent = new TWGSwDistAgent();
  }

  @After
  public void tearDown() throws Exception
  {
    agent.Close();
    server.close();
    ftp.stop();
    SwdServer.delete(root);
    System.clearProperty("twg.root");
  }

  // ------------------------------------------------------------------ jobs

  /** 4101 tests each redirector and answers its access code. */
  @Test
  public void redirectorsAreTestedWithTheirAccessCodes() throws Exception
  {
    Properties p = new Properties();
    p.setProperty("RedirectorCount", "3");
    redirector(p, 0, ftp.resource("pkg"), "swd", "secret", "share");
    redirector(p, 1, ftp.resource("denied"), "swd", "wrong", null);
    redirector(p, 2, ftp.resource("bare"), "bare", "bare", null);
    prefs(p);
    server.info();

    Command c = redirectedInit(new String[] { ftp.resource("pkg"), ftp.resource("denied"),
      ftp.resource("bare"), "\\\\winsrv\\share\\pkg", ftp.resource("other") }, 0, 100);

    // [LONG n][n x (LONG server index, LONG access code)]: usable, login refused, no token
    // file (all three with the preferences' user, password and home), not FTP, anonymous
    StringBuffer got = new StringBuffer();
    for (int i = 0; i < L(c.OutputParm(0), 0); i++)
      got.append(L(c.OutputParm(1), 8 * i) + ":" + L(c.OutputParm(1), 8 * i + 4) + " ");
    assertEquals("0:24589 1:12293 2:2989 3:12288 4:24589 ", got.toString());
    assertFalse(new File("qiviut").exists());
  }

  /**
   * 4102 fetches the package over FTP in binary at the bandwidth limit, runs the
   * before program from the share after the prerequisites, installs, runs the after program,
   * and the 4104 poll reports 8 then 7.
   */
  @Test
  public void redirectedDistributionInstallsFromTheRedirector() throws Exception
  {
    Properties p = new Properties();
    p.setProperty("RedirectorCount", "1");
    redirector(p, 0, ftp.resource("pkg"), "swd", "secret", "share");
    p.setProperty("Limit.Streaming.Bandwidth", "1");
    p.setProperty("Streaming.Bandwidth", "20");
    prefs(p);
    byte[] payload = new byte[24 * 1024];
    new Random(7).nextBytes(payload);
    payload[0] = '\r';
    payload[1] = '\n';
    payload[2] = '\n';
    ftp.addPackage("pkg", "custpkg2.cat",
      new String[] { "/TivoliCntlDir/linux_before", "/app", "/app/data.bin" },
      new byte[][] { "#!/bin/sh\necho \"$1\" > before.out\n".getBytes(StandardCharsets.US_ASCII),
                     null, payload }, uid, gid);
    byte[] blk = new PkgBlock(control(0)
      + "linux_before_prog_path=before.sh\nlinux_before_prog_from_src=true\n"
      + "linux_before_cmd_line=ran\nrequired_memory=1\nfile_exists=" + inst + "\n"
      + "linux_after_prog_path=/bin/touch\nlinux_after_cmd_line=installed.flag\n").end();
    server.info();
    redirectedInit(new String[] { ftp.resource("pkg") }, 0, blk.length);

    long t0 = System.currentTimeMillis();
    server.send(4102, U(ftp.resource("pkg")), U("pkg.blk"), blk);
    String st = statuses();
    long ms = System.currentTimeMillis() - t0;

    assertEquals("[8, 7]", st);
    assertArrayEquals(payload, Files.readAllBytes(new File(dest, "app/data.bin").toPath()));
    assertTrue(ms >= 1100);  // 24 KB at 20 KB/s
    assertEquals("ran\n", new String(Files.readAllBytes(new File(inst, "before.out").toPath()),
                                     StandardCharsets.US_ASCII));
    assertTrue(new File(dest, "installed.flag").exists());
    assertFalse(new File(dest, "TivoliCntlDir").exists());
    assertFalse(new File("custpkg2.cat").exists());
  }

  /**
   * A redirected distribution stopped when the redirector refused the fetch (before the
   * server polled, so nothing was cleaned up, and the password kept for it is not in clear);
   * the agent service ends, and a new one answers 4100 with the redirector and installs on the
   * next 4102.
   */
  @Test
  public void interruptedDistributionResumesFromTheRedirector() throws Exception
  {
    ftp.addPackage("pkg", "custpkg2.cat", new String[] { "/app", "/app/a.txt" },
      new byte[][] { null, "resumed".getBytes(StandardCharsets.US_ASCII) }, uid, gid);
    byte[] blk = new PkgBlock(control(0)).end();
    Properties p = new Properties();
    p.setProperty("RedirectorCount", "1");
    redirector(p, 0, ftp.resource("pkg"), "anonymous", "secret", null);
    prefs(p);
    server.info();
    redirectedInit(new String[] { ftp.resource("pkg") }, 0, blk.length);
    ftp.allowAnonymous(false);
    server.send(4102, U(ftp.resource("pkg")), U("pkg.blk"), blk);
    joinDistThread();
    assertEquals("[8, -65209]", statuses());
    byte[] kept = Files.readAllBytes(new File(root, "data/temp/swdstat.dat").toPath());
    assertFalse(new String(kept, StandardCharsets.ISO_8859_1).contains("secret"));
    agent.Close();

    ftp.allowAnonymous(true);
    agent = new TWGSwDistAgent();
    server.info();
    Command c = server.send(4100, U("pkg.blk"), L(blk.length), L(49152));
    assertEquals(8196, L(c.OutputParm(0), 0));
    assertEquals("ftp:\\\\127.0.0.1:" + ftp.port, new String(c.OutputParm(1), "UTF-8"));
    server.send(4102, U(ftp.resource("pkg")), U("pkg.blk"), new byte[0]);
    assertEquals("[8, 7]", statuses());
    assertEquals("resumed", new String(Files.readAllBytes(new File(dest, "app/a.txt").toPath()),
                                       StandardCharsets.US_ASCII));
  }

  /**
   * Agent upgrade packages (types 7 and 8) run their installer after the install: it
   * copies the installed file to a marker.
   */
  @Test
  public void agentUpgradeRunsTheInstallerAfterTheInstall() throws Exception
  {
    File installer = new File(root, "upgrade.sh");
    Files.write(installer.toPath(), "#!/bin/sh\ncat \"$1\" > \"$2.tmp\" && mv \"$2.tmp\" \"$2\"\n"
                                    .getBytes(StandardCharsets.US_ASCII));
    installer.setExecutable(true);
    for (int type = 7; type <= 8; type++) {
      ftp.addPackage("upg" + type, "upg" + type + ".ct2", new String[] { "/agent.jar" },
        new byte[][] { ("new agent " + type).getBytes(StandardCharsets.US_ASCII) }, uid, gid);
      File marker = new File(root, "upgraded" + type);
      byte[] blk = new PkgBlock(control(type) + "imported_exe_name=" + installer
        + "\ncommand_line_parms=" + new File(dest, "agent.jar") + " " + marker + "\n").end();
      server.info();
      redirectedInit(new String[] { ftp.resource("upg" + type) }, type, blk.length);
      server.send(4102, U(ftp.resource("upg" + type)), U("upg" + type + ".blk"), blk);
      assertEquals("[8, 7]", statuses());
      for (int i = 0; i < 100 && !marker.exists(); i++)
        Thread.sleep(50);
      assertEquals("new agent " + type, new String(Files.readAllBytes(marker.toPath()),
                                                   StandardCharsets.US_ASCII));
    }
  }

  /** A package folder missing on the share gives -65007, a file missing in it -65008. */
  @Test
  public void missingPackageFolderOrFileIsReported() throws Exception
  {
    ftp.addPackage("pkg", "custpkg2.cat", new String[] { "/app", "/app/gone.txt" },
      new byte[][] { null, new byte[1] }, uid, gid);
    new File(ftp.share, "pkg/bm1").delete();
    byte[] blk = new PkgBlock(control(0)).end();
    String[] res = { "nopkg", "pkg" };
    String[] expected = { "[8, -65007]", "[8, -65008]" };
    for (int i = 0; i < res.length; i++) {
      server.info();
      redirectedInit(new String[] { ftp.resource(res[i]) }, 0, blk.length);
      server.send(4102, U(ftp.resource(res[i])), U("pkg.blk"), blk);
      assertEquals(expected[i], statuses());
      joinDistThread();                       // it cleans up after the status
    }
    assertFalse(new File(dest, "app/gone.txt").exists());
  }

  // ------------------------------------------------------------------ helpers

  private String control(int type)
  {
    return "package_type=" + type + "\nplatform_type=256\nlinux_platform_prefix=" + dest + "\n";
  }

  private static void redirector(Properties p, int i, String res, String user, String pwd,
                                 String home)
  {
    p.setProperty("Redirectors.List_" + i, res);
    p.setProperty("Redirectors.UserID_" + i, user);
    p.setProperty("Redirectors.Password_" + i,       // as the server encrypts it
                  Base64.getEncoder().encodeToString(ProcManCrypt.encrypt(pwd.getBytes(StandardCharsets.UTF_8))));
    if (home != null)
      p.setProperty("Redirectors.UserHomeDir_" + i, home);
  }

  private void prefs(Properties p) throws Exception
  {
    FileOutputStream out = new FileOutputStream(new File(root, "data/TWGSwDst.Prp"));
    p.store(out, null);
    out.close();
  }

  private Command redirectedInit(String[] res, int type, int size) throws Exception
  {
    TWGStringArray sa = new TWGStringArray();
    sa.setValue(res);
    byte[] b = new byte[sa.writeDataValueLength()];
    sa.writeDataValue(b, 0);
    return server.send(4101, L(res.length), b, L(type), L(size));
  }

  private static void joinDistThread() throws Exception
  {
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("StreamingFromRedirector"))
        t.join(10000);
  }

  /** The statuses of the 4104 polls, oldest first, up to 7 or an error. */
  private String statuses() throws Exception
  {
    return server.statusUntil(7, -1).toString();
  }
}
