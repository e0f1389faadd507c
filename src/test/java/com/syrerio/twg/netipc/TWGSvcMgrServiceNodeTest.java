package com.syrerio.twg.netipc;

import static org.junit.Assert.*;

import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TWGSvcMgrServiceNodeTest
{
  private ServiceNode svcMgr;
  private ServiceNode client;
  private ServiceNode service;

  @Before
  public void setUp() throws Exception
  {
    svcMgr = new TWGSvcMgrServiceNode();
    client = new ServiceNode();
    service = new ServiceNode("TestService");
  }

  @After
  public void tearDown() throws Exception
  {
    service.Close();
    client.Close();
    svcMgr.Close();
  }

  private long stop(String name) throws Exception
  {
    Command cmd = new Command(TWGSvcMgrServiceNode.COMMAND_STOP_SERVICE);
    cmd.SetDestinationAddress(TWGSvcMgrServiceNode.SERVICE_NODE_NAME);
    byte[] parm = new byte[IntelByteBuffer.GetASCIIZLength(name)];
    IntelByteBuffer.WriteASCIIZ(parm, name, 0);
    cmd.AddInputParm(parm);
    assertTrue(client.SendCommand(cmd));
    return cmd.ReturnCode();
  }

  /** Stop service closes the named node; an unknown name gives 2. */
  @Test
  public void stopServiceClosesNode() throws Exception
  {
    assertEquals(TWGSvcMgrServiceNode.RETURN_CODE_OK, stop("TestService"));
    assertTrue(service.IsClosed());
    assertEquals(TWGSvcMgrServiceNode.RETURN_CODE_UNKNOWN_SERVICE, stop("TestService"));
  }
}
