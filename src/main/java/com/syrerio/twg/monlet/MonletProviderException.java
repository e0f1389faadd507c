package com.syrerio.twg.monlet;

/**
 * <code>MonletProviderException</code> is used by the Monlet adapter when
 * generic provider problems are encountered.
 */
public class MonletProviderException extends MonletException
{
    /**
     * All four constructors just delegate to MonletException, so message and cause are kept there.
     */
    public MonletProviderException() { }
    public MonletProviderException(String message) { super(message); }
    public MonletProviderException(String message, Throwable cause) { super(message, cause); }
    public MonletProviderException(Throwable cause) { super(cause); }
}
