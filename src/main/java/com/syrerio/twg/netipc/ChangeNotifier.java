package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.QueueBatch;
import com.syrerio.twg.libs.QueueElement;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.log.TWGRas;

/**
 * Sends the change notifications of SvcMgr and DistConfigMgr one at a time, each after the
 * reply to the one before, so that subscribers apply the changes in the order they were made.
 */
class ChangeNotifier implements QueueElement
{
  private static final int NOTIFY_TIMEOUT=30000;

  private static QueueBatch queue=new QueueBatch("ChangeNotifier", 1, true, 15000); //$NON-NLS-1$

  private ServiceNode node;
  private Command cmd;

  private ChangeNotifier(ServiceNode node, Command cmd)
  {
    this.node=node;
    this.cmd=cmd;
  }

  static void send(ServiceNode node, Command cmd)
  {
    cmd.SetTimeOut(NOTIFY_TIMEOUT);
    queue.enqueue(new ChangeNotifier(node, cmd));
  }

  public void process(int type)
  {
    try
    {
      if (!node.SendCommand(cmd))
        TWGRas.error(64L, "ChangeNotifier: not delivered: "+cmd);
    }
    catch (Exception e)
    {
      TWGRas.error(64L, "ChangeNotifier: not sent: "+cmd, e);
    }
  }
}
