package com.syrerio.twg.evtsub.agent;

import com.syrerio.twg.agent.TWGAgentException;
import com.syrerio.twg.agent.TWGAgentExtension;
import com.syrerio.twg.agent.TWGAgentExtensionException;
import com.syrerio.twg.alertmgr.TWGBaseEvent;
import com.syrerio.twg.alertmgr.TWGEventForwarder;
import com.syrerio.twg.evtsub.TWGEventDescriptor;
import com.syrerio.twg.evtsub.TWGEventPublication;
import com.syrerio.twg.evtsub.TWGEventSourceDescriptor;
import com.syrerio.twg.evtsub.TWGEventSubscription;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.CommentedProperties;
import com.syrerio.twg.libs.HashTbl;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.LongKeyTable;
import com.syrerio.twg.libs.QueueBatch;
import com.syrerio.twg.libs.QueueElement;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeClosedException;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.libs.SuffixFilenameFilter;
import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.libs.Vect;
import com.syrerio.twg.log.TWGRas;
import com.syrerio.twg.netipc.DistConfigMgrAddUpdateDelCmd;
import com.syrerio.twg.netipc.DistConfigMgrSubscribeCmd;
import com.syrerio.twg.netipc.DistConfigMgrUnsubscribeCmd;
import com.syrerio.twg.netipc.DistConfigRecord;
import com.syrerio.twg.netipc.TWGSvcMgrServiceNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
  * Encapsulates the processing that drives the event service subagent.
  * This class is implemented as an agent extension.
  */
public class TWGEventSubagent extends TWGAgentExtension
{

  /**
    * Return code OK
    */
  public static final int RETURN_CODE_OK=0;

  /**
    * Return code UNKNOWN SERVER
    */
  public static final int RETURN_CODE_UNKNOWN_SERVER=2;

  /**
    * Return code subagent not ready
    */
  public static final int RETURN_CODE_SUBAGENT_NOT_READY=3;

  /**
    * Name of property containing name of the class that implements the
    * EventProvider interface.
    */
  public static final String EVENT_PROVIDER_CLASS="event.provider.classname"; //$NON-NLS-1$


  /**
    * Name of queued events file
    */
  private static final String QUEUED_EVENTS_FILE="QueuedEventsAgent.ini"; //$NON-NLS-1$


  /**
    * Name of the property file name for this class
    */
  private static final String MY_PROPERTY_FILE="EventSubagent.properties"; //$NON-NLS-1$


  /**
    * Header comment for the property file name for this class
    */
  private static final String MY_PROPERTY_FILE_HEADER=" Event Subagent properties file"; //$NON-NLS-1$


  /**
    * Name of the property for the eventLifeSpan variable
    */
  private static final String EVENT_LIFE_SPAN="event.lifespan"; //$NON-NLS-1$


  /**
    * Comment for property for the eventLifeSpan variable
    */
  private static final String EVENT_LIFE_SPAN_COMMENT=
    "#\n# Time in minutes to retain events before abandoning delivery attempts\n# Default is 720"; //$NON-NLS-1$


  /**
    * Life span, in minutes, to retain events before abandoning delivery
    * attempts
    */
  private static int eventLifeSpan=720;


  /**
    * TWGEventSubagentServiceNode singleton
    */
  private static TWGEventSubagentServiceNode svcNode=null;


  /**
    * TWGEventForwarder singleton
    */
  private static TWGEventForwarder eventForwarder=null;


  /**
    * Queue of events that are to be sent
    */
  private static QueueBatch eventQueue=null;


  /**
    * List of event providers
    */
  private static Vector eventProviders=new Vector();


  /**
    * Map of known servers, keyed by server unique ID
    */
  private static LongKeyTable knownServers=new LongKeyTable();


  /**
    * Map of active subscriptions, keyed by server unique ID and group object ID
    */
  private static LongKeyTable subscriptions=new LongKeyTable();


  /**
    * Flag for whether or not this subagent's events are published
    */
  private static boolean publishEvent=false;


  /**
    * Flag for whether or not we are subscribed to the local services manager
    * to receive lists of servers
    */
  private static boolean subscribeServer=false;


  /**
    * Flag for whether or not we are subscribed to subscription data
    */
  private static boolean subscribeSubscription=false;


  /**
    * Local server identifier
    */
  private static long myLocalUniqueId=0;


  /**
    * Standard constructor.
    */
  public TWGEventSubagent()
  {
    TWGRas.entryExit(128L, "TWGEventSubagent default constructor");
  }


  /**
    * Initialize the agent extension
    */
  public void initAgentExtension() throws TWGAgentExtensionException
  {
    TWGRas.entryExit(128L, "TWGEventSubagent.initAgentExtension()");

    // Register the service
    try
    {
      svcNode=(TWGEventSubagentServiceNode)super.registerService(
        "TWGEventSubagent", "com.syrerio.twg.evtsub.agent.TWGEventSubagentServiceNode", true);

      // Get local unique id
      try
      {
        // If the local ID cannot be read, myLocalUniqueId stays 0. In that case, only a server ID
        // of 0 is routed to the local destination.
        byte[] uid=ServiceNode.LocalUniqueID();
        myLocalUniqueId=IntelByteBuffer.ReadLong64(uid, 0);
      }
      catch (ServiceNodeException e)
      {
        if (TWGRas.isTraceALERTS)
          TWGRas.debug(128L, "TWGEventSubagent.initAgentExtension(): unable to get local unique id");
      }
    }
    catch (TWGAgentException e)
    {
      throw new TWGAgentExtensionException(e.toString());
    }

    // Register as a service base
    try
    {
      ServiceNode.RegisterAsServiceBase();
    }
    catch (Exception e)
    {
      throw new TWGAgentExtensionException(e.toString());
    }
  }


  /**
    * Run the agent extension
    */
  public void runAgentExtension() throws TWGAgentExtensionException
  {
    TWGRas.entryExit(128L, "TWGEventSubagent.runAgentExtension()");

    // Load EventSubagent properties file
    loadSubagentProperties();

    // Subscribe to service manager to get list of servers
    subscribeServer();

    // Create event forwarder
    eventForwarder=new TWGEventForwarder(
      svcNode, TWGEnvironment.getDataDirectory(), QUEUED_EVENTS_FILE);

    // Create event queue
    eventQueue=new QueueBatch("EventSubagentQueue", 1, true, 15000); //$NON-NLS-1$

    // Load event providers
    loadEventProviders();

    // Publish event and subscribe to subscription data
    if (eventProviders.size()>0 && publishEvent() && subscribeSubscription())
      activateEventProviders();
    else
    {
      // If any step fails, whatever did succeed is rolled back asynchronously, and the loaded
      // providers remain inactive.
      if (publishEvent)
        unpublishEvent();

      if (subscribeSubscription)
        unsubscribeSubscription();
    }
  }


  /**
    * Terminate the agent extension
    */
  public void terminateAgentExtension() throws TWGAgentExtensionException
  {
    TWGRas.entryExit(128L, "TWGEventSubagent.terminateAgentExtension()");

    // Terminate event providers
    terminateEventProviders();

    // Deregister the service
    super.deregisterService("TWGEventSubagent");
  }


  /**
    * Load event providers
    */
  private void loadEventProviders()
  {
    // Look for *.EventProviderExt files in the extensions directory
    String [] dirlist=
      SuffixFilenameFilter.findFilenamesWithSuffix("extensions", ".EventProviderExt");

    if ((dirlist==null) || (dirlist.length==0))
    {
      if (TWGRas.isTraceALERTS)
        TWGRas.debug(128L, "TWGEventSubagent.loadEventProviders(): No event provider extensions");
      return;
    }

    // Process each file found
    boolean good=false;
    String className=null;
    Class cls=null;
    Class interfaces[]=null;
    EventProvider eventProvider=null;
    for (int i=0; i<dirlist.length; i++)
    {
      if (TWGRas.isTraceALERTS)
        TWGRas.debug(128L, "TWGEventSubagent.loadEventProviders(): Processing event provider extension file "+dirlist[i]);

      // Load the extension properties file
      File propFile=new File("extensions", dirlist[i]); //$NON-NLS-1$
      try
      {
        FileInputStream fis=new FileInputStream(propFile);
        Properties props=new Properties();
        props.load(fis);
        fis.close();

        // Get the event provider class
        className=props.getProperty(EVENT_PROVIDER_CLASS);
        if (className!=null)
        {
          // Get the class and see if it implements EventProvider
          try
          {
            good=false;
            cls=Class.forName(className);
            interfaces=cls.getInterfaces();
            // Only interfaces the class itself declares are checked. A class that gets
            // EventProvider only through a superclass is rejected.
            for (int j=0; j<interfaces.length && !good; j++)
            {
              if (interfaces[j].getName().equals("com.syrerio.twg.evtsub.agent.EventProvider")) //$NON-NLS-1$
                good=true;
            }

            // If the class implements EventProvider then create an instance of
            // the class
            if (good)
            {
              eventProvider=(EventProvider)cls.newInstance();

              // Initialize the event provider
              if (eventProvider.initialize())
                eventProviders.addElement(eventProvider);
            }

            // Report that it does not implement EventProvider
            else
            {
              TWGRas.error(128L, "TWGEventSubagent.loadEventProviders(): Error loading file "+propFile.getAbsolutePath()+", interface EventProvider not implemented in class "+className);
            }
          }

          // Report that the class was not found
          catch (ClassNotFoundException e)
          {
            TWGRas.error(128L, "TWGEventSubagent.loadEventProviders(): Error loading file "+propFile.getAbsolutePath()+", exception!", e);
          }

          // Report that the class was not publically accessible
          catch (IllegalAccessException e)
          {
            TWGRas.error(128L, "TWGEventSubagent.loadEventProviders(): Error loading file "+propFile.getAbsolutePath()+", exception!", e);
          }

          // Report that an instance could not be created
          catch (InstantiationException e)
          {
            TWGRas.error(128L, "TWGEventSubagent.loadEventProviders(): Error loading file "+propFile.getAbsolutePath()+", exception!", e);
          }
        }

        // Report that the property was not found
        else
        {
          TWGRas.error(128L, "TWGEventSubagent.loadEventProviders(): Error loading file "+propFile.getAbsolutePath()+", property "+EVENT_PROVIDER_CLASS+" not found");
        }
      }
      catch (IOException e)
      {
        TWGRas.error(128L, "TWGEventSubagent.loadEventProviders(): Error loading file "+propFile.getAbsolutePath()+", exception!", e);
      }
    }
  }


  /**
    * Load subagent properties, creating the properties file if a default
    * value had to be added
    */
  private void loadSubagentProperties()
  {
    File propFile=new File(TWGEnvironment.getDataDirectory(), MY_PROPERTY_FILE);
    CommentedProperties props=new CommentedProperties();

    // Try to load the properties file
    boolean propAdded=false;
    try
    {
      FileInputStream fis=new FileInputStream(propFile);
      props.load(fis);
      fis.close();
    }

    // Report that file was not found. One will be created.
    catch (FileNotFoundException e)
    {
      TWGRas.debug(128L, "TWGEventSubagent.loadSubagentProperties(): file "+propFile.getAbsolutePath()+" not found, will be created");
    }

    // Report that there was an I/O error
    catch (IOException e)
    {
      TWGRas.error(128L, "TWGEventSubagent.loadSubagentProperties(): Error loading file "+propFile.getAbsolutePath()+", exception!", e);
    }

    // Event lifespan
    String lifeSpanStr=props.getProperty(EVENT_LIFE_SPAN);
    if (lifeSpanStr!=null)
    {
      try
      {
        // Any integer is accepted, including zero or a negative number. When the value cannot be
        // parsed, the default of 720 minutes is kept, and the file is not rewritten.
        int time=Integer.parseInt(lifeSpanStr);
        eventLifeSpan=time;
      }
      catch (NumberFormatException e)
      {
        TWGRas.error(128L, "TWGEventSubagent.loadSubagentProperties(): Error loading file "+propFile.getAbsolutePath()+", exception!", e);
      }
    }
    else
    {
      // The file is written only when the property was missing, which also covers the case where
      // the file did not exist. A value that is present but bad does not cause a rewrite.
      props.put(EVENT_LIFE_SPAN, new Integer(eventLifeSpan).toString());
      props.addKeyComment(EVENT_LIFE_SPAN, EVENT_LIFE_SPAN_COMMENT);
      propAdded=true;
    }

    // If property was added, write the file
    if (propAdded)
    {
      FileOutputStream fos=null;
      try
      {
        fos=new FileOutputStream(propFile);
        props.store(fos, MY_PROPERTY_FILE_HEADER);
      }
      catch (IOException e)
      {
        TWGRas.error(128L, "TWGEventSubagent.loadSubagentProperties(): Error writing file "+propFile.getAbsolutePath()+", exception!", e);
      }
      finally
      {
        if (fos!=null)
        {
          try
          {
            fos.close();
          }
          catch (IOException e)
          {
            TWGRas.error(128L, "TWGEventSubagent.loadSubagentProperties(): Error closing file "+propFile.getAbsolutePath()+", exception!", e);
          }
        }
      }
    }

    if (TWGRas.isTraceALERTS)
      TWGRas.debug(128L, "TWGEventSubagent.loadSubagentProperties(): "+props.toString());

    props.clear();
  }


  /**
    * Send command to publish events.
    */
  private boolean publishEvent()
  {
    // Get event source descriptors from event providers
    TWGEventSourceDescriptor[] descriptors=getEventSourceDescriptors();

    // Check to see how many descriptors there are
    DistConfigMgrAddUpdateDelCmd cmd=null;
    // When no provider offers any descriptor, the publication is sent with no data.
    if (descriptors==null)
      cmd=new DistConfigMgrAddUpdateDelCmd(0L, "EventPublication"); //$NON-NLS-1$

    // Otherwise create an event publication and command
    else
    {
      TWGEventPublication publish=new TWGEventPublication(descriptors);
      byte [] data=publish.toIntelByteBuffer().GetBuffer();
      cmd=new DistConfigMgrAddUpdateDelCmd(0L, "EventPublication", data, data.length); //$NON-NLS-1$
    }

    cmd.SetTimeOut(60000);

    // Send command
    boolean sent=sendCommand(cmd);

    // Check returned information
    if (TWGRas.isTraceALERTS)
      TWGRas.debug(128L, "TWGEventSubagent.publishEvent(): command rc = "+Long.toHexString(cmd.ReturnCode()));
    if ((sent) && (cmd.ReturnCode()==0L))
      publishEvent=true;

    else
      TWGRas.error(128L, "TWGEventSubagent.publishEvent(): failed, command rc = "+Long.toHexString(cmd.ReturnCode()));

    return publishEvent;
  }


  /**
    * Send command to remove published events.
    */
  private void unpublishEvent()
  {
    publishEvent=false;

    DistConfigMgrAddUpdateDelCmd cmd=
      new DistConfigMgrAddUpdateDelCmd(0L, "EventPublication"); //$NON-NLS-1$
    sendAsynchCommand(cmd);
  }


  /**
    * Get event source descriptors
    */
  private TWGEventSourceDescriptor[] getEventSourceDescriptors()
  {
    // Get total number of descriptors
    int total=0;
    // The first pass counts descriptors so the result array can be sized exactly. A provider that
    // returns null adds nothing to the count.
    Object [] temp=new Object[eventProviders.size()];
    for (int i=0; i<temp.length; i++)
    {
      temp[i]=((EventProvider)eventProviders.elementAt(i)).getEventSourceDescriptors();
      if (temp[i]!=null)
        total+=((TWGEventSourceDescriptor[])temp[i]).length;
    }

    if (TWGRas.isTraceALERTS)
      TWGRas.debug(128L, "TWGEventSubagent.getEventSourceDescriptors(): number of descriptors = "+total);

    // No descriptors to return
    if (total==0)
      return null;

    // Create array to contain descriptors
    TWGEventSourceDescriptor[] descriptors=new TWGEventSourceDescriptor[total];

    // Copy descriptors into array
    int index=0;
    for (int i=0; i<temp.length; i++)
    {
      if (temp[i]!=null)
      {
        TWGEventSourceDescriptor[] esds=(TWGEventSourceDescriptor[])temp[i];
        for (int j=0; j<esds.length; j++)
          descriptors[index++]=esds[j];
      }
    }

    return descriptors;
  }


  /**
    * Send command to subscribe to services manager server data
    */
  private boolean subscribeServer()
  {
    // Create command
    Command cmd=new Command(TWGSvcMgrServiceNode.COMMAND_SUBSCRIBE_SERVERS);
    cmd.SetDestinationAddress(TWGSvcMgrServiceNode.SERVICE_NODE_NAME);

    // Add input parameter
    byte [] buf=new byte[8];
    // The same 64-bit parameter is used for subscribe (774) and unsubscribe (775), so the two
    // values must stay in step.
    IntelByteBuffer.WriteLong64(buf, TWGEventSubagentServiceNode.COMMAND_NOTIFY_SERVER_CHANGE, 0);
    cmd.AttachInputParm(buf);
    cmd.SetTimeOut(60000);

    // Send command
    boolean sent=sendCommand(cmd);

    // Check return information
    if (TWGRas.isTraceALERTS)
      TWGRas.debug(128L, "TWGEventSubagent.subscribeServer(): command rc = "+Long.toHexString(cmd.ReturnCode()));
    if ((sent) && (cmd.ReturnCode()==0L))
    {
      subscribeServer=true;
      // The initial server list comes back as output parameters of the subscribe command. Later
      // updates arrive as input parameters, and init chooses between the two.
      setServers(cmd, true);
    }
    else
      TWGRas.error(128L, "TWGEventSubagent.subscribeServer(): failed, command rc = "+Long.toHexString(cmd.ReturnCode()));

    return subscribeServer;
  }


  /**
    * Send command to unsubscribe from services manager server data
    */
  private void unsubscribeServer()
  {
    subscribeServer=false;

    // Create command
    Command cmd=new Command(TWGSvcMgrServiceNode.COMMAND_UNSUBSCRIBE_SERVERS);
    cmd.SetDestinationAddress(TWGSvcMgrServiceNode.SERVICE_NODE_NAME);

    // Add input parameter
    byte [] buf=new byte[8];
    IntelByteBuffer.WriteLong64(buf, TWGEventSubagentServiceNode.COMMAND_NOTIFY_SERVER_CHANGE, 0);
    cmd.AttachInputParm(buf);

    // Send command
    sendAsynchCommand(cmd);
  }


  /**
    * Set contents of known servers table. This method is called to set known
    * server contents when subscribe server command completes. When an update
    * command is received, a temporary reference to the knownServers variable
    * is used. When the method completes, the reference is copied to the
    * knownServers singleton.
    */
  static void setServers(Command cmd, boolean init)
  {
    // Get number of parameters
    int numParms=0;
    if (init)
      numParms=cmd.NumOutputParms();
    else
      numParms=cmd.NumInputParms();

    // If parameters exist then put them into the known servers table
    long serverId=0;
    String serverName=null;
    String address=null;
    if (TWGRas.isTraceALERTS)
      TWGRas.debug(128L, "TWGEventSubagent.setServers(): number of servers = "+numParms);

    LongKeyTable servers=new LongKeyTable();
    for (int i=0; i<numParms; i++)
    {
      // Get parameter
      IntelByteBuffer buf=null;
      if (init)
        buf=new IntelByteBuffer(cmd.OutputParm(i));
      else
        buf=new IntelByteBuffer(cmd.InputParm(i));

      // Get parameter values
      buf.ReadLONG();                   // classID
      serverId=buf.ReadLong64();        // serverID
      serverName=buf.ReadCompUnicode(); // servername
      address=buf.ReadASCIIZ();         // IPaddress
      if (TWGRas.isTraceALERTS)
        TWGRas.debug(128L, "TWGEventSubagent.setServers(): server ID = "+serverId+", address = "+address+", name = "+serverName);

      // Add server to table
      servers.InsertObject(serverId, address);
    }

    // Copy servers to known table
    synchronized(knownServers)
    {
      // The whole table is swapped in one assignment, so readers never see a half-built list.
      // Readers that lock knownServers may be locking the old object, and this works only because
      // the old table is never changed again.
      knownServers=servers;
    }
  }


  /**
    * Send command to subscribe to subscription data
    */
  private boolean subscribeSubscription()
  {
    DistConfigMgrSubscribeCmd cmd=new DistConfigMgrSubscribeCmd(
      "EventSubscription", 4098); //$NON-NLS-1$
    cmd.SetTimeOut(60000);

    // Send command
    boolean sent=sendCommand(cmd);

    // Check return information
    if (TWGRas.isTraceALERTS)
      TWGRas.debug(128L, "TWGEventSubagent.subscribeSubscription(): command rc = "+Long.toHexString(cmd.ReturnCode()));
    if ((sent) && (cmd.ReturnCode()==0L))
    {
      subscribeSubscription=true;
      setSubscriptions(cmd, true);
    }
    else
      TWGRas.error(128L, "TWGEventSubagent.subscribeSubscription(): failed, command rc = "+Long.toHexString(cmd.ReturnCode()));

    return subscribeSubscription;
  }


  /**
    * Send command to unsubscribe from subscription data
    */
  private void unsubscribeSubscription()
  {
    subscribeSubscription=false;

    // Create command to unsubscribe
    DistConfigMgrUnsubscribeCmd cmd=new DistConfigMgrUnsubscribeCmd(
      "EventSubscription", 4098); //$NON-NLS-1$

    // Send command to unsubscribe
    sendAsynchCommand(cmd);
  }


  /**
    * Set contents of subscription table. This method is called to set subscription
    * table contents when subscribe command completes. It is also called when
    * subscription data update command completes.
    */
  static void setSubscriptions(Command cmd, boolean init)
  {
    // Get number of parameters
    int numParms=0;
    if (init)
      numParms=cmd.NumOutputParms();
    else
      numParms=cmd.NumInputParms();
    if (TWGRas.isTraceALERTS)
      TWGRas.debug(128L, "TWGEventSubagent.setSubscriptions(): number of records = "+numParms);

    // If parameters exist then put them into the subscriptions table
    synchronized (subscriptions)
    {
      DistConfigRecord rec=null;
      for (int i=0; i<numParms; i++)
      {
        // Get DistConfigRecord
        if (init)
          rec=new DistConfigRecord(cmd.OutputParm(i), 0);
        else
          rec=new DistConfigRecord(cmd.InputParm(i), 0);
        if (TWGRas.isTraceALERTS)
          TWGRas.debug(128L, "TWGEventSubagent.setSubscriptions(): server ID = "+rec.getServerUID()+", object ID = "+rec.getObjectID()+(rec.isDeletedRecord()?", delete":", update"));

        // Set or delete subscription
        if (!rec.isDeletedRecord())
          setSubscriptionRecord(rec);
        else
          deleteSubscriptionRecord(rec);
      }
    }

    // Create list of all descriptors
    HashTbl allDescriptors=new HashTbl();
    // The provider filter lists are rebuilt from the whole subscription table after every change,
    // not just from this update. A deletion therefore removes descriptors that are no longer
    // subscribed anywhere.
    Object [] subs1=subscriptions.GetAllObjects();
    for (int i=0; i<subs1.length; i++)
    {
      Object [] subs2=((LongKeyTable)subs1[i]).GetAllObjects();
      for (int j=0; j<subs2.length; j++)
      {
        // Add descriptors from this subscription to list of all descriptors
        TWGEventDescriptor[] descriptors=((TWGEventSubscription)subs2[j]).getEventDescriptors();
        if (descriptors!=null)
        {
          // Add unique descriptors
          for (int k=0; k<descriptors.length; k++)
          {
            if (descriptors[k]!=null)
              allDescriptors.put(descriptors[k], descriptors[k]);
          }
        }
      }
    }

    // For each event provider
    EventProvider eventProvider=null;
    for (int i=0; i<eventProviders.size(); i++)
    {
      eventProvider=(EventProvider)eventProviders.elementAt(i);

      // Add each event descriptor that matches one of the providers event
      // source descriptors
      Vect tempDescriptors=new Vect(allDescriptors.size());

      // Get provider event source descriptors
      TWGEventSourceDescriptor[] esds=eventProvider.getEventSourceDescriptors();
      if (esds!=null)
      {
        // Create array of descriptors that are appropriate for this event
        // provider
        TWGEventDescriptor[] srcDescriptors=new TWGEventDescriptor[esds.length];
        for (int j=0; j<srcDescriptors.length; j++)
          srcDescriptors[j]=
            new TWGEventDescriptor(esds[j].getFamily(), esds[j].getQualifiers());

        // For each descriptor in the list of all descriptors find ones that
        // match the esds and add them to the list of descriptors for this
        // event provider
        TWGEventDescriptor subDescriptor=null;
        Enumeration e=allDescriptors.keys();
        while (e.hasMoreElements())
        {
          subDescriptor=(TWGEventDescriptor)e.nextElement();
          for (int j=0; j<srcDescriptors.length; j++)
          {
            // A subscribed descriptor is passed to a provider only when one of that provider's
            // source descriptors contains it. Each descriptor is added at most once per provider
            // because of the break.
            if (srcDescriptors[j].contains(subDescriptor))
            {
              tempDescriptors.addElement(subDescriptor);
              break;
            }
          }
        }
      }

      // Convert list of descriptors to array of descriptors
      TWGEventDescriptor[] subDescriptors=
        new TWGEventDescriptor[tempDescriptors.size()];
      for (int j=0; j<subDescriptors.length; j++)
        subDescriptors[j]=(TWGEventDescriptor)tempDescriptors.elementAt(j);

      // Update the subscriptions for an event provider
      eventProvider.updateSubscription(subDescriptors);
    }
  }


  /**
    * Set subscription record. Insert or update subscription record for server.
    *
    * @param rec - DistConfigRecord from which information will be retrieved
    */
  private static void setSubscriptionRecord(DistConfigRecord rec)
  {
    long serverId=rec.getServerUID();
    LongKeyTable subs=(LongKeyTable)subscriptions.FindObject(serverId);

    // Create subscriptions table for server if one does not exist
    if (subs==null)
    {
      subs=new LongKeyTable();
      subscriptions.InsertObject(serverId, subs);
    }

    // Determine group object ID and update subscription information
    long groupId=0;
    // Records with a non-group object ID are stored under group key 0, so only one such
    // subscription is kept per server and a later one replaces it.
    if (rec.isGroupObjectID())
      groupId=rec.getObjectID();
    TWGEventSubscription sub=new TWGEventSubscription(new IntelByteBuffer(rec.getData()));
    subs.InsertObject(groupId, sub);
  }


  /**
    * Delete subscription record for server.
    *
    * @param rec - DistConfigRecord from which information will be retrieved
    */
  private static void deleteSubscriptionRecord(DistConfigRecord rec)
  {
    long serverId=rec.getServerUID();
    LongKeyTable subs=(LongKeyTable)subscriptions.FindObject(serverId);

    // Remove subscription record for server
    if (subs!=null)
    {
      long groupId=0;
      if (rec.isGroupObjectID())
        groupId=rec.getObjectID();
      subs.RemoveObject(groupId);

      // Remove subscriptions table for server if table is empty
      if (subs.Count()==0)
        subscriptions.RemoveObject(serverId);
    }
  }


  /**
    * Activate event providers
    */
  private void activateEventProviders()
  {
    if (TWGRas.isTraceALERTS)
      TWGRas.debug(128L, "TWGEventSubagent.activateEventProviders()");

    for (int i=0; i<eventProviders.size(); i++)
      ((EventProvider)eventProviders.elementAt(i)).activate();
  }


  /**
    * Terminate event providers
    */
  private void terminateEventProviders()
  {
    if (TWGRas.isTraceALERTS)
      TWGRas.debug(128L, "TWGEventSubagent.terminateEventProviders()");

    for (int i=0; i<eventProviders.size(); i++)
      ((EventProvider)eventProviders.elementAt(i)).terminate();
    eventProviders.removeAllElements();
  }


  /**
    * Event API method to send an event.
    *
    * @param event The event to be sent.<br>
    *              <br>
    *              <b>Note:</b> If you do not know the sender, recipient or
    *              destination of an event, leave the values unspecified in the
    *              passed parameter.
    * @return The return codes are:<br>
    *         0 OK. Event will be sent or has been queued for sending<br>
    *         2 Unknown server. This return code can only be returned when
    *           the Event is routed to a specific server, that is, when the
    *           serverIdentifier parameter is used<br>
    *         3 Subagent or manager not ready<br>
    */
  public static int sendEvent(TWGBaseEvent event)
  {
    return sendEvent(event, eventLifeSpan);
  }


  /**
    * Event API method to send an event.
    *
    * @param event The event to be sent.<br>
    *              <br>
    *              <b>Note:</b> If you do not know the sender, recipient or
    *              destination of an event, leave the values unspecified in the
    *              passed parameter.
    * @param lifeSpan Life span of the event in minutes
    * @return The return codes are:<br>
    *         0 OK. Event will be sent or has been queued for sending<br>
    *         2 Unknown server. This return code can only be returned when
    *           the Event is routed to a specific server, that is, when the
    *           serverIdentifier parameter is used<br>
    *         3 Subagent or manager not ready<br>
    */
  public static int sendEvent(TWGBaseEvent event, int lifeSpan)
  {
    int rc=RETURN_CODE_OK;

    if (eventQueue!=null)
      eventQueue.enqueue(new EventQueueElement(event, lifeSpan));
    else
    {
      if (TWGRas.isTraceALERTS)
        TWGRas.debug(128L, "TWGEventSubagent.sendEvent(): event not sent, subagent not ready");
      rc=RETURN_CODE_SUBAGENT_NOT_READY;
    }

    return rc;
  }


  /**
    * Event API method to send an event to a specific server.
    *
    * @param event The event to be sent.<br>
    *              <br>
    *              <b>Note:</b> If you do not know the sender, recipient or
    *              destination of an event, leave the values unspecified in the
    *              passed parameter.
    * @param serverAddress The IP name or IP address of the destination server
    * @return The return codes are:<br>
    *         0 OK. Event will be sent or has been queued for sending<br>
    *         2 Unknown server. This return code can only be returned when
    *           the Event is routed to a specific server, that is, when the
    *           serverIdentifier parameter is used<br>
    *         3 Subagent or manager not ready<br>
    */
  public static int sendEvent(TWGBaseEvent event, String serverAddress)
  {
    return sendEvent(event, serverAddress, eventLifeSpan);
  }


  /**
    * Event API method to send an event to a specific server.
    *
    * @param event The event to be sent.<br>
    *              <br>
    *              <b>Note:</b> If you do not know the sender, recipient or
    *              destination of an event, leave the values unspecified in the
    *              passed parameter.
    * @param serverAddress The IP name or IP address of the destination server
    * @param lifeSpan Life span of the event in minutes
    * @return The return codes are:<br>
    *         0 OK. Event will be sent or has been queued for sending<br>
    *         2 Unknown server. This return code can only be returned when
    *           the Event is routed to a specific server, that is, when the
    *           serverIdentifier parameter is used<br>
    *         3 Subagent or manager not ready<br>
    */
  public static int sendEvent(TWGBaseEvent event, String serverAddress, int lifeSpan)
  {
    int rc=RETURN_CODE_OK;

    if (eventQueue!=null)
      eventQueue.enqueue(new EventQueueElement(event, serverAddress, lifeSpan));
    else
    {
      if (TWGRas.isTraceALERTS)
        TWGRas.debug(128L, "TWGEventSubagent.sendEvent(): event not sent, subagent not ready");
      rc=RETURN_CODE_SUBAGENT_NOT_READY;
    }

    return rc;
  }


  /**
    * Event API method to send an event to a specific server.
    *
    * @param event The event to be sent.<br>
    *              <br>
    *              <b>Note:</b> If you do not know the sender, recipient or
    *              destination of an event, leave the values unspecified in the
    *              passed parameter.
    * @param serverIdentifier the server's 64-bit long integer uniqueID
    * @return The return codes are:<br>
    *         0 OK. Event will be sent or has been queued for sending<br>
    *         2 Unknown server. This return code can only be returned when
    *           the Event is routed to a specific server, that is, when the
    *           serverIdentifier parameter is used<br>
    *         3 Subagent or manager not ready<br>
    */
  public static int sendEvent(TWGBaseEvent event, long serverIdentifier)
  {
    return sendEvent(event, serverIdentifier, eventLifeSpan);
  }


  /**
    * Event API method to send an event to a specific server.
    *
    * @param event The event to be sent.<br>
    *              <br>
    *              <b>Note:</b> If you do not know the sender, recipient or
    *              destination of an event, leave the values unspecified in the
    *              passed parameter.
    * @param serverIdentifier the server's 64-bit long integer uniqueID
    * @param lifeSpan Life span of the event in minutes
    * @return The return codes are:<br>
    *         0 OK. Event will be sent or has been queued for sending<br>
    *         2 Unknown server. This return code can only be returned when
    *           the Event is routed to a specific server, that is, when the
    *           serverIdentifier parameter is used<br>
    *         3 Subagent or manager not ready<br>
    */
  public static int sendEvent(TWGBaseEvent event, long serverIdentifier, int lifeSpan)
  {
    int rc=RETURN_CODE_OK;

    if (eventQueue!=null)
    {
      String serverAddress=null;
      synchronized (knownServers)
      {
        serverAddress=(String)knownServers.FindObject(serverIdentifier);
      }

      if (serverAddress!=null)
      {
        eventQueue.enqueue(new EventQueueElement(event, serverAddress, lifeSpan));
      }
      else if (serverIdentifier==myLocalUniqueId)
      {
        // The local server is never in the known-servers table, so its ID is matched separately
        // and the event goes to an empty destination. The event is only forwarded to an empty
        // string here; what the forwarder does with it is decided elsewhere.
        eventQueue.enqueue(new EventQueueElement(event, "", lifeSpan));
      }
      else
      {
        if (TWGRas.isTraceALERTS)
          TWGRas.debug(128L, "TWGEventSubagent.sendEvent(): event not sent, unknown server, id = "+serverIdentifier);
        rc=RETURN_CODE_UNKNOWN_SERVER;
      }
    }
    else
    {
      if (TWGRas.isTraceALERTS)
        TWGRas.debug(128L, "TWGEventSubagent.sendEvent(): event not sent, subagent not ready");
      rc=RETURN_CODE_SUBAGENT_NOT_READY;
    }

    return rc;
  }


  /**
    * Event API method to send a SendEvent class command. This method is used
    * when a SendEvent command is received.
    *
    * @param cmd SendEvent command
    */
  static void sendEvent(Command cmd)
  {
    if (TWGRas.isTraceALERTS)
      TWGRas.debug(128L, "TWGEventSubagent.sendEvent(cmd)");

    // Check command code and number of input parameters
    if ((cmd.CommandCode()!=SendEventCommand.COMMAND_CODE) ||
        (cmd.NumInputParms()<3))
    {
      cmd.SetReturnCode(TWGEventSubagentServiceNode.RETURN_CODE_INVALID_COMMAND);
      return;
    }

    // Get input parameters
    TWGBaseEvent event=new TWGBaseEvent(new IntelByteBuffer(cmd.InputParm(0)));
    // The life span is passed through as it is, with no range check. Callers decide how many
    // minutes the event stays queued.
    int lifeSpan=IntelByteBuffer.ReadLONG(cmd.InputParm(1), 0);
    int serverType=IntelByteBuffer.ReadLONG(cmd.InputParm(2), 0);

    // Send to specific server by address
    if (serverType==0)
    {
      // For serverType 0, the third parameter holds a 4-byte type followed by a compressed Unicode
      // address at offset 4. For any other type, the same offset holds a 64-bit server ID.
      String serverAddress=IntelByteBuffer.ReadCompUnicode(cmd.InputParm(2), 4);
      cmd.SetReturnCode(sendEvent(event, serverAddress, lifeSpan));
    }

    // Send to specific server by ID
    else
    {
      long serverIdentifier=IntelByteBuffer.ReadLong64(cmd.InputParm(2), 4);
      cmd.SetReturnCode(sendEvent(event, serverIdentifier, lifeSpan));
    }
  }


  /**
    * Queue element containing events that are to be sent
    */
  private static class EventQueueElement implements QueueElement
  {
    /**
      * Event to be sent
      */
    private TWGBaseEvent event=null;

    /**
      * Destination for the event
      */
    private String destination=null;

    /**
      * Life span in minutes
      */
    private int lifeSpan=0;

    /**
      * Constructor
      *
      * @param event Event to be sent
      * @param lifeSpan Life span in minutes
      */
    EventQueueElement(TWGBaseEvent event, int lifeSpan)
    {
      this.event=event;
      this.lifeSpan=lifeSpan;
    }

    /**
      * Constructor
      *
      * @param event Event to be sent
      * @param destination Name or IP address of destination
      * @param lifeSpan Life span in minutes
      */
    EventQueueElement(TWGBaseEvent event, String destination, int lifeSpan)
    {
      this.event=event;
      this.destination=destination;
      this.lifeSpan=lifeSpan;
    }

    /**
      * Process method.
      *
      * @param type not used
      */
    public void process(int type)
    {
      // If no destination specified, send event to subscribers
      if (destination==null)
        sendEventToSubscribers();

      // If destination equals '*', send to all known servers
      else if (destination.equals("*")) //$NON-NLS-1$
        sendEventToKnownServers();

      // Otherwise send to specified destination
      else
        sendEventToDestination();
    }

    /**
      * Send event to specified destination
      */
    private void sendEventToDestination()
    {
      if (TWGRas.isTraceALERTS)
        TWGRas.debug(128L, "TWGEventSubagent sending event to '"+destination+"'");
      eventForwarder.forwardEvent(event, destination, lifeSpan);
    }

    /**
      * Send event to all known servers
      */
    private void sendEventToKnownServers()
    {
      Object [] serverAddresses=null;
      synchronized (knownServers)
      {
        serverAddresses=knownServers.GetAllObjects();
      }

      for (int i=0; i<serverAddresses.length; i++)
      {
        // This overwrites the element's own destination field, so the element must not be
        // processed again after it has fanned out to every server.
        destination=(String)serverAddresses[i];
        if (TWGRas.isTraceALERTS)
          TWGRas.debug(128L, "TWGEventSubagent sending event to '"+destination+"'");
        eventForwarder.forwardEvent(event, destination, lifeSpan);
      }
    }

    /**
      * Send event to servers that have subscriptions for the event
      */
    private void sendEventToSubscribers()
    {
      // Find routing addresses of servers that want to receive this event
      TWGEventDescriptor evtDescriptor=new TWGEventDescriptor(
        event.getTypeFamily(), event.getTypeQualifiers());
      LongKeyTable servers=null;
      // Only the reference is taken under the lock. setServers replaces the whole table instead of
      // changing it in place, so this snapshot stays consistent without holding the lock.
      synchronized (knownServers)
      {
        servers=knownServers;
      }

      synchronized (subscriptions)
      {
        long [] serverIds=subscriptions.GetAllKeys();
        for (int i=0; i<serverIds.length; i++)
        {
          // Get server destination
          destination=(String)servers.FindObject(serverIds[i]);
          if ((destination!=null) && (destination.length()!=0))
          {
            // Get subscriptions for the server
            LongKeyTable subs=(LongKeyTable)subscriptions.FindObject(serverIds[i]);
            if (subs!=null)
            {
              // For each subscription made by this server
              long [] groupIds=subs.GetAllKeys();
              for (int j=0; j<groupIds.length; j++)
              {
                // If there is one or more event descriptors specified, look
                // to see if the event matches any of them
                TWGEventSubscription sub=(TWGEventSubscription)subs.FindObject(groupIds[j]);
                if ((sub!=null) && (sub.getEventDescriptors()!=null))
                {
                  TWGEventDescriptor[] subDescriptors=sub.getEventDescriptors();
                  for (int k=0; k<subDescriptors.length; k++)
                  {
                    // This event is in the subscription, send event
                    if (evtDescriptor.contains(subDescriptors[k]))
                    {
                      // Set group to this subscription
                      event.setGroupId(groupIds[j]);

                      if (TWGRas.isTraceALERTS)
                        TWGRas.debug(128L, "TWGEventSubagent sending event to '"+destination+"', group ID = "+groupIds[j]);
                      eventForwarder.forwardEvent(event, destination, lifeSpan);

                      // Event already sent for this group, stop checking
                      // its remaining descriptors
                      break;
                    }
                  }
                }
              }
            }
          }
          else
          {
            if (TWGRas.isTraceALERTS)
              TWGRas.debug(128L, "TWGEventSubagent unable to send event, destination = "+destination);
          }
        }
      }
    }
  }

  /**
    * Send a command. Return code is not checked. It is only set at this point.
    *
    * @param cmd The command to be sent
    * @return True if command sent OK
    */
  private static boolean sendCommand(Command cmd)
  {
    boolean rc=false;
    try
    {
      // A false result or an exception leaves the command's return code as it was. Callers check
      // both the sent flag and ReturnCode.
      rc=svcNode.SendCommand(cmd);
    }
    catch (ServiceNodeClosedException e)
    {
      TWGRas.error(128L, "TWGEventSubagent.sendCommand(): exception!", e);
    }
    catch (ServiceNodeException e)
    {
      TWGRas.error(128L, "TWGEventSubagent.sendCommand(): exception!", e);
    }
    catch (InterruptedException e)
    {
      TWGRas.error(128L, "TWGEventSubagent.sendCommand(): exception!", e);
    }

    return rc;
  }

  /**
    * Send a command asynchronously. Return code is not checked.
    *
    * @param cmd The command to be sent
    * @return True if command sent OK
    */
  private static boolean sendAsynchCommand(Command cmd)
  {
    boolean rc=false;
    try
    {
      rc=svcNode.SendAsynchCommand(cmd);
    }
    catch (ServiceNodeClosedException e)
    {
      TWGRas.error(128L, "TWGEventSubagent.sendAsynchCommand(): exception!", e);
    }
    catch (ServiceNodeException e)
    {
      TWGRas.error(128L, "TWGEventSubagent.sendAsynchCommand(): exception!", e);
    }
    catch (InterruptedException e)
    {
      TWGRas.error(128L, "TWGEventSubagent.sendAsynchCommand(): exception!", e);
    }

    return rc;
  }
}
