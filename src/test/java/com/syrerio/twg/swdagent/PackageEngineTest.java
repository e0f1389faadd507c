package com.syrerio.twg.swdagent;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Package block parsing (block header, entries, trailer) and the prerequisite rules. */
public class PackageEngineTest implements PkgEngListener
{
  File root, dest;
  TWGSwDistAgent agent;
  TWGSwPackageEngine3_6 eng;
  List codes = new ArrayList();
  List values = new ArrayList();

  public void statusUpdate(int code, String message, int[] v)
  {
    codes.add(code);
    values.add(v);
  }

  @Before
  public void setUp() throws Exception
  {
    root = SwdServer.newRoot();
    dest = new File(root, "dest");
    agent = new TWGSwDistAgent();
  }

  @After
  public void tearDown() throws Exception
  {
    if (eng != null) {
      eng.removeStatusListener(this);
      eng.destroy();
    }
    agent.Close();
    SwdServer.delete(root);
    System.clearProperty("twg.root");
  }

  String def(String extra)
  {
    return "package_type=0\nplatform_type=256\nlinux_platform_prefix=" + dest + "\n" + extra;
  }

  TWGSwPackageEngine3_6 engine(byte[] blk) throws Exception
  {
    File f = new File(TWGSwDistAgent.WORKDIR_PATH, "t.blk");
    Files.write(f.toPath(), blk);
    if (eng != null)
      eng.removeStatusListener(this);           // the listener list is shared by all engines
    eng = new TWGSwPackageEngine3_6(agent, f.getPath(), blk.length);
    eng.addStatusListener(this);
    return eng;
  }

  @Test
  public void blockHeaderAndDefinitionEntryAreChecked() throws Exception
  {
    byte[] ok = new PkgBlock(def("")).end();
    byte[] b = ok.clone();
    System.arraycopy("   300".getBytes(), 0, b, 0, 6);          // header longer than 256
    assertFalse(engine(b).initPackageEngine());
    b = ok.clone();
    b[32] = '1';                                                // definition entry magic
    assertFalse(engine(b).initPackageEngine());
    b = Arrays.copyOf(ok, ok.length - 140);                     // definition cut short
    assertFalse(engine(b).initPackageEngine());
    assertEquals(Arrays.asList(-65260, -65260, -65260), codes);
    assertTrue(engine(ok).initPackageEngine());
    assertEquals(0, TWGSwPackageEngine.getKeywordObj().package_type);
    assertEquals(256, TWGSwPackageEngine.getKeywordObj().platform_type);
  }

  @Test
  public void entriesAreUnpackedUpToTheTrailer() throws Exception
  {
    byte[] blk = new PkgBlock(def("linux_default_file_mode=0600\n"))
      .dir("d", 0700).file("d/f.txt", 0644, "data").link("d/l", "f.txt")
      .entry("070702", "TRAILER!!!", 0, new byte[0])
      .file("d/after-trailer.txt", 0644, "x").end();
    engine(blk);
    assertTrue(eng.initPackageEngine());
    assertTrue(eng.doPrereqProcessing());
    assertTrue(eng.unpackFiles("Stream"));
    assertEquals("data", new String(Files.readAllBytes(new File(dest, "d/f.txt").toPath())));
    assertEquals(0600, ((Integer) Files.getAttribute(new File(dest, "d/f.txt").toPath(), "unix:mode")) & 07777);
    assertEquals("f.txt", Files.readSymbolicLink(new File(dest, "d/l").toPath()).toString());
    assertFalse(new File(dest, "d/after-trailer.txt").exists());
    assertTrue(codes.isEmpty());
  }

  @Test
  public void badEntryHeaderStopsTheUnpack() throws Exception
  {
    engine(new PkgBlock(def("")).entry("999999", "x.txt", 0100644, "x".getBytes()).end());
    assertTrue(eng.initPackageEngine());
    assertTrue(eng.doPrereqProcessing());
    assertFalse(eng.unpackFiles("Stream"));
    assertEquals(Arrays.asList(-65237), codes);
  }

  boolean prereq(String extra) throws Exception
  {
    engine(new PkgBlock(def(extra)).end());
    assertTrue(eng.initPackageEngine());
    codes.clear();
    values.clear();
    return eng.doPrereqProcessing();
  }

  @Test
  public void prerequisiteRules() throws Exception
  {
    int mem = new TWGsdaCmdsLinux().getSysMemory();
    assertTrue(mem > 0);
    assertTrue(prereq("required_memory=" + mem + "\nrequired_disk_space=dest,1\n"));
    assertFalse(prereq("required_memory=" + (mem + 1) + "\n"));
    assertEquals(Arrays.asList(-65199), codes);
    assertEquals(mem + 1, ((int[]) values.get(0))[1]);
    assertFalse(prereq("required_disk_space=dest,99999999\n"));
    assertEquals(Arrays.asList(-65198), codes);
    new File(dest, "there").mkdirs();
    assertTrue(prereq("file_exists=there," + root + "/data\nfile_excluded=nothere,/no/such\n"));
    assertFalse(prereq("file_exists=there,nothere\n"));
    assertEquals(Arrays.asList(-65196), codes);
    assertFalse(prereq("file_excluded=nothere," + root + "/data\n"));
    assertEquals(Arrays.asList(-65194), codes);
  }

  @Test
  public void programsRunAsTheirUser() throws Exception
  {
    String check = "linux_before_prog_path=/bin/sh\nlinux_before_cmd_line=-c '[ `id -un` = nobody ]'\n";
    assertTrue(prereq(check + "linux_before_as_uid=nobody\n"));
    assertFalse(prereq(check));
    assertEquals(Arrays.asList(4096, -65256), codes);
    assertFalse(prereq(check + "linux_before_as_uid=nosuchuser\n"));
    assertEquals(Arrays.asList(-65147), codes);
  }

  @Test
  public void genericUnixPackageUsesUnixKeys() throws Exception
  {
    engine(new PkgBlock("package_type=0\nplatform_type=16\ncreated_from_amp=true\nunix_platform_prefix=" + dest
                        + "/u\nunix_default_file_mode=0604\n").file("f.txt", 0644, "u").end());
    assertTrue(eng.initPackageEngine());
    assertTrue(eng.doPrereqProcessing());
    assertTrue(eng.unpackFiles("Stream"));
    assertEquals(0604, ((Integer) Files.getAttribute(new File(dest, "u/f.txt").toPath(), "unix:mode")) & 07777);
  }
}
