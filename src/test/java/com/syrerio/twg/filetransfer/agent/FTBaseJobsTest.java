package com.syrerio.twg.filetransfer.agent;

import static com.syrerio.twg.filetransfer.agent.FTTestSupport.*;
import static org.junit.Assert.*;

import com.syrerio.twg.filetransfer.BufferCompressor;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.TWGEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FileBase with local commands (the security gate admits them). */
public class FTBaseJobsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private FTBase ft;
  private ServiceNode client;
  private File dir;

  @Before
  public void setUp() throws Exception
  {
    System.setProperty("twg.root", tmp.newFolder("root").getPath());
    dir = tmp.newFolder("files");
    ft = new FTBase();
    client = new ServiceNode();
  }

  @After
  public void tearDown() throws Exception
  {
    client.Close();
    ft.Close();
    System.clearProperty("twg.root");
  }

  private Command fb(int code, Object... parms) throws Exception
  {
    return send(client, cmd("FileBase", code, parms));
  }

  private static HashSet<String> names(Command c)
  {
    HashSet<String> s = new HashSet<String>();
    for (int i = 0; i < c.NumOutputParms(); i++)
      s.add(str(c, i));
    return s;
  }

  /** Sends data to dir/name in chunks with 260 (v0) or 288 (v1); mode and time go with the last. */
  private void sendFile(int code, String name, byte[] data, int chunk, int comp, int mode, long mtime) throws Exception
  {
    BufferCompressor z = new BufferCompressor();
    z.setCompressionLevel(comp);
    for (int off = 0; off < data.length; off += chunk)
    {
      int n = Math.min(chunk, data.length - off);
      boolean last = off + n == data.length;
      byte[] part = Arrays.copyOfRange(data, off, off + n);
      byte[] wire = comp == 0 ? part : z.compress(part);
      Object size = code == 260 ? (Object) data.length : (Object) (long) data.length;
      Object offset = code == 260 ? (Object) off : (Object) (long) off;
      Command c = fb(code, "", dir.getPath(), name, wire, wire.length, n, (short) comp,
          last ? dateRecord(mtime) : new byte[0], size, 0, (short) ((off == 0 ? 1 : 0) | (last ? 2 : 0)),
          offset, (short) mode);
      assertEquals(0L, c.ReturnCode());
    }
  }

  /** Reads dir/name back in chunks with 261 (v0) or 289 (v1); returns the bytes, last answer in last[0]. */
  private byte[] readFile(int code, String name, int size, int chunk, int comp, Command[] last) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BufferCompressor z = new BufferCompressor();
    for (int off = 0; off < size; off += chunk)
    {
      int n = Math.min(chunk, size - off);
      Object offset = code == 261 ? (Object) off : (Object) (long) off;
      Command c = fb(code, "", dir.getPath(), name, n, offset, (short) comp,
          (short) (off + n == size ? 2 : 0));
      assertEquals(0L, c.ReturnCode());
      byte[] b = c.OutputParm(0);
      out.write(comp == 0 ? b : z.decompress(b, n));
      last[0] = c;
    }
    return out.toByteArray();
  }

  @Test
  public void initAndNegotiate() throws Exception
  {
    Command c = fb(256);
    assertEquals(0L, c.ReturnCode());
    assertEquals(0L, ulong(c, 0));
    assertEquals(File.separator, str(c, 1));
    c = fb(257);
    assertEquals(16, c.NumOutputParms());
    assertEquals(3L, ulong(c, 0));
    assertEquals(5L, ulong(c, 1));
    assertEquals(65500L, ulong(c, 6));
    assertEquals("*", str(c, 11));
    assertEquals("..", str(c, 13));
    assertEquals(4.2f, Float.intBitsToFloat(IntelByteBuffer.ReadLONG(c.OutputParm(14), 0)), 0f);
  }

  @Test
  public void listsSubdirectoriesAndFiles() throws Exception
  {
    new File(dir, "sub1").mkdir();
    new File(dir, "sub2").mkdir();
    write(new File(dir, "a.txt"), new byte[1]);
    write(new File(dir, "b.txt"), new byte[2]);
    Command c = fb(258, "", dir.getPath(), "*");
    assertEquals(0L, c.ReturnCode());
    assertEquals(new HashSet<String>(Arrays.asList("sub1", "sub2")), names(c));
    c = fb(259, "", dir.getPath(), "*");
    assertEquals(new HashSet<String>(Arrays.asList("a.txt", "b.txt")), names(c));
    assertEquals(1054L, fb(259, "", new File(dir, "none").getPath(), "*").ReturnCode());
  }

  @Test
  public void fileSentAndReadBackInChunks() throws Exception
  {
    long mtime = 1500000000000L;
    byte[] data = random(250, 1);
    byte[] text = new byte[1000];
    Arrays.fill(text, (byte) 'x');
    sendFile(260, "plain.bin", data, 100, 0, 0640, mtime);
    sendFile(288, "packed.txt", text, 300, 5, 0604, mtime + 60000);
    File plain = new File(dir, "plain.bin");
    File packed = new File(dir, "packed.txt");
    assertArrayEquals(data, Files.readAllBytes(plain.toPath()));
    assertArrayEquals(text, Files.readAllBytes(packed.toPath()));
    assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(plain.toPath())));
    assertEquals("rw----r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(packed.toPath())));
    assertEquals(mtime, plain.lastModified() / 1000 * 1000);
    assertEquals(mtime + 60000, packed.lastModified() / 1000 * 1000);

    Command[] last = new Command[1];
    assertArrayEquals(data, readFile(261, "plain.bin", 250, 100, 0, last));
    assertEquals(mtime, recordTime(last[0].OutputParm(4)));
    assertEquals(250L, ulong(last[0], 5));
    assertEquals(0640, IntelByteBuffer.ReadUSHORT(last[0].OutputParm(7), 0) & 07777);
    assertArrayEquals(text, readFile(289, "packed.txt", 1000, 300, 5, last));
    assertEquals(1000L, IntelByteBuffer.ReadLong64(last[0].OutputParm(5), 0));
  }

  @Test
  public void deleteMakeRemoveRenameAttributesRegistry() throws Exception
  {
    write(new File(dir, "d1"), new byte[3]);
    write(new File(dir, "d2"), new byte[3]);
    Command c = fb(262, "", dir.getPath(), "d1", "d2", "nofile");
    assertEquals(Arrays.asList(0L, 0L, 1053L), Arrays.asList(ulong(c, 0), ulong(c, 1), ulong(c, 2)));
    assertFalse(new File(dir, "d1").exists() || new File(dir, "d2").exists());

    c = fb(265, "", dir.getPath(), "newdir", 0, (short) 0750);
    assertEquals(0L, ulong(c, 0));
    File nd = new File(dir, "newdir");
    assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(nd.toPath())));
    assertEquals(1051L, ulong(fb(265, "", dir.getPath(), "newdir"), 0));
    write(new File(nd, "inner"), new byte[1]);
    new File(nd, "deeper").mkdir();
    c = fb(272, "", dir.getPath(), "newdir", "nodir");
    assertEquals(Arrays.asList(0L, 1052L), Arrays.asList(ulong(c, 0), ulong(c, 1)));
    assertFalse(nd.exists());

    write(new File(dir, "old"), random(77, 2));
    assertEquals(0L, fb(277, "", dir.getPath(), "old", "new").ReturnCode());
    assertTrue(new File(dir, "new").isFile());
    assertEquals(1016L, fb(277, "", dir.getPath(), "old", "other").ReturnCode());

    File f = new File(dir, "new");
    f.setLastModified(1400000000000L);
    Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("r--r-----"));
    Files.createSymbolicLink(new File(dir, "lnk").toPath(), new File("new").toPath());
    c = fb(263, "", dir.getPath(), "new");
    byte[] r = c.OutputParm(0);
    assertEquals(19, r.length);
    assertEquals(1400000000000L, recordTime(r));
    assertEquals(77L, IntelByteBuffer.ReadULONG(r, 11));
    assertEquals(0440, IntelByteBuffer.ReadUSHORT(c.OutputParm(1), 0) & 07777);
    c = fb(291, "", dir.getPath(), "lnk");
    assertEquals(23, c.OutputParm(0).length);
    assertEquals(77L, IntelByteBuffer.ReadLong64(c.OutputParm(0), 11));
    assertEquals("new", str(c, 2));

    assertEquals(Arrays.asList("31", "31", "32", "31", "33", "33", "34"), auditIds());

    assertEquals(1056L, fb(266, "CurrentVersion", "Root").ReturnCode());
    write(new File(TWGEnvironment.getDataDirectory(), "Registry.properties"), "CurrentVersion.Root=/opt/twg\n".getBytes());
    c = fb(266, "CurrentVersion", "Root");
    assertEquals(1L, ulong(c, 0));
    assertEquals("/opt/twg", str(c, 1));
  }

  private static String perms(File f) throws Exception
  {
    return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
  }

  /** One 260 chunk of data at off with the opFlags given; no mode, no date record. */
  private Command chunk(ServiceNode from, String name, byte[] data, int off, int opFlags) throws Exception
  {
    return send(from, cmd("FileBase", 260, "", dir.getPath(), name, data, data.length, data.length,
        (short) 0, new byte[0], 0, 0, (short) opFlags, off));
  }

  @Test
  public void chunkFlagsTruncateHoldAndRelease() throws Exception
  {
    File f = write(new File(dir, "f"), random(500, 3));
    ServiceNode other = new ServiceNode();
    try
    {
      // bit 0x1 empties the file; until bit 0x2 the requester holds it
      assertEquals(0L, chunk(client, "f", random(100, 4), 0, 1).ReturnCode());
      assertEquals(100L, f.length());
      assertEquals(1056L, chunk(other, "f", new byte[1], 0, 3).ReturnCode());
      assertEquals(0L, chunk(client, "f", random(50, 5), 100, 2).ReturnCode());
      assertEquals(150L, f.length());
      // after bit 0x2 another requester may write it; without bit 0x1 the rest stays
      assertEquals(0L, chunk(other, "f", new byte[10], 0, 2).ReturnCode());
      assertEquals(150L, f.length());
      // a read chunk without bit 0x2 has no attributes (three empty parms), the last one has them
      Command c = send(other, cmd("FileBase", 261, "", dir.getPath(), "f", 10, 0, (short) 0, (short) 0));
      assertEquals(7, c.NumOutputParms());
      assertEquals(0, c.OutputParmLength(4));
      c = send(other, cmd("FileBase", 261, "", dir.getPath(), "f", 140, 10, (short) 0, (short) 2));
      assertEquals(19, c.OutputParmLength(4));
      assertEquals(0L, chunk(client, "f", new byte[1], 0, 3).ReturnCode());
      assertEquals(1010L, send(client, cmd("FileBase", 261, "", dir.getPath(), "f", 5, 0, (short) 0, (short) 2)).ReturnCode());
      assertEquals(1042L, send(client, cmd("FileBase", 260, "", dir.getPath(), "f", new byte[] {1, 2, 3}, 3, 10,
          (short) 5, new byte[0], 0, 0, (short) 3, 0)).ReturnCode());
    }
    finally
    {
      other.Close();
    }
  }

  @Test
  public void dateAndAttributeRecord() throws Exception
  {
    // without a mode the flags give the permissions; a date record of 10 bytes or less sets no time
    File f = write(new File(dir, "ro"), new byte[5]);
    f.setLastModified(1300000000000L);
    assertEquals(0L, send(client, cmd("FileBase", 260, "", dir.getPath(), "ro", new byte[3], 3, 3, (short) 0,
        new byte[10], 3, 1, (short) 3, 0)).ReturnCode());
    assertEquals("r--r--", perms(f).substring(0, 6));
    assertTrue(f.lastModified() > 1300000000000L + 1000);
    assertEquals(0L, send(client, cmd("FileBase", 260, "", dir.getPath(), "rw", new byte[3], 3, 3, (short) 0,
        dateRecord(1300000000000L), 3, 0, (short) 3, 0)).ReturnCode());
    assertEquals("rw-rw-", perms(new File(dir, "rw")).substring(0, 6));
    assertEquals(1300000000000L, new File(dir, "rw").lastModified() / 1000 * 1000);

    // the record of 263 (v0, 19 bytes) and 291 (v1, 23 bytes): read-only and directory flags
    byte[] r = send(client, cmd("FileBase", 263, "", dir.getPath(), "ro")).OutputParm(0);
    assertEquals(3L, IntelByteBuffer.ReadULONG(r, 11));
    assertEquals(0x01L, IntelByteBuffer.ReadULONG(r, 15));
    assertEquals(java.util.TimeZone.getDefault().getRawOffset() / 3600000, (short) IntelByteBuffer.ReadUSHORT(r, 8));
    new File(dir, "sub").mkdir();
    r = send(client, cmd("FileBase", 291, "", dir.getPath(), "sub")).OutputParm(0);
    assertEquals(23, r.length);
    assertEquals(0x10L, IntelByteBuffer.ReadULONG(r, 19));
    assertEquals(0, send(client, cmd("FileBase", 263, "", dir.getPath(), "missing")).NumOutputParms());
  }

  /** The message ids of the audit log, in order. */
  private static java.util.List<String> auditIds() throws Exception
  {
    java.util.List<String> ids = new java.util.ArrayList<String>();
    File log = new File(TWGEnvironment.getDataDirectory(), "TWGAudit.log");
    if (log.exists())
      for (String l : Files.readAllLines(log.toPath()))
        ids.add(l.split("\t")[1]);
    return ids;
  }

  @Test
  public void auditWritesTheCategoriesSet() throws Exception
  {
    write(new File(TWGEnvironment.getDataDirectory(), "Registry.properties"), "CurrentVersion.AuditCategories=32\n".getBytes());
    write(new File(dir, "a"), new byte[4]);
    fb(261, "", dir.getPath(), "a", 4, 0, (short) 0, (short) 2);
    fb(262, "", dir.getPath(), "a");
    assertEquals(Arrays.asList("30"), auditIds());
  }
}
