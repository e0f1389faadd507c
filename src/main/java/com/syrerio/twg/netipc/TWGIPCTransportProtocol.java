package com.syrerio.twg.netipc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One protocol of the transport (IP over UDP): its socket and the remote
 * addresses known on it.
 */
public class TWGIPCTransportProtocol
{
    private String name;
    private TWGDatagramSocket sock;
    private Hashtable addresses = new Hashtable();

    public TWGIPCTransportProtocol(String name, TWGDatagramSocket sock)
    {
        this.name = name;
        this.sock = sock;
    }

    public String getName()
    {
        return name;
    }

    public TWGDatagramSocket getDatagramSocket()
    {
        return sock;
    }

    public Enumeration getAddresses()
    {
        return addresses.elements();
    }

    /**
     * The address of a host on this protocol, kept in the known addresses.
     * A "$UID:" address (a system whose address is unknown) has none.
     */
    public TWGNetAddress getAddress(String addressName) throws TWGNetAddressException
    {
        if (addressName == null || addressName.startsWith("$"))
            throw new TWGNetAddressException("No " + name + " address: " + addressName);
        try
        {
            return getAddress(InetAddress.getByName(addressName));
        }
        catch (UnknownHostException e)
        {
            throw new TWGNetAddressException("Unknown host " + addressName);
        }
    }

    public synchronized TWGNetAddress getAddress(InetAddress ip)
    {
        TWGNetAddress addr = (TWGNetAddress) addresses.get(ip.getHostAddress());
        if (addr == null)
        {
            addr = new TWGIPAddress(ip, sock.GetPort(), sock);
            addresses.put(ip.getHostAddress(), addr);
        }
        return addr;
    }
}
