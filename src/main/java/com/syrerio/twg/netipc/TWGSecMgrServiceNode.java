package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.BadServiceNodeImplException;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeException;

/**
 * The local security manager "SecMgr": access requests and the encryption
 * settings of the network IPC layer.
 * NetIPC encryption is off in this version (Part 3 brings the key exchange
 * and the ciphers): isEncryptionEnabled is false and there is no cipher.
 */
public class TWGSecMgrServiceNode extends ServiceNode
{
    public static final String SERVICE_NODE_NAME = "SecMgr";

    public TWGSecMgrServiceNode() throws BadServiceNodeImplException, ServiceNodeException
    {
        super(SERVICE_NODE_NAME);
    }

    /** Whether NetIPC traffic is encrypted: not in this version. */
    public static boolean isEncryptionEnabled()
    {
        return false;
    }

    /** The preferred symmetric cipher: none (0) while encryption is off. */
    public static int getCipher()
    {
        return 0;
    }
}
