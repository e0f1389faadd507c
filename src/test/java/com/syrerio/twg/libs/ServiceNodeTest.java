package com.syrerio.twg.libs;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceNodeTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ServiceNode client;
  private Server server;
  private String oldRoot;

  /** Answers 7 with one output parm, or keeps the command for a postponed reply. */
  static class Server extends ServiceNode
  {
    volatile boolean postpone;
    volatile Command held;
    volatile String sender;
    final CountDownLatch received = new CountDownLatch(1);

    Server() throws Exception
    {
      super("TestServer");
    }

    public boolean CommandReceived(Command cmd)
    {
      sender = cmd.DestinationAddress();
      if (postpone)
      {
        cmd.PostponeReply();
        held = cmd;
      }
      else
      {
        cmd.AddOutputParm(cmd.InputParm(0));
        cmd.SetReturnCode(7L);
      }
      received.countDown();
      return true;
    }
  }

  /** Counts both completion call-backs. */
  static class AsyncCmd extends Command implements CommandCompleteListener
  {
    final CountDownLatch done = new CountDownLatch(2);

    AsyncCmd()
    {
      super(300L);
      SetDestinationAddress("TestServer");
      AttachInputParm(new byte[] { 5 });
      setCommandCompleteListener(this);
    }

    public void CommandComplete()
    {
      done.countDown();
    }

    public void CommandComplete(Command cmd)
    {
      assertSame(this, cmd);
      done.countDown();
    }
  }

  @Before
  public void setUp() throws Exception
  {
    oldRoot = System.getProperty("twg.root");
    System.setProperty("twg.root", tmp.getRoot().getPath());
    server = new Server();
    client = new ServiceNode("TestClient");
  }

  @After
  public void tearDown() throws Exception
  {
    server.Close();
    client.Close();
    if (oldRoot == null)
      System.clearProperty("twg.root");
    else
      System.setProperty("twg.root", oldRoot);
  }

  @Test
  public void asynchCommandCallsBackWithReplyAndReceiverSeesSender() throws Exception
  {
    AsyncCmd cmd = new AsyncCmd();
    assertTrue(client.SendAsynchCommand(cmd));
    assertTrue(cmd.done.await(5, TimeUnit.SECONDS));
    assertEquals(7L, cmd.ReturnCode());
    assertArrayEquals(new byte[] { 5 }, cmd.OutputParm(0));
    assertEquals("TestClient", server.sender);
  }

  @Test
  public void sendCommandTimesOutWithErrorCode() throws Exception
  {
    server.postpone = true;
    Command cmd = new Command(301L);
    cmd.SetDestinationAddress("TestServer");
    cmd.SetTimeOut(200);
    long t0 = System.currentTimeMillis();
    assertFalse(client.SendCommand(cmd));
    assertTrue(System.currentTimeMillis() - t0 < 3000);
    assertEquals(Command.RC_TIMED_OUT, cmd.ReturnCode());
    // the late answer reaches nobody
    assertFalse(server.SendPostponedReply(server.held));
  }

  @Test
  public void postponedReplyCompletesTheSender() throws Exception
  {
    server.postpone = true;
    AsyncCmd cmd = new AsyncCmd();
    assertTrue(client.SendAsynchCommand(cmd));
    assertTrue(server.received.await(5, TimeUnit.SECONDS));
    assertEquals(2, cmd.done.getCount());
    server.held.SetReturnCode(3L);
    assertTrue(server.SendPostponedReply(server.held));
    assertTrue(cmd.done.await(5, TimeUnit.SECONDS));
    assertEquals(3L, cmd.ReturnCode());
    assertFalse(server.SendPostponedReply(server.held));
  }

  @Test
  public void unknownServiceAndOtherProcessAreRefused() throws Exception
  {
    Command cmd = new Command(302L);
    cmd.SetDestinationAddress("NoSuchService");
    assertFalse(client.SendCommand(cmd));
    assertEquals(Command.RC_NO_SUCH_SERVICE, cmd.ReturnCode());
    cmd.SetDestinationAddress("IP::127.0.0.2::TestServer");
    assertFalse(client.SendAsynchCommand(cmd));
    assertEquals(Command.RC_NO_ROUTE, cmd.ReturnCode());
  }

  @Test
  public void periodicCallbackRunsUntilItReturnsFalse() throws Exception
  {
    final CountDownLatch calls = new CountDownLatch(3);
    final int[] count = new int[1];
    ServiceNode n = new ServiceNode("TestPeriodic")
    {
      public boolean PeriodicCallback()
      {
        count[0]++;
        calls.countDown();
        return calls.getCount() > 0;
      }
    };
    n.SetPeriodicCallback(20);
    assertTrue(calls.await(5, TimeUnit.SECONDS));
    Thread.sleep(150);
    assertEquals(3, count[0]);
    n.Close();
  }

  @Test
  public void handlerReturningFalseClosesItsNode() throws Exception
  {
    ServiceNode n = new ServiceNode("TestTerminator")
    {
      public boolean CommandReceived(Command cmd)
      {
        cmd.SetReturnCode(0L);
        return false;
      }
    };
    Command cmd = new Command(0x10ffL);
    cmd.SetDestinationAddress("TestTerminator");
    assertTrue(client.SendCommand(cmd));
    assertEquals(0L, cmd.ReturnCode());
    Thread.sleep(100);
    assertFalse(client.SendCommand(cmd));
    assertEquals(Command.RC_NO_SUCH_SERVICE, cmd.ReturnCode());
    try
    {
      n.SetPeriodicCallback(10);
      fail("closed node accepted a periodic call-back");
    }
    catch (ServiceNodeClosedException e)
    {
    }
  }
}
