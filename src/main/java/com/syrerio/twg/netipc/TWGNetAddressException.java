package com.syrerio.twg.netipc;

/**
 * Thrown when a network address cannot be resolved or is already in use.
 */
public class TWGNetAddressException extends Exception
{
    public TWGNetAddressException(String msg)
    {
        super(msg);
    }
}
