// Stand-in for the LocalPasswordCredential class of Sun's WBEM client API (not served on Maven
// Central): the credential of local authentication, which carries no password.
package com.sun.wbem.security;

public class LocalPasswordCredential {
}
