/*
 * Agent-side monlet that keeps, for each monitored executable name, the servers that asked to
 * watch it and running statistics taken from the local process list. Server commands arrive
 * through MonletIndepCmd, which reads a command word and then adds, deletes, replaces or lists
 * monitor records, saving the whole set to a DataStore file that the constructor reloads. A
 * SuspendableThread calls updateProcessData on each clock tick while resumed; the constructor and
 * every command resume it when monitors exist and suspend it when none do. Each pass matches live
 * processes to monitors by normalized name and updates pid, start, stop, concurrency,
 * execution-time and fail-to-start figures, moving today's figures to yesterday when the day of
 * month changes. Monlet callers browse a two-level tree of process names and numbered leaf nodes,
 * bind handles to a process and node, and read values as Doubles, with the monitoredProcesses lock
 * guarding reads against a running pass.
 */
package com.syrerio.twg.procman.agent;

import com.syrerio.twg.agent.TWGAgentExtension;
import com.syrerio.twg.agent.TWGAgentExtensionException;
import com.syrerio.twg.libs.IntKeyTable;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.LongKeyTable;
import com.syrerio.twg.libs.MultiLocaleBundle;
import com.syrerio.twg.libs.NotifyClock;
import com.syrerio.twg.libs.StringSortSet;
import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.log.TWGRas;
import com.syrerio.twg.monlet.MonitorConstants;
import com.syrerio.twg.monlet.Monlet;
import com.syrerio.twg.monlet.MonletAttrMetaData;
import com.syrerio.twg.monlet.MonletAttributeNode;
import com.syrerio.twg.monlet.MonletException;
import com.syrerio.twg.monlet.MonletIndepCmd;
import com.syrerio.twg.monlet.MonletInvalidHandleException;
import com.syrerio.twg.monlet.TWGMonPath;
import com.syrerio.twg.procman.ProcMonPacket;
import com.syrerio.twg.util.DataStore;
import com.syrerio.twg.util.DataStoreException;
import com.syrerio.twg.util.DataStoreIOException;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 *
 * Monlet that monitors process executions on the agent and keeps
 * per-process statistics for each requesting server.
 *
 */
public class MONPROC extends TWGAgentExtension implements Monlet, MonitorConstants {
  /**
   * Only first path element that MonletGetNodes accepts when browsing.
   */
  private static final String MONLET_PATH_NAME = "MONPROC.TWGMonlet";
  /**
   * Initial capacity for leafNodes, matching the ten entries the constructor inserts.
   */
  private static final int NUM_LEAF_NODES = 10;

  /**
   * Resource-bundle keys for leaf display names; when the bundle has no entry for a key, the key
   * itself is shown.
   */
  private static final String NODE_ACTIVE_COUNT = "NODE_ACTIVE_COUNT";
  private static final String NODE_NEW_EXECS = "NODE_NEW_EXECS";
  private static final String NODE_PREV_NEW_EXECS = "NODE_PREV_NEW_EXECS";
  private static final String NODE_MAX_CONCURRENT = "NODE_MAX_CONCURRENT";
  private static final String NODE_PREV_MAX_CONCURRENT = "NODE_PREV_MAX_CONCURRENT";
  private static final String NODE_TOTAL_EXEC_TIME = "NODE_TOTAL_EXEC_TIME";
  private static final String NODE_PREV_TOTAL_EXEC_TIME = "NODE_PREV_TOTAL_EXEC_TIME";
  private static final String NODE_TIMES_STARTED = "NODE_TIMES_STARTED";
  private static final String NODE_TIMES_STOPPED = "NODE_TIMES_STOPPED";
  private static final String NODE_TIMES_FAILED_TO_START = "NODE_TIMES_FAILED_TO_START";

  /**
   * Leaf node IDs. MonletGetNodes publishes each one as an 8-digit upper-case hex name,
   * MonletAssignHandle parses that name back, and ProcMonitor.getRequestedLeafNodeData switches on
   * the result.
   */
  protected static final int NODE_ACTIVE_COUNT_ID = 0x0001;
  protected static final int NODE_NEW_EXECS_ID = 0x0002;
  protected static final int NODE_PREV_NEW_EXECS_ID = 0x0003;
  protected static final int NODE_MAX_CONCURRENT_ID = 0x0004;
  protected static final int NODE_PREV_MAX_CONCURRENT_ID = 0x0005;
  protected static final int NODE_TOTAL_EXEC_TIME_ID = 0x0006;
  protected static final int NODE_PREV_TOTAL_EXEC_TIME_ID = 0x0007;
  protected static final int NODE_TIMES_STARTED_ID = 0x0008;
  protected static final int NODE_TIMES_STOPPED_ID = 0x0009;
  protected static final int NODE_TIMES_FAILED_TO_START_ID = 0x000A;

  /**
   * Joined to the agent data directory in the constructor to form monitorFileName.
   */
  private static final String MONITOR_FILENAME = "twgpmon.ini";
  /**
   * Passed to every DataStore open of the monitor file, by both saveToFile and loadFromFile.
   */
  private static final int PROCMAN_DATA_FILE_SIGNATURE = 0x11324522;

  /**
   * Full path of the monitor file, set once in the constructor before loadFromFile runs.
   */
  private String monitorFileName = null;
  
  // hashtable for leaf nodes for processes
  // key = leafnode ID as Integer object
  // value = array of objects
  // first object in array is the "token" for the nodeName
  // eg "NODE_ACTIVE_COUNT"
  // 2nd object in array is the default format
  // eg "%0.0f"
  private Hashtable leafNodes = null;

  // constants used for NLS
  private static final String RESOURCE_BUNDLE_NAME = "com.syrerio.twg.procman.agent.MonletProcMonNLS";
  /**
   * Stays null if the bundle cannot be loaded, and leaf names then fall back to their tokens.
   */
  private MultiLocaleBundle multiLocaleBundle = null;
  private ResourceBundle resourceBundle = null;
  private String rootName;
  
  /**
   * Default JVM locale captured at construction; used for bundle lookups and for branch nodes.
   */
  private Locale agentLocale = null;

  /**
   * Paces the gather loop, which waits on nextTick before each updateProcessData call.
   */
  private NotifyClock dataGatherClock;
  /**
   * Runs the gathering loop; it is created suspended and toggled by the constructor and by
   * MonletIndepCmd.
   */
  private SuspendableThread gatherThread;
  /**
   * Replaced with the time of each clock tick by the gather loop.
   */
  private Date tick = new Date(System.currentTimeMillis());

  /**
   * Monitors keyed by normalized, upper-case process name, with ProcMonitor objects as values. Its
   * lock is shared by command handling, Monlet data reads and the gather pass.
   */
  private StringSortSet monitoredProcesses = new StringSortSet();
  /**
   * Source of the live process list read on each pulse.
   */
  private ProcessGatherer gather;
  /**
   * Monlet handles mapped to HandleData; MonletAssignHandle fills it and MonletReleaseHandle
   * empties it.
   */
  private IntKeyTable handles = null;

  /**
   * Day of month of the last roll; rollDataIfNeeded compares the current day with it to decide
   * when today's figures become yesterday's.
   */
  private int yesterdayDayOfMonth;
  /**
   * Time of the previous pulse, the base from which secSinceLastPulse is measured.
   */
  private Calendar lastPulse;
  /**
   * Reused calendar, set to the current time at the start of each roll check.
   */
  private Calendar curDate;
  /**
   * Whole seconds between the previous pulse and this one, set in rollDataIfNeeded; a last pulse
   * at 10:00:00.000 and a current time of 10:00:15.900 give 15900 / 1000 = 15.
   */
  long secSinceLastPulse = 0;

  /**
   * Builds the leaf metadata, loads the NLS bundle and the saved monitors, and only then creates
   * the gather thread, resuming it when the file produced at least one monitor.
   */
  public MONPROC() {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.MONPROC()");

    // Maps each leaf node ID, boxed as Integer, to its {token, format} pair; entries are only
    // added here and never changed later.
    leafNodes = new Hashtable(NUM_LEAF_NODES);
    handles = new IntKeyTable();

    // Count nodes use "%0.0f"; the two execution-time nodes use "%.3f" because their values are
    // minutes with a fraction.
    Object[] leafData = {NODE_ACTIVE_COUNT, "%0.0f"};
    leafNodes.put(new Integer(NODE_ACTIVE_COUNT_ID), leafData);

    leafData = new Object[] {NODE_NEW_EXECS, "%0.0f"};
    leafNodes.put(new Integer(NODE_NEW_EXECS_ID), leafData);

    leafData = new Object[] {NODE_PREV_NEW_EXECS, "%0.0f"};
    leafNodes.put(new Integer(NODE_PREV_NEW_EXECS_ID), leafData);

    leafData = new Object[] {NODE_MAX_CONCURRENT, "%0.0f"};
    leafNodes.put(new Integer(NODE_MAX_CONCURRENT_ID), leafData);

    leafData = new Object[] {NODE_PREV_MAX_CONCURRENT, "%0.0f"};
    leafNodes.put(new Integer(NODE_PREV_MAX_CONCURRENT_ID), leafData);

    leafData = new Object[] {NODE_TOTAL_EXEC_TIME, "%.3f"};
    leafNodes.put(new Integer(NODE_TOTAL_EXEC_TIME_ID), leafData);

    leafData = new Object[] {NODE_PREV_TOTAL_EXEC_TIME, "%.3f"};
    leafNodes.put(new Integer(NODE_PREV_TOTAL_EXEC_TIME_ID), leafData);

    leafData = new Object[] {NODE_TIMES_STARTED, "%0.0f"};
    leafNodes.put(new Integer(NODE_TIMES_STARTED_ID), leafData);

    leafData = new Object[] {NODE_TIMES_STOPPED, "%0.0f"};
    leafNodes.put(new Integer(NODE_TIMES_STOPPED_ID), leafData);

    leafData = new Object[] {NODE_TIMES_FAILED_TO_START, "%0.0f"};
    leafNodes.put(new Integer(NODE_TIMES_FAILED_TO_START_ID), leafData);

    // A bundle that cannot be found is logged and leaves resourceBundle null instead of failing
    // construction.
    try {
      // determine the locale for the agent
      agentLocale = Locale.getDefault();

      // instantiate the NLS resource bundle
      multiLocaleBundle = new MultiLocaleBundle(RESOURCE_BUNDLE_NAME);
      // Resolves the bundle for the default locale; MonletGetNodes resolves it again before each
      // leaf listing.
      resourceBundle = multiLocaleBundle.GetBundleForLocale(agentLocale);
    } catch (MissingResourceException exception) {
      // log error
      TWGRas.error(32L, "MONPROC.() - Resource bundle exception. Exception: "
                   + exception);
    }

    // get the file path and name for the monitor info
    monitorFileName = TWGEnvironment.getDataDirectory() + File.separator + MONITOR_FILENAME;
    if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
        "MONPROC.MONPROC() - monitor data file = " + monitorFileName);

    // The starting day and lastPulse are both the construction time, so the first pulse measures
    // its elapsed seconds from here.
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    yesterdayDayOfMonth = cal.get(cal.DAY_OF_MONTH);

    curDate = Calendar.getInstance(); // used during update pulse
    lastPulse = Calendar.getInstance();
    lastPulse.setTime(cal.getTime());

    // Runs before the thread exists, so restored monitors are in place before any gather pass and
    // before the suspend or resume check below.
    loadFromFile();

    // gather and dataGatherClock must be assigned before the SuspendableThread constructor starts
    // the thread, because its loop uses both as soon as it is resumed.
    gather = ProcessGatherer.newInstance();
    dataGatherClock = new NotifyClock(15000);
    gatherThread = new SuspendableThread();
    gatherThread.setName("procmonGather");

    // The thread starts suspended, so with no loaded monitors it simply stays waiting; with loaded
    // monitors it is resumed here.
    if (monitoredProcesses.Length() == 0 && !gatherThread.isSuspended()) {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                   "MONPROC.MONPROC() - Suspending data gathering, no monitors currently");
      gatherThread.fauxSuspend();
    } else if (monitoredProcesses.Length() > 0 && gatherThread.isSuspended()) {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                   "MONPROC.MONPROC() - Resuming data gathering");
      gatherThread.fauxResume();
    }

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.MONPROC()");
  }    // End of Constructor

  /**
   *
   * Required by interface declaration
   *
   */
  public void initAgentExtension() throws TWGAgentExtensionException {
    // Reads the required root-name property; an absent property fails initialisation with
    // TWGAgentExtensionException, and surrounding spaces are trimmed.
    rootName = getProperty("twg.monlet.root.name");
    if(rootName == null) {
        throw new TWGAgentExtensionException("Required monlet property not defined: " +
                                         "twg.monlet.root.name");
    }    
    rootName = rootName.trim();
  }

  /**
   *
   * Stops the data gathering thread, which keeps this monlet from being finalized
   *
   */
  public void terminateAgentExtension() throws TWGAgentExtensionException {
    // stopThread clears the run flag and wakes a suspended thread; interrupt also breaks a wait()
    // early, because the loop ignores InterruptedException.
    gatherThread.stopThread();
    gatherThread.interrupt();
  }

  /**
   * Stops the data gathering thread
   */
  public void finalize() {
    // Same stop as terminateAgentExtension but without the interrupt, then drops the thread
    // reference.
    gatherThread.stopThread();
    gatherThread = null;
  }

  /**
   * Answers tree browsing: a one-element path yields one branch node per monitored process and a
   * two-element path yields the ten leaf nodes; a longer path, or one whose first element is not
   * MONLET_PATH_NAME, raises MonletException.
   */
  public MonletAttributeNode[] MonletGetNodes(Vector aPath, Locale locale) throws MonletException {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.MonletGetNodes() - \n\t aPath = " + aPath.toString());

    MonletAttributeNode[] aResult = null;

    if (aPath.size() > 2 || !aPath.elementAt(0).equals(MONLET_PATH_NAME)) {
      TWGRas.error(32L, "MONPROC.MonletGetNodes() - Error, Path not supported " + aPath);
      throw new MonletException("Path not supported - " + aPath);
    } else if (aPath.size() == 1) {
      // top level of MONPROC.TWGMonlet
      // need to get a list of monitored processes
      // return "nodes" to calling agent
      synchronized (monitoredProcesses) {
        // Names are read under the lock so the list reflects one consistent state of the set.
        Object[] procName = monitoredProcesses.GetValues();

        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                     "MONPROC.MonletGetNodes() - Returning list of  " + procName.length
                     + " monitors");

        // One branch node per monitored name; the name serves as both display name and program
        // name.
        aResult = new MonletAttributeNode[procName.length];

        for (int i = 0; i < procName.length; i++) {
          // branch node
          aResult[i] = new MonletAttributeNode((String) procName[i], (String) procName[i],
                                               agentLocale, 2);

        }    // end of for
      }
    } else if (aPath.size() == 2) {
      // second level
      // need to get a list of leaf nodes for the process name
      // requested by the path
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                   "MONPROC.MonletGetNodes() - Returning list of leaf nodes for "
                   + aPath.elementAt(1));

      // The bundle is fetched again for each listing of leaf nodes. A missing key, or a bundle
      // not found at construction, falls back to the token itself.
      if (multiLocaleBundle != null) resourceBundle = multiLocaleBundle.GetBundleForLocale(agentLocale);

      // get the list of leaf nodes
      Enumeration nodeKeys = leafNodes.keys();

      // allocate the array of result objects
      // leafNodes.size is the same as leafNodes.Count
      aResult = new MonletAttributeNode[leafNodes.size()];

      // Hashtable enumeration order is unspecified, so leaf nodes may come back in any order;
      // callers tell them apart by program name, not position.
      int i = 0;

      // process the list of leaf nodes
      while (nodeKeys.hasMoreElements()) {
        // Keys are the boxed leaf IDs put in by the constructor.
        Integer key = (Integer) nodeKeys.nextElement();
        Object[] leafData = (Object[]) leafNodes.get(key);

        // get the token for the node name
        String nodeToken = (String) leafData[0];

        String nodeName;

        try {
          // attempt to load the node name from resource bundle
          nodeName = (resourceBundle == null) ? nodeToken : resourceBundle.getString(nodeToken);
        } catch (MissingResourceException mre) {
          // use the token as the node name, could not get resource
          nodeName = nodeToken;
        }    // end of catch

        // create the MonletAttributeNode
        // name of node is it's hex representation
        StringBuffer sb = new StringBuffer("00000000");

        // Zero-pads by prefixing eight zeros to the hex digits; ID 10 gives "00000000a".
        sb.append(Integer.toHexString(key.intValue()));

        // Keeping the last eight characters finishes the padding: "00000000a" becomes "0000000a",
        // then upper-cased to "0000000A".
        String progName = sb.substring(sb.length() - 8);

        // numeric leaf node
        aResult[i] = new MonletAttributeNode(nodeName, progName.toUpperCase(), locale,
                                             1,
                                             1);
        i++;
      }    // end of while
    }    // end of else if

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.MonletGetNodes()");

    return aResult;
  }    // end of MonletGetNodes()

  /**
   * Looks up the handle's HandleData and reads the matching monitor's value under the set's lock,
   * so a gather pass cannot change the figures mid-read; an unknown handle, or a monitor removed
   * since the handle was bound, raises MonletException.
   */
  public Object MonletGetData(int handle) throws MonletException {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.MonletGetData()\n\thandle = "
                                + handle);

    HandleData handleData = (HandleData) handles.FindObject(handle);

    if (handleData == null) {
      TWGRas.error(32L, "MONPROC.MonletGetData() - Error, handle not found, handle = "
                   + handle);
      throw new MonletException("MONPROC.MonletGetData() - Error, handle not found, handle = "
                                + handle);
    }

    Object aResult = null;

    // need to sync monitoredProcesses to ensure there are no updates in the middle of a read
    synchronized (monitoredProcesses) {
      // The process name from the handle is looked up as given, so it must equal the stored
      // upper-case normalized key.
      ProcMonitor pMon = (ProcMonitor) monitoredProcesses.GetObject(handleData.processName);

      if (pMon == null) {
        TWGRas.error(32L, "MONPROC.MonletGetData() - Error, Monitor not found");
        throw new MonletException(
            "MONPROC.MonletGetdata() - Error, Invalid handle/path, path = "
            + handleData.toString());
      } else {
        // Returns a Double holding the figure for the handle's node ID.
        aResult = pMon.getRequestedLeafNodeData(handleData.nodeID);
      }
    }

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.MonletGetData() - returning "
                                + aResult);

    return aResult;
  }    // end of MonLetGetData()

  /**
   * Metadata comes only from the handle: the format string stored when the handle was bound, and
   * data type 1 for every node.
   */
  public MonletAttrMetaData MonletGetMetaData(int handle) throws MonletInvalidHandleException {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L,
                                "Entering MONPROC.MonletGetMetaData()\n\thandle = " + handle);

    HandleData handleData = (HandleData) handles.FindObject(handle);

    if (handleData == null) {
      TWGRas.error(32L,
                   "MONPROC.MonletGetMetaData() - Error, handle not found, handle = " + handle);
      throw new MonletInvalidHandleException(
          "MONPROC.MonletGetMetaData() - Error, handle not found" + handle);
    }

    MonletAttrMetaData aResult = new MonletAttrMetaData();

    aResult.setFormatStr(handleData.formatStr);

    aResult.setDataType(1);

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L,
                               "Exiting MONPROC.MonletGetMetaData()");

    return aResult;
  }    // end of MonletGetMetaData()

  /**
   * Binds a caller handle to a process and node. A three-element path names the process at index 1
   * and the node in hex at index 2, taking the format from leafNodes; a four-element path takes
   * the process from its last element and a decimal node ID from index 2, so IDs 0x0900 to 0x0902
   * are written "2304" to "2306", with format "%0.0f".
   */
  public void MonletAssignHandle(Vector aPath, int handle) throws MonletException {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.MonletAssignHandle()\n\thandle = "
                                + handle + "\n\tPath = " + aPath.toString());

    // pathValid checks the process name in the path against the monitored set and the first
    // element against "MONPROC".
    if (!pathValid(aPath)) {
      TWGRas.error(32L,
                   "MONPROC.MonletAssignHandle() - Error, Invalid Path - " + aPath.toString());
      throw new MonletException("MONPROC.MYonletAssigneHandle() - Error, Invalid path: "
                                + aPath);
    } else {
      HandleData handleData = null;

      try {
        // if the size of the aPath is 3, the last element is the leaf node ID in hex
        // and the format is taken from the leaf node data
        if (aPath.size() == 3) {
          // Radix 16: "0000000A" parses to 10; text that is not hex raises NumberFormatException,
          // which is reported as MonletException.
          Integer nodeID = new Integer(Integer.parseInt((String) aPath.elementAt(2), 16));
          Object[] leafData = (Object[]) leafNodes.get(nodeID);

          handleData = new HandleData((String) aPath.elementAt(1),
                                      nodeID.intValue(), (String) leafData[1]);
        } else if (aPath.size() == 4) {
          // the last element of the path is the process name
          handleData = new HandleData((String) aPath.lastElement(),
                                      Integer.parseInt((String) aPath.elementAt(2)),
                                      "%0.0f");
        }
        handles.InsertObject(handle, handleData);
      } catch (NumberFormatException nfe) {
        TWGRas.error(32L, "MONPROC.MonletAssignHandle() - Invalid node ID: "
                     + aPath.elementAt(2));
        throw new MonletException("MONPROC Invalid node ID: " + aPath.elementAt(2));
      }
    }

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.MonletAssignHandle()");
  }    // end of MonletAssingHandle()

  public void MonletReleaseHandle(int handle) throws MonletException {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L,
                                "Entering MONPROC.MonletReleaseHandle() handle = " + handle);

    // A null return from RemoveObject marks a handle that was never bound or is already released.
    if (handles.RemoveObject(handle) == null) {
      throw new MonletException("MONPROC.MonletReleaseHandle() - Error, Unknown handle: "
                                + handle);
    }
    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.MonletReleaseHandle()");
  }    // end of MonletReleaseHandle()

  /**
   * no default threshold paths are supplied
   */
  public void GetDefaultThresholdPaths(Vector progNames, Vector dispNames, Locale aLocale) {
    // Adds nothing to either vector, so callers receive them unchanged.
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L,
                                "Entering MONPROC.GetDefaultThresholdPaths()");

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L,
                               "Exiting MONPROC.GetDefaultThresholdPaths()");
  }    // end of GetDefaultThresholdPaths()

  /**
   * method to receive monlet commands
   */
  public MonletIndepCmd MonletIndepCmd(TWGMonPath path, MonletIndepCmd iCmd) {
    // Dispatches on the first 32-bit value of the command data, each handler reading the rest of
    // the buffer and answering for the calling server ID. Unknown command words, and handlers that
    // return null, produce an empty MonletIndepCmd.
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.MonletIndepCmd()");

    IntelByteBuffer data = iCmd.getDataArray();
    // Every handler keys records by this server ID, so each server's monitors are kept separately.
    long servId = iCmd.getServerUID();

    // Read before dispatch, so handlers given data start right after the command word.
    int command = data.ReadLONG();

    MonletIndepCmd ret = null;

    switch (command) {
      case 0x0102:
        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                     "MONPROC.MonletIndepCmd() - PROCMAN_ADD");

        // Add and delete save the whole set after the change; the other writing commands save
        // inside their own handlers.
        ret = addProcessMonitor(data, servId);
        saveToFile();

        break;
      case 0x0101:
        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                     "MONPROC.MonletIndepCmd() - PROCMAN_DELETE");

        ret = deleteProcessMonitor(data, servId);
        saveToFile();

        break;
      case 0x0103:
        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                     "MONPROC.MonletIndepCmd() - PROCMON_REPLACE");

        ret = replaceProcessMonitor(iCmd.getDataArray(), servId);
        break;
      case 0x0113:
        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                     "MONPROC.MonletIndepCmd() - PROCMAN_UPDATE_ALL");

        ret = updateProcessMonitors(iCmd.getDataArray(), servId);
        break;
      case 0x0112:
        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                     "MONPROC.MonletIndepCmd() - PROCMAN_REPLACE_ALL");

        ret = replaceAllProcessMonitors(iCmd.getDataArray(), servId);
        break;
      // Both command words list this server's monitor records.
      case 0x0100:
      case 0x0114:
        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                     "MONPROC.MonletIndepCmd() - PROCMON_LIST_ALL");

        ret = listAllMonitorsForServerID(servId);
        break;
      // Lists the pids of every monitor this server holds a record on.
      case 0x0111:
        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                     "MONPROC.MonletIndepCmd() - PROCMON_LIST_PIDS");

        ret = listAllMonitoredPids(servId);
        break;
      default:
        ret = null;
    }

    // START of data gathering suspension code
    if (TWGRas.isTracePROCESS_MGR) TWGRas.debugH(32L,
                 "MONPROC.MonletIndepCmd() - # of monitored processes = " + monitoredProcesses.Length()
                 + " Data gathering suspended  = " + gatherThread.isSuspended());

    // Runs after every command, so gathering pauses when the last monitor is removed and restarts
    // when the first one is added.
    if (monitoredProcesses.Length() == 0 && !gatherThread.isSuspended()) {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                   "MONPROC.MonletIndepCmd() - Suspending data gathering, no monitors currently");
      gatherThread.fauxSuspend();
    } else if (monitoredProcesses.Length() > 0 && gatherThread.isSuspended()) {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                   "MONPROC.MonletIndepCmd() - Resuming data gathering");
      gatherThread.fauxResume();
    }
    // END of data gathering suspension

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.MonletIndepCmd()");

    // Callers always receive a command object, never null.
    if (ret == null) {
      return new MonletIndepCmd();
    }

    return ret;
  }    // end of MonletIndepCmd()

  /**
   * Replies with a 32-bit count followed by one unsigned 32-bit pid per entry, taken from every
   * monitor that holds a record for this server. Both passes run under one lock so the count
   * matches the pids written.
   */
  private MonletIndepCmd listAllMonitoredPids(long servId) {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.listAllMonitoredPids() - servId = " + servId);

    IntelByteBuffer ret = null;

    synchronized (monitoredProcesses) {
      Object[] monitors = monitoredProcesses.GetObjects();

      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
	                             "MONPROC.listAllMonitoredPids() -  monitors length = " + monitors.length);

      int totalPids = 0;

      for (int i = 0; i < monitors.length; i++) {
        ProcMonitor aMonitor = (ProcMonitor) monitors[i];
        ProcMonPacket packet = aMonitor.getRecForServer(servId);

        if (packet != null) {
          if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
	                                         "MONPROC.listAllMonitoredPids() - Founding a matching monitor.");

          // Counts every pid in the table, running or not, to match the second pass, which writes
          // all keys.
          totalPids += aMonitor.getPidCount();
        }
      }
      // 4 bytes for the count plus 4 per pid; two matching monitors holding 3 and 2 pids give 4 +
      // 5 * 4 = 24 bytes.
      int bufSize = 4 + (totalPids * 4);
      
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
	                                    "MONPROC.listAllMonitorsForServerID() - buffer size = " + bufSize+" total pids = "+totalPids);

      ret = new IntelByteBuffer(bufSize);

      ret.WriteLONG(totalPids);

      for (int idx = 0; idx < monitors.length; idx++) {
        ProcMonitor aMonitor = (ProcMonitor) monitors[idx];
        ProcMonPacket packet = aMonitor.getRecForServer(servId);

        // The same null test as the first pass selects the same monitors, keeping the written pids
        // equal to the count.
        if (packet != null) {
          LongKeyTable pidSet = aMonitor.getPids();
          long[] monPids = pidSet.GetAllKeys();

          for (int j = 0; j < monPids.length; j++) {
            ret.WriteULONG(monPids[j]);
	  } 
         
          monPids = null; 
          pidSet = null;
        }
      }
    }

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.listAllMonitoredPids()");

    return (new MonletIndepCmd(0, ret.GetBuffer(), servId));
  }

  /**
   * Replies with a record count followed by this server's packed ProcMonPacket from each monitor
   * that has one; sizes are summed in a first pass and packets written in a second, both under one
   * lock.
   */
  private MonletIndepCmd listAllMonitorsForServerID(long servId) {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.listAllMonitorsForServerID() - servID = " + servId);

    int bufSize = 0;
    int totalRecs = 0;

    // Read outside the lock and used only for the trace line.
    int numProcMonitors = monitoredProcesses.Length();

    if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                 "MONPROC.listAllMonitorsForServerID() - " + numProcMonitors
                 + " Monitors to check");

    IntelByteBuffer ret = null;

    synchronized (monitoredProcesses) {
      Object[] monitors = monitoredProcesses.GetObjects();

      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.listAllMonitorsForServerID() -  monitors length = " + monitors.length);

      for (int i = 0; i < monitors.length; i++) {
	if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.listAllMonitorsForServerID() - i = " +i);
        ProcMonPacket packet = ((ProcMonitor) monitors[i]).getRecForServer(servId);

        if (packet != null) {
          if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.listAllMonitorsForServerID() - Founding a matching monitor.");

          bufSize += packet.getSize();
          totalRecs++;
        }
      }
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.listAllMonitorsForServerID() - buffer size = "
                                    + (bufSize + 4));

      // Two matching packets of 40 and 52 bytes would allocate 96 bytes: 4 for the count and 92
      // for the packets.
      ret = new IntelByteBuffer(bufSize + 4);

      ret.WriteULONG(totalRecs);
      for (int idx = 0; idx < monitors.length; idx++) {
        ProcMonPacket packet = ((ProcMonitor) monitors[idx]).getRecForServer(servId);

        if (packet != null) {
          // Packets are written in the order GetObjects lists the monitors.
          packet.pack(ret);
        }
      }
    }
    
    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.listAllMonitorsForServerID()");
    return (new MonletIndepCmd(0, ret.GetBuffer(), servId));
  }

  /**
   * Reads a record count, then adds or replaces that many packets for this server and saves once
   * at the end; monitors the buffer does not name keep their records for this server.
   */
  private MonletIndepCmd updateProcessMonitors(IntelByteBuffer buf, long servId) {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.updateProcessMonitors()");

    int numMonitorRecs = (int) buf.ReadULONG();

    if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.updateProcessMonitors() - numMonitorRecs = "+numMonitorRecs);

    synchronized (monitoredProcesses) {
      for (int i = 0; i < numMonitorRecs; i++) {
        // Each call reads the next packet from buf, so the loop walks the records in sequence.
        addProcessMonitor(buf, servId);
      }

      // Saved while still holding the lock, so the file reflects exactly the set just updated.
      saveToFile();
    }

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.updateProcessMonitors()");

    // send back to native layer
    // set return to 0 since no objects are being "sent"
    IntelByteBuffer retbuf = new IntelByteBuffer(4);
    // The reply carries only a zero 32-bit count.
    retbuf.WriteULONG(0);

    return (new MonletIndepCmd(0, retbuf.GetBuffer(), servId));
  }

  /**
   * Replaces this server's record only for a process that is already monitored; a name not in the
   * set is ignored and nothing is saved. Either way the reply is a 4-byte zero.
   */
  private MonletIndepCmd replaceProcessMonitor(IntelByteBuffer buf, long servId) {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.replaceProcessMonitor()");

    // The packet is parsed once just to learn its name, so its starting offset is kept for a
    // rewind.
    int packetOffset = buf.GetOffset();
    ProcMonPacket packet = new ProcMonPacket(buf);

    String processName = normalizeProcessName(packet.getExecutable());

    if (monitoredProcesses.GetObject(processName) == null) {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.replaceProcessMonitor() - Will not add monitor becuase process does not exist");
    } else {
      // Rewinds so addProcessMonitor parses the same packet again from its start.
      buf.SetOffset(packetOffset);

      addProcessMonitor(buf, servId);

      saveToFile();
    }

    // send back to native layer
    // set return to 0 since no objects are being "sent"
    IntelByteBuffer retbuf = new IntelByteBuffer(4);
    retbuf.WriteULONG(0);

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.replaceProcessMonitor()");

    return (new MonletIndepCmd(0, retbuf.GetBuffer(), servId));
  }

  /**
   * Makes the buffer the complete list for this server: its record is first removed from every
   * monitor, monitors left with no server are dropped, and then a count and that many packets are
   * added. All of it runs under one lock and is saved once.
   */
  private MonletIndepCmd replaceAllProcessMonitors(IntelByteBuffer buf, long servId) {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.replaceAllProcessMonitors()");

    synchronized (monitoredProcesses) {
      // remove this server's records from every monitor,
      // dropping monitors that no server uses any more
      Object[] monitors = monitoredProcesses.GetObjects();

      for (int i = 0; i < monitors.length; i++) {
        ProcMonitor procMon = (ProcMonitor) monitors[i];

        // Removing only this server's record keeps monitors that other servers still use.
        procMon.deleteRecForServer(servId);

        if (procMon.getNumberOfServers() == 0) {
          if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.replaceAllProcessMonitors() - No one monitoring " + procMon.getProcessName()+". Deleting monitor");
          // Dropping the monitor discards its pids and statistics; a later add for the same name
          // starts them from zero.
          monitoredProcesses.RemoveValue(procMon.getProcessName());
          procMon = null;
        }
      }
      monitors = null;

      // Cleared all processes that this server was monitoring
      // Now we can process all bytes passed into here
      int numMonitorRecs = (int) buf.ReadULONG();
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.replaceAllProcessMonitors() - number of new monitors = "+numMonitorRecs);

      for (int i = 0; i < numMonitorRecs; i++) {
        addProcessMonitor(buf, servId);
      }

      saveToFile();
    }

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.replaceAllProcessMonitors()");

    // send back to native layer
    // set return to 0 since no monitors are being "sent"
    IntelByteBuffer retbuf = new IntelByteBuffer(4);
    retbuf.WriteULONG(0);

    return (new MonletIndepCmd(0, retbuf.GetBuffer(), servId));
  } // end of replaceAllProcessMonitors()

  /**
   * Parses one packet, normalizes its executable name and either creates a ProcMonitor for a new
   * name or adds or replaces this server's record on the existing one; the reply carries the
   * packet's key bytes.
   */
  private MonletIndepCmd addProcessMonitor(IntelByteBuffer buf, long servId) {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.addProcessMonitor()");

    // Callers that add several packets from one buffer rely on each parse starting where the
    // previous one ended.
    ProcMonPacket rec = new ProcMonPacket(buf);

    String aProcessName = normalizeProcessName(rec.getExecutable());

    if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.addProcessMonitor() - adding monitor for " + aProcessName);

    synchronized (monitoredProcesses) {
      ProcMonitor pMon = (ProcMonitor) monitoredProcesses.GetObject(aProcessName);

      // A name not yet in the set gets a new monitor, whose constructor stores this server's
      // record.
      if (pMon == null) {
        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.addProcessMonitor() - Process not currently monitored. Creating monitor");
        pMon = new ProcMonitor(rec, servId);
        monitoredProcesses.InsertValue(pMon.getProcessName(), pMon);

        if (rec.getFailAlert()) {
          // The constructor's addReplaceRecForServer has already counted this fail-alert record,
          // so setting 1 and the record's timeout here leaves the same values.
          pMon.failedToStartCount = 1;

          pMon.failedToStartWaitTime = rec.getTimeout();
        }
      } else {
        // new monitor name is the normalized process name
        rec.setExecutable(aProcessName);
        // With the normalized name stored on the packet, saved and listed packets carry the same
        // name as the monitor key.
        pMon.addReplaceRecForServer(servId, rec);
      }
    }

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.addProcessMonitor()");

    return (new MonletIndepCmd(0, rec.getKeyAsBytes(), servId));
  } // end of addProcessMonitor()

  /**
   * Removes this server's record for the named process and drops the monitor once no server is
   * left; an unknown name is only logged, and the reply is a 4-byte zero in every case.
   */
  private MonletIndepCmd deleteProcessMonitor(IntelByteBuffer buf, long servId) {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.deleteProcessMonitor()");

    // skip the leading 32-bit value
    buf.ReadLONG();

    // Normalizing here lets a full path, other letter case or other separator reach the monitor
    // created at add time; "/opt/app/bin/agent" and "agent" both become "AGENT".
    String processName = normalizeProcessName(buf.ReadCompUnicode());

    if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.deleteProcessMonitor() - Deleting monitor info for:\n\tprocess name: "
                                  + processName + "\n\tserver ID: " + servId);

    synchronized (monitoredProcesses) {
      ProcMonitor pMon = (ProcMonitor) monitoredProcesses.GetObject(processName);

      if (pMon == null) {
        // record was not found
        // ignore
        TWGRas.error(32L, "MONPROC.deleteProcessMonitor() - Error, No Process Monitor Found. So no deletion.");
      } else {
        // record was found, so remove it
        pMon.deleteRecForServer(servId);

        // if there are no more youngins relying
        // on the procesMon.. let it die
	if (pMon.getNumberOfServers() == 0) {
          if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.deleteProcessMonitor() - No one monitoring " + pMon.getProcessName()+". Deleting monitor");
          // Once no server relies on the monitor it is removed together with its pids and figures.
          monitoredProcesses.RemoveValue(pMon.getProcessName());
	}
        pMon = null;
      }
    }

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.deleteProcessMonitor()");

    IntelByteBuffer ret = new IntelByteBuffer(4);
    // The reply is a single 32-bit zero.
    ret.WriteLONG(0);

    return (new MonletIndepCmd(0, ret.GetBuffer(), servId));
  } // end of deleteProcessMonitor()

  /**
   * updateProcessData
   * determines if data gathering should be done
   * if it is to be done, the lastPulse variable is reset
   *
   */
  public void updateProcessData() {
    // Runs one gathering pulse: reads the live process list, marks which monitored pids still run,
    // rolls the day when needed, updates concurrency and execution time, moves lastPulse, and then
    // counts stops and fail-to-starts. Each step uses results of the one before it, so the order
    // must be kept.
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.updateProcessData()");

    // With no monitors nothing is gathered.
    if (monitoredProcesses == null || monitoredProcesses.Length() == 0) {
      // no processes to monitor, skip data gathering
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.updateProcessData() - NOT Gathering data - no processes are being monitored");
      
      // Moving lastPulse while idle keeps the idle gap out of the next real pulse's elapsed
      // seconds.
      lastPulse.setTime(new Date());
    } else {
      // gather up todays data
      boolean status = gather.gatherProcessData();

      if (!status) {
        // log H_RAS error
        TWGRas.error(32L, "MONPROC.updateProcessData() - Error, gathering process data");

        // lastPulse is left unchanged, so the next successful pulse's elapsed time also covers
        // this failed one.
        return;
      }
     
      // protect against updating objects in the middle of a read 
      synchronized (monitoredProcesses) {
        // updatePidStatus consumes the process list between beginRead and finishRead.
        gather.beginRead();

        Vector curProcs = gather.getProcessData();

        updatePidStatus(curProcs);
        gather.finishRead();

        // Must follow updatePidStatus and come before the two update steps: it sets
        // secSinceLastPulse, which both use, and rolls yesterday's time using this pulse's active
        // pid counts.
        rollDataIfNeeded();
  
        updateCurrentRunningData();
  
        // Moved only after secSinceLastPulse has been used; a roll may already have set lastPulse
        // to midnight, and this sets it to the time read at the start of the roll check.
        lastPulse.setTime(curDate.getTime());

        // Runs after updateCurrentRunningData, so a pid that vanished this pulse is left out of
        // the active count and is then counted once as a stop and removed.
        updateDeletedAndNotStartedData();
      } // end of synchronized

      if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.updateProcessData()");
    }
  }    // end of updateProcessData

  /**
   * When a monitor has no pending fail-to-start watch, each pid not seen this pulse counts as a
   * stop and is removed. A watch is pending while some record asks for a fail alert, no pid is
   * known and the watch is not disabled; its wait time then shrinks by the elapsed seconds, and
   * once it reaches zero or below one fail-to-start is counted and the watch is disabled.
   */
  private void updateDeletedAndNotStartedData() {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.updateDeletedAndNotStartedData()");

    Object[] monitors = monitoredProcesses.GetObjects();

    for (int i = 0; i < monitors.length; i++) {
      ProcMonitor aMonitor = (ProcMonitor) monitors[i];

      // first check if alert start == yes and process started never
      if (aMonitor.failedToStartCount == 0 || aMonitor.disableFailedToStart
              || aMonitor.pids.Count() != 0) {
        // A pid whose flag is still false after updatePidStatus has gone since the previous pulse.
        LongKeyTable pids = aMonitor.getPids();
        long[] pidKeys = pids.GetAllKeys(); 

        // if there are any running pids check them to see if
        // they have stopped running
        PidData pidData = null;

        for (int j = 0; j < pidKeys.length; j++) {
          pidData = aMonitor.getPidData(pidKeys[j]);

          if (!pidData.pidExists) {
            aMonitor.totalStops++;
            aMonitor.removePid(pidKeys[j]);
          }    // end of if
        }    // end of for
      } else {
        // A 60-second timeout with 15-second pulses goes 45, 30, 15, 0, so the failure is counted
        // on the fourth pulse.
        aMonitor.failedToStartWaitTime -= secSinceLastPulse;

        if (aMonitor.failedToStartWaitTime <= 0) {
          if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.updateDeletedAndNotStartedData() - ***** Incrementing fail to start ******");
          aMonitor.totalFailToStarts++;
          // disableFailedToStart is only ever set true, so each monitor counts at most one
          // fail-to-start during its life.
          aMonitor.disableFailedToStart = true;
        }
      } // end of processNot started

      if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.updateDeletedAndNotStartedData()");
    }    // end of for
  }

  /**
   * Sets each monitor's active count and today's peak, and adds the elapsed seconds to today's
   * execution time only when the process was running on both this pulse and the previous one.
   */
  private void updateCurrentRunningData() {
    // set the current count for each monitor
    Object[] monitors = monitoredProcesses.GetObjects();

    for (int i = 0; i < monitors.length; i++) {
      ProcMonitor aMonitor = (ProcMonitor) monitors[i];

      // Counts only pids flagged as seen on this pulse.
      int totalRunning = aMonitor.getActivePidCount();

      aMonitor.currentCount = totalRunning;

      if (totalRunning > aMonitor.maxConcurrencyCountToday) {
        aMonitor.maxConcurrencyCountToday = totalRunning;
      }

      // With pulses 15 seconds apart and the process seen on pulses 1 to 3, pulse 1 only sets the
      // flag and pulses 2 and 3 add 15 each, giving 30 seconds; a pulse with no active pid clears
      // the flag.
      if (totalRunning > 0 && aMonitor.processRunningOnLastPulse) {
        aMonitor.totalExecTimeToday += secSinceLastPulse;
      } else if (totalRunning > 0) {
        aMonitor.processRunningOnLastPulse = true;
      } else {
        aMonitor.processRunningOnLastPulse = false;
      }
    }    // end of for
  }    // end of updateCurrentRunningData()

  /**
   * Computes secSinceLastPulse and, on the first pulse whose day of month differs from the stored
   * one, moves today's figures to yesterday and zeroes them. Time up to midnight is credited to
   * yesterday and only the remainder stays with today.
   */
  private void rollDataIfNeeded() {
    curDate.setTime(new Date());

    // Division by 1000 truncates to whole seconds.
    secSinceLastPulse = (curDate.getTime().getTime() - lastPulse.getTime().getTime()) / 1000;

    // roll data if needed
    if (curDate.get(curDate.DAY_OF_MONTH) != yesterdayDayOfMonth) {
      // if we get here, then make today's data yesterdays
      // first fudge on the execution time to move it to 12am today
      Calendar midnight = Calendar.getInstance();

      // Clearing the time fields gives 00:00:00.000 of the current day.
      midnight.set(midnight.HOUR_OF_DAY, 00);
      midnight.set(midnight.MINUTE, 00);
      midnight.set(midnight.SECOND, 00);
      midnight.set(midnight.MILLISECOND, 00);

      // With lastPulse at 23:59:50 and now at 00:00:05, elapsed is 15 and secsToMidnight is 10, so
      // 10 goes to yesterday for a monitor with an active pid and secSinceLastPulse becomes 5 for
      // today.
      long secsToMidnight = (midnight.getTime().getTime() - lastPulse.getTime().getTime()) / 1000;

      // A zero gap is raised to one second, so a pulse exactly at midnight still credits one
      // second to yesterday and takes one from today.
      if (secsToMidnight == 0) {
        secsToMidnight = 1;
      }

      secSinceLastPulse -= secsToMidnight;
      // lastPulse moves to midnight; updateProcessData then sets it to the current time once the
      // running data is updated.
      lastPulse.setTime(midnight.getTime());

      // Storing the new day makes the roll happen once per change of day.
      yesterdayDayOfMonth = curDate.get(curDate.DAY_OF_MONTH);

      // roll today to yesterday
      // roll all monitors
      Object[] monitors = monitoredProcesses.GetObjects();

      for (int i = 0; i < monitors.length; i++) {
	ProcMonitor aMonitor = (ProcMonitor) monitors[i];

        // Yesterday's figures take today's values before today's are zeroed.
        aMonitor.newExecutionsYesterday = aMonitor.newExecutionsToday;
        aMonitor.maxConcurrencyCountYesterday = aMonitor.maxConcurrencyCountToday;

        // Active pid counts here come from updatePidStatus on this same pulse.
        if (aMonitor.getActivePidCount() != 0) {
          aMonitor.totalExecTimeYesterday = aMonitor.totalExecTimeToday + secsToMidnight;
        } else {
          aMonitor.totalExecTimeYesterday = aMonitor.totalExecTimeToday;
        }

        // Only the daily figures restart at zero; lifetime starts, stops and fail-to-starts are
        // kept.
        aMonitor.newExecutionsToday = 0;
        aMonitor.maxConcurrencyCountToday = 0;
        aMonitor.totalExecTimeToday = 0;
      }    // end of for
    }    // end of if
  }    // end of rollDataIfNeeded()

  /**
   * This method figures out which processes are still running, if they
   * have stopped running, etc
   */
  private void updatePidStatus(Vector CurProcs) {
    // Marks every known pid as not running, then for each live process whose upper-cased command
    // equals a monitor key either marks its known pid running or adds the pid as a new execution
    // and start, which also disables the fail-to-start watch.
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.updatePidStatus()");

    // set all previously found processes to not running
    setAllPidStatesToNotRunning();

    ProcMonitor aMonitor = null;

    for (Enumeration e = CurProcs.elements(); e.hasMoreElements(); ) {
      // The command is only upper-cased, not normalized, so it must equal the stored key exactly
      // apart from letter case.
      ProcMonItem aProcess = (ProcMonItem) e.nextElement();

      // test if process name matches any monitor we have
      if ((aMonitor = (ProcMonitor) monitoredProcesses.GetObject(aProcess.getCommand().toUpperCase())) != null) {
        // process name matches
        long pid = aProcess.getPid();
        PidData pidData = aMonitor.getPidData(pid);

        // A pid not yet in the table is a new execution; it is added already flagged as running.
        if (pidData == null) {    // found a new process
	  aMonitor.addPid(pid); 
          aMonitor.newExecutionsToday++;
          aMonitor.totalStarts++;
          // Seeing the process once ends the fail-to-start watch for good.
          aMonitor.disableFailedToStart = true;

          if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                         "MONPROC.updatePidStatus() - "
                         + aMonitor.toString());
        } else {
          // A pid already in the table keeps its PidData; only its flag is set back to true.
          pidData.pidExists = true;
        }    // end of else
      }    // end of if
    }    // end of for

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.updatePidStatus()");
  }    // end of updatePidStatus 

  /**
   * This method sets all pids of all monitors to not running
   */
  private void setAllPidStatesToNotRunning() {
    // Clearing every flag first lets the following pass tell vanished pids apart, because only
    // pids found in this pulse's list are set back to true.
    Object[] monitors = monitoredProcesses.GetObjects();

    for (int i = 0; i < monitors.length; i++) {
      ProcMonitor aMonitor = (ProcMonitor) monitors[i];

      aMonitor.setPidsNotRunning();
    }
  }

  /**
   * Checks a handle path: the process name, taken from the last element of a four-element path or
   * from element 1 of a three-element one, must be in the monitored set, and element 0 must equal
   * "MONPROC".
   */
  public boolean pathValid(Vector aPath) {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.pathValid()");

    boolean valid = true;
    int pathSize = aPath.size();

    if (pathSize != 3 && pathSize != 4) {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.pathValid() - Error, Invalid path size of " + pathSize);

      return valid;
    } 

    if (pathSize == 4) {
      if (monitoredProcesses.GetObject((String) aPath.lastElement()) == null) {
        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.pathValid() Error, process name not found");
        valid = false;
      }
    } else if (pathSize == 3) {
      if (monitoredProcesses.GetObject((String) aPath.elementAt(1)) == null) {
        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.pathValid() Error, process name not found");
        valid = false;
      }
    }

    if (!aPath.elementAt(0).equals("MONPROC")) {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.pathValid() - Top level not MONPROC");
      valid = false;
    }

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L, "Exiting MONPROC.pathValid() valid = "
                                + valid);

    return valid;
  }    // end of pathValid()  

  /**
   * Traces each monitor's name, pids and server IDs, pairing names and monitors by index, so it
   * depends on GetValues and GetObjects listing entries in the same order. It returns early on a
   * null monitor or on one with no server records, and later monitors are then not traced.
   */
  private void dumpMonitoredProcesses() {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.dumpMonitoredProcesses()");

    Object[] procName = monitoredProcesses.GetValues();
    Object[] monitors = monitoredProcesses.GetObjects();

    if (procName.length == 0) {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.dumpMonitoredProcesses() - No monitor info found");

      return;
    } else if (monitors.length == 0) {
      // log error
      TWGRas.error(32L, "MONPROC.dumpMonitoredProcesses() - Error, Process names found, but NO object data returned");

      return;
    } else {
      // trace each monitor
      for (int i = 0; i < procName.length; i++) {
        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.dumpMonitoredProcesses() - ====================================================================");
        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.dumpMonitoredProcesses() - ProcessName = "
                                      + (String) procName[i]);
	ProcMonitor aMon = (ProcMonitor) monitors[i];

	if (aMon == null) {
          if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.dumpMonitoredProcesses() - Monitor OBJECT NULL");  
          return;
	}

        if (aMon.pids.Count() == 0) {
          if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.dumpMonitoredProcesses() - No PIDS associated with monitor");
        }

        if (aMon.serverRecs.Count() == 0) {
          if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.dumpMonitoredProcesses() - No Server Recs associated with monitor");
          return;
	}
        
	for (int j = 0; j < aMon.serverRecs.Count(); j++) {
           long[] serverIDs = aMon.serverRecs.GetAllKeys();

           for (int k = 0; k < serverIDs.length; k++) {
             if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.dumpMonitoredProcesses() - Server ID = "
                                      + serverIDs[k]);
           }
	}

        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.dumpMonitoredProcesses() - ====================================================================");
      }
    }

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L,
                               "Exiting MONPROC.dumpMonitoredProcesses()");
  }    // end of dumpMonitoredProcesses()

  // This method assumes that client packets are all packed and unpacked in
  // Intel order, while this agent could be in Intel or UNIX
  private void saveToFile() {
    // Rewrites the whole monitor file from the current set. Record 1 holds the packet count; each
    // later record holds one server's packed ProcMonPacket followed by that server's 8-byte ID.
    // Any DataStore failure is logged and the method returns.
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L, "Entering MONPROC.saveToFile()");

    DataStore monitorStore = null;
    IntelByteBuffer buf = null;

    // create file
    // if it exists, then truncate it and then write to it
    // this will remove monitors that are no longer in the list
    try {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.saveToFile() - monitor data file name = "
                                    + monitorFileName);

      monitorStore = new DataStore(monitorFileName, PROCMAN_DATA_FILE_SIGNATURE, true, false);

      // Clearing an existing file first keeps records from a larger earlier set from surviving
      // past the new ones.
      if (!monitorStore.isNew()) {
        // before we write to the file
        // make sure it is empty
        monitorStore.removeAll();
      }
    } catch (DataStoreException dsx) {
      // error, could not create the file
      // log exception
      TWGRas.error(32L,
                   "MONPROC.saveToFile() - Error, creating monitor data file DataStoreException "
                   + dsx);

      return;
    }    // end of try/catch
    
    try {
      // write out list of monitors to the file
      int recID = 1;

      // write number of packets as record 1
      // we will go back and update this when we are finished
      buf = new IntelByteBuffer(4);

      // Record 1 is written first as a 0 placeholder so packets start at record 2; it is rewritten
      // with the real count after the loop.
      buf.WriteLONG(0);
      monitorStore.addUpdate(recID++, buf.GetBuffer(), buf.GetBuffer().length);

      buf = null;

      // process each ProcMonitor object
      Object[] monitors = monitoredProcesses.GetObjects();

      for (int i = 0; i < monitors.length; i++) {
        ProcMonitor procMon = (ProcMonitor) monitors[i];
	// Keys and records are paired by index, so this relies on getAllServerIds and
	// getAllServerSpecificMonitorData listing serverRecs in the same order.
	long[] serverIDs = procMon.getAllServerIds();
	Object[] monPacketObjects = procMon.getAllServerSpecificMonitorData();
	for (int j = 0; j < serverIDs.length; j++) {
          ProcMonPacket monPacket = null;
	  monPacket = (ProcMonPacket) monPacketObjects[j];

	  // buffer holds the packet followed by the 8 byte server ID
          buf = new IntelByteBuffer(monPacket.getSize() + 8);

          // The packed packet fills the buffer's first getSize() bytes, leaving 8 for the ID.
          monPacket.pack(buf);

          if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.saveToFile() - serverID - Long = "
                                        + serverIDs[j] + "int = "
                                        + (int) serverIDs[j]);
          // The ID goes after the packet so loadFromFile can take it from the last 8 bytes and
          // parse the packet from the start.
          buf.WriteLong64(serverIDs[j]);

          if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.saveToFile() - packet size = "
                                        + monPacket.getSize() + " buf length = "
                                        + buf.GetBuffer().length);
          monitorStore.addUpdate(recID++, buf.GetBuffer(), buf.GetBuffer().length);

          buf = null;    // for GC
          monPacket = null;    // for GC
	}
      }

      // write out total number of packets into record 1
      buf = new IntelByteBuffer(4);

      // recId is already incremented to be on the next rec
      // so subtract 2 to get num packets
      buf.WriteLONG(recID - 2);
      // Two monitors with 2 and 1 server records fill records 2, 3 and 4, leave recID at 5 and
      // store 5 - 2 = 3 here.
      monitorStore.addUpdate(1, buf.GetBuffer(), buf.GetBuffer().length);

      buf = null;  // for GC

      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.saveToFile() - Total packets written = "
                                    + (recID - 2));

      monitorStore.close();
      monitorStore = null;    // for GC
    } catch (DataStoreIOException dx) {
      // log H_RAS error
      TWGRas.error(32L,
                   "MONPROC.saveToFile(): error saving recorded data to file.\nDataStoreIOException="
                   + dx);

      return;
    } catch (DataStoreException dx) {
      // log H_RAS error
      TWGRas.error(32L,
                   "MONPROC.saveToFile(): error saving recorded data to or closing file.\nDataStoreException="
                   + dx);

      return;
    }    // end of catch  

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L,
                               "Exiting MONPROC.saveToFile()");
  }    // end of saveToFile()

  /**
   * Restores the monitors written by saveToFile, replaying each record through addProcessMonitor
   * with the server ID held in its last 8 bytes, so several records for one process merge into one
   * monitor. A new file or a failed open leaves the set empty.
   */
  private void loadFromFile() {
    if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L,
                                "Entering MONPROC.loadFromFile()");

    DataStore monitorStore = null;

    try {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.loadFromFile() - monitor data file name = "
                                    + monitorFileName);
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.loadFromFile() - key = "
                                    + PROCMAN_DATA_FILE_SIGNATURE);

      monitorStore = new DataStore(monitorFileName, PROCMAN_DATA_FILE_SIGNATURE, true, true);

      // A file reported as new holds no records, so it is closed and nothing is loaded.
      if (monitorStore.isNew()) {
        // nothing to load from a newly created file, close it
        monitorStore.close();

        monitorStore = null;

        return;
      }    // end of isNew()
    } catch (DataStoreException dsx) {
      // An open failure is reported through the debug channel rather than as an error.
      TWGRas.debug(32L,
                   "MONPROC.loadFromFile() - Error, opening monitor data file DataStoreException: "
                   + dsx.getMessage());

      return;
    }    // end of try/catch

    try {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.loadFromFile() - Reading record 1");

      // read all the packets
      byte[] buf;
      int numRecs = 0;

      buf = new byte[4];
      // Record 1 holds the 4-byte packet count written by saveToFile.
      monitorStore.read(1, buf, 4);

      IntelByteBuffer tmpBuf = new IntelByteBuffer(buf);

      numRecs = tmpBuf.ReadLONG();

      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.loadFromFile() - numRecs to load = "
                                    + numRecs);

      tmpBuf = null;
      buf = null;

      // Records 2 through numRecs + 1 hold packets; a count of 3 reads records 2, 3 and 4, and a
      // count of zero or less reads none.
      for (int i = 2; i <= numRecs + 1; i++) {
	int length = (int) monitorStore.length(i);

	if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.loadFromFile() - record " + i+" length = "+length);

	buf = new byte[length];
	monitorStore.read(i, buf, length);

        // get the serverID out of the last 8 bytes
        long servId = IntelByteBuffer.ReadLong64(buf, length - 8);

        // The whole record is handed over and the packet is parsed from its first byte.
        addProcessMonitor(new IntelByteBuffer(buf), servId);
      }    // end of for
    } catch (DataStoreException dsx) {
      // log H_RAS error
      TWGRas.error(32L, "MONPROC.loadFromFile() - Error loading process monitor file. "
                   + dsx);

      // After a read failure, monitors added before it stay loaded; the file is closed and any
      // close error is ignored.
      try {
        monitorStore.close();
	monitorStore = null;
      }
      catch(DataStoreException dsx1) {
      }
      
      return;
    }    // end of try/catch

    // By this point every record has been loaded, so a close failure only skips the exit trace.
    try {
      monitorStore.close();
    } catch (DataStoreException dsx) {
      return;
    }

    if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L,
                               "Exiting MONPROC.loadFromFile()");
  }    // end of loadFromFile()  

  /**
   * Reduces an executable string to an upper-case file name so that paths, letter case and
   * separators map to one monitor key. The yen sign becomes a backslash, and a leading backslash
   * turns every backslash into a forward slash. A string holding a backslash, or a slash with a
   * leading "/", "./" or "../", keeps only the text after its last separator once trailing
   * separators are dropped.
   */
  protected static String normalizeProcessName(String aProcessName) {
    String processName = new String(aProcessName);

    processName = processName.replace('\u00a5', '\\');

    // After this replacement no backslash is left, so such a string always takes the slash branch
    // below.
    if (processName.startsWith("\\")) {
      // "\\srv\share\tool.exe" becomes "//srv/share/tool.exe", which takes the slash branch and
      // ends as "TOOL.EXE".
      processName = processName.replace('\\', '/');
    }

    // determine if this is windows or unix based on the separators found
    if (processName.indexOf('\\') >= 0) {
      // windows version
      // process the processName so that we return only the name of the executable
      int index = processName.lastIndexOf('\\');

      // handle a trailing separator
      while (index >= 0 && index == (processName.length() - 1)) {
        // Trailing separators are stripped first, so "C:\apps\bin\" yields "BIN" rather than an
        // empty name.
        processName = processName.substring(0, index);

        // get a new index
        index = processName.lastIndexOf('\\');
      }

      // "C:\Program Files\App\app.exe" keeps "app.exe", which the final step upper-cases to
      // "APP.EXE".
      if (index >= 0 && index < (processName.length() - 1)) {
        // get exe name only
        processName = processName.substring(index + 1);
      }
    } else if (processName.indexOf('/') >= 0
               && (processName.startsWith("/") || processName.startsWith("./")
                   || processName.startsWith("../"))) {
      // unix version
      // process the processName so that we return only the name of the executable
      int index = processName.lastIndexOf('/');
 
     // handle a trailing separator
      while (index >= 0 && index == (processName.length() - 1)) {
        // A string made only of slashes shrinks to empty here; relative paths without a leading
        // "./" or "../", such as "bin/tool", skip this branch and come out as "BIN/TOOL".
        processName = processName.substring(0, index);

        // get a new index
        index = processName.lastIndexOf('/');
      }

      if (index >= 0 && index < (processName.length() - 1)) {
        // get exe name only
        processName = processName.substring(index + 1);
      }
    }

    // Uses the default locale, so "notepad.exe" and "NOTEPAD.EXE" share one key.
    processName = processName.toUpperCase();

    return processName;
  }

  /**
   * Per-process state: the pids seen for the normalized name, one ProcMonPacket per requesting
   * server, and the daily and lifetime figures that the gather pass updates and
   * getRequestedLeafNodeData reads.
   */
  class ProcMonitor {
    private String processName = null;

    // pids should be Unsigned 32 bit int and is why it is a long datatype
    public LongKeyTable pids = null;

    /**
     * Keyed by server ID; each value is that server's latest ProcMonPacket for this process.
     */
    public LongKeyTable serverRecs = null;

    /**
     * Pids flagged as running on the last pulse.
     */
    public int currentCount = 0;
    public int newExecutionsToday = 0;
    public int newExecutionsYesterday = 0;
    public int maxConcurrencyCountToday = 0;
    public int maxConcurrencyCountYesterday = 0;
    /**
     * Kept in seconds; getRequestedLeafNodeData reports them in minutes.
     */
    public long totalExecTimeToday = 0;
    public long totalExecTimeYesterday = 0;
    public boolean processRunningOnLastPulse = false;

    /**
     * Lifetime counters, not touched by the daily roll.
     */
    public int totalStarts = 0;
    public int totalStops = 0;
    public int totalFailToStarts = 0;
    /**
     * Countdown in seconds, set from the latest fail-alert record's timeout and reduced by each
     * pulse's elapsed seconds while the watch is pending.
     */
    public int failedToStartWaitTime = 0;
    /**
     * Number of server records asking for a fail alert; zero means no fail-to-start watch.
     */
    public int failedToStartCount = 0;
    /**
     * Set once the process is first seen or once a failure is counted, and never cleared.
     */
    public boolean disableFailedToStart = false;
    /**
     * First-read flags for nodes 0x0900 to 0x0902; the first read of each returns 0 and clears its
     * flag.
     */
    public boolean totalStartsGetNodeValueFirstTime = true;
    public boolean totalStopsGetNodeValueFirstTime = true;
    public boolean totalFailToStartsGetNodeValueFirstTime = true;

    /**
     * Normalizes the packet's executable name, keeps it as the monitor key and stores the packet
     * as this server's first record.
     */
    public ProcMonitor(ProcMonPacket rec, long servId) {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L,
                                  "Entering MONPROC.ProcMonitor()\n\tservId = "
                                  + servId + "\n\tmonitor = "
                                  + rec.getExecutable());

      pids = new LongKeyTable();
      serverRecs = new LongKeyTable();

      // make sure monitorname is a normalized process name
      this.processName = normalizeProcessName(rec.getExecutable());
      // Writing the name back makes the stored packet, later saved and listed, carry the monitor
      // key.
      rec.setExecutable(this.processName); 

      if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                   "MONPROC.ProcMonitor.ProcMonitor() - normalized monitorName = "
                   + this.processName);

      addReplaceRecForServer(servId, rec);

      if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L,
                                 "Exiting MONPROC.ProcMonitor.ProcMonitor()");
    }    // end of Constructor

    public void finalize() {
      pids = null;
      serverRecs = null;
    }

    /**
     * Replaces a server's record while keeping failedToStartCount equal to the number of
     * fail-alert records. Server A with alert and timeout 120, then B with alert and timeout 60,
     * give count 2 and wait 60; replacing A with a record without alert gives count 1 and leaves
     * the wait at 60.
     */
    public void addReplaceRecForServer(long servId, ProcMonPacket rec) {
      Object existingPacket = null;

      if ((existingPacket = serverRecs.FindObject(servId)) != null) {
        // the server already has this packet, remove it from list
        // so that we can replace it.
        // update failToStartCount since we will be incrementing
        // it again if we need to for new packet
        // if the packet did not have fail alert set, then don't decrement count
        ProcMonPacket packet = (ProcMonPacket) existingPacket;

        if (packet.getFailAlert() == true) {
          this.failedToStartCount--;

          // The wait is cleared only when no fail-alert record remains.
          if (this.failedToStartCount == 0) {
            this.failedToStartWaitTime = 0;
          }
          if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L,
                       "MONPROC.addReplaceRecForServer() - decremented failedToStartCount: "
                       + this.failedToStartCount);
        }
        serverRecs.RemoveObject(servId);
      }

      if (rec.getFailAlert()) {
        this.failedToStartCount++;
        // The latest fail-alert record's timeout replaces any earlier wait.
        this.failedToStartWaitTime = rec.getTimeout();

        if (TWGRas.isTracePROCESS_MGR) TWGRas.debug(32L, "MONPROC.addReplaceRecForServer() - Incrementing failedToStartCount: "
                                      + this.failedToStartCount + " failedToStartWaitTime = "+this.failedToStartWaitTime);
        }

      // The old record is removed first, so each server holds at most one record per process.
      serverRecs.InsertObject(servId, rec);
    }

    /**
     * Returns null when the server has no record, which the listing commands use to skip the
     * monitor.
     */
    public ProcMonPacket getRecForServer(long servId) {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L,
                                  "Entering MONPROC.getRecForServer()\n\tservId = "
                                  + servId);

      ProcMonPacket rec = null;

      if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L,
                                 "Exiting MONPROC.getRecForServer()");

      return (ProcMonPacket) serverRecs.FindObject(servId);
    }

    /**
     * Uncounts a fail-alert record before removing it; the wait time is left unchanged.
     */
    public void deleteRecForServer(long servId) {
      // set the failedToStartCount -1  if delete process has failToStart = Y
      Object existingPacket = serverRecs.FindObject(servId);

      if (existingPacket != null) {
        // the server already has this packet, remove it from list
        ProcMonPacket packet = (ProcMonPacket) existingPacket;

        if (packet.getFailAlert() == true) {
          this.failedToStartCount--;
        }
      }
      serverRecs.RemoveObject(servId);
    }

    public int getNumberOfServers() {
      return serverRecs.Count();
    }

    /**
     * Used with getAllServerSpecificMonitorData, paired with it by index.
     */
    public long[] getAllServerIds() {
      return serverRecs.GetAllKeys();
    }

    public Object[] getAllServerSpecificMonitorData() {
      return serverRecs.GetAllObjects();
    }

    /**
     * returns the normalized processName
     */
    public String getProcessName() {
      return this.processName;
    }

    public int getPidCount() {
      return this.pids.Count();
    }

    /**
     * Counts pids flagged as running by the latest pass, which can be fewer than getPidCount while
     * vanished pids await removal.
     */
    public int getActivePidCount() {
      Object[] curPids = this.pids.GetAllObjects();
      PidData pd = null;
      int counter = 0;

      for (int i = 0; i < curPids.length; i++) {
        pd = (PidData) curPids[i];
        if (pd.pidExists) {
           counter++;
        } // end of if
      } // end of for

      return counter;
    }

    public LongKeyTable getPids() {
      return this.pids;
    }

    public PidData getPidData(long pid) {
      return (PidData) this.pids.FindObject(pid);
    }

    /**
     * New pids start flagged as running, so the active count of the same pulse includes them.
     */
    public void addPid(long pid) {
      PidData pidData = new PidData();

      pidData.pidExists = true; 
      this.pids.InsertObject(pid, pidData);
    }

    public void removePid(long pidKey) {
      this.pids.RemoveObject(pidKey);
    } 

    /**
     * Called at the start of each pulse, before the live list is matched.
     */
    public void setPidsNotRunning() {
      Object[] pidData = this.pids.GetAllObjects();

      for (int i = 0; i < pidData.length; i++) {
        ((PidData) pidData[i]).pidExists = false;
      }
    } 

    /**
     * Maps a node ID to one figure boxed as Double. Execution times are stored in seconds and
     * divided by 60, so 90 seconds reads as 1.5; IDs not listed yield 0.0.
     */
    public Object getRequestedLeafNodeData(int leafNodeID) {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L,
                                  "Entering MONPROC.getRequestedLeafNodeData(), leafNode ID = " + leafNodeID);

      double retVal = 0;

      switch (leafNodeID) {
        case MONPROC.NODE_ACTIVE_COUNT_ID:
          retVal = (double) this.currentCount;

          break;
        case MONPROC.NODE_NEW_EXECS_ID:
          retVal = (double) this.newExecutionsToday;

          break;
        case MONPROC.NODE_PREV_NEW_EXECS_ID:
          retVal = (double) this.newExecutionsYesterday;

          break;
        case MONPROC.NODE_MAX_CONCURRENT_ID:
          retVal = (double) this.maxConcurrencyCountToday;

          break;
        case MONPROC.NODE_PREV_MAX_CONCURRENT_ID:
          retVal = (double) this.maxConcurrencyCountYesterday;

          break;
        case MONPROC.NODE_TOTAL_EXEC_TIME_ID:
          retVal = this.totalExecTimeToday / 60.0d;

          break;
        case MONPROC.NODE_PREV_TOTAL_EXEC_TIME_ID:
          retVal = this.totalExecTimeYesterday / 60.0d;

          break;
        case MONPROC.NODE_TIMES_STARTED_ID:
          retVal = (double) this.totalStarts;

          break;
        case MONPROC.NODE_TIMES_STOPPED_ID:
          retVal = (double) this.totalStops;

          break;
        case MONPROC.NODE_TIMES_FAILED_TO_START_ID:
          retVal = (double) this.totalFailToStarts;

          break;
        // Four-element handle paths carry these IDs in decimal, 2304 to 2306.
        case 0x0900:
          // The first read returns 0 and every later read returns the lifetime total.
          if (this.totalStartsGetNodeValueFirstTime) {
            retVal = (double) 0;
            this.totalStartsGetNodeValueFirstTime = false;
          } else {
            retVal = (double) this.totalStarts;
          }
          break;
        case 0x0901:
          if (this.totalStopsGetNodeValueFirstTime) {
            retVal = (double) 0;
            this.totalStopsGetNodeValueFirstTime = false;
          } else {
            retVal = (double) this.totalStops;
          }
          break;
        case 0x0902:
          if (this.totalFailToStartsGetNodeValueFirstTime) {
            retVal = (double) 0;
            this.totalFailToStartsGetNodeValueFirstTime = false;
          } else {
            retVal = (double) this.totalFailToStarts;
          }
          break;
      }

      if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L,
                                 "Exiting MONPROC.getRequestedLeafNodeData() retVal = "
                                 + retVal);

      // Boxed as Double, the type MonletGetData returns.
      return (new Double(retVal));
    }    // end of getRequestedLeafNodeData()

    public String toString() {
      String procMonString = null;

      procMonString = "\n\tMonitor = " + this.processName + "\ttotalStarts = "
                      + this.totalStarts + " totalStops = " + this.totalStops
                      + " totalFailToStarts = " + this.totalFailToStarts
                      + "\n\tCurrentCount = " + this.currentCount
                      + " newExecutionsToday = " + this.newExecutionsToday
                      + " newExecutionsYesterday = "
                      + this.newExecutionsYesterday
                      + " maxConcurrencyCounToday = " + this.maxConcurrencyCountToday
                      + "\n\t maxConcurrencyCountYesterday = "
                      + this.maxConcurrencyCountYesterday
                      + " totalExecTimeToday = " + this.totalExecTimeToday
                      + " totalExecTimeYesterday = " + this.totalExecTimeYesterday;

      return procMonString;
    }
  }    // end of procmonitor   

  /**
   * What a Monlet handle is bound to: the process name as given in the path, the node ID, and the
   * format that MonletGetMetaData reports.
   */
  class HandleData {
    public String processName;
    public int nodeID;
    public String formatStr;

    public HandleData(String processName, int nodeID, String formatStr) {
      this.processName = processName;
      this.nodeID = nodeID;
      this.formatStr = formatStr;
    }

    public String toString() {
      return "\n\tProcess Name = " + this.processName +
             "\n\tnode ID      = " + this.nodeID +
             "\n\tformatStr    = " + this.formatStr;
    }
  }

  /**
   * Running flag for one pid, cleared at the start of each pulse and set again when the pid
   * appears in the live list.
   */
  class PidData {
    public boolean pidExists;

    public PidData() {
    }
  }

  /**
   * Gathering thread that starts itself on construction. Each loop blocks while suspended, then
   * waits for the next clock tick and runs one updateProcessData pass, until stopThread clears
   * continueRunning.
   */
  class SuspendableThread extends Thread {
    /**
     * Starts true so the thread, already running from its constructor, blocks until fauxResume.
     */
    private boolean suspended = true;
    private boolean continueRunning = true;

    public SuspendableThread() {
      start();
    }

    /**
     * Only sets the flag; a pass already under way finishes, and the thread blocks at the top of
     * its next loop.
     */
    public void fauxSuspend() {
      suspended = true;
    }

    /**
     * Holding the thread's lock is required for notify, which wakes the loop blocked in wait().
     */
    public synchronized void fauxResume() {
      suspended = false;

      notify();
    }

    public synchronized void stopThread() {
      this.continueRunning = false;

      // Waking a suspended thread lets it leave wait(); it then still waits for one tick and runs
      // one more pass before the loop test ends it.
      if (suspended) {
        suspended = false;

        notify();
      }
    }

    public boolean isSuspended() {
      return suspended;
    }

    public void run() {
      if (TWGRas.isTracePROCESS_MGR) TWGRas.entry(32L,
                                  "Entering MONPROC.SuspendableThread.run() \n\tcontinueRunning = "
                                  + continueRunning + "\n\tsuspened = "
                                  + suspended);

      while (continueRunning) {
        if (TWGRas.isTracePROCESS_MGR) TWGRas.debugH(32L, "MONPROC.SuspendableThread.run() suspended = "+suspended);
        try {
          synchronized (this) {
            // The flag is checked again after each wake, so a wake while still suspended waits
            // again.
            while (suspended) {
              wait();
            }
          }
        } catch (InterruptedException ignore) {
        }    // do nothing

        // Blocks until the clock's next tick; the returned value is used as a time in
        // milliseconds.
        tick = new Date(dataGatherClock.nextTick());

        updateProcessData();
      }    // end while

      if (TWGRas.isTracePROCESS_MGR) TWGRas.exit(32L,
                                 "Exiting MONPROC.SuspendableThread.run()");
    }    // end of run()
  }    // end of thread class
} // end of class
