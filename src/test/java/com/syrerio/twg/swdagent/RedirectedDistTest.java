package com.syrerio.twg.swdagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrerio.twg.SoftwarePackageEditor.PkgLibs;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.TWGStringArray;

/**
 * Redirected software distribution (Part 7): the server's commands 4105, 4101, 4102, 4104 and
 * 4100 sent to the SoftwareDist node, the package fetched from an FTP redirector.
 */
public class RedirectedDistTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dest;
  private File inst;
  private TestRedirector ftp;
  private ServiceNode server;
  private TWGSwDistAgent agent;
  private int seq;
  private int uid;
  private int gid;

  @Before
  public void setUp() throws Exception
  {
    File root = tmp.newFolder("root");
    System.setProperty("twg.root", root.getPath());
    inst = tmp.newFolder("inst");
    dest = new File(tmp.getRoot(), "dest");
    Properties reg = new Properties();
    reg.setProperty("CurrentVersion.SwPkInst", inst.getPath() + File.separator);
    reg.setProperty("CurrentVersion.Root", root.getPath() + File.separator);
    store(reg, new File(root, "data/Registry.properties"));
    uid = ((Integer) Files.getAttribute(root.toPath(), "unix:uid")).intValue();
    gid = ((Integer) Files.getAttribute(root.toPath(), "unix:gid")).intValue();
    ftp = new TestRedirector(tmp.newFolder("ftp"), 0);
    server = new ServiceNode("SwdTestServer");
    agent = new TWGSwDistAgent();
  }

  @After
  public void tearDown() throws Exception
  {
    agent.Close();
    server.Close();
    ftp.stop();
    System.clearProperty("twg.root");
  }

  // ------------------------------------------------------------------ jobs

  /** Job 1: 4101 tests each redirector and answers its access code. */
  @Test
  public void redirectorsAreTestedWithTheirAccessCodes() throws Exception
  {
    Properties p = new Properties();
    p.setProperty("RedirectorCount", "3");
    redirector(p, 0, ftp.resource("pkg"), "swd", "secret", "share");
    redirector(p, 1, ftp.resource("denied"), "swd", "wrong", null);
    redirector(p, 2, ftp.resource("bare"), "bare", "bare", null);
    prefs(p);
    getInfo();

    Command c = redirectedInit(new String[] { ftp.resource("pkg"), ftp.resource("denied"),
      ftp.resource("bare"), "\\\\winsrv\\share\\pkg", ftp.resource("other") }, 0, 100);

    int n = IntelByteBuffer.ReadLONG(c.OutputParm(0), 0);
    Map<Integer, Integer> codes = new HashMap<Integer, Integer>();
    for (int i = 0; i < n; i++)
      codes.put(Integer.valueOf(IntelByteBuffer.ReadLONG(c.OutputParm(1), 8 * i)),
                Integer.valueOf(IntelByteBuffer.ReadLONG(c.OutputParm(1), 8 * i + 4)));
    assertEquals(Integer.valueOf(24589), codes.get(Integer.valueOf(0)));  // login, home, token file
    assertEquals(Integer.valueOf(12293), codes.get(Integer.valueOf(1)));  // login refused
    assertEquals(Integer.valueOf(2989), codes.get(Integer.valueOf(2)));   // no token file
    assertEquals(Integer.valueOf(12288), codes.get(Integer.valueOf(3)));  // not FTP: skipped
    assertEquals(Integer.valueOf(24589), codes.get(Integer.valueOf(4)));  // anonymous
    assertEquals(5, codes.size());
    assertFalse(new File("qiviut").exists());
  }

  /**
   * Job 2: 4102 fetches the package over FTP in binary at the bandwidth limit, runs the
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
    byte[] blk = TestRedirector.block(control(0)
      + "linux_before_prog_path=before.sh\nlinux_before_prog_from_src=true\n"
      + "linux_before_cmd_line=ran\nrequired_memory=1\nfile_exists=" + inst + "\n"
      + "linux_after_prog_path=/bin/touch\nlinux_after_cmd_line=installed.flag\n");
    getInfo();
    redirectedInit(new String[] { ftp.resource("pkg") }, 0, blk.length);

    long t0 = System.currentTimeMillis();
    send(4102, utf8(ftp.resource("pkg")), utf8("pkg.blk"), blk);
    List<Integer> st = statusesUntilEnd();
    long ms = System.currentTimeMillis() - t0;

    assertEquals("[8, 7]", st.toString());
    assertArrayEquals(payload, Files.readAllBytes(new File(dest, "app/data.bin").toPath()));
    assertTrue(ms >= 1100);  // 24 KB at 20 KB/s
    assertEquals("ran\n", new String(Files.readAllBytes(new File(inst, "before.out").toPath()),
                                     StandardCharsets.US_ASCII));
    assertTrue(new File(dest, "installed.flag").exists());
    assertFalse(new File(dest, "TivoliCntlDir").exists());
    assertFalse(new File("custpkg2.cat").exists());
  }

  /**
   * Job 3: a redirected distribution stopped when the redirector refused the fetch (before the
   * server polled, so nothing was cleaned up); the agent service ends, and a new one answers
   * 4100 with the redirector and installs on the next 4102.
   */
  @Test
  public void interruptedDistributionResumesFromTheRedirector() throws Exception
  {
    ftp.addPackage("pkg", "custpkg2.cat", new String[] { "/app", "/app/a.txt" },
      new byte[][] { null, "resumed".getBytes(StandardCharsets.US_ASCII) }, uid, gid);
    byte[] blk = TestRedirector.block(control(0));
    getInfo();
    redirectedInit(new String[] { ftp.resource("pkg") }, 0, blk.length);
    ftp.allowAnonymous(false);
    send(4102, utf8(ftp.resource("pkg")), utf8("pkg.blk"), blk);
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("StreamingFromRedirector"))
        t.join(10000);
    assertEquals("[8, -65209]", statusesUntilEnd().toString());
    agent.Close();

    ftp.allowAnonymous(true);
    agent = new TWGSwDistAgent();
    getInfo();
    Command c = send(4100, utf8("pkg.blk"), longParm(blk.length), longParm(49152));
    assertEquals(8196, IntelByteBuffer.ReadLONG(c.OutputParm(0), 0));
    assertEquals("ftp:\\\\127.0.0.1:" + ftp.port, IntelByteBuffer.ReadUTF8(c.OutputParm(1), 0));
    send(4102, utf8(ftp.resource("pkg")), utf8("pkg.blk"), new byte[0]);
    assertEquals("[8, 7]", statusesUntilEnd().toString());
    assertEquals("resumed", new String(Files.readAllBytes(new File(dest, "app/a.txt").toPath()),
                                       StandardCharsets.US_ASCII));
  }

  /** Job 4: agent upgrade packages (types 7 and 8) run their installer after the install. */
  @Test
  public void agentUpgradeRunsTheInstallerAfterTheInstall() throws Exception
  {
    File installer = new File(tmp.getRoot(), "upgrade.sh");
    Files.write(installer.toPath(), "#!/bin/sh\necho \"$1\" > \"$2\"\n".getBytes(StandardCharsets.US_ASCII));
    installer.setExecutable(true);
    for (int type = 7; type <= 8; type++) {
      ftp.addPackage("upg" + type, "upg" + type + ".ct2", new String[] { "/agent.jar" },
        new byte[][] { ("new agent " + type).getBytes(StandardCharsets.US_ASCII) }, uid, gid);
      File marker = new File(tmp.getRoot(), "upgraded" + type);
      byte[] blk = TestRedirector.block(control(type) + "imported_exe_name=" + installer
        + "\ncommand_line_parms=" + type + " " + marker + "\n");
      getInfo();
      redirectedInit(new String[] { ftp.resource("upg" + type) }, type, blk.length);
      send(4102, utf8(ftp.resource("upg" + type)), utf8("upg" + type + ".blk"), blk);
      assertEquals("[8, 7]", statusesUntilEnd().toString());
      assertEquals("new agent " + type, new String(
        Files.readAllBytes(new File(dest, "agent.jar").toPath()), StandardCharsets.US_ASCII));
      for (int i = 0; i < 100 && !marker.exists(); i++)
        Thread.sleep(50);
      assertEquals(type + "\n", new String(Files.readAllBytes(marker.toPath()),
                                           StandardCharsets.US_ASCII));
    }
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
    p.setProperty("Redirectors.Password_" + i, PkgLibs.encrypt(pwd));
    if (home != null)
      p.setProperty("Redirectors.UserHomeDir_" + i, home);
  }

  private void prefs(Properties p) throws Exception
  {
    store(p, new File(System.getProperty("twg.root"), "data/TWGSwDst.Prp"));
  }

  private static void store(Properties p, File f) throws Exception
  {
    f.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(f);
    p.store(out, null);
    out.close();
  }

  private void getInfo() throws Exception
  {
    byte[] obj = new byte[12];
    send(4105, longParm(1), longParm(3), longParm(1), utf8("corr"), obj);
  }

  private Command redirectedInit(String[] res, int type, int size) throws Exception
  {
    TWGStringArray sa = new TWGStringArray();
    sa.setValue(res);
    byte[] b = new byte[sa.writeDataValueLength()];
    sa.writeDataValue(b, 0);
    return send(4101, longParm(res.length), b, longParm(type), longParm(size));
  }

  /** The statuses of the 4104 polls, oldest first, up to 7 or an error. */
  private List<Integer> statusesUntilEnd() throws Exception
  {
    List<Integer> st = new ArrayList<Integer>();
    while (true) {
      Command c = send(4104, longParm(seq));
      for (int i = c.NumOutputParms() - 2; i >= 0; i -= 2) {
        seq = IntelByteBuffer.ReadLONG(c.OutputParm(i), 0) + 1;
        int s = IntelByteBuffer.ReadLONG(c.OutputParm(i), 4);
        st.add(Integer.valueOf(s));
        if (s == 7 || (s & 0xffff0000) != 0)
          return st;
      }
    }
  }

  private Command send(int code, byte[]... parms) throws Exception
  {
    Command c = new Command(code);
    c.SetDestinationAddress("SoftwareDist");
    c.SetTimeOut(20000);
    for (int i = 0; i < parms.length; i++)
      c.AddInputParm(parms[i]);
    assertTrue(server.SendCommand(c));
    assertEquals(0L, c.ReturnCode());
    return c;
  }

  private static byte[] longParm(int v)
  {
    byte[] b = new byte[4];
    IntelByteBuffer.WriteLONG(b, v, 0);
    return b;
  }

  private static byte[] utf8(String s)
  {
    return s.getBytes(StandardCharsets.UTF_8);
  }
}
