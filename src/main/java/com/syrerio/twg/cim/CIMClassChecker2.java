package com.syrerio.twg.cim;

/**
 * Tests whether a CIM namespace of the local CIMOM supports a particular class.
 *
 * @see com.syrerio.twg.cim.CIMClassChecker2Impl
 */
public interface CIMClassChecker2 {

        /** Returns true when the CIMOM knows the class; throws on CIM_ERR_FAILED. */
        public boolean checkClass(String className) throws Exception;

        /** Releases the connection to the CIMOM. */
        public void close() throws Exception;
}
