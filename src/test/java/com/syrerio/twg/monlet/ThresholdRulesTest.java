package com.syrerio.twg.monlet;

import static org.junit.Assert.*;

import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnThresholdEvent;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The threshold rules: which value changes give which alert, for numeric and string thresholds.
 * Each event is taken and acknowledged at once, as a server that answers 0 would.
 */
public class ThresholdRulesTest {

  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
  static String oldRoot;

  @BeforeClass public static void root() {
    oldRoot = System.getProperty("twg.root");
    System.setProperty("twg.root", tmp.getRoot().getPath());
  }

  @AfterClass public static void unroot() {
    if (oldRoot == null) System.clearProperty("twg.root"); else System.setProperty("twg.root", oldRoot);
  }

  final Vector events = new Vector();

  /** The threshold's record: no send delay, resent after 1 s, and a default string type if given. */
  static AgentThresholdRaw raw(AgentThresholdRaw t, int defaultStringType) {
    IntelByteBuffer b = t.getIntelByteBuffer();
    b.WriteLONG(1, 38);
    b.WriteLONG(0, 42);
    b.WriteLONG(5, b.GetBuffer().length - 4);
    if (defaultStringType != 0)
      b.GetBuffer()[47] = (byte) defaultStringType;
    return new AgentThresholdRaw(new IntelByteBuffer(b.GetBuffer()));
  }

  Threshold numeric(double he, double hw, double lw, double le) {
    return new NumericThreshold(raw(new AgentThresholdRaw(he, hw, lw, le), 0), null, new Object[0]) {
      protected void sendThresholdEvent(Object e) { events.add(e); remove(e); }
      public void storeEvent(Object e) { }
      public void eraseEvent(Object e) { }
    };
  }

  Threshold string(String err, String warn, String norm, int defaultType) {
    return new StringThreshold(raw(new AgentThresholdRaw(err, warn, norm), defaultType), null, new Object[0]) {
      protected void sendThresholdEvent(Object e) { events.add(e); remove(e); }
      public void storeEvent(Object e) { }
      public void eraseEvent(Object e) { }
    };
  }

  /** The last event's record: actual value at 31, time at 39, duration at 43, value string at 51. */
  IntelByteBuffer last() {
    return ((TWGMonBsmnThresholdEvent) events.lastElement()).getIntelByteBuffer();
  }

  /** Feeds the values one sample apart; returns the alert types reported. */
  String feed(Threshold t, Stat s, Object... values) throws Exception {
    events.clear();
    for (Object v : values) {
      Thread.sleep(3);
      s.setValue(v);
      t.refresh(s);
    }
    StringBuffer types = new StringBuffer();
    for (Object e : events)
      types.append(((TWGMonBsmnThresholdEvent) e).getAlertType()).append(' ');
    return types.toString().trim();
  }

  @Test public void numericRisingFallingAndNormal() throws Exception {
    Threshold t = numeric(40, 30, -10, -20);
    Stat s = Stat.Make(0L);
    // rising: warning, error, back to warning, normal
    assertEquals("4 1 4 16", feed(t, s, 0L, 35L, 45L, 35L, 0L));
    // falling: low warning, low error, normal
    assertEquals("8 2 16", feed(t, s, -15L, -25L, -25L, 5L));
    // a jump from a low band to a high band reports normal first
    assertEquals("8 16 1", feed(t, s, -15L, 50L, 50L));
    assertEquals(50, last().ReadLong64(31));
    assertTrue(Math.abs(last().ReadLONG(39) - System.currentTimeMillis() / 1000) <= 1);
  }

  @Test public void returnToNormalCountsOnlyTheNormalTime() throws Exception {
    Threshold t = numeric(40, 30, -10, -20);
    Stat s = Stat.Make(0L);
    assertEquals("1", feed(t, s, 0L, 45L));
    Thread.sleep(1100);
    long back = System.currentTimeMillis() / 1000;
    // the alert is sent again after the resend delay, then the value returns to normal
    assertEquals("1 16", feed(t, s, 45L, 0L));
    assertEquals(0, last().ReadLONG(43));
    assertTrue(last().ReadLONG(39) >= back - 1);
  }

  @Test public void stringErrorWarningNormalAndDefault() throws Exception {
    Threshold t = string("down", "slow", "up", 0);
    Stat s = Stat.Make("up");
    assertEquals("12 3 16", feed(t, s, "up", "slow", "down", "up", "other"));
    assertEquals("down", ((TWGMonBsmnThresholdEvent) events.get(1)).getIntelByteBuffer().ReadCompUnicode(51));
    Threshold d = string("down", "slow", "up", 3);
    assertEquals("3 16", feed(d, Stat.Make("up"), "up", "other", "up"));
  }
}
