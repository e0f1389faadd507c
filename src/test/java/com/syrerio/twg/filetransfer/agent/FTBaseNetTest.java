package com.syrerio.twg.filetransfer.agent;

import static com.syrerio.twg.filetransfer.agent.FTTestSupport.*;
import static org.junit.Assert.*;

import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.netipc.TWGIPCTransport;
import com.syrerio.twg.netipc.TWGNetMgrServiceNode;
import com.syrerio.twg.netipc.TWGSecMgrServiceNode;
import com.syrerio.twg.procman.ProcManCrypt;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FileBase of this JVM (agent A, 127.0.0.1, with NetMgr and SecMgr) and the
 * FileBase of a second agent process (B, 127.0.0.2, started as the README starts the agent).
 */
public class FTBaseNetTest
{
  static final String B = "IP::127.0.0.2::FileBase";
  static final String A = "IP::127.0.0.1::FileBase";
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static File root, files;
  static Process agentB;
  static TWGNetMgrServiceNode netMgr;
  static TWGSecMgrServiceNode secMgr;
  static ServiceNode client;
  FTBase ft;

  @BeforeClass
  public static void setUp() throws Exception
  {
    root = tmp.getRoot();
    files = new File(root, "files");
    files.mkdir();
    DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    int port = s.getLocalPort();
    s.close();
    System.setProperty("twg.root", new File(root, "a").getPath());
    System.setProperty("twg.netipc.address", "127.0.0.1");
    System.setProperty("twg.netipc.port", Integer.toString(port));
    System.setProperty("twg.netipc.retryInterval", "100");
    System.setProperty("twg.netipc.retries", "3");
    netMgr = new TWGNetMgrServiceNode();
    secMgr = new TWGSecMgrServiceNode();
    client = new ServiceNode();
    new File(root, "b/data").mkdirs();
    write(new File(root, "b/data/Registry.properties"), "CurrentVersion.RestrictFileTransfer=0\n".getBytes());
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "-Dtwg.root=" + new File(root, "b"),
        "-Dtwg.netipc.address=127.0.0.2", "-Dtwg.netipc.port=" + port,
        "-Dtwg.netipc.retryInterval=100", "-Dtwg.netipc.retries=3", "com.syrerio.twg.agent.TWGAgent");
    pb.redirectErrorStream(true).redirectOutput(new File(root, "b.log"));
    agentB = pb.start();
    long end = System.currentTimeMillis() + 20000;
    while (send(client, cmd(B, 256)).ReturnCode() != 0)
    {
      assertTrue("agent B's FileBase does not answer", System.currentTimeMillis() < end);
      Thread.sleep(200);
    }
  }

  @AfterClass
  public static void tearDown() throws Exception
  {
    agentB.destroy();
    agentB.waitFor();
    client.Close();
    secMgr.Close();
    netMgr.Close();
    TWGIPCTransport.Stop();
    for (String k : new String[] {"twg.root", "twg.netipc.address", "twg.netipc.port",
        "twg.netipc.retryInterval", "twg.netipc.retries"})
      System.clearProperty(k);
  }

  /** A's FileBase, with RestrictFileTransfer set to restrict (read once, when it starts). */
  private void startA(int restrict) throws Exception
  {
    write(new File(TWGEnvironment.getDataDirectory(), "Registry.properties"),
        ("CurrentVersion.RestrictFileTransfer=" + restrict + "\n").getBytes());
    ft = new FTBase();
  }

  @After
  public void stopA() throws Exception
  {
    if (ft != null)
      ft.Close();
  }

  /** Polls the progress of a directed transfer (276/290) at fileBase until it ends; returns {rc, bytes}. */
  private long[] await(String fileBase, int code, File target, long size) throws Exception
  {
    long end = System.currentTimeMillis() + 15000;
    while (true)
    {
      Command c = send(client, cmd(fileBase, code, "", target.getParent(), target.getName()));
      long done = code == 276 ? ulong(c, 0) : IntelByteBuffer.ReadLong64(c.OutputParm(0), 0);
      if (c.ReturnCode() != 0 || done >= size)
        return new long[] {c.ReturnCode(), done};
      assertTrue("transfer of " + target + " does not end", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  private File source(String name, int size) throws Exception
  {
    File f = write(new File(files, name), random(size, size));
    Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
    f.setLastModified(1500000000000L);
    return f;
  }

  private static void assertSame(File src, File dst) throws Exception
  {
    assertArrayEquals(dst.getName(), Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath()));
    assertEquals(Files.getPosixFilePermissions(src.toPath()), Files.getPosixFilePermissions(dst.toPath()));
    assertEquals(src.lastModified() / 1000, dst.lastModified() / 1000);
  }

  @Test
  public void directedSendAndGetBetweenTwoFileBases() throws Exception
  {
    startA(0);
    File toB = new File(files, "toB");
    toB.mkdir();
    // files of one chunk, two chunks and more, in 100-byte chunks; v0 plain, v1 compressed
    int[] sizes = {100, 150, 301};
    for (int i = 0; i < sizes.length; i++)
    {
      File src = source("s" + sizes[i], sizes[i]);
      int code = i == 2 ? 294 : 274;
      Command c = send(client, cmd("FileBase", code, "", files.getPath(), src.getName(), "",
          toB.getPath(), B, 100, (short) (i == 2 ? 5 : 0)));
      assertEquals(0L, c.ReturnCode());
      File dst = new File(toB, src.getName());
      assertEquals(sizes[i], await("FileBase", code == 274 ? 276 : 290, dst, sizes[i])[1]);
      waitFor(dst, src.lastModified());
      assertSame(src, dst);
    }
    // directed get of the same files back from B, over longer local files
    File fromB = new File(files, "fromB");
    fromB.mkdir();
    for (int i = 0; i < sizes.length; i++)
    {
      File dst = write(new File(fromB, "s" + sizes[i]), new byte[500]);
      int code = i == 2 ? 293 : 278;
      send(client, cmd("FileBase", code, "", fromB.getPath(), dst.getName(), "", toB.getPath(), B, 100,
          (short) (i == 2 ? 5 : 0)));
      assertEquals(sizes[i], await("FileBase", code == 278 ? 276 : 290, new File(toB, dst.getName()), sizes[i])[1]);
      waitFor(dst, 1500000000000L);
      assertSame(new File(files, dst.getName()), dst);
    }
  }

  /** Waits until the transfer's last step set f's time. */
  private static void waitFor(File f, long mtime) throws Exception
  {
    long end = System.currentTimeMillis() + 5000;
    while (f.lastModified() / 1000 != mtime / 1000 && System.currentTimeMillis() < end)
      Thread.sleep(20);
  }

  @Test
  public void cancelStopsADirectedSend() throws Exception
  {
    startA(0);
    File src = source("big", 100000);
    File toB = new File(files, "cancelled");
    toB.mkdir();
    Command send = cmd("FileBase", 274, "", files.getPath(), "big", "", toB.getPath(), B, 50, (short) 0);
    assertEquals(0L, send(client, send).ReturnCode());
    assertEquals(0L, send(client, cmd("FileBase", 275, "", toB.getPath(), "big")).ReturnCode());
    // the next step of the chain stops and drops the transfer
    long end = System.currentTimeMillis() + 5000;
    while (send(client, cmd("FileBase", 275, "", toB.getPath(), "big")).ReturnCode() != 1058L)
      assertTrue("cancelled transfer stays", System.currentTimeMillis() < end);
    File dst = new File(toB, "big");
    assertTrue(dst.length() < 100000);
    // the same transfer again runs to its end
    send(client, cmd("FileBase", 274, "", files.getPath(), "big", "", toB.getPath(), B, 40000, (short) 0));
    assertEquals(100000L, await("FileBase", 276, dst, 100000)[1]);
    waitFor(dst, src.lastModified());
    assertSame(src, dst);
  }

  /** The credentials of 279: "user:password", encrypted. */
  static byte[] credentials(String user, String password) throws Exception
  {
    return ProcManCrypt.encrypt((user + ":" + password).getBytes("UTF-8"));
  }

  @Test
  public void securityGate() throws Exception
  {
    startA(1);
    File in = new File(files, "secured");
    in.mkdir();
    source("s6", 250);
    // agent B pushes a file to A: its chunks are remote requests without access (274's own rc is
    // read right after B's asynchronous send, so it may be 0 or already A's refusal)
    send(client, cmd(B, 274, "", files.getPath(), "s6", "", in.getPath(), A, 100, (short) 0));
    assertEquals(0xFFFF0001L, await(B, 276, new File(in, "s6"), 250)[0]);
    assertFalse(new File(in, "s6").exists());
    // SecMgr refuses credentials of no valid user: no key
    Command c = send(client, cmd("FileBase", 279, credentials("p8-no-such-user", "secret")));
    assertEquals(1340L, c.ReturnCode());
    assertEquals(0, c.NumOutputParms());
  }

  @Test
  public void accessKeyAdmitsUntilRevoked() throws Exception
  {
    // SecMgr's PAM check needs an operating system user: a temporary one, made as root
    Assume.assumeTrue(new File("/usr/sbin/useradd").exists() && "root".equals(System.getProperty("user.name")));
    String user = "ftk" + (System.nanoTime() % 100000);
    startA(1);
    assertEquals(0, run("/usr/sbin/useradd", "-M", user));
    try
    {
      assertEquals(0, run("/bin/sh", "-c", "echo '" + user + ":Pa55-word' | /usr/sbin/chpasswd"));
      Command c = send(client, cmd("FileBase", 279, credentials(user, "Pa55-word")));
      assertEquals(0L, c.ReturnCode());
      String key = str(c, 0);
      File in = new File(files, "keyed");
      in.mkdir();
      File src = source("k6", 250);
      // agent B pushes with the key: every chunk is admitted
      send(client, cmd(B, 274, "", files.getPath(), "k6", "", in.getPath(), A, 100, (short) 0, key));
      assertArrayEquals(new long[] {0, 250}, await(B, 276, new File(in, "k6"), 250));
      waitFor(new File(in, "k6"), src.lastModified());
      assertSame(src, new File(in, "k6"));
      String audit = new String(Files.readAllBytes(new File(TWGEnvironment.getDataDirectory(), "TWGAudit.log").toPath()), "UTF-8");
      assertTrue(audit, audit.contains("\t29\tFileBase\t127.0.0.2\t" + new File(in, "k6") + "\t"));
      // 280 revokes the key and the accessors it admitted
      send(client, cmd("FileBase", 280));
      send(client, cmd(B, 274, "", files.getPath(), "k6", "", in.getPath(), A, 100, (short) 0, key));
      assertEquals(0xFFFF0001L, await(B, 276, new File(in, "k6"), 250)[0]);
    }
    finally
    {
      run("/usr/sbin/userdel", user);
    }
  }

  static int run(String... cmd) throws Exception
  {
    return new ProcessBuilder(cmd).inheritIO().start().waitFor();
  }
}
