// Stand-in for the CIMObjectPath class of Sun's WBEM client API (not served on Maven Central):
// only the members CIMClassChecker2Impl and the stand-in client call. Here it names a class.
package com.sun.wbem.cim;

public class CIMObjectPath {

    private final String objectName;

    public CIMObjectPath(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectName() {
        return objectName;
    }
}
