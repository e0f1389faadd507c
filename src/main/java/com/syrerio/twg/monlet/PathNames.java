/*
 * Maps attribute path segments to display modes and localized mode names. A segment's mode comes
 * from which of three fixed suffix markers it ends with, and 3 means none matched. The mode index
 * selects both the marker string and the resource key, so their orders must match.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.container.Arrays;
import com.syrerio.twg.libs.string.Strings;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class PathNames
    implements CommonConstants
{

    public PathNames()
    {
    }

    public static final String getPath(String pathSeg)
    {
        return Strings.trimFrom(pathSeg, ".[");
    }

    public static final byte getMode(String pathSeg)
    {
        // Markers are tested in order, and a segment with none of them yields 3.
        if(pathSeg.endsWith(DISPLAY_MODES[0]))
            return 0;
        if(pathSeg.endsWith(DISPLAY_MODES[1]))
            return 1;
        if(pathSeg.endsWith(DISPLAY_MODES[2]))
            return 2;
        else
            return 3;
    }

    public static final Vector appendModes(String path)
    {
        return Arrays.toVector(Strings.appendTo(path, DISPLAY_MODES));
    }

    private static final String getModeName(String pathId, Locale aLocale)
    {
        return getModeName(getMode(pathId), aLocale);
    }

    public static final String getMode(int mode)
    {
        // Indexes past the table, such as the 3 from getMode, give an empty string. A negative
        // mode throws ArrayIndexOutOfBoundsException.
        return mode >= DISPLAY_MODES.length ? "" : DISPLAY_MODES[mode];
    }

    public static final String getModeName(int mode, Locale aLocale)
    {
        ResourceBundle anRb = getBundle(aLocale);
        // Any mode outside 0 to 2 falls through to the Unknown key.
        switch(mode)
        {
        case 0:
            return anRb.getString("Cumulative");

        case 1:
            return anRb.getString("Interval");

        case 2:
            return anRb.getString("Normalized");
        }
        return anRb.getString("Unknown   ");
    }

    private static final ResourceBundle getBundle(Locale aLocale)
    {
        // The bundle is looked up on every call, and a missing bundle throws
        // MissingResourceException.
        return ResourceBundle.getBundle("com.syrerio.twg.monlet.MonletNls", aLocale);
    }

    private static final String DISPLAY_MODES[] = {
        ".[0]", ".[1]", ".[2]"
    };

}
