package com.syrerio.twg.monlet;

/**
 * Defintions used to access the Monitoring capabilities defined in TWG Monitoring API.<br>
 * Use of the constants as values in Maps requires the use of new Integer(i) and new Byte(b).
 */
public interface MonitorConstants {
    //	Following are TWG Monitoring command codes for independent commands
    int   TWG_NC_GET_MON_ATTR_NODE_LIST =   256;  //Return node list for current recursive level
    /**
     * Independent command codes run 256 to 271; 262 and 270 are not defined here.
     */
    int   TWG_NC_GET_MONITOR_HANDLE =   257;  //Return a monitor handle
    int   TWG_NC_RELEASE_MONITOR_HANDLE  =  258;  //Release a monitor handle
    int   TWG_NC_GET_MON_ATTR_METADATA  =  259;  //Retrieve attribute metadata of one or more monitoradapters
    int   TWG_NC_GET_MON_ATTR_DATA  =  260;  //Retrieve attribute data of one or more monitor handles
    int   TWG_NC_SET_THRESHOLD =   261;  //Set a new threshold
    int   TWG_NC_GET_THRESHOLD_IDS =   263;  //Get a list of thresholds for a particular node
    int   TWG_NC_DELETE_THRESHOLD_ID  =  264;  //Delete a threshold, based on unique threshold ID
    int   TWG_NC_START_RECORDING =   265;  //Start recording for a set of monitor handles
    int   TWG_NC_STOP_RECORDING =   266;  //Stop recording for a set of monitor handles
    int   TWG_NC_GET_RECORDED_DATA =   267;  //Retrieve a set of recorded data, based on start/stop date/time values
    int   TWG_NC_GET_CLIENT_INFO   =  268;  //Retrieve client information, similar to GET_MON_ATTR_METADATA for a node.
    int   TWG_NC_INDEPENDENT_CMD =   269;  //Perform independent command
    int   TWG_NC_GET_DEFAULT_THRESHOLDS  =  271;  //Retrieve defined default thresholds for this subnode
//	Following are TWG Monitoring command codes for server callback commands
    int   TWG_NC_INDEP_THRESHOLD_EVENT   =  0x000001FD;  //Server callback for Independent Thresholds
    int   TWG_NC_NF_THRESHOLD_EVENT   =   0x000001FE;  //Server callback for default thresholds
    int   TWG_NC_THRESHOLD_EVENT =   0x000001FF;  //Server callback for thresholds
// Return codes
    int   RC_OK   =   0;    //No error occurred
    int   RC_INVALID_CMD   =   1;    //Invalid command code
    int   RC_INVALID_PARMS   =   2;    //Invalid Parm data
    int   RC_INVALID_INPUT   =   3;    //Invalid data in Input field
    int   RC_INVALID_VERSION  =   4;    //Invalid version number
    int   RC_MEMORY_FAILURE   =   5;    //Memory failure
    int   RC_INVALID_OUTPUT   =   6;    //Invalid data in Output field
    int   RC_INVALID_PATH   =   7;    //Invalid path
    int   RC_INVALID_HANDLE   =   8;    //Invalid handle
    int   RC_INVALID_DATA   =   9;    //Invalid data passed
    int   RC_INVALID_TYPE   =   10;    //Invalid node type
    int   RC_INVALID_TRANSPORT =   11;    //Invalid transport
    int   RC_NODE_UNAVAILABLE   =   12;    //Node unavailable
    int   RC_INVALID_ID   =   13;    //Invalid monitor ID specified
// Data flags for RawValueAndType field
    int   RAW_VALUE_ONLY_DATA_FLAG =   0x01000000;  //Only a raw value is available
    int   FORMATTED_STRING_ONLY_DATA_FLAG=0x02000000;  //Only a formatted sting value is available
    /**
     * Both-data is the OR of the two single flags: 0x01000000 | 0x02000000.
     */
    int   BOTH_VALUE_AND_STRING_DATA_FLAG=0x03000000;  //Both raw value and formatted string data is available
// Data type for RawValueAndType field
    byte  INVALID_THRESHOLD   =   0;    //No threshold is defined
    byte  NUMERIC_THRESHOLD   =   1;    //A numeric threshold is defined (which includes the percentile and counter types)
    byte  STRING_THRESHOLD   =   2;    //A string threshold is defined
// Other defines	
    int   INVALID_HANDLE   =   (-1);    //An invalid monitor handle
    int   NO_DATA_VALUE_AVAILABLE = 0x00000000;  //Neither a raw value nor a formatted string value is available
    int   DOUBLE_VALUE_AVAILABLE =   0x01000000;  //Only a raw value is available
    int   STRING_VALUE_AVAILABLE =   0x02000000;  //Only a formatted sting value is available
    /**
     * Same bit values as the RawValueAndType data flags above.
     */
    int   BOTH_VALUE_AVAILABLE =   0x03000000;  //Both raw value and formatted string data is available
// Data types for indicated data types	
    int   INVALID_NODEDATA =  0x00000000;  // Invalid data type
    /**
     * Data types are bit values, 1, 2, 8 and 16, so they can be tested with a mask.
     */
    int   DOUBLE_NODEDATA =  0x00000001;  // Double/long/numeric Data Type
    int   STRING_NODEDATA =  0x00000002;  // String Data Type
    int   ENUMERATED_NODEDATA =  0x00000008;  // Enumerated Data Type, raw data is stored as a double
    int   COUNTER_NODEDATA =  0x00000010;  // Counter Data Type, raw data is stored as a double 
// State threshold Flags  
    byte  INVALID_STATE_THRESHOLD=    0x00;
    byte  HIGH_ERROR_THRESHOLD=       0x01;   //High Error
    byte  LOW_ERROR_THRESHOLD =       0x02;   //Low Error
    /**
     * Error is high error OR low error, 0x01 | 0x02.
     */
    byte  ERROR_THRESHOLD =           0x03;   //Error, corresponds to high error or low error state
    byte  HIGH_WARNING_THRESHOLD=     0x04;   //High Warning
    byte  LOW_WARNING_THRESHOLD =     0x08;   //Low Warning
    /**
     * Warning is high warning OR low warning, 0x04 | 0x08.
     */
    byte  WARNING_THRESHOLD =         0x0C;   //Warning, corresponds to high warning or low warning state
    byte  NORMAL_STATE_THRESHOLD =    0x10;   //Normal
    byte  CHANGED_THRESHOLD =         0x20;   // any state changed
    /**
     * The state values are separate bits, so they can be combined in one flags byte.
     */
    byte  QUEUED_THRESHOLD =          0x40;   // collect range of thresholds in one notification
}
