package com.syrerio.twg.alertmgr;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeClosedException;
import com.syrerio.twg.log.TWGRas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * Sends events to the event service of the servers. An event is kept in the queue file until
 * its server has taken it or its life span has ended, and is sent again every RETRY_INTERVAL
 * ms, also after a restart.
 *
 * The queue file is a properties file: for event n, event.n.destination, event.n.expires (ms
 * since 1970) and event.n.data (the event bytes in hex).
 */
public class TWGEventForwarder implements Runnable
{
  /**
    * Name of the event service of a server
    */
  public static final String EVENT_SERVICE_NAME="TWGEventServer"; //$NON-NLS-1$

  /**
    * Command that takes an event to the event service. Parm: the event (TWGBaseEvent form).
    */
  public static final int COMMAND_EVENT=0x0210;

  /**
    * Protocol of a destination given as an IP address or host name
    */
  public static final String PROTOCOL="IP"; //$NON-NLS-1$

  /**
    * Time between delivery attempts, in ms
    */
  public static final int RETRY_INTERVAL=30000;

  /**
    * Time-out of one delivery, in ms
    */
  private static final int SEND_TIMEOUT=30000;

  private ServiceNode node;
  private File queueFile;

  /**
    * Events not yet delivered
    */
  private Vector queue=new Vector();

  /**
    * Set when an event is queued while the sender is busy
    */
  private boolean newEvents=false;

  /**
    * Thread that delivers the queued events; null when there are none
    */
  private Thread sender=null;

  /**
    * @param node service node the events are sent from
    * @param dataDir directory of the queue file
    * @param queueFileName name of the queue file
    */
  public TWGEventForwarder(ServiceNode node, String dataDir, String queueFileName)
  {
    this.node=node;
    queueFile=new File(dataDir, queueFileName);
    load();
    if (queue.size()>0)
      startSender();
  }

  /**
    * Queue a copy of the event for the destination
    *
    * @param event the event
    * @param destination IP address, host name or PROTOCOL::ADDRESS of the server; "" for the
    *                    server of this system
    * @param lifeSpan minutes to keep trying
    */
  public void forwardEvent(TWGBaseEvent event, String destination, int lifeSpan)
  {
    QueuedEvent qe=new QueuedEvent();
    qe.destination=destination;
    qe.expires=System.currentTimeMillis()+lifeSpan*60000L;
    qe.data=event.toIntelByteBuffer().GetBuffer();
    synchronized (this)
    {
      queue.addElement(qe);
      save();
      newEvents=true;
      if (sender==null)
        startSender();
      else
        notifyAll();
    }
  }

  private void startSender()
  {
    sender=new Thread(this, "TWGEventForwarder "+queueFile.getName());
    sender.setDaemon(true);
    sender.start();
  }

  /**
    * Deliver the queued events until there are none left or the node is closed
    */
  public void run()
  {
    while (true)
    {
      Object [] events;
      synchronized (this)
      {
        events=queue.toArray();
        newEvents=false;
      }
      boolean changed=false;
      for (int i=0; i<events.length; i++)
      {
        QueuedEvent qe=(QueuedEvent)events[i];
        boolean delivered=false;
        try
        {
          if (System.currentTimeMillis()<qe.expires)
            delivered=deliver(qe);
        }
        catch (ServiceNodeClosedException e)
        {
          synchronized (this)
          {
            sender=null;
          }
          return;
        }
        if (delivered || System.currentTimeMillis()>=qe.expires)
        {
          if (!delivered)
            TWGRas.error(128L, "TWGEventForwarder: event to '"+qe.destination+"' dropped, life span ended");
          synchronized (this)
          {
            queue.removeElement(qe);
          }
          changed=true;
        }
      }
      synchronized (this)
      {
        if (changed)
          save();
        if (queue.size()==0)
        {
          sender=null;
          return;
        }
        // Wait for the next attempt; stop when the node is closed (the queue file keeps the events)
        try
        {
          for (int t=0; t<RETRY_INTERVAL && !newEvents && !node.IsClosed(); t+=1000)
            wait(1000);
        }
        catch (InterruptedException e)
        {
        }
        if (node.IsClosed())
        {
          sender=null;
          return;
        }
      }
    }
  }

  /**
    * Send one event to the event service of its destination
    *
    * @return true if the event service took it
    */
  private boolean deliver(QueuedEvent qe) throws ServiceNodeClosedException
  {
    String address=EVENT_SERVICE_NAME;
    if (qe.destination.indexOf("::")>=0) //$NON-NLS-1$
      address=qe.destination+"::"+EVENT_SERVICE_NAME; //$NON-NLS-1$
    else if (qe.destination.length()>0)
      address=PROTOCOL+"::"+qe.destination+"::"+EVENT_SERVICE_NAME; //$NON-NLS-1$ //$NON-NLS-2$

    Command cmd=new Command(COMMAND_EVENT);
    cmd.SetDestinationAddress(address);
    cmd.AttachInputParm(qe.data);
    cmd.SetTimeOut(SEND_TIMEOUT);
    boolean sent=false;
    try
    {
      sent=node.SendCommand(cmd);
    }
    catch (ServiceNodeClosedException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      TWGRas.error(128L, "TWGEventForwarder: event not sent to "+address, e);
    }
    if (TWGRas.isTraceALERTS)
      TWGRas.debug(128L, "TWGEventForwarder: event to "+address+" sent="+sent+" rc="+Long.toHexString(cmd.ReturnCode()));
    return sent && cmd.ReturnCode()==0L;
  }

  /**
    * Read the queue file
    */
  private void load()
  {
    if (!queueFile.exists())
      return;
    Properties props=new Properties();
    try
    {
      GpUtil.loadProperties(props, queueFile);
    }
    catch (IOException e)
    {
      TWGRas.error(128L, "TWGEventForwarder: error reading "+queueFile.getAbsolutePath(), e);
      return;
    }
    int n=props.size();
    for (int seq=1; seq<=n; seq++)
    {
      String data=(String)props.remove("event."+seq+".data"); //$NON-NLS-1$ //$NON-NLS-2$
      String destination=(String)props.remove("event."+seq+".destination"); //$NON-NLS-1$ //$NON-NLS-2$
      String expires=(String)props.remove("event."+seq+".expires"); //$NON-NLS-1$ //$NON-NLS-2$
      if (data==null || destination==null || expires==null)
        continue;
      QueuedEvent qe=new QueuedEvent();
      qe.destination=destination;
      qe.expires=Long.parseLong(expires);
      qe.data=new byte[data.length()/2];
      for (int i=0; i<qe.data.length; i++)
        qe.data[i]=(byte)Integer.parseInt(data.substring(2*i, 2*i+2), 16);
      queue.addElement(qe);
    }
  }

  /**
    * Write the queue file
    */
  private void save()
  {
    Properties props=new Properties();
    for (int i=0; i<queue.size(); i++)
    {
      QueuedEvent qe=(QueuedEvent)queue.elementAt(i);
      props.put("event."+(i+1)+".destination", qe.destination); //$NON-NLS-1$ //$NON-NLS-2$
      props.put("event."+(i+1)+".expires", Long.toString(qe.expires)); //$NON-NLS-1$ //$NON-NLS-2$
      props.put("event."+(i+1)+".data", IntelByteBuffer.BytesToString(qe.data)); //$NON-NLS-1$ //$NON-NLS-2$
    }
    try
    {
      FileOutputStream fos=new FileOutputStream(queueFile);
      try
      {
        props.store(fos, " Events queued for delivery"); //$NON-NLS-1$
      }
      finally
      {
        fos.close();
      }
    }
    catch (IOException e)
    {
      TWGRas.error(128L, "TWGEventForwarder: error writing "+queueFile.getAbsolutePath(), e);
    }
  }

  private static class QueuedEvent
  {
    String destination;
    long expires;
    byte [] data;
  }
}
