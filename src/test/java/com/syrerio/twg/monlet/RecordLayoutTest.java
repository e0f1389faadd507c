package com.syrerio.twg.monlet;

import static org.junit.Assert.*;

import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnThresholdEvent;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The monitor files: a threshold file of another kind is replaced, and an event reads back what it
 * wrote from inside a larger buffer (the event file keeps an event at offset 16).
 */
public class RecordLayoutTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  @ClassRule public static TemporaryFolder root = new TemporaryFolder();
  static String oldRoot;

  @BeforeClass public static void root() {
    oldRoot = System.getProperty("twg.root");
    System.setProperty("twg.root", root.getRoot().getPath());
  }

  @AfterClass public static void unroot() {
    if (oldRoot == null) System.clearProperty("twg.root"); else System.setProperty("twg.root", oldRoot);
  }

  /** A threshold file that is not an indexed file is replaced; what is put then is restored. */
  @Test public void thresholdFileOfAnotherKindIsReplaced() throws Exception {
    File f = tmp.newFile("athresh.ini");
    FileWriter w = new FileWriter(f);
    w.write("[thresholds]\n");
    w.close();
    TWGMonPath p = new TWGMonPath(new Vector(java.util.Arrays.asList("Sentry", "A", "B")), Locale.GERMANY);
    AgentThresholdRaw t = new AgentThresholdRaw(4, 3, 2, 1);
    ThresholdFiler tf = new ThresholdFiler(f.getPath());
    assertTrue(tf.put(p, t));
    tf.close();
    tf = new ThresholdFiler(f.getPath());
    tf.restore();
    assertEquals("[Sentry][A][B]", "" + tf.getPath(t.getServerUID(), t.getThreshID()));
    assertEquals("de_DE", tf.getPath(t.getServerUID(), t.getThreshID()).getLocaleAsString());
  }

  /** The record's bytes placed at offset 16 of a larger buffer, positioned there. */
  static IntelByteBuffer at16(IntelByteBuffer rec) {
    byte[] b = rec.GetBuffer();
    assertEquals(b.length, IntelByteBuffer.ReadLONG(b, 0));
    IntelByteBuffer big = new IntelByteBuffer(16 + b.length + 8);
    big.SetOffset(16);
    big.WriteCHARArray(b);
    big.SetOffset(16);
    return big;
  }

  /** An event read back from inside the event file's record gives the bytes it was written as. */
  @Test public void thresholdEventReadsBack() {
    for (String s : new String[] { null, "d\u00e9faut" }) {
      TWGMonBsmnThresholdEvent e = new TWGMonBsmnThresholdEvent();
      e.setThreshID(3);
      e.setThreshCTAD(77L);
      e.setDataType((byte) 1);
      e.setAlertType((byte) 0x41);
      e.setManagedObjID(-5L);
      e.setGroupID(6);
      e.setActualValue(-42L);
      e.setTime(1700000123);
      e.setDuration(30);
      e.setThreshValueString(s);
      assertArrayEquals(e.getIntelByteBuffer().GetBuffer(),
          new TWGMonBsmnThresholdEvent(at16(e.getIntelByteBuffer())).getIntelByteBuffer().GetBuffer());
    }
  }
}
