package com.syrerio.twg.monlet;

/**
 * Raised for handle errors; none of these constructors sets a return code, so getRC() returns 0
 * unless setRC() is called.
 */
public class MonletInvalidHandleException extends MonletException {

    /** 
     * Creates new <code>MonletInvalidHandleException</code>
     */
    public MonletInvalidHandleException() {
        super();
    }

    /** 
     * Create new <code>MonletInvalidHandleException</code> with a given error message.
     * 
     * @param msg the detail message
     */
    public MonletInvalidHandleException(String msg) {
        super(msg);
    }
    
    /**
     * Construct the Exception with a given Throwable as the root cause.
     */
    public MonletInvalidHandleException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }
    
    /**
     * Construct the Exception with a given Throwable as the root cause.
     */
    public MonletInvalidHandleException(Throwable rootCause) {
        super(rootCause);
    }
    
}
