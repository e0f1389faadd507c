package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * A record of the distributed configuration manager: the server that owns it, the object it is
 * for (a managed object or a group), its record id, flags and data. Written as: Long64 server
 * UID, Long64 object ID, LONG record ID, LONG flags, LONG data length, data.
 */
public class DistConfigRecord
{
  /**
    * Flag: the record is deleted
    */
  public static final int FLAG_DELETED=1;

  /**
    * Flag: the object ID is a group
    */
  public static final int FLAG_GROUP_OBJECT=2;

  /**
    * Flag: the object ID is a managed object
    */
  public static final int FLAG_MANAGED_OBJECT=4;

  private static final int HEADER_LENGTH=28;

  private long serverUID;
  private long objectID;
  private int recordID;
  private int flags;
  private byte [] data;

  public DistConfigRecord(long serverUID, long objectID, int recordID, int flags, byte [] data)
  {
    this.serverUID=serverUID;
    this.objectID=objectID;
    this.recordID=recordID;
    this.flags=flags;
    this.data=(data==null) ? new byte[0] : data;
  }

  /**
    * Read a record written by toByteArray
    */
  public DistConfigRecord(byte [] buf, int offset)
  {
    serverUID=IntelByteBuffer.ReadLong64(buf, offset);
    objectID=IntelByteBuffer.ReadLong64(buf, offset+8);
    recordID=IntelByteBuffer.ReadLONG(buf, offset+16);
    flags=IntelByteBuffer.ReadLONG(buf, offset+20);
    data=new byte[IntelByteBuffer.ReadLONG(buf, offset+24)];
    System.arraycopy(buf, offset+HEADER_LENGTH, data, 0, data.length);
  }

  public byte [] toByteArray()
  {
    byte [] buf=new byte[HEADER_LENGTH+data.length];
    IntelByteBuffer.WriteLong64(buf, serverUID, 0);
    IntelByteBuffer.WriteLong64(buf, objectID, 8);
    IntelByteBuffer.WriteLONG(buf, recordID, 16);
    IntelByteBuffer.WriteLONG(buf, flags, 20);
    IntelByteBuffer.WriteLONG(buf, data.length, 24);
    System.arraycopy(data, 0, buf, HEADER_LENGTH, data.length);
    return buf;
  }

  public long getServerUID()
  {
    return serverUID;
  }

  public long getObjectID()
  {
    return objectID;
  }

  public int getRecordID()
  {
    return recordID;
  }

  int getFlags()
  {
    return flags;
  }

  public boolean isDeletedRecord()
  {
    return (flags&FLAG_DELETED)!=0;
  }

  public boolean isGroupObjectID()
  {
    return (flags&FLAG_GROUP_OBJECT)!=0;
  }

  public boolean isManagedObjectID()
  {
    return (flags&FLAG_MANAGED_OBJECT)!=0;
  }

  public byte [] getData()
  {
    return data;
  }

  public int getDataLength()
  {
    return data.length;
  }
}
