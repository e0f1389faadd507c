package com.syrerio.twg.evtsub.agent;

import com.syrerio.twg.libs.BadServiceNodeImplException;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.log.TWGRas;

/**
 * TWG Event Subagent service node.
 */


public class TWGEventSubagentServiceNode extends ServiceNode
{
     public static final String CLASS_NAME = "com.syrerio.twg.evtsub.agent.TWGEventSubagentServiceNode";

     /**
      * Name used to register with the management server
      */

     public static final String SERVICE_NODE_NAME = "TWGEventSubagent";

     /**
      * Return code used to indicate that the command was invalid
      */

     public static final int RETURN_CODE_INVALID_COMMAND = 1;

     /**
      * Command code used to notify the agent that the list of servers it should talk to has changed
      */

     public static final int COMMAND_NOTIFY_SERVER_CHANGE = 0x1001;

     /**
      * Command code used to notify the agent that the subscription list has changed
      */

     public static final int COMMAND_NOTIFY_SUBSCRIPTION_CHANGE = 0x1002;

     /**
      * Construct the agent service node
      *
      * @exception BadServiceNodeImplException
      * @exception ServiceNodeException
      */

     public TWGEventSubagentServiceNode() throws BadServiceNodeImplException, ServiceNodeException
     {
          super(SERVICE_NODE_NAME);
     }

     /**
      * To process command calls - Command objects received.
      *
      * @param cmd
      * The command object received.
      *
      * @return true if the command was processed, or false otherwise.
      */
     public boolean CommandReceived(Command cmd)
     {
          // The return code is reset first so that every handled branch reports success unless the
          // subagent changes it.
          cmd.SetReturnCode(0L);

          switch((int) cmd.CommandCode())
          {
          // Case labels must be compile-time constants, so these codes stay static final ints.
          case SendEventCommand.COMMAND_CODE     :
               TWGEventSubagent.sendEvent(cmd);
               break;

          case COMMAND_NOTIFY_SERVER_CHANGE      :
               // The false flag is passed on unchanged for both notifications; its meaning is
               // decided in TWGEventSubagent.
               TWGEventSubagent.setServers(cmd, false);
               break;

          case COMMAND_NOTIFY_SUBSCRIPTION_CHANGE:
               TWGEventSubagent.setSubscriptions(cmd, false);
               break;

          default:
               if ( TWGRas.isTraceALERTS )
                    TWGRas.debug(128L, "TWGEventSubagentServiceNode: invalid command code = " + cmd.CommandCode());

               // Unknown codes are answered with RETURN_CODE_INVALID_COMMAND, which
               // SendEventCommand also exposes as RETURN_CODE_ERROR.
               cmd.SetReturnCode(RETURN_CODE_INVALID_COMMAND);
               break;
          }

          // Always true, even for an unknown code; the failure is reported only through the return
          // code.
          return true;
     }
}
