package com.syrerio.twg.netipc;

import com.syrerio.twg.agent.TWGAgent;
import com.syrerio.twg.libs.BadServiceNodeImplException;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.LongKeyTable;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.log.TWGRas;

import java.util.Vector;

/**
 * The local service manager "SvcMgr": keeps the list of the servers this agent reports to and
 * tells its subscribers of every change, and stops services.
 *
 * A server record is: LONG class ID, Long64 server ID, CompUnicode server name, ASCIIZ address.
 * The list starts empty; the NetIPC part fills it with addServer and removeServer.
 */
public class TWGSvcMgrServiceNode extends ServiceNode
{
  public static final String SERVICE_NODE_NAME="SvcMgr"; //$NON-NLS-1$

  /**
    * Stop service. Parm: ASCIIZ service name; the name SvcMgr stops the agent.
    */
  public static final int COMMAND_STOP_SERVICE=258;

  /**
    * Subscribe to the server list. Parm: Long64 code of the change notifications. Output parms:
    * the server records. On every change the whole list is sent to the subscriber as a command
    * with that code, one input parm per server.
    */
  public static final int COMMAND_SUBSCRIBE_SERVERS=774;

  /**
    * Unsubscribe from the server list. Parm: Long64 code given to subscribe.
    */
  public static final int COMMAND_UNSUBSCRIBE_SERVERS=775;

  public static final int RETURN_CODE_OK=0;
  public static final int RETURN_CODE_INVALID_COMMAND=1;
  public static final int RETURN_CODE_UNKNOWN_SERVICE=2;

  /**
    * The running service manager
    */
  private static TWGSvcMgrServiceNode svcMgr=null;

  /**
    * Servers: server ID -&gt; record
    */
  private static LongKeyTable servers=new LongKeyTable();

  /**
    * Subscribers: address and code, as String [2]
    */
  private Vector subscribers=new Vector();

  public TWGSvcMgrServiceNode() throws BadServiceNodeImplException, ServiceNodeException
  {
    super(SERVICE_NODE_NAME);
    synchronized (servers)
    {
      servers=new LongKeyTable();
      svcMgr=this;
    }
    startServices();
  }

  /**
    * Add a server to the list, or replace it, and tell the subscribers
    *
    * @param classId class of the server system
    * @param serverId unique ID of the server
    * @param serverName name of the server
    * @param address address of the server (IP address or host name)
    */
  public static void addServer(int classId, long serverId, String serverName, String address)
  {
    byte [] rec=new byte[4+8+IntelByteBuffer.GetCompUnicodeLength(serverName)+
      IntelByteBuffer.GetASCIIZLength(address)];
    int off=IntelByteBuffer.WriteLONG(rec, classId, 0);
    off=IntelByteBuffer.WriteLong64(rec, serverId, off);
    off=IntelByteBuffer.WriteCompUnicode(rec, serverName, off);
    IntelByteBuffer.WriteASCIIZ(rec, address, off);
    synchronized (servers)
    {
      servers.InsertObject(serverId, rec);
      notifySubscribers();
    }
  }

  /**
    * Remove a server from the list and tell the subscribers
    */
  public static void removeServer(long serverId)
  {
    synchronized (servers)
    {
      if (servers.FindObject(serverId)!=null)
      {
        servers.RemoveObject(serverId);
        notifySubscribers();
      }
    }
  }

  /**
    * Send the server list to every subscriber, with the code it gave
    */
  private static void notifySubscribers()
  {
    if (svcMgr==null)
      return;
    Object [] recs=servers.GetAllObjects();
    Object [] subs=svcMgr.subscribers.toArray();
    for (int i=0; i<subs.length; i++)
    {
      String [] sub=(String [])subs[i];
      Command cmd=new Command(Long.parseLong(sub[1]));
      cmd.SetDestinationAddress(sub[0]);
      for (int j=0; j<recs.length; j++)
        cmd.AttachInputParm((byte [])recs[j]);
      ChangeNotifier.send(svcMgr, cmd);
    }
  }

  public boolean CommandReceived(Command cmd)
  {
    cmd.SetReturnCode(RETURN_CODE_OK);
    if (TWGRas.isTraceNETIPC)
      TWGRas.debug(64L, "TWGSvcMgrServiceNode: "+cmd);

    switch ((int)cmd.CommandCode())
    {
    case COMMAND_SUBSCRIBE_SERVERS:
    case COMMAND_UNSUBSCRIBE_SERVERS:
      if (cmd.InputParmLength(0)<8)
      {
        cmd.SetReturnCode(RETURN_CODE_INVALID_COMMAND);
        break;
      }
      String code=Long.toString(IntelByteBuffer.ReadLong64(cmd.InputParm(0), 0));
      synchronized (servers)
      {
        for (int i=subscribers.size()-1; i>=0; i--)
        {
          String [] sub=(String [])subscribers.elementAt(i);
          if (sub[0].equals(cmd.DestinationAddress()) && sub[1].equals(code))
            subscribers.removeElementAt(i);
        }
        if (cmd.CommandCode()==COMMAND_SUBSCRIBE_SERVERS)
        {
          subscribers.addElement(new String [] {cmd.DestinationAddress(), code});
          Object [] recs=servers.GetAllObjects();
          for (int i=0; i<recs.length; i++)
            cmd.AttachOutputParm((byte [])recs[i]);
        }
      }
      break;

    case COMMAND_STOP_SERVICE:
      if (cmd.NumInputParms()<1)
      {
        cmd.SetReturnCode(RETURN_CODE_INVALID_COMMAND);
        break;
      }
      String name=IntelByteBuffer.ReadASCIIZ(cmd.InputParm(0), 0);
      if (name.equals(SERVICE_NODE_NAME))
      {
        TWGAgent.requestStop();
        break;
      }
      ServiceNode node=ServiceNode.GetServiceNode(name);
      if (node==null)
      {
        cmd.SetReturnCode(RETURN_CODE_UNKNOWN_SERVICE);
        break;
      }
      try
      {
        node.Close();
      }
      catch (ServiceNodeException e)
      {
        TWGRas.error(64L, "TWGSvcMgrServiceNode: stop service "+name, e);
      }
      break;

    default:
      cmd.SetReturnCode(RETURN_CODE_INVALID_COMMAND);
      break;
    }
    return true;
  }

  /**
    * Product ID and version bytes of the licence key list (bytes 8..11 of a key parm); nothing
    * in the agent reads them
    */
  public static void setProductIDVersionInfo(byte id1, byte id2, byte version1, byte version2)
  {
  }

  /**
    * Services that no extension creates, started by class name when the agent starts and again
    * when a command comes for one that has stopped itself: service name, class
    */
  private static final String [][] SERVICES={
    {"SoftwareDist", "com.syrerio.twg.swdagent.TWGSwDistAgent"}, //$NON-NLS-1$ //$NON-NLS-2$
    {"FileBase", "com.syrerio.twg.filetransfer.agent.FTBase"}, //$NON-NLS-1$ //$NON-NLS-2$
  };

  /**
    * Starts the service of that name if it is in the table and not running
    */
  private static final ServiceNode.ServiceStarter starter=new ServiceNode.ServiceStarter()
  {
    public synchronized void StartService(String name)
    {
      for (int i=0; i<SERVICES.length; i++)
      {
        if (SERVICES[i][0].equals(name) && ServiceNode.GetServiceNode(name)==null)
        {
          try
          {
            Class.forName(SERVICES[i][1]).newInstance();
          }
          catch (Exception e)
          {
            TWGRas.error(64L, "TWGSvcMgrServiceNode: service "+name+" not started", e);
          }
        }
      }
    }
  };

  private static void startServices()
  {
    ServiceNode.serviceStarter=starter;
    for (int i=0; i<SERVICES.length; i++)
      starter.StartService(SERVICES[i][0]);
  }

  /**
    * Close, with the services of the table
    */
  public boolean Close() throws ServiceNodeException
  {
    if (ServiceNode.serviceStarter==starter)
      ServiceNode.serviceStarter=null;
    for (int i=0; i<SERVICES.length; i++)
    {
      ServiceNode node=ServiceNode.GetServiceNode(SERVICES[i][0]);
      if (node!=null)
        node.Close();
    }
    return super.Close();
  }
}
