package com.syrerio.twg.monlet;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import org.junit.Test;

/**
 * Row indexing of the tabular probes: a probe by index gets the row's index, not its name.
 */
public class DataProbeRulesTest {

  public static class Indexed extends TabularDataProbeByIndex {
    protected Hashtable rows() {
      Hashtable rows = new Hashtable();
      rows.put("first", new Integer(0));
      rows.put("second", new Integer(1));
      return rows;
    }

    public String get_value(Integer index) {
      return "row " + index;
    }
  }

  @Test public void rowsByIndex() throws Exception {
    Indexed probe = new Indexed();
    assertEquals("row 1", probe.getData("value", "second"));
    assertEquals(Arrays.asList("first", "second"), sorted(Collections.list(probe.rowNames())));
    try {
      probe.getData("value", "third");
      fail();
    } catch (MonletTableInvalidRowException e) {
    }
    try {
      probe.getData("other", "first");
      fail();
    } catch (MonletProviderInvalidAttributeException e) {
    }
  }

  static java.util.List sorted(java.util.List l) {
    Collections.sort(l);
    return l;
  }
}
