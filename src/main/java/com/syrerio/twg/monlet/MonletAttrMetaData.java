/*
 * Holds display metadata for one monitored attribute: a data type code, a units label, a format
 * string, a units enumeration value and an enumerated flag. Each can be set after construction and
 * read back through its getter. The type is stored as a byte, so int codes such as NODEDATA_DOUBLE
 * are narrowed whenever they are set.
 */
package com.syrerio.twg.monlet;

public class MonletAttrMetaData {
    
    public static final int NODEDATA_DOUBLE = 1;
    public static final int NODEDATA_STRING = 2;

    private byte version;

    private byte dataType;
    private String unitsLabel;
    private String formatStr;
    private int unitsEnum;
    private boolean enumerated;

    /**
     * Defaults to the string type with an empty label and format, while enumerated stays false.
     */
    public MonletAttrMetaData () {
    	unitsLabel = "";
    	formatStr= "";
    	unitsEnum = 0;
        this.dataType = NODEDATA_STRING;
    }
    
    public MonletAttrMetaData (
    		int setDataType,
    		String unitsLabel,
    		String formatStr,
    		int unitsEnum,
    		boolean enumerated) {
        
    	// The cast keeps only the low byte, so passing 300 makes getDataType return 44.
    	this.dataType = (byte) setDataType;
    	this.unitsLabel = unitsLabel;
    	this.formatStr = formatStr;
    	this.unitsEnum = unitsEnum;
    	this.enumerated = enumerated;
    }

    public void setDataType(int setDataType) {
    	dataType = (byte) setDataType;
    }
    public void setUnitsLabel(String unitsLabel) {
    	this.unitsLabel = unitsLabel;
    }
    public void setFormatStr (String formatStr) {
    	this.formatStr = formatStr;
    }
    public void setUnitsEnum (int unitsEnum) {
    	this.unitsEnum = unitsEnum;
    }
    public void setEnumerated (boolean val) {
    	enumerated = val;
    }
    public int getDataType() {
    	return dataType;
    }
    public String getUnitsLabel () {
    	return unitsLabel;
    }
    public String getFormatStr () {
    	return formatStr;
    }
    public int getUnitsEnum () {
    	return unitsEnum;
    }
    public boolean isEnumerated () {
    	return enumerated;
    }
}
