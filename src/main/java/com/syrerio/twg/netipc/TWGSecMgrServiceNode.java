package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.BadServiceNodeImplException;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeException;

/**
 * The local security manager "SecMgr": access requests and the encryption
 * settings of the network IPC layer.
 * Settings (system properties, read on each call): twg.netipc.encryption
 * (true to encrypt NetIPC traffic with the systems that do too, default
 * false), twg.netipc.cipher (the cipher of the keys made here, see
 * EncryptObject, default 4).
 */
public class TWGSecMgrServiceNode extends ServiceNode
{
    public static final String SERVICE_NODE_NAME = "SecMgr";

    public TWGSecMgrServiceNode() throws BadServiceNodeImplException, ServiceNodeException
    {
        super(SERVICE_NODE_NAME);
    }

    /** Whether NetIPC traffic is encrypted with the systems that encrypt too. */
    public static boolean isEncryptionEnabled()
    {
        return Boolean.getBoolean("twg.netipc.encryption");
    }

    /** The preferred symmetric cipher. */
    public static int getCipher()
    {
        return Integer.getInteger("twg.netipc.cipher", 4).intValue();
    }
}
