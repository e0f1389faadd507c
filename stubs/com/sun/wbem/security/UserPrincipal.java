// Stand-in for the UserPrincipal class of Sun's WBEM client API (not served on Maven Central):
// a named user that a client connects as.
package com.sun.wbem.security;

import java.security.Principal;

public class UserPrincipal implements Principal {

    private final String name;

    public UserPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }
}
