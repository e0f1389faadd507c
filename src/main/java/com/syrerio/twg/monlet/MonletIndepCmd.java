package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * Fixed 25-byte header (4+1+4+4+4+8) followed by optional command data; write and read must keep
 * this field order.
 */
public class MonletIndepCmd implements MonitorConstants {

    /**
    *<b> Contains the independent commands data fields, uses Intellbytebuffer structure for creation </b> <br>
    *
    * Field Length	Descripton	        Value<br>
    * 4	totalMessageLength	        Includes length of this field that<br>
    *	                            has the total message msgLen<br>
    * 1	cmdVersion		            NC_INDEP_CMD_VERSION_2<br>
    * 4	rc		                    0<br>
    * 4	dataLen		    Length of command-specific data beginning<br>
    *                       at the offset defined by next field<br>
    * 4	dataOffset		    Bytes to skip from the beginning of the header<br> 
    * 8	serverUID           Server Unique ID<br>
    * m	data	            Command-specific data array<br>
    */
    
    public static final byte NC_INDEP_CMD_VERSION_2 = 2;
    
    /** The buffer version */
    private byte   version = NC_INDEP_CMD_VERSION_2;
    
    /** The return code */
    private int    rc = 9;
    
    private IntelByteBuffer     data = null;
    
    private long serverUID = 0;
  
    /**
     * Default constructor
     *
     */
    public MonletIndepCmd() {
    }

    
    /**
     * @param irc               the return code
     * @param bData             the command-specific data
     * @param sUID              the server unique id
     */
    public MonletIndepCmd (int irc, byte[] bData, long sUID) {
        /* Set the buffer version */
        version = NC_INDEP_CMD_VERSION_2;
        rc = irc;
        if (bData != null) {
            this.data = new IntelByteBuffer(bData); 
        }
        serverUID = sUID;
    }
    
    /**
     * Construct the object from the IntelByteBuffer
     * @param iBuf
     */
    public MonletIndepCmd (IntelByteBuffer iBuf) {
        // The data offset in the buffer is relative to where this header starts, not to the start
        // of the buffer.
        int initOffset = iBuf.GetOffset();
        
        // Get the total msg length, and position the offset
        // to the version field
        iBuf.ReadLONG();
        this.version = iBuf.ReadCHAR();
        
        // Versions below 2 stop after the version byte, so rc keeps 9, data stays null and
        // serverUID stays 0.
        if ( this.version >= NC_INDEP_CMD_VERSION_2) {
            this.rc = iBuf.ReadLONG();
        
            int ncDataLen = iBuf.ReadLONG();
            int ncDataOffset = iBuf.ReadLONG();
            serverUID = iBuf.ReadLong64();
            // An offset of 0 means no data; the bounds check rejects negative values or a slice
            // past the buffer end.
            if ( ncDataOffset != 0 && isWithinBuffer(iBuf, initOffset, ncDataOffset, ncDataLen) )
                this.data = new IntelByteBuffer (iBuf.ReadCHARArray( (initOffset+ncDataOffset),ncDataLen));
        }
    }
    
    private static boolean isWithinBuffer(IntelByteBuffer iBuf, int base, int offset, int len) {
        if (base < 0 || offset < 0 || len < 0) {
            return false;
        }
        byte[] raw = iBuf.GetBuffer();
        // The sum uses long so that large offsets cannot overflow int and wrap around to pass the
        // check.
        long end = (long) base + (long) offset + (long) len;
        return raw != null && end <= raw.length;
    }
    
    /**
     * Calculate and return the message size of the IntelByteBuffer object 
     * @return the length
     */
    public int  getIntelByteBufferSize () {
        int offset = 0;
        
        // Determine the length of this structure
        offset += 4;        // Total length      
        offset += 1;        // Version
        offset += 4;        // Return code
        offset += 4;        // ncData len
        offset += 4;        // ncData offset
        offset += 8;        // Server UID
        
        if (data != null) {
        	offset += data.GetBuffer().length;
        }
        return offset;
    }
    
    /**
     * Write the command data to the IntelByteBuffer serialization
     *
     * @param iBuf the buffer to append to
     * @return the buffer with the command appended
     */
    public IntelByteBuffer writeIntelByteBuffer( IntelByteBuffer iBuf )
    {
        byte[] bytes = null;
        int ncDataOffset=0;

        int initOffset = iBuf.GetOffset();

        iBuf.WriteLONG( getIntelByteBufferSize() );

        iBuf.WriteCHAR( NC_INDEP_CMD_VERSION_2);

        // The stored rc is not serialized; readers always receive 0 here.
        iBuf.WriteLONG( 0 ); // return code field, always written as 0

        if (data != null) {
        	bytes = data.GetBuffer();
        }

        if (bytes != null) {
             iBuf.WriteLONG(bytes.length);
             // GetOffset() - initOffset: new base offset.
             // + 4: skip over the ncDataOffset field 
             // 8: skip over server  unique id ...
             ncDataOffset = (iBuf.GetOffset() - initOffset) + 4 + 8;
        } 
        else {
              // No data is encoded as length 0 and offset 0, which the reading constructor treats
              // as absent.
              iBuf.WriteLONG(0);
        }
        iBuf.WriteLONG(ncDataOffset);
        iBuf.WriteLong64(serverUID);
       
        // The data must come after serverUID to land at the offset computed above.
        if (bytes != null) {
          // Do this last, after the fixed header fields ...
           iBuf.WriteCHARArray(bytes);
        }
        
        return iBuf;
    }
    
    /**
     * Convert command to an IntelByteBuffer
     *
     * @return the objects as IntelByteBuffer
     */
    public IntelByteBuffer getIntelByteBuffer( ) {
              
        // Create the Byte buffer of the exact size...
        int iSize = this.getIntelByteBufferSize();
        // Sized exactly; writing through getIntelByteBuffer always starts at offset 0.
        IntelByteBuffer iBuf = new IntelByteBuffer( iSize );
                
      /* Now write all class data to the buffer */
        return writeIntelByteBuffer( iBuf );
    }
    
    /**
     * Set the return code
     * @param parm  the return code
     */
    public void  setRC(int parm) {
        this.rc = parm;
    }
    
    /**
     * Get the return code
     * @return the return code
     */
    public int  getRC() {
        return this.rc;
    }
    
    /**
     * Return length of cmd-specific data
     * @return length of cmd-specific data
     */
    public int getDataLength() {
        return (data != null) ? data.GetBuffer().length : 0;
    }
    
    /**
     * Return the cmd-specific data array
     * @return  the cmd-specific data
     */
    public IntelByteBuffer getDataArray() {
        return data;
    }
    
    /**
     * Returns the server/agent unique id
     * @return the server ID
     */
    public long getServerUID() {
        return serverUID;
    }
    
    
    /**
     * Returns the server/agent unique id as 8 bytes
     * @return the server ID
     */
    public byte[] getServerIdAsBytes() {
    	// Encoded by WriteLong64 in the buffer's byte order, not in Java big-endian order.
    	IntelByteBuffer iBuf = new IntelByteBuffer( 8 ) ;
    	iBuf.WriteLong64(serverUID);
    	return iBuf.GetBuffer();
    }
    
    /**
     * Return the string representation of the class contents.
     * <p>
     * For now, just return an info message.
     */ 
    public String toString () {
        return "MonletIndepCmd::toString() called!";
    }
}
