package com.syrerio.twg.netipc;

import java.io.IOException;

/**
 * The address of a system on one transport protocol. Its string form,
 * PROTOCOL::ADDRESS, names the system in the node tables and in command
 * addresses (PROTOCOL::ADDRESS::SERVICE).
 */
public abstract class TWGNetAddress
{
    public abstract String getProtocolName();

    public abstract String getAddressName();

    public abstract TWGDatagramSocket getDatagramSocket();

    public void SendDatagram(byte[] buf, int len) throws IOException
    {
        getDatagramSocket().SendDatagram(this, buf, len);
    }

    public String toString()
    {
        return getProtocolName() + "::" + getAddressName();
    }

    public boolean equals(Object o)
    {
        return (o instanceof TWGNetAddress) && toString().equals(o.toString());
    }

    public int hashCode()
    {
        return toString().hashCode();
    }
}
