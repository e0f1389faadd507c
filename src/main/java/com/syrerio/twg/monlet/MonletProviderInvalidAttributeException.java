package com.syrerio.twg.monlet;

/**
 * <code>MonletProviderInvalidAttributeException</code> is used by the Monlet
 * adapter when an attribute provider can't handle a request because of problems
 * with the specified attribute.
 */
public class MonletProviderInvalidAttributeException extends MonletProviderException
{
    /**
     * Subclass of MonletProviderException, so a catch of the parent also catches this one.
     */
    public MonletProviderInvalidAttributeException() { }
    public MonletProviderInvalidAttributeException(String message) { super(message); }
    public MonletProviderInvalidAttributeException(String message, Throwable cause) { super(message, cause); }
    public MonletProviderInvalidAttributeException(Throwable cause) { super(cause); }
}
