package com.syrerio.twg.netipc;

/**
 * Ends a subscription made with DistConfigMgrSubscribeCmd (same record type and code).
 */
public class DistConfigMgrUnsubscribeCmd extends DistConfigMgrSubscribeCmd
{
  public DistConfigMgrUnsubscribeCmd(String recordType, int notifyCode)
  {
    super(DistConfigMgrServiceNode.COMMAND_UNSUBSCRIBE, recordType, notifyCode);
  }
}
