package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.string.Strings;
import com.syrerio.twg.monitor.TWGMonLocale;

import java.io.Serializable;
import java.util.Locale;

/**
 * A named node of the attribute tree with a type, a monitor type and a locale, able to serialize
 * itself to an IntelByteBuffer.
 */
public class MonletAttributeNode implements Serializable {

	// Version written into the serialized byte buffer.
	public static final int CURRENT_BUF_VERSION = 1;
	//
	//   Serialized Buffer fixed-length: number of bytes used
	//   before the strings displayNodeName, programmaticNodeName...
	protected static final int BUFFER_FIXED_LEN = 
        (4     // message length (int) to be prepended
         + 1   // version
         + 6   // locale string (not translatable)
         + 2   // flags
         + 4   // displayNodeName string index
         + 4   // programmaticNodeName string index
        );   // Total is 21 bytes... 

	// Node Types
	public static final int UNKNOWN_TYPE  = 0;
	public static final int ATTRIBUTE_TYPE  = 1;
	public static final int PATH_TYPE  = 2;
	
	// Monitor Types
	public static final byte INVALID_NODEDATA = 0;
    public static final byte DOUBLE_NODEDATA = 1;
    public static final byte STRING_NODEDATA = 2;
    public static final byte COUNTER_NODEDATA = 16;	
	
	/**
	 * Value used to mark a handle that is not valid.
	 */
	public static final int INVALID_HANDLE = -1;

	protected String displayNodeName;
	protected String programmaticNodeName;
	protected int myNodeType;
	protected int myMonitorType;
	protected Locale myLocale;	

	/**
	 * Constructor
	 *
	 * @param passedDisplayNodeName The name of the node as it should be displayed.
	 * @param passedProgrammaticNodeName The programmatic name of the node.
	 * @param passedLocale The locale of the node
	 * @param passedNodeType The node type, such as an attribute
	 *        or a path.
	 *
	 * @see Locale
	 */
	public MonletAttributeNode (
			String passedDisplayNodeName,
			String passedProgrammaticNodeName, 
			Locale passedLocale, 
			int passedNodeType) {
		// These defaults are overwritten below; the monitor type stays UNKNOWN_TYPE (0) in this
		// constructor.
		myNodeType = MonletAttributeNode.UNKNOWN_TYPE;
		myMonitorType = MonletAttributeNode.UNKNOWN_TYPE;		
		myLocale = null;		
		displayNodeName = passedDisplayNodeName;
		programmaticNodeName = passedProgrammaticNodeName;
		myNodeType = passedNodeType;
		myLocale = passedLocale;	
	}
	
	/**
	 * Constructor
	 *
	 * @param passedDisplayNodeName The name of the node as it should be displayed.
	 * @param passedProgrammaticNodeName The programmatic name of the node.
	 * @param passedLocale The locale of the node
	 * @param passedNodeType The node type, such as an attribute
	 *        or a path.
     * @param passedMonitorType The attribute type.
	 *
	 * @see Locale
	 */
	public MonletAttributeNode (
			String passedDisplayNodeName,
			String passedProgrammaticNodeName, 
			Locale passedLocale, 
			int passedNodeType,
            int passedMonitorType) {
		myNodeType = MonletAttributeNode.UNKNOWN_TYPE;
		myMonitorType = MonletAttributeNode.UNKNOWN_TYPE;		
		myLocale = null;
	    displayNodeName = passedDisplayNodeName;
		programmaticNodeName = passedProgrammaticNodeName;
		myNodeType = passedNodeType;
        myLocale = passedLocale;
        myMonitorType = passedMonitorType;
	}


    /**
     * Return the node's display name.
     *
     * @return the node's display name
     */
    public String getDisplayName() {
    	return displayNodeName;
    }

 	/**
     * Return the node's programmatic name.
     *
     * @return the node's programmatic name
     */
    public String getProgrammaticName() {
    	return programmaticNodeName;
    }

 	/**
     * Indicate whether or not this node is an attribute (leaf).
     *
     * @return true if it's an attribute
     */
    public boolean isLeaf() {
    	// Only ATTRIBUTE_TYPE counts as a leaf; PATH_TYPE and UNKNOWN_TYPE both return false.
    	if (myNodeType == ATTRIBUTE_TYPE) {
    		return true;
    	} else {
    		return false;
    	}
     }	

	/**
	  * Return this node's attribute type.
	  *
	  * @return The attribute type.
	  */
	public int getAttributeType () {
		return myMonitorType;
	}

	/**
     * Return this node's locale.
     *
     * @return the node's locale
     */
    public Locale getLocale() {
    	return myLocale;	
    }
 
  	/**
     * Set the node's type.
     */
    public void setNodeType(int type) {
    	myNodeType = type;
    }

  	/**
     * Set the node's attribute type.
     *
	 * @param type The attribute type.
     */
     public void setAttributeType(int type) {
    	myMonitorType = type;
    }
    
    /**
     * Create and return an IntelByteBuffer of this node info.
     *
     * @return the IntelByteBuffer
     */
	IntelByteBuffer toIntelByteBuffer() {
		// Set the CompUnicode string lengths.
		int displayNodeNameLength = IntelByteBuffer.GetCompUnicodeLength(getDisplayName());
		int programmaticNameLength = IntelByteBuffer.GetCompUnicodeLength(getProgrammaticName());

		// Example: with names encoding to 10 and 14 bytes, the buffer is 21 + 10 + 14 = 45 bytes.
		int iSize = BUFFER_FIXED_LEN  // Fixed length of buffer.
		  + programmaticNameLength    // Length of ID string
		  + displayNodeNameLength;    // Length of Display name string
	
		IntelByteBuffer buf = new IntelByteBuffer(iSize);
		// The length counts the whole buffer, including this 4-byte field itself.
		buf.WriteULONG(iSize);		// overall message length
		buf.WriteCHAR(CURRENT_BUF_VERSION);   //  version
		// locale string
		buf.WriteCompUnicode(TWGMonLocale.getStringFromLocale(getLocale()) );
		
	    // Write the flags...	
		buf.SetOffset (BUFFER_FIXED_LEN - 8 - 2);
		buf.WriteCHAR(isLeaf() ? 1 : 0);
		// The attribute type is written as one byte, so only its low 8 bits reach the buffer.
		buf.WriteCHAR(getAttributeType());
	    // Total is 2 bytes... 
		
		// Write the different offsets... 
		buf.WriteLONG(BUFFER_FIXED_LEN);
		// The programmatic name directly follows the display name, so its offset is 21 plus the
		// display name length.
		buf.WriteLONG(BUFFER_FIXED_LEN + displayNodeNameLength);
		// (Total is 8 bytes...)
		
		// Now write the strings themselves...
		buf.WriteCompUnicode(getDisplayName() );
		buf.WriteCompUnicode(getProgrammaticName() );

	 	return buf;
	}  
	
	
	/**
	 * Write the object to a descriptive string.
	 *
	 * @return a string description of the object
	 */
	public String toString() {
		return Strings.forToString(this ,
		"Display node name: " + displayNodeName +
		" Programmatic name: " + programmaticNodeName +
		" Node type: " + myNodeType +
		" Attribute type: " + myMonitorType +		
		" Locale: " + myLocale);
	}	
}
