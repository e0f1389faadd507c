// Stand-in for the CIMException class of Sun's WBEM client API (not served on Maven Central):
// the error an object manager reports, with its CIM status id such as "CIM_ERR_FAILED".
package com.sun.wbem.cim;

public class CIMException extends Exception {

    private final String id;

    public CIMException(String id, String description) {
        super(id + ": " + description);
        this.id = id;
    }

    public String getID() {
        return id;
    }
}
