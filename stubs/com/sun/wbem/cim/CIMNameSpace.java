// Stand-in for the CIMNameSpace class of Sun's WBEM client API (not served on Maven Central):
// only the members CIMClassChecker2Impl and the stand-in client call. It names the object
// manager's "host:port" and the CIM namespace in it.
package com.sun.wbem.cim;

public class CIMNameSpace {

    private final String host;
    private final String nameSpace;

    public CIMNameSpace(String host, String nameSpace) {
        this.host = host;
        this.nameSpace = nameSpace;
    }

    public String getHost() {
        return host;
    }

    public String getNameSpace() {
        return nameSpace;
    }
}
