// Stand-in for the LocalUserPrincipal class of Sun's WBEM client API (not served on Maven
// Central): the user of this process, for local authentication without a password.
package com.sun.wbem.security;

import java.security.Principal;

public class LocalUserPrincipal implements Principal {

    public String getName() {
        return System.getProperty("user.name");
    }

    public String toString() {
        return getName();
    }
}
