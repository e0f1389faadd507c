/*
 * Holds one threshold's configuration: its identity, send and resend delays in seconds, an
 * alert-type bit mask, and either four numeric limits or three string value sets, plus an event
 * queue size. Instances come from value constructors filled with defaults, or are decoded from an
 * IntelByteBuffer. writeIntelByteBuffer encodes the same field order that the decoder reads, and
 * getIntelByteBufferSize counts exactly those bytes. Bit 1 of dataType selects the numeric section
 * and bit 2 the string section, tested in that order by decoding, sizing, writing and toString. rc
 * records the decode outcome, 0 after a readable buffer.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.StringValueSet;
import com.syrerio.twg.log.TWGRas;

public class AgentThresholdRaw implements MonletConstants, MonitorConstants {
  /**
   * Buffers at version 1 or above are decoded; version 2 or above also carries queueSize.
   */
  public static final byte NC_THRESHOLD_VERSION_1 = 1;
  public static final byte NC_THRESHOLD_VERSION_2 = 2;

  private    int                threshId;
  private    long               creationTime;
  private    byte               dataType;
  /**
   * Eight bytes as read by the decoder; its length drives the byte loop when writing.
   */
  private    byte[]             serverUID;
  private    long               mOID;
  private    int groupId;
  /**
   * Both delays are seconds; AbstractThreshold scales them by MS_PER_SEC.
   */
  private    int                resendDelay;
  private    int                sendDelay;
  /**
   * Bit mask that AbstractThreshold splits into its alert flags.
   */
  private    byte               alertType;
  private    double             highError;
  private    double             highWarning;
  private    double             lowWarning;
  private    double             lowError;
  private    byte               defaultStringType;
  /**
   * Null unless this is a string threshold; sizing and writing call Length on all three sets when
   * bit 2 of dataType is set.
   */
  private    StringValueSet     errorStringSet = null;
  private    StringValueSet     warningStringSet = null;
  private    StringValueSet     normalStringSet = null;
  
  // Fields added for version 2
  private    int                queueSize;
  
  // Decode status and buffer format version
  private    int                rc;
  private    byte               version;
  
  // A static threshold id counter
  private static int cThreshId;
  
  // Our constructors
  public AgentThresholdRaw() {
    // Alert type 32 has only bit 0x20 set, so AbstractThreshold builds a change-only threshold.
    // dataType stays 0, so Make gives a StringThreshold and the encoding has no value section.
    alertType = 32;
    this.rc = MonletUtil.xlatePath( 0 );
    this.version = NC_THRESHOLD_VERSION_2;
    // Pre-increment means the first instance gets id 1; decoded instances keep the id from the
    // buffer and do not advance the counter.
    this.threshId = ++cThreshId;
    this.creationTime = GpUtil.now();
    this.serverUID = new byte[8];
    IntelByteBuffer.WriteLong64( this.serverUID, 7L, 0 );
    this.resendDelay = 60;
    this.sendDelay = 5;
  }
  
  // A constructor that takes 4 high/low values for a numeric threshold
  public AgentThresholdRaw( final double highError,
                            final double highWarning,
                            final double lowWarning,
                            final double lowError ) {
      
    // Defaults are applied first and then overridden here.
    this();
    // low error, low warning, normal, high warning and high error alerts
    this.alertType = 31;
    // 1 matches both Make's numeric case and the bit-1 test.
    this.dataType = 1;
    this.highError = highError;
    this.highWarning = highWarning;
    this.lowWarning = lowWarning;
    this.lowError = lowError;
  }
  
  // A constructor that takes 3 string values for a string threshold
  public AgentThresholdRaw( final String error, final String warning, final String normal ) {
    
    this();
    // low error, low warning, normal, high warning and high error alerts
    this.alertType = 31;
    this.dataType = 2;
    this.defaultStringType = 16;
    // Each set holds exactly one value, so the encoded counts are 1, 1 and 1.
    this.errorStringSet = new StringValueSet();
    this.errorStringSet.InsertValue( error );
    this.warningStringSet = new StringValueSet();
    this.warningStringSet.InsertValue( warning );
    this.normalStringSet = new StringValueSet();
    this.normalStringSet.InsertValue( normal );
  }
  
  // A constructor that takes an IntelByteBuffer, decodes and stores object data
  public AgentThresholdRaw( final IntelByteBuffer buf ) {
    // Unlike the other constructors this one does not call this(), so any field not read keeps its
    // Java default. The leading size word is read and discarded, and decoding relies on field
    // order instead.
    buf.ReadLONG(); //cSize
    this.version = buf.ReadCHAR();
    // A version below 1 reads nothing more, sets rc to 4 and leaves serverUID null and alertType
    // 0.
    if ( this.version >= NC_THRESHOLD_VERSION_1 ) {
      this.rc = 0;
      this.threshId = buf.ReadLONG();
      this.creationTime = buf.ReadLong64();
      this.dataType = buf.ReadCHAR();
      this.serverUID = buf.ReadCHARArray( 8 );
      this.mOID = buf.ReadLong64();
      this.groupId = buf.ReadLONG();
      this.resendDelay = buf.ReadLONG();
      this.sendDelay = buf.ReadLONG();
      this.alertType = buf.ReadCHAR();
      // The numeric bit is tested first, so a dataType of 3 decodes as numeric.
      if ( (this.dataType & 1) != 0 ) {
        this.highError = buf.ReadDouble();
        this.highWarning = buf.ReadDouble();
        this.lowWarning = buf.ReadDouble();
        this.lowError = buf.ReadDouble();
      }
      else if ( (this.dataType & 2) != 0 ) {
        this.defaultStringType = buf.ReadCHAR();
        int eNum = buf.ReadLONG();
        int wNum = buf.ReadLONG();
        int nNum = buf.ReadLONG();
        // The writer puts the offset from the record start to the first string in this slot.
        buf.ReadLONG();  // ignore for now

        this.errorStringSet = new StringValueSet();
        // A zero or negative count reads no strings for that set.
        for ( int i=0; i < eNum; i++ ) {
          this.errorStringSet.InsertValue( buf.ReadCompUnicode() );
        }

        this.warningStringSet = new StringValueSet();
        for ( int i=0; i < wNum; i++ ) {
          this.warningStringSet.InsertValue( buf.ReadCompUnicode() );
        }

        this.normalStringSet = new StringValueSet();
        for ( int i=0; i < nNum; i++ ) {
          this.normalStringSet.InsertValue( buf.ReadCompUnicode() );
        }
      }
      else {
        // rc becomes 3, but decoding still continues to queueSize for version 2 buffers.
        this.rc = 3;
        TWGRas.error( 512L,
        new StringBuffer()
			  .append("AgentThresholdRaw.ctor: Received an unknown threshold dataType of ")
        .append( this.dataType ).toString() );
      }
      if ( this.version >= NC_THRESHOLD_VERSION_2 ) {
        // Version 1 buffers leave queueSize at 0.
        queueSize = buf.ReadLONG();
      }
    }
    else {
      this.rc = 4;
      TWGRas.error( 512L,
        new StringBuffer().append(
          "AgentThresholdRaw.ctor: Received an unsupported IntelByteBuffer version of ")
          .append( this.version ).toString() );
    }
  }
  
  // Number of bytes written by writeIntelByteBuffer
  public int getIntelByteBufferSize() {
    // The fixed header is 4+1+4+8+1+8+8+4+4+4+1 = 47 bytes. A numeric record adds 32 and then 4
    // for queueSize, giving 83. A string record gives 47 + 17 + each string's encoded length + 4,
    // and a record with dataType 0 gives 51.
    int offset = 0;
    offset += 4;  // size
    offset += 1;  // version
    offset += 4;  // threshId
    offset += 8;  // creationTime
    offset += 1;  // dataType
    offset += 8;  // serverUID
    offset += 8;  // mOID
    offset += 4;  // groupId
    offset += 4;  // resendDelay
    offset += 4;  // sendDelay
    offset += 1;  // alertType
    
    if ( (this.dataType & 1) != 0 ) {
      offset += 8;
      offset += 8;
      offset += 8;
      offset += 8;
    }
    else if ( (this.dataType & 2) != 0 ) {
      offset += 1;
      offset += 4;
      offset += 4;
      offset += 4;
      offset += 4;
      // The sets must be non-null whenever bit 2 is set, otherwise Length throws a
      // NullPointerException.
      int eNum = this.errorStringSet.Length();
      int wNum = this.warningStringSet.Length();
      int nNum = this.normalStringSet.Length();

      String tempStr;
      for ( int i=0; i < eNum; i++ ) {
        tempStr = this.errorStringSet.GetValue( i );
        offset += IntelByteBuffer.GetCompUnicodeLength( tempStr );
      }
      for ( int i=0; i < wNum; i++ ) {
        tempStr = this.warningStringSet.GetValue( i );
        offset += IntelByteBuffer.GetCompUnicodeLength( tempStr );
      }
      for ( int i=0; i < nNum; i++ ) {
        tempStr = this.normalStringSet.GetValue( i );
        offset += IntelByteBuffer.GetCompUnicodeLength( tempStr );
      }
    }
    offset += 4; // queueSize
    return offset;
  }

  public IntelByteBuffer writeIntelByteBuffer( IntelByteBuffer iBuf ) {
    // Kept so that the string offset below is relative to this record's start, not the buffer's.
    int initOffset = iBuf.GetOffset();
    // This size word is the one the decoder skips.
    iBuf.WriteLONG( this.getIntelByteBufferSize() );
    iBuf.WriteCHAR( this.version );
    iBuf.WriteLONG( this.threshId );
    iBuf.WriteLong64( this.creationTime );
    iBuf.WriteCHAR( this.dataType );
    // Writes every byte of serverUID; the decoder reads back exactly 8.
    for ( int i=0; i < this.serverUID.length; i++ ) {
      iBuf.WriteCHAR( this.serverUID[i] );
    }
    iBuf.WriteLong64( this.mOID );
    iBuf.WriteLONG( this.groupId );
    iBuf.WriteLONG( this.resendDelay );
    iBuf.WriteLONG( this.sendDelay );
    iBuf.WriteCHAR( this.alertType );
    if ( (this.dataType & 1) != 0 ) {
      iBuf.WriteDouble( this.highError );
      iBuf.WriteDouble( this.highWarning );
      iBuf.WriteDouble( this.lowWarning );
      iBuf.WriteDouble( this.lowError );
    }
    else if ( (this.dataType & 2) != 0 ) {
      iBuf.WriteCHAR( this.defaultStringType );
      int eNum = this.errorStringSet.Length();
      int wNum = this.warningStringSet.Length();
      int nNum = this.normalStringSet.Length();
      iBuf.WriteLONG( eNum );
      iBuf.WriteLONG( wNum );
      iBuf.WriteLONG( nNum );
      // Adding 4 skips the offset word itself. With the record at offset 0, the 47-byte header,
      // the 1-byte default type and the 12 bytes of counts put GetOffset at 60, so 64 is written,
      // the position where the strings begin.
      int currentOffset = iBuf.GetOffset() + 4;
      iBuf.WriteLONG( currentOffset-initOffset );
      
      String tempStr;
      for ( int i=0; i < eNum; i++ ) {
        tempStr = this.getErrorStringByIndex( i );
        iBuf.WriteCompUnicode( tempStr );
      }
      for ( int i=0; i < wNum; i++ ) {
        tempStr = this.getWarningStringByIndex( i );
        iBuf.WriteCompUnicode( tempStr );
      }
      for ( int i=0; i < nNum; i++ ) {
        tempStr = this.getNormalStringByIndex( i );
        iBuf.WriteCompUnicode( tempStr );
      }
    }
    // queueSize is always written last, matching where a version 2 decode reads it.
    iBuf.WriteLONG( this.getQueueSize() );
    return iBuf;
  }

  public IntelByteBuffer getIntelByteBuffer() {
    // The buffer is sized by the same count the write produces.
    int iSize = this.getIntelByteBufferSize();
    IntelByteBuffer iBuf = new IntelByteBuffer( iSize );
    return this.writeIntelByteBuffer( iBuf );
  }
  
  // Getters so we can access the object data
  public int getRC() { return this.rc; }
  public int getVersion() { return this.version; }
  public int getThreshID() { return this.threshId; }
  public long getThreshCTAD() { return this.creationTime; }
  public byte getDataType() { return this.dataType; }
  public byte[] getServerUID() { return this.serverUID; }
  public long getMOID() { return this.mOID; }
  public int getGroupID() { return this.groupId; }
  public int getResendDelay() { return this.resendDelay; }
  public int getSendDelay() { return this.sendDelay; }
  public byte getAlertTypes() { return this.alertType; }
  public double getHighError() { return this.highError; }
  public double getHighWarning() { return this.highWarning; }
  public double getLowWarning() { return this.lowWarning; }
  public double getLowError() { return this.lowError; }
  
  public byte getDefaultStringType() { return this.defaultStringType; }
  public StringValueSet getErrorStrings() { return this.errorStringSet; }
  public StringValueSet getWarningStrings() { return this.warningStringSet; }
  public StringValueSet getNormalStrings() { return this.normalStringSet; }
  /**
   * The index goes straight to the set; on a numeric threshold the set is null and the call throws
   * a NullPointerException.
   */
  public String getErrorStringByIndex( int i ) { return this.errorStringSet.GetValue( i ); }
  public String getWarningStringByIndex( int i ) { return this.warningStringSet.GetValue( i ); }
  public String getNormalStringByIndex( int i ) { return this.normalStringSet.GetValue( i ); }
  
  public int getQueueSize() { return this.queueSize; }
  
  public String toString() {
    String infoStr = " rc=";
    infoStr += this.rc;
    infoStr += ", version=";
    infoStr += this.version;
    infoStr += ", threshId=";
    infoStr += this.threshId;
    infoStr += ", creationTime=";
    infoStr += this.creationTime;
    infoStr += ", dataType=";
    infoStr += this.dataType;
    infoStr += ", serverUID=";
    infoStr += MonletUtil.xlateUID( this.serverUID );
    infoStr += ", mOID=";
    infoStr += this.mOID;
    infoStr += ", groupId=";
    infoStr += this.groupId;
    infoStr += ", resendDelay=";
    infoStr += this.resendDelay;
    infoStr += ", sendDelay=";
    infoStr += this.sendDelay;
    infoStr += ", alertType=";
    infoStr += this.alertType;
    infoStr += ", queueSize=";
    infoStr += this.queueSize;
    
    // Only one value section is printed, chosen by the same bit order as encoding.
    if ( (this.dataType & 1) != 0 ) {
      infoStr += "\n NUMERIC_THRESHOLD - highError=";
      infoStr += this.highError;
      infoStr += ", highWarning=";
      infoStr += this.highWarning;
      infoStr += ", lowWarning=";
      infoStr += this.lowWarning;
      infoStr += ", lowError=";
      infoStr += this.lowError;
    }
    else if ( (this.dataType & 2) != 0 ) {
      infoStr += "\n STRING_THRESHOLD - defaultStringType=";
      infoStr += this.defaultStringType;
      infoStr += "\n STRING_THRESHOLD - errorStringSet=";
      infoStr += this.errorStringSet;
      infoStr += "\n STRING_THRESHOLD - warningStringSet=";
      infoStr += this.warningStringSet;
      infoStr += "\n STRING_THRESHOLD - normalStringSet=";
      infoStr += this.normalStringSet;
    }
    return infoStr;
  }
  
  /**
   * Tests to see if this AgentThresholdRaw represents the same threshold as
   * the supplied AgentThresholdRaw.
   * @param aThresh - The AgentThresholdRaw to match against.
   * @return True if the server UID and threshold id match.
   */
  public boolean equals(final AgentThresholdRaw aThresh) {
	  // Takes an AgentThresholdRaw rather than an Object, so it overloads rather than overrides
	  // Object.equals, and collections calling equals(Object) will not use it. Two thresholds
	  // match when the xlateUID results of their server UIDs and their ids are equal.
	  return MonletUtil.xlateUID(aThresh.getServerUID()) == MonletUtil.xlateUID(this.getServerUID()) &&
	  	aThresh.getThreshID() == this.getThreshID();
  }
  
}
