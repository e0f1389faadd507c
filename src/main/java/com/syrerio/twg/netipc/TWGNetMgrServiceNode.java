package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.BadServiceNodeImplException;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.log.TWGRas;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The local network manager "NetMgr": starts the NetIPC transport and the
 * table of known systems (SystemNode), and hands the engine's commands on
 * to it. It also keeps the server list of SvcMgr: the online systems that
 * are managers.
 */
public class TWGNetMgrServiceNode extends ServiceNode
{
    public static final String SERVICE_NODE_NAME = "NetMgr";

    /** Parm: LONG timestamp of the last update [, LONG flags, 1 = Unicode]. Output: the update records. */
    public static final int COMMAND_GET_UPDATES = 0x0601;

    /** Parm 0: LONG count, LONG default ping interval; parm i: LONG tag, SNID record (Unicode). */
    public static final int COMMAND_SET_INIT_SNID_RECORDS = 0x0602;

    /** Parms: Long64 key hash [, 4 bytes product id and version], one per licence key. */
    public static final int COMMAND_UPDATE_LICENSE_KEYS = 0x0603;

    /** Parm 0: DNID record (Unicode); parm 1: LONG domain tag. Return code 1 when changed. */
    public static final int COMMAND_CHANGE_DOMAIN = 0x0604;

    /** Parm: ASCIIZ address (PROTOCOL::HOST or HOST). Output: the SNID record (Unicode) of its ping ack. */
    public static final int COMMAND_GET_INFO = 0x0605;

    public static final int RETURN_CODE_INVALID_COMMAND = 1;
    public static final int RETURN_CODE_BAD_ADDRESS = 2;

    /** Class ID of the servers in the SvcMgr list. */
    public static final int SERVER_CLASS_ID = 0;

    static ServiceNode my_svcnode;

    private static TWGIPCTransport net;
    private Hashtable infoRequests = new Hashtable();  // get-info transfer ID -> Command
    private static Hashtable servers = new Hashtable(); // UID -> "name::address" of online managers

    public TWGNetMgrServiceNode() throws BadServiceNodeImplException, ServiceNodeException
    {
        super(SERVICE_NODE_NAME);
        try
        {
            net = TWGIPCTransport.Start();
        }
        catch (TWGIPCTransportException e)
        {
            Close();
            throw new ServiceNodeException(e.getMessage());
        }
        SystemNode.Initialize(net);
        my_svcnode = this;
        SystemNode.StartPingProcessing();
    }

    /** Closes the node and the transport it started. */
    public boolean Close() throws ServiceNodeException
    {
        TWGIPCTransport.Stop();
        return super.Close();
    }

    public boolean CommandReceived(Command cmd)
    {
        if (TWGRas.isTraceNETIPC)
            TWGRas.debug(64L, "TWGNetMgrServiceNode: " + cmd);

        switch ((int) cmd.CommandCode())
        {
        case COMMAND_GET_UPDATES:
            SystemNode.GetUpdates(cmd);
            break;
        case COMMAND_SET_INIT_SNID_RECORDS:
            SystemNode.ProcessSetInitSNIDRecords(cmd);
            break;
        case COMMAND_UPDATE_LICENSE_KEYS:
            SystemNode.UpdateLicenseKeyList(cmd);
            break;
        case COMMAND_CHANGE_DOMAIN:
            SystemNode.ChangeDomain(cmd);
            break;
        case COMMAND_GET_INFO:
            String a = IntelByteBuffer.ReadASCIIZ(cmd.InputParm(0), 0);
            int sep = a.indexOf("::");
            try
            {
                TWGNetAddress addr = (sep < 0) ? net.GetAddressFromProtocolName(TWGIPAddress.PROTOCOL_NAME, a)
                    : net.GetAddressFromProtocolName(a.substring(0, sep), a.substring(sep + 2));
                synchronized (infoRequests)
                {
                    cmd.PostponeReply();
                    infoRequests.put(new Integer(TWGDatagram.sendGetInfoPing(addr)), cmd);
                }
            }
            catch (TWGNetAddressException e)
            {
                cmd.SetReturnCode(RETURN_CODE_BAD_ADDRESS);
            }
            break;
        default:
            cmd.SetReturnCode(RETURN_CODE_INVALID_COMMAND);
            break;
        }
        return true;
    }

    /** The ack of a get-info ping: answers the command that asked for it. */
    void ProcessPingAck(int xfer_id, TWGNetAddress addr, SystemNodeItemData snid)
    {
        Command cmd;
        synchronized (infoRequests)
        {
            cmd = (Command) infoRequests.remove(new Integer(xfer_id));
        }
        if (cmd == null)
            return;
        snid.SetProtocolName(addr.getProtocolName());
        snid.SetProtocolAddress(addr.getAddressName());
        snid.SetStatus(1);
        byte[] rec = new byte[snid.GetSNIDLength(true)];
        snid.WriteSNID(rec, 0, true);
        cmd.AttachOutputParm(rec);
        cmd.SetReturnCode(0L);
        try
        {
            SendPostponedReply(cmd);
        }
        catch (ServiceNodeException e)
        {
            TWGRas.error(64L, "TWGNetMgrServiceNode: get-info reply failed", e);
        }
    }

    /**
     * Called when the known systems change: gives SvcMgr the online
     * managers that came or changed, and takes out those that went.
     */
    static synchronized void SystemsChanged()
    {
        Hashtable now = new Hashtable();
        int[] tags = SystemNode.GetAllTags();
        for (int i = 0; i < tags.length; i++)
        {
            SystemNode sn = SystemNode.FindByTag(tags[i]);
            if (sn != null && sn.snid.IsOnline() && sn.snid.isManager())
                now.put(new Long(sn.snid.UniqueID()), sn.snid.Name() + "::" + sn.Address().getAddressName());
        }
        for (Enumeration e = servers.keys(); e.hasMoreElements(); )
        {
            Long uid = (Long) e.nextElement();
            if (!now.containsKey(uid))
                TWGSvcMgrServiceNode.removeServer(uid.longValue());
        }
        for (Enumeration e = now.keys(); e.hasMoreElements(); )
        {
            Long uid = (Long) e.nextElement();
            String s = (String) now.get(uid);
            if (!s.equals(servers.get(uid)))
            {
                int sep = s.lastIndexOf("::");
                TWGSvcMgrServiceNode.addServer(SERVER_CLASS_ID, uid.longValue(), s.substring(0, sep), s.substring(sep + 2));
            }
        }
        servers = now;
    }
}
