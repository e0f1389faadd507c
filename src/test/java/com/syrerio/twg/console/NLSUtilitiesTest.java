package com.syrerio.twg.console;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class NLSUtilitiesTest {

    /** The bundle's string for a key it holds, the key itself otherwise. */
    @Test
    public void getNLSStringGivesBundleStringOrKey() {
        ResourceBundle rb = ResourceBundle.getBundle("com.syrerio.twg.monlet.MonletNls", Locale.GERMAN);
        assertEquals("Intervall", NLSUtilities.getNLSString(rb, "Interval"));
        assertEquals("no.such.key", NLSUtilities.getNLSString("MonletNls", rb, "no.such.key"));
        assertEquals("Interval", NLSUtilities.getNLSString(null, "Interval"));
    }
}
