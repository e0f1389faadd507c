package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.CmdPacket;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.QueueElement;
import com.syrerio.twg.libs.QueueTimer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.log.TWGRas;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * The network IPC transport of this process: one UDP endpoint (protocol
 * "IP") that carries commands to and from the service nodes of other
 * processes (addresses IP::HOST::SERVICE), answers pings and discovery
 * requests from this system's facts, and hands the other datagrams of the
 * system table to SystemNode.
 *
 * A command travels as one SIMPLE_SEND datagram holding its CmdPacket; its
 * key is the sender's request number, which the reply (a SIMPLE_SEND too)
 * carries back. Each SIMPLE_SEND is acknowledged with SIMPLE_SEND_ACK and
 * sent again every retry interval until then; after the retries a request
 * ends with return code Command.RC_NO_ROUTE.
 *
 * Settings (system properties): twg.netipc.address (bind address, default
 * 127.0.0.1), twg.netipc.port (default 14247, the same for every process),
 * twg.netipc.broadcast (broadcast addresses, see TWGDatagramSocket),
 * twg.netipc.retryInterval (ms, default 1000), twg.netipc.retries (default
 * 4), twg.netipc.attribs (attribute bits of this system in ping and
 * discovery acks, default SystemNodeItemData.ATTRIB_AGENT).
 */
public class TWGIPCTransport implements ServiceNode.RemoteSender, Runnable
{
    public static final int DEFAULT_PORT = 14247;

    private static TWGIPCTransport transport;

    private TWGIPCTransportProtocol ip;
    private Hashtable protocols = new Hashtable();
    private Thread receiver;
    private volatile boolean closed;
    private int retryInterval;
    private int retries;
    private int attribs;
    private int startTime = (int) (System.currentTimeMillis() / 1000L);
    private byte[] mac = new byte[6];
    private byte[] uuid = new byte[16];
    private int enclosure = 2;
    private QueueTimer timer = new QueueTimer("NetIPC");

    private int nextXferID = 1 + (int) (System.nanoTime() & 0x3fff);
    private int nextRequest = 1;
    private Hashtable transfers = new Hashtable();  // "addr#xfer" -> Transfer not yet acknowledged
    private Hashtable requests = new Hashtable();   // request number -> Command waiting for its reply
    private Hashtable received = new Hashtable();   // "addr#xfer" -> time, to drop repeated datagrams

    /**
     * The transport of this process, started from the settings on the
     * first call.
     */
    public static synchronized TWGIPCTransport Start() throws TWGIPCTransportException
    {
        if (transport == null)
        {
            try
            {
                transport = new TWGIPCTransport(
                        InetAddress.getByName(System.getProperty("twg.netipc.address", "127.0.0.1")),
                        Integer.getInteger("twg.netipc.port", DEFAULT_PORT).intValue());
            }
            catch (IOException e)
            {
                throw new TWGIPCTransportException("Cannot open the NetIPC socket: " + e, e);
            }
            ServiceNode.remoteSender = transport;
        }
        return transport;
    }

    private TWGIPCTransport(InetAddress bindAddr, int port) throws IOException
    {
        retryInterval = Integer.getInteger("twg.netipc.retryInterval", 1000).intValue();
        retries = Integer.getInteger("twg.netipc.retries", 4).intValue();
        attribs = Integer.getInteger("twg.netipc.attribs", SystemNodeItemData.ATTRIB_AGENT).intValue();

        TWGDatagramSocket sock = new TWGDatagramSocket(bindAddr, port,
                System.getProperty("twg.netipc.broadcast"));
        ip = new TWGIPCTransportProtocol(TWGIPAddress.PROTOCOL_NAME, sock);
        protocols.put(ip.getName(), ip);

        for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements(); )
        {
            byte[] hw = ((NetworkInterface) e.nextElement()).getHardwareAddress();
            if (hw != null && hw.length == 6)
            {
                mac = hw;
                break;
            }
        }

        if (TWGSMBIOSGatherer.Init())
        {
            uuid = TWGSMBIOSGatherer.getUUID();
            enclosure = TWGSMBIOSGatherer.getEnclosureType();
        }

        receiver = new Thread(this, "NetIPC receiver " + bindAddr.getHostAddress());
        receiver.setDaemon(true);
        receiver.start();
        TWGRas.debug(64L, "TWGIPCTransport: listening on " + bindAddr.getHostAddress() + ":" + port);
    }

    /** Closes the socket of this process; Start opens a new one. */
    public static synchronized void Stop()
    {
        if (transport != null)
        {
            transport.closed = true;
            transport.ip.getDatagramSocket().Close();
            if (ServiceNode.remoteSender == transport)
                ServiceNode.remoteSender = null;
            // The port is free only once the receiver has left its receive
            try
            {
                transport.receiver.join(5000);
            }
            catch (InterruptedException e)
            {
            }
            transport = null;
        }
    }

    public Enumeration getProtocols()
    {
        return protocols.elements();
    }

    public TWGNetAddress GetAddressFromProtocolName(String protocolName, String addressName)
        throws TWGNetAddressException
    {
        TWGIPCTransportProtocol p = (TWGIPCTransportProtocol) protocols.get(protocolName);
        if (p == null)
            throw new TWGNetAddressException("Unknown protocol " + protocolName);
        return p.getAddress(addressName);
    }

    public void BroadcastLicenseCheck(long[] keyHashes) throws TWGIPCTransportException
    {
        for (Enumeration e = getProtocols(); e.hasMoreElements(); )
        {
            TWGIPCTransportProtocol p = (TWGIPCTransportProtocol) e.nextElement();
            try
            {
                TWGDatagram.BroadcastLicenseCheck(p.getDatagramSocket(), keyHashes);
            }
            catch (IOException iox)
            {
                throw new TWGIPCTransportException("License check broadcast failed on " + p.getName(), iox);
            }
        }
    }

    // ---------------------------------------------------------------- commands

    /**
     * Sends cmd (destination PROTOCOL::HOST::SERVICE) for the service node
     * from; the reply completes cmd.
     */
    public boolean SendRemote(ServiceNode from, Command cmd) throws ServiceNodeException
    {
        String dest = cmd.DestinationAddress();
        int last = dest.lastIndexOf("::");
        int first = dest.indexOf("::");
        if (first == last)
            return false;
        TWGNetAddress to;
        try
        {
            to = GetAddressFromProtocolName(dest.substring(0, first), dest.substring(first + 2, last));
        }
        catch (TWGNetAddressException e)
        {
            TWGRas.error(64L, "TWGIPCTransport: cannot send " + cmd + ": " + e.getMessage());
            return false;
        }
        final Integer key;
        synchronized (this)
        {
            key = new Integer(nextRequest++);
            if (nextRequest < 0)
                nextRequest = 1;
        }
        byte[] packet = CmdPacket.Build(cmd, false);
        requests.put(key, cmd);
        // After the command's time-out (the header's LONG at 16) no reply is awaited.
        timer.enqueue(new QueueElement()
        {
            public void process(int qtype)
            {
                requests.remove(key);
            }
        }, IntelByteBuffer.ReadLONG(packet, 16), false);
        return SendPacket(to, key.intValue(), packet, cmd);
    }

    /** Sends a command packet as SIMPLE_SEND, again until acknowledged. */
    private boolean SendPacket(TWGNetAddress to, int key, byte[] packet, Command request)
    {
        int xfer;
        synchronized (this)
        {
            xfer = nextXferID++;
            if (nextXferID >= TWGDatagram.MIN_GET_INFO_XFER_ID)
                nextXferID = 1;
        }
        Transfer t = new Transfer(to, xfer, key, packet, request);
        transfers.put(to + "#" + xfer, t);
        t.process(0);
        return true;
    }

    private class Transfer implements QueueElement
    {
        TWGNetAddress to;
        int xfer;
        int key;
        byte[] packet;
        Command request;
        int triesLeft = retries + 1;

        Transfer(TWGNetAddress to, int xfer, int key, byte[] packet, Command request)
        {
            this.to = to;
            this.xfer = xfer;
            this.key = key;
            this.packet = packet;
            this.request = request;
        }

        public void process(int qtype)
        {
            if (transfers.get(to + "#" + xfer) != this)
                return;
            if (triesLeft-- > 0)
            {
                try
                {
                    TWGDatagram.SendSimple(to, xfer, key, packet, 0, packet.length);
                }
                catch (IOException e)
                {
                    TWGRas.error(64L, "TWGIPCTransport: send to " + to + " failed", e);
                }
                timer.enqueue(this, retryInterval, false);
                return;
            }
            transfers.remove(to + "#" + xfer);
            TWGRas.error(64L, "TWGIPCTransport: no acknowledgement from " + to + " for transfer " + xfer);
            if (request != null && requests.remove(new Integer(key)) != null)
            {
                Command failed = new Command(request.CommandCode());
                failed.SetReturnCode(Command.RC_NO_ROUTE);
                new CmdPacket(CmdPacket.Build(failed, true), 0).CompleteCommand(request);
            }
        }
    }

    /** A SIMPLE_SEND arrived: a request for a node of this process, or a reply. */
    private void CommandArrived(final TWGNetAddress from, final int key, byte[] data, int off)
    {
        CmdPacket pkt = new CmdPacket(data, off);
        if (pkt.IsReply())
        {
            Command cmd = (Command) requests.remove(new Integer(key));
            if (cmd != null)
                pkt.CompleteCommand(cmd);
            else if (TWGRas.isTraceNETIPC)
                TWGRas.debug(64L, "TWGIPCTransport: reply " + key + " from " + from + " has no waiting command");
            return;
        }
        Command cmd = pkt.ToCommand();
        String dest = cmd.DestinationAddress();
        int last = dest.lastIndexOf("::");
        String service = (last >= 0) ? dest.substring(last + 2) : dest;
        ServiceNode.DeliverCommand(cmd, service, from + "::" + cmd.ReturnAddress(),
            new ServiceNode.ReplySink()
            {
                public boolean Reply(Command answered)
                {
                    return SendPacket(from, key, CmdPacket.Build(answered, true), null);
                }
            });
    }

    // ---------------------------------------------------------------- receiving

    public void run()
    {
        TWGDatagramSocket sock = ip.getDatagramSocket();
        byte[] b = new byte[65536];
        while (!closed)
        {
            DatagramPacket p = new DatagramPacket(b, b.length);
            try
            {
                sock.Receive(p);
            }
            catch (IOException e)
            {
                if (!closed)
                    TWGRas.error(64L, "TWGIPCTransport: receive failed", e);
                continue;
            }
            int len = p.getLength();
            if (len < 1)
                continue;
            byte[] data = new byte[len];
            System.arraycopy(b, 0, data, 0, len);
            TWGNetAddress from = ip.getAddress(p.getAddress());
            try
            {
                DatagramReceived(data, len, from);
            }
            catch (Exception e)
            {
                TWGRas.error(64L, "TWGIPCTransport: bad datagram " + TWGDatagram.typeToString(data[0])
                    + " from " + from, e);
            }
        }
    }

    private void DatagramReceived(byte[] data, int len, TWGNetAddress from) throws IOException
    {
        if (TWGRas.isTraceNETIPC)
            TWGRas.debug(64L, "TWGIPCTransport: received from " + from + TWGDatagram.formatDatagramDebug(data, 0));

        if (data[0] == TWGDatagram.DGRAM_ENCRYPTED)
        {
            data = new EncryptObject(from.toString()).decrypt(data, len);
            if (data == null || data.length == 0)
            {
                TWGRas.error(64L, "TWGIPCTransport: dropped encrypted datagram from " + from + " that does not decrypt");
                return;
            }
            len = data.length;
            if (TWGRas.isDebugEnabledH(64L))
                TWGRas.debugH(64L, "[DECRYPT RECV] " + from + TWGDatagram.formatDatagramDebug(data, 0));
        }
        else if (MustBeEncrypted(data[0]) && new EncryptObject(from.toString()).isEncryptionRequired())
        {
            TWGRas.error(64L, "TWGIPCTransport: rejected " + TWGDatagram.typeToString(data[0]) + " in clear from " + from);
            TWGDatagram.SendEncryptionReject(from, (len >= 3) ? TWGDatagram.GetXferID(data) : 0, data[0]);
            return;
        }

        switch (data[0])
        {
        case TWGDatagram.DGRAM_SEND_DH:
        case TWGDatagram.DGRAM_SEND_DH_VER:
            if (TWGSecMgrServiceNode.isEncryptionEnabled()
                && DHKeyManager.getInstance().ProcessDHInfo(data, len, from.toString()) != 0L)
            {
                if (data[0] == TWGDatagram.DGRAM_SEND_DH)
                    TWGDatagram.SendDHInfoAck(from);
                else
                    TWGDatagram.SendDHVerInfoAck(from);
            }
            break;
        case TWGDatagram.DGRAM_SEND_DH_ACK:
        case TWGDatagram.DGRAM_SEND_DH_VER_ACK:
            if (TWGSecMgrServiceNode.isEncryptionEnabled()
                && DHKeyManager.getInstance().ProcessDHInfo(data, len, from.toString()) != 0L)
                TWGDatagram.SendEncryptionInfo(from);
            break;
        case TWGDatagram.DGRAM_SEND_ENCRYPT:
            if (TWGSecMgrServiceNode.isEncryptionEnabled()
                && SymmetricKeyManager.getInstance().ProcessEncryptionInfo(data, len, from.toString()) != 0L)
                TWGDatagram.SendEncryptionInfoAck(from);
            else
                TWGDatagram.SendEncryptionReject(from, 0, data[0]);
            break;
        case TWGDatagram.DGRAM_SEND_ENCRYPT_ACK:
            if (SymmetricKeyManager.getInstance().ProcessEncryptionInfoAck(data, len, from.toString()) != 0L)
            {
                SystemNode sn = SystemNode.FindByAddress(from);
                if (sn != null)
                {
                    sn.SetKeyExchange(false);
                    sn.SetKeyStatus(true);
                }
            }
            break;
        case TWGDatagram.DGRAM_SEND_ENCRYPT_REJ:
            TWGRas.error(64L, "TWGIPCTransport: " + from + " rejected" + TWGDatagram.formatDatagramDebug(data, 0));
            break;
        case TWGDatagram.DGRAM_SIMPLE_SEND:
        {
            int xfer = TWGDatagram.GetXferID(data);
            TWGDatagram.SendSimpleAck(from, xfer);
            if (Repeated(from + "#" + xfer))
                return;
            CommandArrived(from, IntelByteBuffer.ReadLONG(data, TWGDatagram.DGRAM_SIMP_SEND_KEY_OFF),
                data, TWGDatagram.DGRAM_SIMP_SEND_DATA_OFF);
            break;
        }
        case TWGDatagram.DGRAM_SIMPLE_SEND_ACK:
            transfers.remove(from + "#" + TWGDatagram.GetXferID(data));
            break;
        case TWGDatagram.DGRAM_PING:
            SendPingAck(from, TWGDatagram.GetXferID(data), TWGDatagram.PING_XATTR_PING_NORMAL);
            break;
        case TWGDatagram.DGRAM_PING_ACK:
            SystemNode.ProcessPingAck(data, len, from);
            break;
        case TWGDatagram.DGRAM_DISCOVERY_REQUEST:
            SendDiscoveryAck(from);
            break;
        case TWGDatagram.DGRAM_DISCOVERY_ACK:
            SystemNode.ProcessDiscoveryAck(data, len, from);
            break;
        case TWGDatagram.DGRAM_LICENSE_CHECK:
            SystemNode.ProcessLicenseCheck(data, len, from);
            break;
        case TWGDatagram.DGRAM_CONFIG_UPDATE:
            SystemNode.ProcessConfigChange(data, len, from);
            break;
        default:
            if (TWGRas.isTraceNETIPC)
                TWGRas.debug(64L, "TWGIPCTransport: ignored " + TWGDatagram.typeToString(data[0]) + " from " + from);
            break;
        }
    }

    /** The datagrams that TWGDatagram sends encrypted when encryption is required. */
    private static boolean MustBeEncrypted(byte type)
    {
        switch (type)
        {
        case TWGDatagram.DGRAM_SIMPLE_SEND:
        case TWGDatagram.DGRAM_SIMPLE_SEND_ACK:
        case TWGDatagram.DGRAM_SEND_INIT:
        case TWGDatagram.DGRAM_SEND_INIT_ACK:
        case TWGDatagram.DGRAM_SEND_DATA:
        case TWGDatagram.DGRAM_SEND_DATA_ACK:
        case TWGDatagram.DGRAM_SEND_END:
        case TWGDatagram.DGRAM_SESS_HANDLE_REQ:
        case TWGDatagram.DGRAM_SESS_HANDLE_RESP:
        case TWGDatagram.DGRAM_CONFIG_UPDATE:
            return true;
        default:
            return false;
        }
    }

    /** True if the datagram named key came in the last retry period already. */
    private synchronized boolean Repeated(String key)
    {
        long now = System.currentTimeMillis();
        long keep = (long) retryInterval * (retries + 2);
        for (Iterator i = received.values().iterator(); i.hasNext(); )
        {
            if (now - ((Long) i.next()).longValue() > keep)
                i.remove();
        }
        return received.put(key, new Long(now)) != null;
    }

    // ---------------------------------------------------------------- this system

    private int LocalAttribs()
    {
        return attribs | (TWGSecMgrServiceNode.isEncryptionEnabled() ? SystemNodeItemData.ATTRIB_ENCRYPTION : 0);
    }

    private static byte LocalTimeZone()
    {
        return (byte) (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (15 * 60000));
    }

    private static byte LocalArchType()
    {
        String arch = System.getProperty("os.arch", "");
        if (arch.equals("amd64") || arch.equals("x86_64"))
            return TWGDatagram.ARCH_TYPE_x86_64;
        if (arch.equals("x86") || arch.equals("i386"))
            return TWGDatagram.ARCH_TYPE_IA32;
        if (arch.equals("ppc64"))
            return TWGDatagram.ARCH_TYPE_PPC64;
        if (arch.equals("s390") || arch.equals("s390x"))
            return TWGDatagram.ARCH_TYPE_S390;
        return TWGDatagram.ARCH_TYPE_UNKNOWN;
    }

    /**
     * Sends the ping ack of this system (the layout SystemNode.ProcessPingAck
     * reads) with the ping type given.
     */
    public void SendPingAck(TWGNetAddress to, int xfer_id, int pingType) throws IOException
    {
        IntelByteBuffer buf = new IntelByteBuffer(TWGDatagram.DGRAM_SIZE_PING_ACK_DIRV3 + 6 + 2);
        buf.WriteUCHAR(TWGDatagram.DGRAM_PING_ACK);
        buf.WriteUSHORT(xfer_id);
        buf.WriteCHARArray(new byte[9]);
        buf.WriteLONG(LocalAttribs());
        buf.WriteCHARArray(mac);
        buf.WriteCHARArray(LocalUID(), 0, 8);
        buf.WriteUCHAR(LocalTimeZone());
        buf.WriteLONG(startTime);
        buf.WriteCHARArray(uuid);
        buf.WriteUCHAR(enclosure);
        buf.WriteUCHAR(TWGDatagram.OEM_ID_DEFAULT);
        buf.WriteLONG(pingType);
        buf.WriteUCHAR(LocalArchType());
        buf.WriteUCHAR(1);
        buf.WriteCHARArray(mac);
        buf.WriteUSHORT(TWGDatagram.ENC_VERSION2);
        to.SendDatagram(buf.GetBuffer(), buf.GetBuffer().length);
    }

    /**
     * Sends the discovery ack of this system (the layout
     * SystemNode.ProcessDiscoveryAck reads).
     */
    public void SendDiscoveryAck(TWGNetAddress to) throws IOException
    {
        String name;
        try
        {
            name = ServiceNode.LocalSystemName();
        }
        catch (ServiceNodeException e)
        {
            throw new IOException(e.toString());
        }
        IntelByteBuffer buf = new IntelByteBuffer(TWGDatagram.DGRAM_SIZE_DISC_ACK_DIRV3 + 4 + 6 + 1 + 6 + 2
                + name.length() + 1 + IntelByteBuffer.GetCompUnicodeLength(name));
        buf.WriteUCHAR(TWGDatagram.DGRAM_DISCOVERY_ACK);
        buf.WriteLONG(0);
        buf.WriteCHARArray(new byte[9]);
        buf.WriteASCIIZ(name);
        buf.WriteLONG(LocalAttribs());
        buf.WriteCompUnicode(name);
        buf.WriteCHARArray(LocalUID(), 0, 8);
        buf.WriteUCHAR(LocalTimeZone());
        buf.WriteCHARArray(uuid);
        buf.WriteUCHAR(enclosure);
        buf.WriteUCHAR(TWGDatagram.OEM_ID_DEFAULT);
        buf.WriteUCHAR(LocalArchType());
        buf.WriteLONG(startTime);
        buf.WriteCHARArray(mac);
        buf.WriteUCHAR(1);
        buf.WriteCHARArray(mac);
        buf.WriteUSHORT(TWGDatagram.ENC_VERSION2);
        to.SendDatagram(buf.GetBuffer(), buf.GetBuffer().length);
    }

    private static byte[] LocalUID() throws IOException
    {
        try
        {
            return ServiceNode.LocalUniqueID();
        }
        catch (ServiceNodeException e)
        {
            throw new IOException(e.toString());
        }
    }
}
