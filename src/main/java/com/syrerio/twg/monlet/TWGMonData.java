/*
 * Holds one monitored value, made of a return code, a numeric or string value, flag bits and a
 * timestamp in seconds, and converts it to and from an IntelByteBuffer record. Flag bit 0x1000000
 * marks numeric data and 0x2000000 marks string data. The constructors and setters set these bits,
 * and getDataType, isNumericData and isStringData read them back. The record starts with its total
 * length and version, followed by the fixed fields. When a string is present, it is stored after
 * the fixed part, and its offset is recorded in the header.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.log.TWGRas;

public class TWGMonData implements MonitorConstants
{
   public static final byte TWGMONDATA_VERSION_1 = (byte)  0x01;
   public static final byte TWGMONDATA_VERSION_2 = (byte)  0x02;

   /**
    * Fixed part of a version 2 record: length 4, version 1, rc 4, numeric value 8, flags 4, string
    * offset 4 and timestamp 4, which totals 29 bytes.
    */
   public static final int VERSION_2_SIZE = 4 + 1 + 4 + 8 + 4 + 4 + 4;
  
  
  private byte version ;
  
  private int  rc;

  private double numericValue;
  
  private int  flags;

  private String stringValue = null;
  
  private long timeStamp;
     

  public IntelByteBuffer getIntelByteBuffer()
  {
    int bufLen = VERSION_2_SIZE;
    // A string offset of 0 tells the reader that no string follows.
    int strOffset = 0;
    int strLen = 0;
    
    if (stringValue != null)
    {
      strOffset = VERSION_2_SIZE;
      strLen = IntelByteBuffer.GetCompUnicodeLength(stringValue);
    }
    
    bufLen += strLen;

    IntelByteBuffer iBuf = new IntelByteBuffer( bufLen );
    
    iBuf.WriteLONG( bufLen );

    iBuf.WriteCHAR( version);
    iBuf.WriteLONG( rc );
    iBuf.WriteDouble( numericValue );
    iBuf.WriteLONG( flags );  
    iBuf.WriteLONG( strOffset );
    
    // Written as a 4-byte unsigned field, which is why the timestamp is kept in seconds rather
    // than milliseconds.
    iBuf.WriteULONG( timeStamp );

    if (stringValue != null)
    {
      iBuf.WriteCompUnicode(stringValue);
    }
    
    return iBuf;
  }
  

  public TWGMonData(double value)
  {
    rc = 0;
    flags = 0x1000000;
    numericValue = value;
    version = TWGMONDATA_VERSION_2;
    timeStamp = System.currentTimeMillis()/1000;
  }
  

  public TWGMonData(double value, long lTime)
  {
    rc = 0;
    flags = 0x1000000;
    numericValue = value;
    version = TWGMONDATA_VERSION_2;
    timeStamp = lTime;
  }
  

  public TWGMonData(String value)
  {
    rc = 0;
    flags = 0x2000000;
    stringValue = value;
    version = TWGMONDATA_VERSION_2;
    timeStamp = System.currentTimeMillis()/1000;
  }
  

  public TWGMonData(String value, long lTime)
  {
    rc = 0;
    flags = 0x2000000;
    stringValue = value;
    version = TWGMONDATA_VERSION_2;
    timeStamp = lTime;
  }
  
  public TWGMonData()
  {
    // No value flag is set, and rc is 9, the same code the buffer constructor uses for an
    // unsupported version.
    rc = 9;
    flags = 0;
    version = TWGMONDATA_VERSION_2;
    timeStamp = System.currentTimeMillis()/1000;
  }
  

  public TWGMonData(IntelByteBuffer iBuf)
  {
    // Kept because the string offset in the record is counted from the start of the record, not
    // from the start of the buffer.
    int initialOffset = iBuf.GetOffset();


    // Skips the record length.
    iBuf.ReadLONG();
    
    version = iBuf.ReadCHAR();
    
    if ( version >= TWGMONDATA_VERSION_1)
    {
      rc = iBuf.ReadLONG();
      numericValue = iBuf.ReadDouble();
      flags = iBuf.ReadLONG();     
     
      int ncStrOffset = iBuf.ReadLONG();
  
      if ( version >= TWGMONDATA_VERSION_2 )
      {
        timeStamp = iBuf.ReadULONG();
      }
      else 
      {
        // Version 1 records carry no timestamp.
        timeStamp  = 0;
      }
  
      if (ncStrOffset > 0)
      {
        stringValue = iBuf.ReadCompUnicode(initialOffset + ncStrOffset);
      }
    }
    else
    {
      rc = 9;
      flags = 0;
      TWGRas.error(512L, "TWGMonData.ctor: Received an unsupported IntelByteBuffer version of " + version );
    }
  }


  public void setRC( int rc )
  {
    this.rc = rc;
  }

  public void setNumericValue(double number)
  {
    numericValue = number;
    // The setters add their type bit without clearing the other one, so a record can have both
    // bits set, and getDataType then returns 3.
    flags |= 0x1000000;
  }

  public void setFlags(int flags)
  {
    this.flags = flags;
  }
  
  public void setTimeStampInSecs(long timeStamp)
  {
    this.timeStamp = timeStamp;
  }
  
  public void setTimeStampInMsecs(long timeStamp)
  {
    // Integer division truncates, so 1999 ms becomes 1 s.
    this.timeStamp = timeStamp / 1000;
  }

  public void setStringValue(String string)
  {
    stringValue = string;
    flags |= 0x2000000;
  }
    
  public int getRC()
  {
    return rc;
  }

  public double getNumericValue()
  {
    return numericValue;
  }

  public int getDataType()
  {
    int type = 0x00000000;

    if ( (flags & 0x1000000)  != 0 )
    {
      type |= 0x00000001;
    }

    if ( (flags & 0x2000000)  != 0 )
    {
      type |= 0x00000002;
    }
    return type;
  }

  public boolean isNumericData()
  {
    boolean returnValue = false;
    if (( flags & 0x1000000) != 0 )
    {
      returnValue = true;
    }
    return returnValue;
  }

  public boolean isStringData()
  {
    boolean returnValue = false;

    if (( flags & 0x2000000 ) != 0)
    {
      returnValue = true;
    }
    
    return returnValue;
  }

  public long getTimeStampInSecs()
  {
    return timeStamp;
  }

  public long getTimeStampInMsecs()
  {
    return timeStamp * 1000;
  }

  public String getStringValue()
  {
    return stringValue;
  }
  
  public String toString()
  {
    String outStr = new String("TWGMonData: ");
    
    outStr += "Return code=" + rc;
    
    // When both flags are set, the numeric value is the one shown.
    if ( isNumericData() )
    {
      outStr += ", Number value=" + numericValue;
    }
    else if ( isStringData() )
    {
      outStr += ", String value=" + stringValue;
    }
    else
    {
      outStr += ", Value = INVALID_NODEDATA";
    }
    
    outStr += ", Timestamp=" + timeStamp + ", Flags=" + flags + ", Version=" + version;
    
    return outStr;
  }
}
