package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * The record of a domain (DNID): LONG default presence-check interval in
 * ms, then the name, CompUnicode when unicode is set, else ASCIIZ.
 */
public class DomainNodeItemData
{
    private String name;
    private int defPresenceCheckInterval;

    public DomainNodeItemData()
    {
    }

    public DomainNodeItemData(byte[] b, int off, boolean unicode)
    {
        IntelByteBuffer buf = new IntelByteBuffer(b);
        buf.SetOffset(off);
        defPresenceCheckInterval = buf.ReadLONG();
        name = unicode ? buf.ReadCompUnicode() : buf.ReadASCIIZ();
    }

    public void SetName(String s)
    {
        name = s;
    }

    public void SetDefPresenceCheckInterval(int ms)
    {
        defPresenceCheckInterval = ms;
    }

    public int DefPresenceCheckInterval()
    {
        return defPresenceCheckInterval;
    }

    public int GetDNIDLength(boolean unicode)
    {
        return 4 + SystemNodeItemData.strlen(name, unicode);
    }

    public void WriteDNID(byte[] b, int off, boolean unicode)
    {
        IntelByteBuffer buf = new IntelByteBuffer(b);
        buf.SetOffset(off);
        buf.WriteLONG(defPresenceCheckInterval);
        SystemNodeItemData.writestr(buf, name, unicode);
    }
}
