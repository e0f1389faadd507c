package com.syrerio.twg.cim;

import com.ibm.sysmgt.cim.cimfac.CIMClientFactory;
import com.ibm.sysmgt.cim.cimfac.CIMOMHandle;
import com.sun.wbem.cim.CIMException;
import com.sun.wbem.cim.CIMNameSpace;
import com.sun.wbem.cim.CIMObjectPath;
import com.sun.wbem.security.LocalPasswordCredential;
import com.sun.wbem.security.LocalUserPrincipal;
import com.sun.wbem.security.UserPrincipal;
import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.log.TWGRas;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
*
* Class implementation for testing if a target CIM namespace supports a particular class.
*
* @see com.syrerio.twg.cim.CIMClassChecker2
*/
public final class CIMClassChecker2Impl implements com.syrerio.twg.cim.CIMClassChecker2 {


        /** the CIM client handle - represents a connection to a remote CIMOM */
        private CIMOMHandle client = null;

        // The user under which TWGAdmin runs - in the event the TWGAdmin
        // installation uses an account name other than the default local
        // system account
        private static String   cimUser               = TWGEnvironment.getRunAsUser();

        /** a File object that represents the most up to date configuration file for the local CIMOM */
        private static File     cimomConfigFile       = null;
        /** the timestamp compared against the modification time of the local CIMOM config file */
        private static long     cimomConfigLastUpdated = Long.MIN_VALUE;

        /**
         * Only this key is read from the config file; any other property in it is ignored.
         */
        private static String   cimomPortPropertyName  = "httpPort";
        private static String   cimomPortDefaultValue  = "5988";



        // initialize static members
        static {

            // Resolved once at class load, so a change of root directory after loading is not
            // picked up.
            cimomConfigFile   = new File(new File(TWGEnvironment.getRootDirectory(), "cimom"),
                                          "cimserver_current.conf");
        }


        /**
         * The connection is opened here, so a constructed instance already holds a live client
         * that close() must release.
         */
        public CIMClassChecker2Impl (String nameSpace) throws Exception {

            if (TWGRas.isTraceCIM) {

                TWGRas.entry(67108864L,
                             "CIMClassChecker2Impl.<init>: nameSpace = " + nameSpace);

            }

            StringBuffer cimInfo = new StringBuffer();

            // Always the loopback address: this checker only reaches the CIMOM on the local host,
            // whatever the namespace names.
            cimInfo.append("127.0.0.1:");
            cimInfo.append(CIMClassChecker2Impl.getLocalCimomPort());

            CIMNameSpace ns = new CIMNameSpace(cimInfo.toString(), nameSpace);

            Principal user;
            // An empty run-as user counts as unset and falls back to the local user principal.
            if (cimUser != null && cimUser.length() > 0) {
                user = new UserPrincipal(cimUser);
            }
            else {
                user = (Principal)new LocalUserPrincipal();
            }

            LocalPasswordCredential lpc = new LocalPasswordCredential();

            if (TWGRas.isTraceCIM && TWGRas.isTraceHigh) {

                TWGRas.debugH(67108864L,
                              "CIMClassChecker2Impl.<init>: LocalUserPrincipal = " + user.toString());

                TWGRas.debugH(67108864L,
                              "CIMClassChecker2Impl.<init>: LocalPasswordCredential = " + lpc.toString());

            }

            // The client is assigned only if getClient returns; on an exception the object is
            // never built and nothing needs closing.
            this.client = CIMClientFactory.getClient(ns, user, lpc, 16);

            if (TWGRas.isTraceCIM) TWGRas.exit(67108864L, "CIMClassChecker2Impl.<init>: nameSpace = " + nameSpace);


        }


        public boolean checkClass(String className) throws Exception {


            if (TWGRas.isTraceCIM) {

                TWGRas.entry(67108864L,
                             "CIMClassChecker2Impl.checkClass: className = " + className);

            }

            boolean rc = false;
            CIMObjectPath cimObjectPath = new CIMObjectPath(className);

            try {
                // Any non-null enumeration counts as support, even an empty one.
                Enumeration enumeration = client.enumerateClassNames(cimObjectPath, false);
                if ( enumeration != null ) rc = true;
            }
            catch (Exception e) {
                // Only CIM_ERR_FAILED is rethrown; every other CIMException and any non-CIM
                // exception is swallowed and reported as false.
                if (e instanceof CIMException) {
                    CIMException ce = (CIMException) e ;
                    if ("CIM_ERR_FAILED".equals(ce.getID()) ) {
                        throw new Exception("CIM_ERR_FAILED", ce);
                    }
                }
            }

            if (TWGRas.isTraceCIM) {

                TWGRas.exit(67108864L,
                            "CIMClassChecker2Impl.checkClass: rc = " + rc);

            }

            return rc;

        }

        public void close() throws Exception {
            // Throws NullPointerException if called twice only when client was never set; calling
            // it again reuses the same handle.
            client.close();
        }

        /**
	 * Returns the configured port on which the local CIMOM is servicing requests.
	 *
	 * @return the String port on which the CIM Server is servicing client requests.
	 */
	public static final String getLocalCimomPort() {

            if (TWGRas.isTraceCIM) {

                TWGRas.debugH(67108864L,
                              "CIMClassChecker2Impl.getLocalCimPort local CIMOM config file " + cimomConfigFile.getAbsolutePath());

            }


            // The default is returned whenever the file is missing, unreadable or lacks the
            // property.
            String port = cimomPortDefaultValue;
            /*
              we examine the CIMOM config file and we set the port value based on the
              value read from the httpPort property. the CIMOM config file must exist
              on the local system for this code to work. If the configuration file exists,
              an InputStream is opened on the file and the Properties are read from it.
              If the config file does not exist, or if an exception occurrs when reading
              the file properties, the value of the port default value (5988) is used.
            */
            long modified = cimomConfigFile.lastModified();
                // cimomConfigLastUpdated starts at Long.MIN_VALUE, so the first call always reads
                // the file.
                if ( modified > cimomConfigLastUpdated) {

                    if (TWGRas.isTraceCIM) {

                        TWGRas.debugH(67108864L,
                                  "CIMClassChecker2Impl.getLocalCimPort Modified date for " + cimomConfigFile + " is now " + new Date(modified).toString() );

                    }

                    // This overwrites the local copy, not the static field, so the stored
                    // timestamp never advances and the file is read on every call.
                    modified = cimomConfigLastUpdated;

                    FileInputStream fip = null;
                    try {
                        if (cimomConfigFile.exists()) {

                            Properties p = new Properties();
                            // If load throws, fip is not closed here; the catch only traces the
                            // error.
                            fip = new FileInputStream(cimomConfigFile);
                            p.load(fip);
                            port = p.getProperty(cimomPortPropertyName, cimomPortDefaultValue);
                            fip.close();
                        }
                    }
                    catch (IOException e) {
                        if (TWGRas.isTraceCIM) TWGRas.debugH(67108864L, e.toString());
                    }
                }

            if (TWGRas.isTraceCIM) {

                TWGRas.debugH(67108864L,
                              "CIMClassChecker2Impl.getLocalCimPort CIMOM port is " + port);

            }

            return port;

        }// getLocalCimomPort()


}
