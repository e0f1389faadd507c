// Stand-in for the CIMClientFactory of the cimfac CIM client wrapper (not served on Maven
// Central): opens a connection to the object manager at the name space's "host:port", which here
// is the stand-in object manager cimom.CIMObjectManager (stubs/cimom). The stand-in manager does
// not authenticate, so the user and credential are not sent; the option (16) is not used.
package com.ibm.sysmgt.cim.cimfac;

import com.sun.wbem.cim.CIMNameSpace;

import java.net.Socket;
import java.security.Principal;

public class CIMClientFactory {

    public static CIMOMHandle getClient(CIMNameSpace ns, Principal user, Object credential,
                                        int option) throws Exception {
        String host = ns.getHost();
        int colon = host.lastIndexOf(':');
        Socket socket = new Socket(host.substring(0, colon),
                                   Integer.parseInt(host.substring(colon + 1)));
        return new CIMOMHandle(socket, ns.getNameSpace());
    }
}
