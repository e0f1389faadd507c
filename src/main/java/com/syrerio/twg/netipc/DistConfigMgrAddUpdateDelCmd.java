package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * Adds, updates or deletes a record of the distributed configuration manager.
 * Parms: ASCIIZ record type, the record (DistConfigRecord form).
 */
public class DistConfigMgrAddUpdateDelCmd extends Command
{
  /**
    * Delete the record of this system for the object
    *
    * @param objectId object the record is for (0 = this system)
    * @param recordType type of the record
    */
  public DistConfigMgrAddUpdateDelCmd(long objectId, String recordType)
  {
    this(recordType, new DistConfigRecord(0L, objectId, 0, DistConfigRecord.FLAG_DELETED, null));
  }

  /**
    * Add or update the record of this system for the object
    *
    * @param objectId object the record is for (0 = this system)
    * @param recordType type of the record
    * @param data the record data
    * @param length number of bytes of data
    */
  public DistConfigMgrAddUpdateDelCmd(long objectId, String recordType, byte [] data, int length)
  {
    this(recordType, new DistConfigRecord(0L, objectId, 0, 0, copy(data, length)));
  }

  /**
    * Add, update or delete a record as given. A server UID of 0 names the sender's system.
    */
  public DistConfigMgrAddUpdateDelCmd(String recordType, DistConfigRecord rec)
  {
    super(DistConfigMgrServiceNode.COMMAND_ADD_UPDATE_DEL);
    SetDestinationAddress(DistConfigMgrServiceNode.SERVICE_NODE_NAME);
    byte [] buf=new byte[IntelByteBuffer.GetASCIIZLength(recordType)];
    IntelByteBuffer.WriteASCIIZ(buf, recordType, 0);
    AttachInputParm(buf);
    AttachInputParm(rec.toByteArray());
  }

  private static byte [] copy(byte [] data, int length)
  {
    byte [] buf=new byte[length];
    System.arraycopy(data, 0, buf, 0, length);
    return buf;
  }
}
