package com.syrerio.twg.agent;

import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.log.TWGRas;

import java.util.Vector;

/**
 * The agent: sets up the environment, creates the local IPC services, starts every agent
 * extension of type TWGExt (extensions/*.TWGExt) and runs until it is stopped, by SIGTERM or
 * by the service manager's stop service.
 */
public class TWGAgent
{
  /**
    * Type of the agent extensions the agent starts
    */
  public static final String EXTENSION_TYPE="TWGExt"; //$NON-NLS-1$

  /**
    * Local services created at start, in order; each class registers its service node
    */
  private static final String [] LOCAL_SERVICES={
    "com.syrerio.twg.netipc.TWGSvcMgrServiceNode", //$NON-NLS-1$
    "com.syrerio.twg.netipc.DistConfigMgrServiceNode", //$NON-NLS-1$
    "com.syrerio.twg.netipc.TWGSecMgrServiceNode", //$NON-NLS-1$
    "com.syrerio.twg.netipc.TWGNetMgrServiceNode", //$NON-NLS-1$
  };

  /**
    * Time to wait for the extensions to start, in ms
    */
  private static final long EXTENSION_START_TIMEOUT=120000L;

  /**
    * Local service nodes created by start
    */
  private static Vector services=new Vector();

  private static boolean started=false;

  private static Object stopLock=new Object();
  private static boolean stopRequested=false;

  private TWGAgent()
  {
  }

  /**
    * Start the agent: local services, then the extensions
    */
  public static synchronized void start() throws TWGAgentException
  {
    if (started)
      return;
    TWGRas.initialize();
    TWGRas.debug(1L, "TWGAgent.start(): root "+TWGEnvironment.getRootDirectory()+", data "+TWGEnvironment.getDataDirectory());
    started=true;
    synchronized (stopLock)
    {
      stopRequested=false;
    }
    for (int i=0; i<LOCAL_SERVICES.length; i++)
    {
      try
      {
        services.addElement((ServiceNode)Class.forName(LOCAL_SERVICES[i]).newInstance());
      }
      catch (Exception e)
      {
        TWGRas.error(1L, "TWGAgent.start(): service "+LOCAL_SERVICES[i]+" not started", e);
        stop();
        throw new TWGAgentException("Service "+LOCAL_SERVICES[i]+" not started: "+e);
      }
    }
    try
    {
      TWGAgentExtensionRunner.initAllType(EXTENSION_TYPE, null);
      TWGAgentExtensionRunner.waitAllType(EXTENSION_TYPE, EXTENSION_START_TIMEOUT);
    }
    catch (TWGAgentExtensionException e)
    {
      TWGRas.error(1L, "TWGAgent.start(): extensions", e);
    }
  }

  /**
    * Stop the agent: terminate the extensions, close the local services
    */
  public static synchronized void stop()
  {
    if (!started)
      return;
    started=false;
    try
    {
      TWGAgentExtensionRunner.termAllType(EXTENSION_TYPE);
    }
    catch (TWGAgentExtensionException e)
    {
      TWGRas.error(1L, "TWGAgent.stop(): extensions", e);
    }
    for (int i=services.size()-1; i>=0; i--)
    {
      try
      {
        ((ServiceNode)services.elementAt(i)).Close();
      }
      catch (Exception e)
      {
        TWGRas.error(1L, "TWGAgent.stop(): service", e);
      }
    }
    services.removeAllElements();
    TWGRas.debug(1L, "TWGAgent.stop(): stopped");
  }

  /**
    * Ask main to stop the agent (the service manager's stop service)
    */
  public static void requestStop()
  {
    synchronized (stopLock)
    {
      stopRequested=true;
      stopLock.notifyAll();
    }
  }

  public static void main(String [] args)
  {
    Runtime.getRuntime().addShutdownHook(new Thread("TWGAgent shutdown") //$NON-NLS-1$
    {
      public void run()
      {
        TWGAgent.stop();
      }
    });
    try
    {
      start();
    }
    catch (TWGAgentException e)
    {
      System.exit(1);
    }
    synchronized (stopLock)
    {
      while (!stopRequested)
      {
        try
        {
          stopLock.wait();
        }
        catch (InterruptedException e)
        {
          break;
        }
      }
    }
    System.exit(0);
  }
}
