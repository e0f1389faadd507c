package com.syrerio.twg.monlet;

import static org.junit.Assert.*;

import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.monitor.TWGMonAttributePath;
import com.syrerio.twg.monitor.BsmnSubSys.*;

import java.util.Locale;

import org.junit.Test;

/**
 * The monitor records read back what they wrote, also from inside a larger buffer (as the event
 * file keeps an event at offset 16).
 */
public class RecordLayoutTest {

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

  @Test public void bsmnRecordsReadBack() {
    TWGMonBsmnHandle h = new TWGMonBsmnHandle(12);
    h.setRC(7);
    h = new TWGMonBsmnHandle(at16(h.getIntelByteBuffer()));
    assertEquals(12, h.getHandleAsInt());
    assertEquals(7, h.getRC());
    assertEquals(-1, new TWGMonBsmnHandle().getHandleAsInt());
    assertEquals(8, new TWGMonBsmnHandle().getRC());

    assertEquals(3, new TWGMonBsmnParmList(at16(new TWGMonBsmnParmList(3).getIntelByteBuffer())).getItemCount());

    TWGMonBsmnRecordCmd r = new TWGMonBsmnRecordCmd(at16(new TWGMonBsmnRecordCmd(5, 1234567890123L).getIntelByteBuffer()));
    assertEquals(5, r.getClientHandle());
    assertEquals(1234567890123L, r.getTimeInMsecs());

    byte[] uid = { 1, 2, 3, 4, 5, 6, 7, 8 };
    TWGMonBsmnThresholdId id = new TWGMonBsmnThresholdId(9, 1234567890123L, uid);
    id.setRC(4);
    id = new TWGMonBsmnThresholdId(at16(id.getIntelByteBuffer()));
    assertEquals(9, id.getThreshID());
    assertEquals(1234567890123L, id.getThreshCTAD());
    assertArrayEquals(uid, id.getServerUID());
    assertEquals(4, id.getRC());

    TWGMonBsmnMetaData md = new TWGMonBsmnMetaData(0);
    md.setDataType((byte) 2);
    md.setBasePulse(5000);
    md.setMaxRecordedPoints(60);
    md.setFormatStr("%s");
    md.setUnitsLabel("\u00b0C");
    md.setNativeRC(9);
    md = new TWGMonBsmnMetaData(at16(md.getIntelByteBuffer()));
    assertEquals(2, md.getDataType());
    assertEquals(5000, md.getBasePulse());
    assertEquals(60, md.getMaxRecordedPoints());
    assertEquals("%s", md.getFormatStr());
    assertEquals("\u00b0C", md.getUnitsLabel());
    assertEquals(9, md.getNativeRC());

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
      e = new TWGMonBsmnThresholdEvent(at16(e.getIntelByteBuffer()));
      assertEquals("[3 77 1 65 -5 6 -42 1700000123 30 " + s + "]", "[" + e.getThreshID() + " " + e.getThreshCTAD() + " "
          + e.getDataType() + " " + e.getAlertType() + " " + e.getManagedObjID() + " " + e.getGroupID() + " "
          + e.getActualValue() + " " + e.getTime() + " " + e.getDuration() + " " + e.getThreshValueString() + "]");
    }
  }

  @Test public void sentryCommandWithAttributePathsReadsBack() {
    SentryCommand c = new SentryCommand(258);
    c.setCommandLine("df -k /");
    c.setSuggestedPollingInterval(30);
    c.setValueType(1);
    c.setRealName(new TWGMonAttributePath(new String[] { "Disk", "Root" }));
    c.setDisplayName(new TWGMonAttributePath(new String[] { "Disk", "Root fs" }));
    c.setDisplayName(new TWGMonAttributePath(new String[] { "Platte", "Wurzel" }), Locale.GERMANY);
    c = new SentryCommand(c.writeToByteArray());
    assertEquals(258, c.getCommandCode());
    assertEquals("df -k /", c.getCommandLine());
    assertEquals(30, c.getSuggestedPollingInterval());
    assertEquals(new TWGMonAttributePath(new String[] { "Disk", "Root" }), c.getRealName());
    assertEquals("Wurzel", c.getBestDisplayName(Locale.GERMANY).getPathAtLevel(1));
    assertEquals("Root fs", c.getBestDisplayName(Locale.FRENCH).getPathAtLevel(1));
    TWGMonAttributePath disk = new TWGMonAttributePath(new String[] { "Disk" });
    assertTrue(c.getRealName().containsPath(disk));
    assertFalse(disk.containsPath(c.getRealName()));
    assertFalse(c.getRealName().containsPath(c.getRealName()));
  }
}
