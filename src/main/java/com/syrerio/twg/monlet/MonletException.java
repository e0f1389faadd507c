package com.syrerio.twg.monlet;

/**
 * Base exception for monlets, carrying an optional integer return code next to the message and
 * cause.
 */
public class MonletException extends Exception {

    /**
     * Stays 0 when a constructor without an error code is used.
     */
    private int rc;

    /** 
     * Creates new <code>MonletException</code>
     */
    public MonletException() {
        super();
    }

    /**
     * Construct the exception with a return code
     * 
     * @param errorCode the return code
     */
    public MonletException (int errorCode) {
        super();
        rc = errorCode;
    }

    /**
     * Construct the exception with a return code and message
     * 
     * @param errorCode the errorCode
     * @param msg       the detail message
     */
    public MonletException (int errorCode, String msg) {
        super(msg);
        rc = errorCode;
    }

    /**
     * Construct the exception with a return code and base Exception
     * @param errorCode the return code
     */
    public MonletException (int errorCode, Throwable baseException) {
        super(baseException);
        rc = errorCode;
    }

    /**
     * Construct the exception with a return code, message and base Exception
     * @param errorCode the return code
     */
    public MonletException (int errorCode, String msg, Throwable baseException) {
        super(msg, baseException);
        rc = errorCode;
    }

    /** 
     * Create new <code>MonletException</code> with a given error message.
     * 
     * @param msg the detail message
     */
    public MonletException(String msg) {
        // Constructors without an error code leave rc at 0, so getRC() cannot tell "no code" apart
        // from code 0.
        super(msg);
    }
    
    /**
     * Construct the Exception with a given Throwable as the root cause.
     */
    public MonletException(String msg, Throwable rootCause) {
        super(msg, rootCause);
    }
    
    /**
     * Construct the Exception with a given Throwable as the root cause.
     */
    public MonletException(Throwable rootCause) {
        super(rootCause);
    }

    /**
     * Set the return code  
     * @param errCode the return code
     */
    public void setRC(int errCode) {
        rc = errCode;
    }

    /**
     * Get the return code
     * @return the return code
     */
    public int getRC() {
        return rc;
    }
}
