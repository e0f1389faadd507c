package com.syrerio.twg.netipc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The UDP socket of the network IPC layer: sends to one address, to the
 * broadcast addresses of its subnet and to the discard port, and receives.
 * The broadcast addresses are those of the bound interface, or the
 * addresses listed in the setting twg.netipc.broadcast (comma separated).
 */
public class TWGDatagramSocket
{
    public static final int DISCARD_PORT = 9;
    private static final int MAX_DATAGRAM_SIZE = 65000;

    private DatagramSocket sock;
    private int port;
    private Vector broadcastAddrs = new Vector();

    public TWGDatagramSocket(InetAddress bindAddr, int port, String broadcast) throws IOException
    {
        this.port = port;
        sock = new DatagramSocket(new InetSocketAddress(bindAddr, port));
        sock.setBroadcast(true);

        if (broadcast != null && broadcast.length() > 0)
        {
            StringTokenizer st = new StringTokenizer(broadcast, ", ");
            while (st.hasMoreTokens())
                broadcastAddrs.addElement(InetAddress.getByName(st.nextToken()));
        }
        else
        {
            NetworkInterface ni = NetworkInterface.getByInetAddress(bindAddr);
            if (ni != null)
            {
                for (InterfaceAddress ia : ni.getInterfaceAddresses())
                {
                    if (ia.getBroadcast() != null)
                        broadcastAddrs.addElement(ia.getBroadcast());
                }
            }
        }
    }

    public int GetPort()
    {
        return port;
    }

    public int GetMaxSendDatagramSize()
    {
        return MAX_DATAGRAM_SIZE;
    }

    public void SendDatagram(TWGNetAddress to, byte[] buf, int len) throws IOException
    {
        TWGIPAddress ip = (TWGIPAddress) to;
        sock.send(new DatagramPacket(buf, len, ip.getInetAddress(), ip.getPort()));
    }

    public void BroadcastDatagram(byte[] buf, int len) throws IOException
    {
        broadcast(buf, len, port);
    }

    public void BroadcastDatagramOnDiscardPort(byte[] buf, int len) throws IOException
    {
        broadcast(buf, len, DISCARD_PORT);
    }

    private void broadcast(byte[] buf, int len, int toPort) throws IOException
    {
        for (int i = 0; i < broadcastAddrs.size(); i++)
        {
            sock.send(new DatagramPacket(buf, len,
                    (InetAddress) broadcastAddrs.elementAt(i), toPort));
        }
    }

    /**
     * Waits for the next datagram; the packet gives its data, length and sender.
     */
    public void Receive(DatagramPacket p) throws IOException
    {
        sock.receive(p);
    }

    public void Close()
    {
        sock.close();
    }
}
