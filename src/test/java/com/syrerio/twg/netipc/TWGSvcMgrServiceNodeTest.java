package com.syrerio.twg.netipc;

import static org.junit.Assert.*;

import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TWGSvcMgrServiceNodeTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ServiceNode svcMgr;
  private ServiceNode client;
  private ServiceNode service;

  @Before
  public void setUp() throws Exception
  {
    // SvcMgr starts SoftwareDist and FileBase: their files go under a temporary root
    System.setProperty("twg.root", tmp.getRoot().getPath());
    tmp.newFolder("data");
    java.nio.file.Files.write(new java.io.File(tmp.getRoot(), "data/Registry.properties").toPath(),
      ("CurrentVersion.SwPkInst=" + tmp.getRoot() + "/\n").getBytes());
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
    System.clearProperty("twg.root");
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
