package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.ProgramErrorException;
import com.syrerio.twg.libs.string.Strings;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnHandle;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Like a NT handle. Has an ID and a path. Numeric mode is the default for the last node of path.<br>
 * The pathId is the handle into the global table of paths.
 */
public class Handle implements CommonConstants {
    /**
     * Next path id to hand out; ids run from 0 upward and pathValid accepts only ids below this
     * counter.
     */
    private static int cHandle = 0;
    /**
     * Global table from path id to TWGMonPath, shared by every Handle in the process.
     */
    private static AnyKeyTable cPaths = new AnyKeyTable();
    private static final String DELIMITER = "|";

    private long iSysId;
    private int iPathId;
    private byte iType;
    private int iBaseId;
    private byte iMode;

    /**
     * create with parts
     */
    public Handle(TWGMonPath aPath) {
        // Takes a fresh path id before registering the path, so each constructed path gets its own
        // slot in cPaths.
        this(cHandle++);
        // Mode comes from the last level of the path; the delegated constructor saw no path yet
        // for this id.
        iMode = PathNames.getMode(aPath.getLastLevel());
        // The path must be stored before getBaseId runs, because getBaseId looks the path up by
        // this id.
        cPaths.put(iPathId, aPath);
        // set baseId
        iBaseId = getBaseId(iPathId);
    }

    public Handle(int pathId) {
        // Type 23 is one of the four values typeValid accepts; a handle built here passes parse.
        this(pathId, (byte) 23);
    }

    private Handle(int pathId, byte type) {
        this(0L, pathId, type);
    }

    public Handle(long sysId, int pathId, byte type) {
        this(sysId, pathId, type, getBaseId(pathId), getMode(pathId));
    }

    public Handle(TWGMonBsmnHandle aBHandle, byte type) {
        this(aBHandle.getHandleAsInt(), type);
    }

    private Handle(long sysId, int pathId, byte type, int baseId, byte mode) {
        iSysId = sysId;
        iPathId = pathId;
        iType = type;
        iBaseId = baseId;
        iMode = mode;
    }

    /**
     * parse
     */
    public Handle(String handle) {
        // Goes string to Vector to Handle; an unparseable string gives null from parse and then a
        // NullPointerException on the next line.
        Handle aHandle = parse(parse(handle));
        setSysId(aHandle.getSysId());
        setPathId(aHandle.getPathId());
        setType(aHandle.getType());
        setBaseId(aHandle.getBaseId());
        setMode(aHandle.getMode());
    }

    /**
     * @return new handle based on handle with new type
     */
    public static String setType(String handle, int type)
    throws ProgramErrorException {
        Vector v = parse(handle);
        // Element 2 is the type field; the other four fields are kept, e.g. "0|5|23|5|1" with type
        // 20 becomes "0|5|20|5|1".
        v.setElementAt("" + new Integer(type), 2);
        return Strings.getVector(v, DELIMITER);
    }

    public static boolean isValid(String handle) {
        // Non-numeric fields make parse throw NumberFormatException; such a handle is not valid.
        try {
            return isValid(parse(handle));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isValid(Vector aVhandle) {
        return null != parse(aVhandle);
    }

    private static Vector parse(String handle) {
        return Strings.toVector(handle, DELIMITER);
    }

    private static Handle parse(Vector aVhandle) {
        // A handle needs all five fields: sysId, pathId, type, baseId and mode, in that order.
        if (aVhandle == null || aVhandle.size() < 5) {
            String msg = "Error. Cannot parse: ";
            RasAdapter.
                errorAlone("", "Handle.parse", msg + aVhandle + Strings.getStackTrace());
            return null;
        }
        long sys = Long.parseLong((String) aVhandle.elementAt(0));
        int path = Integer.parseInt((String) aVhandle.elementAt(1));
        byte type = Byte.parseByte((String) aVhandle.elementAt(2));
        int base = Integer.parseInt((String) aVhandle.elementAt(3));
        byte mode = Byte.parseByte((String) aVhandle.elementAt(4));

        // The sysId, baseId and mode fields are taken as given; only pathId and type are checked.
        return (pathValid(path) && typeValid(type)) ?
            new Handle(sys, path, type, base, mode) : null;
    }

    private static boolean pathValid(int pathId) {
        // A removed path keeps its id valid here, since the counter never goes down.
        return 0 <= pathId && pathId < cHandle;
    }

    /**
     * baseId is handle of either the handle or the last element of the path for the last node
     * if that exists. if only one is in the map, the placing one in the path returns the same
     * baseId thus the two point to each other.
     */
    private static int getBaseId(int pathId) {
        // update baseId
        TWGMonPath aPath = getPath(pathId);
        // Unknown path ids point to themselves as their own base.
        if (aPath == null) return pathId;
        Long aPathId = find(getBasePath(aPath));
        // find returns the key cast to Long, so the table keys must be Long for this to work.
        return aPathId == null ? pathId : (int) aPathId.longValue();
    }

    /**
     * @return base path (path without internal mode path) for TWGMonPath<br>
     * If no internal mode path, the last level is removed
     */
    public static TWGMonPath getBasePath(TWGMonPath aPath) {
        // Works on a clone so the caller's path is left unchanged.
        TWGMonPath aBase = (TWGMonPath) aPath.clone();
        final String path = aBase.getLastLevel();
        String last = PathNames.getPath(path);
        // An empty internal mode path means the last level is dropped entirely.
        return last.length() == 0 ?
            aBase.removeLastLevel() : aBase.setLastLevel(last);
    }

    private static boolean typeValid(byte type) {
        return type == 20 || type == 21 || type == 22 || type == 23;
    }

    public void setSysId(long sysId) {
        iSysId = sysId;
    }

    public void setPathId(int pathId) {
        iPathId = pathId;
    }

    public void setType(byte type) {
        iType = type;
    }

    public void setBaseId(int baseId) {
        iBaseId = baseId;
    }

    public void setMode(byte mode) {
        iMode = mode;
    }

    public long getSysId() {
        return iSysId;
    }

    public int getPathId() {
        return iPathId;
    }

    public byte getType() {
        return iType;
    }

    public int getBaseId() {
        return iBaseId;
    }

    public byte getMode() {
        return iMode;
    }

    public static TWGMonPath getPath(int aPathId) {
        return (TWGMonPath) cPaths.get(aPathId);
    }

    public static TWGMonPath getPath(String handle) {
        return getPath(getPathId(handle));
    }

    public static TWGMonPath getBasePath(String handle) {
        return getPath(getBaseId(handle));
    }

    public static int getPathId(String handle) {
        return new Handle(handle).getPathId();
    }

    private static int getBaseId(String handle) {
        return new Handle(handle).getBaseId();
    }

    public static byte getMode(String handle) {
        return new Handle(handle).getMode();
    }

    private static byte getMode(int pathId) {
        return getMode((TWGMonPath) cPaths.get(pathId));
    }

    public static byte getMode(TWGMonPath aPath) {
        return PathNames.getMode(aPath == null ? "" : aPath.getLastLevel());
    }

    /**
     * @return true if has functionality for distinguishing between Non-Numeric and Numeric
     */
    public static boolean hasMode(TWGMonPath aPath) {
        // Mode 3 marks a path with no numeric or non-numeric distinction.
        return 3 != getMode(aPath);
    }

    public static Object remove(int aPathId) {
        return cPaths.remove(aPathId);
    }

    public static Object remove(Object aKey) {
        return cPaths.remove(aKey);
    }

    public static Long find(TWGMonPath anElement) {
        return find("" + anElement);
    }

    public static Long find(String anElement) {
        // Linear scan comparing string forms, so cost grows with the table and the first match
        // wins on duplicates.
        for (Enumeration kE = cPaths.keys(); kE.hasMoreElements();) {
            Object aKey = kE.nextElement();
            if (("" + cPaths.get(aKey)).equals(anElement))
                return (Long) aKey;
        }
        return null;
    }

    public String toString() {
        // Field order must match parse: sysId|pathId|type|baseId|mode.
        return "" + iSysId + DELIMITER + iPathId + DELIMITER
            + iType + DELIMITER + iBaseId + DELIMITER + iMode;
    }

    public static AnyKeyTable getPaths() {
        return cPaths;
    }
}
