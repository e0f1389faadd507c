package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.BadServiceNodeImplException;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.libs.UserIDSecurity;
import com.syrerio.twg.log.TWGRas;
import com.syrerio.twg.procman.ProcManCrypt;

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

    /**
     * Access request. Parm 0: the credentials "userid:password" in UTF-8, encrypted as
     * ProcManCrypt does (a UNIX user id holds no ':'). Answers 0 when they are a valid
     * operating system user and password, else 1340.
     */
    public static final int COMMAND_REQUEST_ACCESS = 772;
    public static final int RETURN_CODE_ACCESS_DENIED = 1340;

    public boolean CommandReceived(Command cmd)
    {
        if (cmd.CommandCode() != COMMAND_REQUEST_ACCESS)
            return super.CommandReceived(cmd);
        cmd.SetReturnCode(RETURN_CODE_ACCESS_DENIED);
        String credentials = IntelByteBuffer.ReadUTF8(ProcManCrypt.decrypt(cmd.InputParm(0)), 0);
        int sep = credentials.indexOf(':');
        if (sep < 0)
            return true;
        String user = credentials.substring(0, sep);
        String password = credentials.substring(sep + 1);
        try
        {
            if (UserIDSecurity.validateUserIDPassword(user, password) == 3)
                cmd.SetReturnCode(0L);
        }
        catch (Exception e)
        {
            TWGRas.error(64L, "TWGSecMgrServiceNode: access refused: " + e.getMessage());
        }
        return true;
    }
}
