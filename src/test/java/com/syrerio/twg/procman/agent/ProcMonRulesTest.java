package com.syrerio.twg.procman.agent;

import static org.junit.Assert.*;

import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.monlet.MonletIndepCmd;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The counting rules of the process monitor, pulse by pulse (updateProcessData is what the gather
 * thread runs at each tick; the thread itself is stopped so that only the test's pulses count).
 */
public class ProcMonRulesTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  MONPROC mon;
  Vector procs = new Vector();

  @Before public void setUp() throws Exception {
    System.setProperty("twg.root", tmp.getRoot().getPath());
    mon = new MONPROC();
    MONPROC.SuspendableThread t = (MONPROC.SuspendableThread) field("gatherThread");
    t.stopThread();
    while (t.isAlive()) {
      t.interrupt();
      t.join(100);
    }
  }

  @After public void tearDown() throws Exception {
    for (Object p : procs)
      ((Process) p).destroy();
    System.clearProperty("twg.root");
  }

  Object field(String name) throws Exception {
    Field f = MONPROC.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(mon);
  }

  /** Adds a monitor for a copy of sleep under a name of its own; returns that name. */
  String monitor(boolean failAlert, int timeout) throws Exception {
    File prog = new File(tmp.getRoot(), "pmr" + (System.nanoTime() % 100000));
    Files.copy(new File("/bin/sleep").toPath(), prog.toPath());
    prog.setExecutable(true);
    IntelByteBuffer b = new IntelByteBuffer(16 + IntelByteBuffer.GetCompUnicodeLength(prog.getPath()));
    b.WriteLONG(0x102);
    b.WriteLONG(b.GetBuffer().length - 4);
    b.WriteCompUnicode(prog.getPath());
    b.WriteLONG(failAlert ? 1 : 0);
    b.WriteLONG(timeout);
    mon.MonletIndepCmd(null, new MonletIndepCmd(0, b.GetBuffer(), 7L));
    return prog.getName().toUpperCase();
  }

  Process start(String name) throws Exception {
    Process p = new ProcessBuilder(new File(tmp.getRoot(), name.toLowerCase()).getPath(), "30").start();
    procs.add(p);
    return p;
  }

  void stop(Process p) throws Exception {
    p.destroy();
    p.waitFor();
  }

  /** The value of a leaf (ids 1-10) of a monitor, read through a handle. */
  double value(String name, int id) throws Exception {
    mon.MonletAssignHandle(new Vector(Arrays.asList("MONPROC", name, String.format("%08X", id))), 1);
    try {
      return ((Double) mon.MonletGetData(1)).doubleValue();
    } finally {
      mon.MonletReleaseHandle(1);
    }
  }

  /** Moves the last pulse back, as if the next pulse came that many seconds after it. */
  void lastPulseAgo(int seconds) throws Exception {
    ((Calendar) field("lastPulse")).setTimeInMillis(System.currentTimeMillis() - seconds * 1000L);
  }

  /** Running instances, their daily maximum, starts, stops and run time between pulses. */
  @Test public void countsInstancesStartsStopsAndTime() throws Exception {
    String name = monitor(false, 0);
    Process a = start(name);
    mon.updateProcessData();
    Process b = start(name);
    lastPulseAgo(30);
    mon.updateProcessData();
    assertEquals(2, value(name, 1), 0);
    assertEquals(2, value(name, 4), 0);
    assertEquals(2, value(name, 8), 0);
    // running at both pulses: the 30 s between them count, in minutes
    assertEquals(0.5, value(name, 6), 0.02);
    stop(a);
    mon.updateProcessData();
    assertEquals(1, value(name, 1), 0);
    assertEquals(2, value(name, 4), 0);
    assertEquals(1, value(name, 9), 0);
    stop(b);
    mon.updateProcessData();
    assertEquals(0, value(name, 1), 0);
    assertEquals(2, value(name, 9), 0);
    assertEquals(2, value(name, 2), 0);
  }

  /** With a fail alert, one failure to start is counted once the timeout has passed. */
  @Test public void failedToStartAfterTimeout() throws Exception {
    String name = monitor(true, 10);
    lastPulseAgo(5);
    mon.updateProcessData();
    assertEquals(0, value(name, 10), 0);
    lastPulseAgo(6);
    mon.updateProcessData();
    assertEquals(1, value(name, 10), 0);
    mon.updateProcessData();
    assertEquals(1, value(name, 10), 0);
  }

  /** At a change of day today's figures become yesterday's; the time up to midnight is yesterday's. */
  @Test public void dayRoll() throws Exception {
    String name = monitor(false, 0);
    start(name);
    mon.updateProcessData();
    Calendar y = Calendar.getInstance();
    y.add(Calendar.DAY_OF_MONTH, -1);
    y.set(Calendar.HOUR_OF_DAY, 23);
    y.set(Calendar.MINUTE, 59);
    y.set(Calendar.SECOND, 45);
    y.set(Calendar.MILLISECOND, 0);
    ((Calendar) field("lastPulse")).setTime(y.getTime());
    Field day = MONPROC.class.getDeclaredField("yesterdayDayOfMonth");
    day.setAccessible(true);
    day.setInt(mon, y.get(Calendar.DAY_OF_MONTH));
    mon.updateProcessData();
    Calendar midnight = Calendar.getInstance();
    midnight.set(Calendar.HOUR_OF_DAY, 0);
    midnight.set(Calendar.MINUTE, 0);
    midnight.set(Calendar.SECOND, 0);
    assertEquals(0.25, value(name, 7), 0.001);
    assertEquals((System.currentTimeMillis() - midnight.getTimeInMillis()) / 60000.0, value(name, 6), 0.05);
    assertEquals(1, value(name, 3), 0);
    assertEquals(1, value(name, 5), 0);
    assertEquals(0, value(name, 2), 0);
    assertEquals(1, value(name, 4), 0);
  }
}
