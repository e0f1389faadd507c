package com.syrerio.twg.netipc;

import java.net.InetAddress;

/**
 * An IP address and UDP port reached through a datagram socket.
 */
public class TWGIPAddress extends TWGNetAddress
{
    public static final String PROTOCOL_NAME = "IP";

    private InetAddress ip;
    private int port;
    private TWGDatagramSocket sock;

    public TWGIPAddress(InetAddress ip, int port, TWGDatagramSocket sock)
    {
        this.ip = ip;
        this.port = port;
        this.sock = sock;
    }

    public InetAddress getInetAddress()
    {
        return ip;
    }

    public int getPort()
    {
        return port;
    }

    public String getProtocolName()
    {
        return PROTOCOL_NAME;
    }

    public String getAddressName()
    {
        return ip.getHostAddress();
    }

    public TWGDatagramSocket getDatagramSocket()
    {
        return sock;
    }
}
