package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.BadServiceNodeImplException;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.log.TWGRas;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The distributed configuration manager: keeps records by type (one per server, object and
 * group flag) and sends every added, updated or deleted record to the subscribers of its type,
 * as a command with the code each subscriber gave.
 */
public class DistConfigMgrServiceNode extends ServiceNode
{
  public static final String SERVICE_NODE_NAME="DistConfigMgr"; //$NON-NLS-1$

  /**
    * Add, update or delete a record (DistConfigMgrAddUpdateDelCmd)
    */
  public static final int COMMAND_ADD_UPDATE_DEL=0x0401;

  /**
    * Subscribe to the records of a type (DistConfigMgrSubscribeCmd)
    */
  public static final int COMMAND_SUBSCRIBE=0x0402;

  /**
    * Unsubscribe (DistConfigMgrUnsubscribeCmd)
    */
  public static final int COMMAND_UNSUBSCRIBE=0x0403;

  public static final int RETURN_CODE_OK=0;
  public static final int RETURN_CODE_INVALID_COMMAND=1;

  /**
    * Records: type -&gt; Vector of DistConfigRecord
    */
  private Hashtable records=new Hashtable();

  /**
    * Subscribers: type -&gt; Vector of String [2] {address, code}
    */
  private Hashtable subscribers=new Hashtable();

  private int lastRecordID=0;

  public DistConfigMgrServiceNode() throws BadServiceNodeImplException, ServiceNodeException
  {
    super(SERVICE_NODE_NAME);
  }

  public synchronized boolean CommandReceived(Command cmd)
  {
    cmd.SetReturnCode(RETURN_CODE_OK);
    if (TWGRas.isTraceNETIPC)
      TWGRas.debug(64L, "DistConfigMgrServiceNode: "+cmd);
    if (cmd.NumInputParms()<2)
    {
      cmd.SetReturnCode(RETURN_CODE_INVALID_COMMAND);
      return true;
    }
    String type=IntelByteBuffer.ReadASCIIZ(cmd.InputParm(0), 0);
    Vector recs=list(records, type);
    Vector subs=list(subscribers, type);

    switch ((int)cmd.CommandCode())
    {
    case COMMAND_ADD_UPDATE_DEL:
      DistConfigRecord rec=new DistConfigRecord(cmd.InputParm(1), 0);
      long serverUID=rec.getServerUID();
      if (serverUID==0L)
      {
        // The sender's own record
        try
        {
          serverUID=IntelByteBuffer.ReadLong64(ServiceNode.LocalUniqueID(), 0);
        }
        catch (ServiceNodeException e)
        {
          TWGRas.error(64L, "DistConfigMgrServiceNode: no local unique id", e);
        }
      }
      int recordID=++lastRecordID;
      for (int i=0; i<recs.size(); i++)
      {
        DistConfigRecord old=(DistConfigRecord)recs.elementAt(i);
        if (old.getServerUID()==serverUID && old.getObjectID()==rec.getObjectID() &&
            old.isGroupObjectID()==rec.isGroupObjectID())
        {
          recordID=old.getRecordID();
          recs.removeElementAt(i);
          break;
        }
      }
      rec=new DistConfigRecord(serverUID, rec.getObjectID(), recordID, rec.getFlags(), rec.getData());
      if (!rec.isDeletedRecord())
        recs.addElement(rec);
      for (int i=0; i<subs.size(); i++)
      {
        String [] sub=(String [])subs.elementAt(i);
        Command notify=new Command(Long.parseLong(sub[1]));
        notify.SetDestinationAddress(sub[0]);
        notify.AttachInputParm(rec.toByteArray());
        ChangeNotifier.send(this, notify);
      }
      break;

    case COMMAND_SUBSCRIBE:
    case COMMAND_UNSUBSCRIBE:
      String code=Integer.toString(IntelByteBuffer.ReadLONG(cmd.InputParm(1), 0));
      for (int i=subs.size()-1; i>=0; i--)
      {
        String [] sub=(String [])subs.elementAt(i);
        if (sub[0].equals(cmd.DestinationAddress()) && sub[1].equals(code))
          subs.removeElementAt(i);
      }
      if (cmd.CommandCode()==COMMAND_SUBSCRIBE)
      {
        subs.addElement(new String [] {cmd.DestinationAddress(), code});
        for (int i=0; i<recs.size(); i++)
          cmd.AttachOutputParm(((DistConfigRecord)recs.elementAt(i)).toByteArray());
      }
      break;

    default:
      cmd.SetReturnCode(RETURN_CODE_INVALID_COMMAND);
      break;
    }
    return true;
  }

  private static Vector list(Hashtable table, String type)
  {
    Vector v=(Vector)table.get(type);
    if (v==null)
    {
      v=new Vector();
      table.put(type, v);
    }
    return v;
  }
}
