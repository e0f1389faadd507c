package com.syrerio.twg.log;

import com.syrerio.twg.libs.Command;

import java.util.Vector;

/**
 * Gives the agent's audit log and names who is behind a command. A received command's
 * DestinationAddress() names its sender: PROTOCOL::HOST::SERVICE for another system, SERVICE for
 * this one.
 */
public class TWGAuditManager
{
   private static TWGAuditLog auditLog = new TWGAuditLog();

   public static TWGAuditLog getAuditLog()
   {
      return auditLog;
   }

   /**
    * Element 0: the requesting service, element 1: the host it runs on.
    */
   public static Vector getUserHostname(Command cmd)
   {
      String addr = cmd.DestinationAddress();
      Vector info = new Vector(2);
      info.add(addr.substring(addr.lastIndexOf("::") < 0 ? 0 : addr.lastIndexOf("::") + 2));
      info.add(getAgentString(addr));
      return info;
   }

   /**
    * The host of an IPC path, "localhost" for a service of this system.
    */
   public static String getAgentString(String ipcPath)
   {
      String[] parts = ipcPath.split("::");
      return (parts.length < 3) ? "localhost" : parts[1];
   }
}
