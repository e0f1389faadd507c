package com.syrerio.twg.netipc;

/**
 * Thrown when the network IPC transport cannot send.
 */
public class TWGIPCTransportException extends Exception
{
    public TWGIPCTransportException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
