package com.syrerio.twg.topology.agent;

/**
 * Constants shared by the topology subscriber, topology server and trace route service; the
 * command codes and record identifiers must match on both ends of a connection, so changing one
 * value here without the peer breaks that command silently.
 */
public interface AgentTopologyConstants
{
    /**************************************
       Service Node Constants
    **************************************/
   /** The node name of this service. */
   public static final String SERVICE_NODE_NAME = "TopologySubscriber";
   /** The node class name of this service. */
   public static final String SERVICE_NODE_CLASS = "com.syrerio.twg.topology.agent.TopologySubscriber";
   /** Whether or not we want this service to prestart. */
   public static final boolean TOPOLOGY_PRESTART = true;
   // Here we define the various commands for Agent/Server communication
   /** CMD used to signal the topology sub of a change in the topology data. */
   public static final int COMMAND_CONFIGURATION_CHANGED = 256; 
   /** CMD used to signal the topology server of changes to topology data, or topology data decisions */
   public static final int COMMAND_SERVER_AGENT_ADD_DESCRIPTORS = 0xF00DB010;
   /** CMD used to signal the topology server that a subscription to topology data has been deleted */
   public static final int COMMAND_SERVER_AGENT_DELETE_DESCRIPTORS = 0xF00DB011;
   /** CMD used to signal the topology server that topology data should be traced immediately */
   public static final int COMMAND_IMMEDIATE_TRACE = 0xF00DB012;
   /** CMD used by trace route tasks to send traceroute requests to the topology subs. */
   public static final int COMMAND_IMMEDIATE_TRACE_TASK = 0xF00DB013;

  // The return codes for various comamnds.
   /** The command was successful. */
   public static final int RETURN_CODE_OK = 0; 
   /** The command was invalid. */
   public static final int RETURN_CODE_INVALID_COMMAND = 1; 
   /** There was a missing parameter to this command. */
   public static final int RETURN_CODE_MISSING_PARAMETER = 2; 
   /** The command was valid, but it returned an error. */
   public static final int RETURN_CODE_ERROR = 3;
   /** There was an exception that prevented the command from being executed. */
   public static final int RETURN_CODE_EXCEPTION = 4;

  /** Define the system ID of the server */
   public static final long ITD_SERVER_ID = -1L;

   // Here we define the various commands for Agent/Server communication
   /** CMD used by subscribers to update the topology server about routes learned */
   public static final int COMMAND_SERVER_AGENT_ROUTE_UPDATE = 0xF00DC011;
   // Service descriptions
   /** Node name of the Topology Server service */
   public static final String SERVER_SERVICE_NODE_NAME = "TopologyServer";
   /** Timeout to wait for a command response in milliseconds.*/
   public static final int COMMAND_TIMEOUT = 30000; 
   /** Service node name of the trace route service. */
   public static final String TRACE_ROUTE_SERVICE = "TraceRouteMgrService";
   /** Command used by the agent/server for trace route requests */
   public static final int COMMAND_INDEPENDANT_TRACE_ROUTE = 0xF00DB000;
   /** Command used for trace route job completion */
   public static final int COMMAND_INDEPENDANT_TRACE_ROUTE_RESULTS = 6517;
   /** Distributed configration record identifier of topology. */
   public static final String DISTRIBUTED_CONFIGURATION_IDENTIFIER_PUBLICATION = "TopologyRoutes";
   /**
    * Identifier of the distributed configuration record the subscriber side uses, as distinct from
    * the "TopologyRoutes" publication record above; the two strings must stay different.
    */
   public static final String DISTRIBUTED_CONFIGURATION_IDENTIFIER_SUBSCRIPTION = "Topology";
  // Min size of a distributed configuration record.
   public static final int MIN_SIZE_DISTCONFIGRECORD = 44;
  // The distributed configuration fields
   public static final int DCFGMGR_FLAGS_ISGROUP = 1;
   /**
    * Flag values are distinct powers of two so they can be combined with bitwise OR and tested
    * with AND; a record that is a deleted, agent-owned system carries 2 | 4 | 8 = 14. A new flag
    * must take the next free bit, 16.
    */
   public static final int DCFGMGR_FLAGS_ISSYSTEM = 2;
   /**
    * Marks a record as deleted while it still carries the other flag bits.
    */
   public static final int DCFGMGR_FLAGS_ISDELETED = 4;
   /**
    * Marks a record as owned by the agent rather than the server.
    */
   public static final int DCFGMGR_FLAGS_ISAGENTOWNED = 8;
  /** Service node name of the service manager. */
   public static final String SERVICE_NODE_NAME_SERVICE_MANAGER = "SvcMgr";
   /**
    * Timeout in milliseconds for commands sent to the service manager about distributed
    * configuration records: 600000 ms is ten minutes, twenty times the 30000 ms COMMAND_TIMEOUT
    * used for ordinary topology commands.
    */
   public static final int SVCMGR_DFCGMGR_REC_COMMAND_TIMEOUT = 600000;

  // The event messages
   // This array contains the qualifiers for an event message.
   public static final String[] ROUTE_UNREACHABLE_QUALIFIER = { "Trace_Route", "Unreachable" };
   /**
    * Each qualifier array holds the event category first and the specific condition second. The
    * arrays are public and mutable, so any code that writes into an element changes the qualifier
    * for every later event.
    */
   public static final String[] ROUTE_LOOP_QUALIFIER = { "Trace_Route", "Route_Loop" };
   /**
    * Pairs with SYSTEM_MAX_HOPS_KEY and IP_MAX_HOPS_KEY and with the TRACE_MAX_TTL and
    * TR_HOPSEXCEEDED states below.
    */
   public static final String[] HOP_COUNT_QUALIFIER = { "Trace_Route", "Hop_Count_Exceeded" };
   /**
    * Qualifier for route errors that are not unreachable, loop or hop count results; pairs with
    * the ROUTE_ERROR message keys.
    */
   public static final String[] ROUTE_ERROR_QUALIFIER = { "Trace_Route", "Route_Error" };

  // Keys into the topology message bundle for various strings
  /** The topology bundle name.*/
   public static final String TOPOLOGY_BUNDLE = "com.syrerio.twg.topology.TopologyResources"; 
   /** The key that gives the system unreachable message. */
   public static final String SYSTEM_UNREACHABLE_KEY = "event.system_unreachable"; 
   /** The key that gives the system maximum hops exceeded message. */
   public static final String SYSTEM_MAX_HOPS_KEY = "event.system_max_hops";  
   /** The key that gives the system route loop message. */
   public static final String SYSTEM_ROUTE_LOOP_KEY = "event.system_route_loop";  
   /** The key that gives the system route error message. */
   public static final String SYSTEM_ROUTE_ERROR_KEY = "event.system_route_error"; 
   /** The key that gives the ip unreachable message. */
   public static final String IP_UNREACHABLE_KEY = "event.ip_unreachable";  
   /** The key that gives the ip maximum hops exceeded message. */
   public static final String IP_MAX_HOPS_KEY = "event.ip_max_hops"; 
   /** The key that gives the ip route loop message. */
   public static final String IP_ROUTE_LOOP_KEY = "event.ip_route_loop";  
   /** The key that gives the ip route error message. */
   public static final String IP_ROUTE_ERROR_KEY = "event.ip_route_error";  
   /** The key that gives the system reachable message. */
   public static final String SYSTEM_UNREACHABLE_RESOLVED_KEY = "event.system_unreachable_resolved";  
    /** The key that gives the system maximum hops resolved message. */
   public static final String SYSTEM_MAX_HOPS_RESOLVED_KEY = "event.system_max_hops_resolved";  
    /** The key that gives the system route loop resolved message. */
   public static final String SYSTEM_ROUTE_LOOP_RESOLVED_KEY = "event.system_route_loop_resolved";  
    /** The key that gives the system route error resolved message. */
   public static final String SYSTEM_ROUTE_ERROR_RESOLVED_KEY = "event.system_route_error_resolved";  
    /** The key that gives the ip reachable message. */
   public static final String IP_UNREACHABLE_RESOLVED_KEY = "event.ip_unreachable_resolved";  
    /** The key that gives the ip maximum hops resolved message. */
   public static final String IP_MAX_HOPS_RESOLVED_KEY = "event.ip_max_hops_resolved"; 
    /** The key that gives the ip route loop resolved message. */
   public static final String IP_ROUTE_LOOP_RESOLVED_KEY = "event.ip_route_loop_resolved";  
    /** The key that gives the ip route error resolved message. */
   public static final String IP_ROUTE_ERROR_RESOLVED_KEY = "event.ip_route_error_resolved";

  //Trace routing constants
   /** The identifer for a trace that succeeded. */
   public static final int TRACE_OK = 1;
   /** The identifer for a trace that was unreachable */
   public static final int TRACE_UNREACHABLE = 2;
   /** Identifer for a trace that exceeds max ttl */
   public static final int TRACE_MAX_TTL = 3;
   /** Identifer for a trace that generated a route loop */
   public static final int TRACE_ROUTE_LOOP = 4;
   /** Identifer for a trace request that is busy.**/
   public static final int TR_BUSY = 0;
   /** Identifer for a trace request that is complete. **/
   public static final int TR_COMPLETE = 1;
   /** Identifer for a trace request that timed out. **/
   public static final int TR_TIMOUT = 2;
   /** Identifer for a trace request that has exceeded maximum number of hops. */
   public static final int TR_HOPSEXCEEDED = 3;
   /** Identifer for a trace request that is ready.**/
   public static final int TR_READY = 4;
   /** Identifer for a trace request that failed because of a ping error. */
   public static final int TR_PING = 5;
   /** Identifer for a trace request that failed. */
   public static final int TR_FAILED = 6;
} // End interface AgentTopologyConstants
