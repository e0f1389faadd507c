package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * The record of one known system (SNID), as kept by SystemNode and sent to
 * the engine. Record layout (little-endian), written by WriteSNID and read
 * by the byte-array constructor:
 * LONG status, LONG attribs, Long64 UID, 16 bytes UUID, 6 bytes MAC,
 * LONG presence-check interval, LONG enclosure id, LONG OEM id,
 * LONG time zone (minutes), LONG architecture, LONG encryption version,
 * LONG start time, LONG change count, LONG n + n LONG group ids,
 * LONG m + m 6-byte MACs, then name, protocol name and protocol address,
 * each CompUnicode when unicode is set, else ASCIIZ.
 */
public class SystemNodeItemData
{
    /** Attribute bits of a system, as its ping and discovery acks carry them. */
    public static final int ATTRIB_AGENT = 0x01;
    public static final int ATTRIB_MANAGER = 0x02;
    public static final int ATTRIB_ENCRYPTION = 0x04;

    private static final int FIXED_LENGTH = 78;

    private String name;
    private String protocolName;
    private String protocolAddress;
    private int status;
    private int attribs;
    private long uid;
    private byte[] uuid = new byte[16];
    private byte[] mac;
    private int presCheckInterval;
    private int enclosureID = 2;
    private int oemID;
    private int timeZone;
    private int archType;
    private int encryptVersion;
    private int startTime;
    private int changeConfigCount;
    private int[] groupIDs = new int[0];
    private int numMacs;
    private byte[][] macs;

    public SystemNodeItemData()
    {
    }

    public SystemNodeItemData(byte[] b, int off, boolean unicode)
    {
        IntelByteBuffer buf = new IntelByteBuffer(b);
        buf.SetOffset(off);
        status = buf.ReadLONG();
        attribs = buf.ReadLONG();
        uid = buf.ReadLong64();
        uuid = buf.ReadCHARArray(16);
        SetMACAddress(buf.ReadCHARArray(6));
        presCheckInterval = buf.ReadLONG();
        enclosureID = buf.ReadLONG();
        oemID = buf.ReadLONG();
        timeZone = buf.ReadLONG();
        archType = buf.ReadLONG();
        encryptVersion = buf.ReadLONG();
        startTime = buf.ReadLONG();
        changeConfigCount = buf.ReadLONG();
        groupIDs = new int[buf.ReadLONG()];
        for (int i = 0; i < groupIDs.length; i++)
            groupIDs[i] = buf.ReadLONG();
        numMacs = buf.ReadLONG();
        macs = new byte[numMacs][];
        for (int i = 0; i < numMacs; i++)
            macs[i] = buf.ReadCHARArray(6);
        name = unicode ? buf.ReadCompUnicode() : buf.ReadASCIIZ();
        protocolName = unicode ? buf.ReadCompUnicode() : buf.ReadASCIIZ();
        protocolAddress = unicode ? buf.ReadCompUnicode() : buf.ReadASCIIZ();
    }

    public int GetSNIDLength(boolean unicode)
    {
        return FIXED_LENGTH + 4 * groupIDs.length + 6 * numMacs
            + strlen(name, unicode) + strlen(protocolName, unicode)
            + strlen(protocolAddress, unicode);
    }

    public void WriteSNID(byte[] b, int off, boolean unicode)
    {
        IntelByteBuffer buf = new IntelByteBuffer(b);
        buf.SetOffset(off);
        buf.WriteLONG(status);
        buf.WriteLONG(attribs);
        buf.WriteLong64(uid);
        buf.WriteCHARArray(uuid);
        buf.WriteCHARArray(mac != null ? mac : new byte[6]);
        buf.WriteLONG(presCheckInterval);
        buf.WriteLONG(enclosureID);
        buf.WriteLONG(oemID);
        buf.WriteLONG(timeZone);
        buf.WriteLONG(archType);
        buf.WriteLONG(encryptVersion);
        buf.WriteLONG(startTime);
        buf.WriteLONG(changeConfigCount);
        buf.WriteLONG(groupIDs.length);
        for (int i = 0; i < groupIDs.length; i++)
            buf.WriteLONG(groupIDs[i]);
        buf.WriteLONG(numMacs);
        for (int i = 0; i < numMacs; i++)
            buf.WriteCHARArray(macs[i]);
        writestr(buf, name, unicode);
        writestr(buf, protocolName, unicode);
        writestr(buf, protocolAddress, unicode);
    }

    static int strlen(String s, boolean unicode)
    {
        if (s == null)
            s = "";
        return unicode ? IntelByteBuffer.GetCompUnicodeLength(s) : s.length() + 1;
    }

    static void writestr(IntelByteBuffer buf, String s, boolean unicode)
    {
        if (s == null)
            s = "";
        if (unicode)
            buf.WriteCompUnicode(s);
        else
            buf.WriteASCIIZ(s);
    }

    public String Name() { return name; }
    public void SetName(String s) { name = s; }
    public String ProtocolName() { return protocolName; }
    public void SetProtocolName(String s) { protocolName = s; }
    public String ProtocolAddress() { return protocolAddress; }
    public void SetProtocolAddress(String s) { protocolAddress = s; }
    public void SetGroupIDs(int[] ids) { groupIDs = ids.clone(); }
    public int PresCheckInterval() { return presCheckInterval; }
    public void SetPresCheckInterval(int ms) { presCheckInterval = ms; }
    public int Status() { return status; }
    public void SetStatus(int s) { status = s; }
    public boolean IsOnline() { return (status & 1) != 0; }
    public boolean IsKnownState() { return (status & 2) == 0; }
    public boolean AreKeysReady() { return (status & 4) != 0; }
    public boolean KeysExchange() { return (status & 8) != 0; }
    public int Attribs() { return attribs; }
    public void SetAttribs(int a) { attribs = a; }
    public boolean isManager() { return (attribs & ATTRIB_MANAGER) != 0; }
    public boolean isEncryptionEnabled() { return (attribs & ATTRIB_ENCRYPTION) != 0; }
    public long UniqueID() { return uid; }
    public void SetUniqueID(long id) { uid = id; }
    public byte[] getUUID() { return uuid; }
    public void setUUID(byte[] u) { uuid = u.clone(); }
    public byte[] MACAddress() { return mac; }
    public void SetMACAddress(byte[] m) { mac = (m == null) ? null : m.clone(); }
    public int getEnclosureID() { return enclosureID; }
    public void setEnclosureID(int id) { enclosureID = id; }
    public int getOEMID() { return oemID; }
    public void setOEMID(int id) { oemID = id; }
    public int getTimeZone() { return timeZone; }
    public void setTimeZone(int minutes) { timeZone = minutes; }
    public int getArchType() { return archType; }
    public void setArchType(int a) { archType = a; }
    public int getEncryptVersion() { return encryptVersion; }
    public void setEncryptVersion(int v) { encryptVersion = v; }
    public int getStartTime() { return startTime; }
    public void setStartTime(int t) { startTime = t; }
    public int getNumMacAddresses() { return numMacs; }
    public void setNumMacAddresses(int n) { numMacs = n; }
    public byte[][] getMacAddresses() { return macs; }

    public void setMacAddresses(byte[][] m, int n)
    {
        numMacs = n;
        macs = new byte[n][];
        for (int i = 0; i < n; i++)
            macs[i] = m[i].clone();
    }

    public void UpdateChangeConfigCount()
    {
        changeConfigCount++;
    }
}
