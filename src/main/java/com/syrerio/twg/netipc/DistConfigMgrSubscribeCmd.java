package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * Subscribes to the records of a type. The reply's output parms are the present records
 * (DistConfigRecord form); every later change is sent to the subscriber as a command with the
 * code it gave, the changed record as input parm. Parms: ASCIIZ record type, LONG code.
 */
public class DistConfigMgrSubscribeCmd extends Command
{
  public DistConfigMgrSubscribeCmd(String recordType, int notifyCode)
  {
    this(DistConfigMgrServiceNode.COMMAND_SUBSCRIBE, recordType, notifyCode);
  }

  DistConfigMgrSubscribeCmd(long code, String recordType, int notifyCode)
  {
    super(code);
    SetDestinationAddress(DistConfigMgrServiceNode.SERVICE_NODE_NAME);
    byte [] buf=new byte[IntelByteBuffer.GetASCIIZLength(recordType)];
    IntelByteBuffer.WriteASCIIZ(buf, recordType, 0);
    AttachInputParm(buf);
    buf=new byte[4];
    IntelByteBuffer.WriteLONG(buf, notifyCode, 0);
    AttachInputParm(buf);
  }

  public int numRecordsReturned()
  {
    return NumOutputParms();
  }

  private DistConfigRecord getRecord(int i)
  {
    return new DistConfigRecord(OutputParm(i), 0);
  }

  public byte [] getData(int i)
  {
    return getRecord(i).getData();
  }

  public int getDataLength(int i)
  {
    return getRecord(i).getDataLength();
  }

  public long getObjectID(int i)
  {
    return getRecord(i).getObjectID();
  }

  public long getServerUID(int i)
  {
    return getRecord(i).getServerUID();
  }

  public int getRecordID(int i)
  {
    return getRecord(i).getRecordID();
  }

  public boolean isManagedObjectID(int i)
  {
    return getRecord(i).isManagedObjectID();
  }

  public boolean isGroupObjectID(int i)
  {
    return getRecord(i).isGroupObjectID();
  }
}
