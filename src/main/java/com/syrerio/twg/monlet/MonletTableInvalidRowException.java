package com.syrerio.twg.monlet;

/**
 * <code>MonletTableInvalidRowException</code> is used by the Monlet adapter when
 * a table provider can't handle a request because of problems with the
 * specified row.
 */
public class MonletTableInvalidRowException extends MonletProviderException
{
    public MonletTableInvalidRowException() { }
    public MonletTableInvalidRowException(String message) { super(message); }
    public MonletTableInvalidRowException(String message, Throwable cause) { super(message, cause); }
    public MonletTableInvalidRowException(Throwable cause) { super(cause); }
}
