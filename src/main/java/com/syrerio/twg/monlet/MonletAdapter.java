package com.syrerio.twg.monlet;

import com.syrerio.twg.agent.TWGAgentExtension;
import com.syrerio.twg.agent.TWGAgentExtensionEvent;
import com.syrerio.twg.agent.TWGAgentExtensionException;
import com.syrerio.twg.agent.TWGAgentExtensionLifecycleListener;
import com.syrerio.twg.agent.TWGAgentExtensionRunner;
import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.QueueBatch;
import com.syrerio.twg.libs.QueueElement;
import com.syrerio.twg.libs.container.Arrays;
import com.syrerio.twg.libs.container.Pair;
import com.syrerio.twg.libs.string.Strings;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnHandle;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnMetaData;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Vector;

public class MonletAdapter
implements TWGAgentExtensionLifecycleListener, MonletConstants, MonitorConstants 
{

  /**
   * Loaded monlets, name to Monlet map.
   */
  private Hashtable iMonlets = new Hashtable();

  /**
   * Counter paths.
   */
  private Vector iCounters = new Vector();

  /**
   * Base ids table.
   */
  private AnyKeyTable iBaseIds = new AnyKeyTable();

  /**
   * Command threads to manage.
   */
  private final static int CMD_THREADS = 3;

  /**
   * Duration to wait for the command to finish.
   * 14 seconds.
   */
  private final static int CMD_WAIT_TIME = 14000;

  /**
   * Queue of requests sent to the monlets.
   */
  private QueueBatch queue = new QueueBatch("MonletAdapter queue", CMD_THREADS, true, IDLE_THREAD_LIFE);

  /**
   * Constructor.
   * Initializes all monlet agent extensions.
   */
  public MonletAdapter() 
  {
    RasAdapter ra = RasAdapter.entry(this, "constructor", "create monlets");
    try 
    {
      // A Monlet is an agent extension.
      TWGAgentExtensionRunner.initAllType("TWGMonlet", this);
      // Waits up to 60 seconds for the monlets to initialize, so iMonlets is filled before the
      // adapter is used; a monlet that starts later still registers through
      // AgentExtensionInitialized.
      TWGAgentExtensionRunner.waitAllType("TWGMonlet", 60000L);
    }
    catch (TWGAgentExtensionException e) 
    {
      ra.error("caught TWGAgentExtensionException = " + e);
    }
    ra.exit();
  }

  /**
   * Initialized a Monlet.
   * This is a TWGAgentExtensionLifecycleListener method.
   * Each Monlet extension calls this method.
   * @param evt the event with the Monlet TWGAgentExtension.
   */
  public void AgentExtensionInitialized(TWGAgentExtensionEvent evt) 
  {
    RasAdapter ra = RasAdapter.entry(this, "AgentExtensionInitialized", "initialize monlets");
    TWGAgentExtension ext = (TWGAgentExtension)evt.getSource();
    iMonlets.put(getMonletName(ext), ext);
    if (ra.isReg())
      ra.debug("extension: " + ext);
    ra.exit();
  }

  /**
   * Terminates a Monlet.
   * This is a TWGAgentExtensionLifecycleListener method.
   * @param evt the event with the Monlet to terminate.
   */
  public void AgentExtensionTerminated(TWGAgentExtensionEvent evt) 
  {
    TWGAgentExtension ext = (TWGAgentExtension)evt.getSource();
    iMonlets.remove(getMonletName(ext));
  }

  /**
   * Returns the name of the Monlet for a TWGAgentExtension.
   * @param ext the Monlet TWGAgentExtension.
   * @return A String specifying the name.
   */
  private String getMonletName(TWGAgentExtension ext) 
  {
    // The extension name is trimmed from its last period, so a name like "Foo.TWGMonlet" becomes
    // the key "Foo" that requestNodes adds the suffix back to.
    return trimName(ext.getName());
  }

  /**
   * Trims a name from the last period.
   * @param extName a String specifying the name to trim from.
   * @return A String specifying the trimmed name.
   */
  private String trimName(String extName) 
  {
    return GpUtil.trimFromLast(extName, ".");
  }

  /**
   * Finds the Monlet name for a path of a Monlet.
   * This is the 0th index of the path.
   * @param aPath the path
   * @return the Monlet name.
   */
  public String getMonletName(TWGMonPath aPath)
  {
    return
        aPath == null ?
            null :
            aPath.getLevel(0);
  }

  /**
   * Finds the Monlet name for a handle of a Monlet.
   * This is the 0th index of the path.
   * @param handle the handle
   * @return the Monlet name.
   */
  public String getMonletName(String handle) 
  {
    return getMonletName(Handle.getPath(handle));
  }

  /**
   * Finds a Monlet for a path for the monlet.
   * @param aPath the path
   * @return the Monlet.
   */
  public Monlet getMonlet(TWGMonPath aPath) 
  {
    if (aPath == null) 
      return null;
    else 
      return (Monlet) (TWGAgentExtension)iMonlets.get(getMonletName(aPath));
  }

  /**
   * Finds a Monlet for a monlet name.
   * @param name the monlet name.
   * @return the Monlet.
   */
  private Monlet getMonlet(String name) 
  {
    if (name == null) 
      return null;
    else 
      return (Monlet) (TWGAgentExtension) iMonlets.get(name);
  }

  /**
   * Returns an MonletAttributeNode for each Monlet loaded.
   * @param aLocale the Java Locale identifier
   * @return the MonletAttributeNode's
   * @exception MonletException thrown if problems
   */
  public MonletAttributeNode[] getMonletsAsNodes(Locale aLocale)
  throws MonletException 
  {
    RasAdapter ra;
    String progName;
    TWGMonPath aPath;
    MonletAttributeNode[] result;
    TWGAgentExtension aMonlet;
    Enumeration e;

    ra = RasAdapter.entry(this, "getMonletsAsNodes", "monlets form top of tree");
    if (ra.isReg())
      ra.debug("Monlets: " + iMonlets);
    int size = iMonlets.size();
    Vector found = new Vector();
    Vector attempted = new Vector();

    // Get Nodes for each Monlet.
    e = iMonlets.elements();
    for (int i = 0; i < size; i++) 
    {

      // The enumeration is stepped by the size read before the loop; a monlet added or removed by
      // another thread while this loop runs can make nextElement() and the size disagree.
      aMonlet = (TWGAgentExtension)e.nextElement();
      progName = getMonletName(aMonlet);

      aPath = new TWGMonPath();
      aPath.addLevel(progName);
      queue.enqueue(
          new NodesRequest(
              aPath,
              new MonletAttributeNode(
                  getDisplayName(aMonlet, aLocale), 
                  progName,
                  aLocale,
                  MonletAttributeNode.PATH_TYPE),
              found,
              attempted));

      if (ra.isReg())
        ra.debug("node(" + i + ") " + progName);

    }

    // The deadline is taken once, so the total wait stays near CMD_WAIT_TIME (14 seconds) however
    // many wakeups occur.
    long deadline = System.currentTimeMillis() + CMD_WAIT_TIME;
    synchronized (attempted) {
      // wait for all the responses.
      while (attempted.size() < size && System.currentTimeMillis() < deadline) {
        // Waits in a loop because one notify() per finished request may wake the thread early; it
        // stops once every monlet has reported an attempt or the shared deadline passes. Monlets
        // that have not answered by then are left out of the result and still add to the vectors
        // later.
        try {
          attempted.wait(CMD_WAIT_TIME);
        }
        catch (InterruptedException ex) { }
      }
    }

    // Convert to an array.
    result = new MonletAttributeNode[found.size()];
    for (int i = 0; i < found.size(); i++) {
      result[i] = (MonletAttributeNode)found.elementAt(i);
    }

    ra.exit();
    return result;
  }

  /**
   * Simple private class used to make requests of the Monlets to get the 
   * initial list of monlets to display.
   */
  private class NodesRequest implements QueueElement {

    TWGMonPath iPath;
    MonletAttributeNode iNode;
    Vector iFound;
    Vector iAttempted;

    /**
     * Constructor.
     */
    public NodesRequest(TWGMonPath aPath, MonletAttributeNode aNode, Vector aFound, Vector aAttempted) {
      iPath = aPath;
      iNode = aNode;
      iFound = aFound;
      iAttempted = aAttempted;
    }

    /**
     * Queue method.
     * Requests the nodes of the path and records the attempt.
     * @param qType the type of queue.
     */
    public void process(int qType) {
      RasAdapter ra = RasAdapter.entry(this, "process", "execute commands");
      String p = iPath.getLastLevel();
      try {
        if (requestNodes(iPath).length != 0) {
          // Only monlets that return at least one node appear at the top of the tree; an empty
          // monlet is attempted but not found.
          iFound.addElement(iNode);
          ra.debug("included path: " + p);
        }
      }
      catch (Exception e) {
        ra.error("Caught exception trying to request nodes", e);
      }
      // The attempt is recorded after the request whether it succeeded or threw, so a failing
      // monlet does not hold up getMonletsAsNodes until the deadline.
      synchronized (iAttempted) {
        iAttempted.addElement(p);
        iAttempted.notify();
      }
      ra.debug("path: " + p);
      ra.exit();
    }

  }

  /**
   * Returns the name to display for a Monlet.
   * @param aMonlet the Monlet.
   * @param aLocale the Java Locale identifier
   * @return the name to display as a String.
   */
  private String getDisplayName(TWGAgentExtension aMonlet, Locale aLocale) 
  {
    String aResult = null;

    // Any missing bundle, property or key falls back to the monlet name.
    try { aResult = aMonlet.getResourceBundle().getString(aLocale, "monlet.node." + aMonlet.getProperty("twg.monlet.root.name")); }
    catch (NullPointerException e) { }
    catch (MissingResourceException e) { }

    return (null == aResult ? getMonletName(aMonlet) : aResult);
  }

  /**
   * Returns one node for each attribute for the path where path has at least
   * one level.
   * @param aPath the path for the nodes.
   * @return the array of nodes for the path
   * @exception MonletException thrown if the monlets fail to find the program
   */
  public MonletAttributeNode[] getNodes(TWGMonPath aPath) throws MonletException 
  {
    RasAdapter ra = RasAdapter.entry(this, "getNodes", "return nodes a path");
    if (ra.isReg())
      ra.debug("Path: " + aPath + " iCounters: " + iCounters);

    // A path is in iCounters only if updateCounters marked it as a counter container, so it is
    // answered locally with mode nodes instead of asking the monlet.
    if (iCounters.contains("" + aPath))
      return expandCounter(aPath, null);
    else
      return requestNodes(aPath);
  }

  /**
   * Returns one node for each attribute for the path where path has at least
   * one level.
   * @param aPath the path for the nodes.
   * @return the array of nodes for the path
   * @exception MonletException thrown if the monlets fail to find the program
   */
  public MonletAttributeNode[] requestNodes(TWGMonPath aPath) throws MonletException 
  {
    Monlet aMonlet;
    MonletAttributeNode[] aResults;
    RasAdapter ra;
    Vector aPv;

    ra = RasAdapter.entry(this, "requestNodes", "return nodes a path");
    if (ra.isReg())
      ra.debug("Path: " + aPath);

    if (aPath == null) 
      throw new MonletException("Null path received.");

    // The Monlet expects its first level as the extension name.
    aPv = (Vector)aPath.getPathVector().clone();
    if (aPv.size() > 0)
      aPv.setElementAt(aPv.elementAt(0) + "." + "TWGMonlet", 0);

    aMonlet = getMonlet(aPath);
    if (aMonlet == null) 
      throw new MonletException("Monlet not found.");

    aResults =
        aMonlet.MonletGetNodes(
            aPv,
            aPath.getLocale());

    if (ra.isHigh())
      ra.debugH("nodes: " + Arrays.toVector(aResults));

    aResults = updateCounters(aResults, aPath);
    if (ra.isReg())
      ra.debug("nodes after update: " + Arrays.toVector(aResults));

    ra.exit();
    return aResults;
  }

  /**
   * Prepares the counter nodes for the Monlet.
   * Counter attributes are reported as integers and, if extra counters are enabled,
   * are either marked as containing counters or replaced by their mode counters.
   * @param aNodes the nodes to update as counters
   * @param aPath the path the nodes were requested for.
   * @return the nodes updated to counter nodes
   */
  private MonletAttributeNode[] updateCounters(MonletAttributeNode[] aNodes, TWGMonPath aPath) 
  {
    RasAdapter ra = RasAdapter.entry(this, "updateCounters", "return nodes for nodes");
    if (ra.isReg())
      ra.debug("nodes: " + Arrays.toVector(aNodes) + " path: " + aPath);

    // create the result
    Vector v = new Vector(aNodes.length);

    MonletAttributeNode aNode;
    MonletAttributeNode[] aCounters;
    TWGMonPath expPath;
    for (int i = 0; i < aNodes.length; i++) {
      aNode = aNodes[i];

      // copy the existing node first
      v.addElement(aNode);

      if (ra.isHigh())
        ra.debugH("node: " + i + " attribute type: " + aNode.getAttributeType());

      // test for attribute type which means possible counter
      if (aNode.getAttributeType() == 16) 
      {

        // Counters are reported as integers.
        aNode.setAttributeType(1);

        if (MonletProperties.getExtraCounters()) 
        {
          if (MonletProperties.getContainCounters()) 
          {
            // The path is cloned so adding the counter level does not change aPath, which later
            // nodes of this loop still use.
            expPath = (TWGMonPath)aPath.clone();
            expPath.addLevel(aNode.getProgrammaticName());
            aNode.setNodeType(2);
            // Paths are stored as strings because getNodes looks them up with "" + aPath; both
            // sides depend on the same toString form. Entries are only added, so repeated requests
            // can add duplicates.
            iCounters.addElement("" + expPath);
            if (ra.isHigh())
              ra.debugH("expanded Path: " + expPath);
          }
          else 
          {
            aCounters = expandCounter(aPath, aNode);
            // The original counter node, just appended, is replaced by one node per mode.
            v.removeElementAt(v.size() - 1);
            for (int j = 0; j < aCounters.length; j++) 
              v.addElement(aCounters[j]);
          }
        }
      }
    }
    if (ra.isReg())
      ra.debug("result: " + v);

    ra.exit();
    return toNodes(v);
  }

  /**
   * Converts a vector of attribute nodes to and array.
   * @param v the vector
   * @return an array with the vector contents
   */
  private MonletAttributeNode[] toNodes(Vector v) 
  {
    MonletAttributeNode[] aNodes = new MonletAttributeNode[v.size()];
    for (int i = 0; i < aNodes.length; i++)
      aNodes[i] = (MonletAttributeNode) v.elementAt(i);
    return aNodes;
  }

  /**
   * Invokes the independent command for the specifie Monlet.
   * @param aPath the path, first index specifies the Monlet
   * @param iCmd the command
   * @return the result of the command
   */
  public MonletIndepCmd indepCmd(TWGMonPath aPath, MonletIndepCmd iCmd) 
  {
    RasAdapter ra = RasAdapter.entry(this, "indepCmd", "indepCmd received for aPath=" + aPath.toString());
    MonletIndepCmd rCmd = null;
    try 
    {
      rCmd = getMonlet(aPath).MonletIndepCmd(aPath, iCmd);
    }
    catch (RuntimeException re) 
    {
      // A null monlet or a monlet without support both end here; the caller always receives a
      // non-null command.
      ra.error("This agent does not support IndepCmds");
    }
    if (rCmd == null) 
      rCmd = new MonletIndepCmd();
    ra.exit();
    return rCmd;
  }

  /**
   * Determines if the specified path is a leaf in a tree.
   * @param aPathId the handle
   * @return A boolean specifying if the Path is a leaf node
   */
  public boolean isLeaf(int aPathId) 
  {
    int rc =
        getData(
            aPathId).getRC();
    // Result codes 0 and 9 from getData are treated as leaves; every other code, including a
    // failed lookup, means the node is not a leaf.
    return rc == 0 || rc == 9;
  }

  /**
   * Returns the monitored data for the path with the assigned handle.
   * @param pathId the handle
   * @return the monitored data for the path.
   */
  public TWGMonData getData(int pathId) 
  {
    RasAdapter ra = RasAdapter.entryH(this, "getData", "get data for pathId: " + pathId);
    TWGMonPath aPath = Handle.getPath(pathId);
    TWGMonData aBd = new TWGMonData();

    if (aPath == null) 
    {
      // A missing path and a failed data request report different codes, 6 and 3, so a caller can
      // tell an unknown handle from a failed read.
      aBd.setRC(MonletUtil.xlateHandle(6));
    }
    else 
    {
      try 
      {
        Monlet aMonlet = getMonlet(aPath);
        Object aValue =
            aMonlet == null ?
                null :
                aMonlet.MonletGetData(getBaseId(pathId));

        if (aValue instanceof Double)
          aBd = new TWGMonData(((Double)aValue).doubleValue());
        else if (aValue instanceof Integer)
          aBd = new TWGMonData(((Integer)aValue).intValue());
        else if (aValue instanceof Long)
          aBd = new TWGMonData(((Long)aValue).longValue());
        else if (aValue instanceof BigInteger)
          aBd = new TWGMonData(((BigInteger) aValue).doubleValue());
        else if (aValue instanceof String)
          aBd = new TWGMonData((String) aValue);
        else aBd.setRC(
            MonletUtil.xlateHandle(3));
      }
      catch (MonletException e) 
      {
        aBd.setRC(MonletUtil.xlateHandle(3));
      }
    }
    ra.exitH();
    return aBd;
  }

  /**
   * Retrieves the base id.
   * @param pathId the path id for this handle.
   * @return the base id for this path id
   */
  private int getBaseId(int pathId) {
    Long aPathId = (Long)iBaseIds.get(pathId);
    // A handle without an entry in iBaseIds is its own base, so plain handles pass through
    // unchanged.
    return (aPathId != null ? (int)aPathId.longValue() : pathId);
  }

  /**
   * Converts counters to integers.
   * @param dataType the data type.
   * @return either the data type passed in or integer if counter.
   */
  private byte counterToDouble(int dataType) {
    return (dataType == 16 ? (byte)1 : (byte)dataType);
  }

  /**
   * Returns the meta data for the path with the assigned handle.
   * @param pathId the handle
   * @return the meta data for the path.
   */
  public TWGMonBsmnMetaData getMetaData(int pathId) {
      RasAdapter ra = RasAdapter.entryH(this, "getMetaData", "get meta data for pathId: " + pathId);
      TWGMonPath aPath = Handle.getPath(pathId);
      String s;
      if (aPath == null) {
    	  s = "pathid " + pathId + "not found";   
      } else {
	      Monlet aMonlet = getMonlet(aPath);
	      if (aMonlet != null) {
	          try {
      	          MonletAttrMetaData metaData = aMonlet.MonletGetMetaData(getBaseId(pathId));
	        	  TWGMonBsmnMetaData  rMd = new TWGMonBsmnMetaData(0);
	        	  rMd.setDataType(counterToDouble(metaData.getDataType()));
	        	  rMd.setUnitsLabel(metaData.getUnitsLabel());
	        	  rMd.setFormatStr(metaData.getFormatStr());
	        	  rMd.setUnitsEnum(metaData.getUnitsEnum());
	        	  if (ra.isHigh()) {
	                  ra.debugH("result: " + rMd);      	  }
	        	  return rMd;
	          }
	          catch (MonletInvalidHandleException e) {
	        	  s = "" + e;  
	          } catch (MonletException e) {
	        	  // Other monlet failures return code 3 at once, without the error log and exitH
	        	  // of the invalid-handle path.
	        	  return new TWGMonBsmnMetaData(MonletUtil.xlateHandle(3));
	          }
	      } else {
	    	  s = "monlet for pathid " + pathId + "not found";
	      }
      }
      ra.error("Failure: " + s);
      ra.exitH();
      return new TWGMonBsmnMetaData(MonletUtil.xlateHandle(6));
  }
  
  /**
   * Returns the statistic type for the path with the assigned handle.
   * @param pathId the handle
   * @return the statistic type for the path.
   */
  public StatType getType(int pathId) {
      RasAdapter.entryH(this, "getType", "get for path: " + pathId);
      TWGMonBsmnMetaData aMd = getMetaData(pathId);
      if (aMd == null) return new StatType();
      else return new StatType(
        aMd.getDataType(), 
        "", 
        (byte)0,
        aMd.getDataType() != 0,
        iBaseIds.get(pathId) != null || iBaseIds.find(new Long(pathId)) != null,
        aMd.getDataType() == 1,
        aMd.getFormatStr(),
        aMd.getUnitsLabel());
  }

  /**
   * Returns the hanlde for the path for the Monlet to be placed in the path vector.
   * @param aPath the path to the path.
   * @return the handle for this path.
   */
  public TWGMonBsmnHandle acquireHandle(TWGMonPath aPath) {
    RasAdapter ra = RasAdapter.entryH(this, "acquireHandle", "gets handle for path");
    TWGMonPath basePath = Handle.getBasePath(aPath);
    
    if (ra.isHigh())
      ra.debugH("base: " + basePath + " path: " + aPath);
        
    TWGMonBsmnHandle aResult;
    if (Handle.hasMode(aPath)) {
      Long aPathId = Handle.find(aPath);
      int pathId;
      if (null == aPathId) {
        Long aBaseId = Handle.find(basePath);
        // The base path is registered with the monlet first if needed, so a mode handle always has
        // a monlet-side base id. Only the base path goes to the monlet, never the mode path.
        int baseId = (null == aBaseId ? 
            getHandle(basePath).getHandleAsInt() : 
            (int)aBaseId.longValue());
        // Creating a Handle registers the path and assigns its id; iBaseIds then links it to the
        // base so releaseHandle can tell when the base is no longer used.
        pathId = (new Handle(aPath)).getPathId();
        
        // Add the base id.
        iBaseIds.put(pathId, new Long(baseId));
      }
      else {
        pathId = (int)aPathId.longValue();
      }
      aResult = new TWGMonBsmnHandle(pathId);
    }
    else {
      aResult = getHandle(aPath);
    }

    if (ra.isHigh())
      ra.debugH("Handles: " + Handle.getPaths() + 
          "BaseId table: " + iBaseIds);
    
    ra.exitH();
    return aResult;
  }
  
  /**
   * Returns the hanlde for the path for the Monlet to be placed in the path vector.
   * @param aPath the path to the path.
   * @return the handle for this path.
   */
  private TWGMonBsmnHandle getHandle(TWGMonPath aPath) {
    RasAdapter ra = RasAdapter.entryH(this, "getHandle", "gets handle for path");
    TWGMonBsmnHandle aResult = new TWGMonBsmnHandle();
    Long aKey = null;

    try {
      if (ra.isHigh())
        ra.debugH("trying path: " + aPath);
      
      aKey = Handle.find(aPath);
      if (null == aKey) {
        
        // Make a new handle.
        int pathId = (new Handle(aPath)).getPathId();
        
        aKey = new Long(pathId);
        
        // Assign the handle to the path.
        // An invalid handle exception is a failure condition.
        Monlet aMonlet = getMonlet(aPath);
        if (aMonlet != null) {
          aMonlet.MonletAssignHandle(
                  Handle.getBasePath(aPath).getPathVector(),
                  pathId);
          aResult = new TWGMonBsmnHandle(pathId);
        }
        else {
          ra.debug("!! Failed to find valid Monlet for path: " + aPath);
        }
      }
      else {
        aResult = new TWGMonBsmnHandle((int)aKey.longValue());
      }
    }
    catch (MonletException e) {
      ra.error("Invalid path ->" + aPath + "<- for handle " + e + 
              Strings.getStackTrace(e));
    }

    // Drop the registered handle when the result code is 8.
    if (aResult.getRC() == 8 && aKey != null) {
      Handle.remove(aKey);
    }

    ra.exitH();
    return aResult;
  }
  
  /**
   * Releases the handle for this path and the monlet.
   * @param aBHandle the handle to release.
   * @return the status of the operation
   */
  public TWGMonBsmnHandle releaseHandle(TWGMonBsmnHandle aBHandle)
  {
    RasAdapter ra = RasAdapter.entryH(this, "releaseHandle", "release the handle: " + aBHandle);
    int pathId = aBHandle.getHandleAsInt();
    TWGMonBsmnHandle aResult = new TWGMonBsmnHandle(pathId);
    // The base id is read before the entry is removed from iBaseIds; afterwards it would fall back
    // to pathId.
    int baseId = getBaseId(pathId);

    // Indicate the handle is no longer valid.
    TWGMonPath aPath = Handle.getPath(pathId);
    Handle.remove(pathId);
    iBaseIds.remove(pathId);
    
    // If the base handle is no longer in use, release the monlet handle.
    if (null == iBaseIds.find(new Long(baseId))) {
      Handle.remove(baseId);
      Monlet aMonlet = getMonlet(aPath);
      if (aMonlet != null) {
        try {
          aMonlet.MonletReleaseHandle(baseId);
          ra.debugH("baseId: " + baseId + " released.");
        }
        catch (MonletException e) {
          ra.error("Failure releasing handle for: " + aPath + " exception=" + e);
        }
      }
      else {
        ra.debug("!! Failed to find valid Monlet for path: " + aPath);
        // An empty handle is returned to signal that no monlet could be found, even though the
        // local entries are already gone.
        aResult = new TWGMonBsmnHandle();
      }
    }
    
    ra.exitH();
    return aResult;
  }

  /**
   * Updates the monlet stats.
   * @param aMs the MonStats to updates
   */
  public void refreshMonStats(MonStats aMs) 
  {
    RasAdapter ra = RasAdapter.entryH(this, "refreshMonStats", "gets latest stats from monlet");
    Enumeration eKeys = aMs.keys();
    String handle;
    int pathId;
    Long aPathId;
    MonletStat aStat;

    while (eKeys.hasMoreElements())
    {
      handle = (String)eKeys.nextElement();
      aPathId = Handle.find(handle);
      // Handles no longer registered, for example already released, are skipped.
      if (aPathId == null)
        continue;
      pathId = (int)aPathId.longValue();

      aStat = aMs.get(handle);
      // The type is looked up only for a stat seen for the first time; later refreshes fetch data
      // only.
      if (aStat.getStat() == null)
        aStat.setType(getType(pathId));
      aStat.setStat(getData(pathId));
      aStat.refresh();
    }
    if (ra.isHigh() && !MonletProperties.getExcludeTables())
      ra.debugH("update and refresh done " + aMs);
    ra.exitH();
  }

  /**
   * Returns the TWGMonPath's to default threshold browsers.
   * @param aLocale the Java Locale identifier
   * @return the TWGMonPath's for the MonThreshBrowser
   */
  public Pair[] getDefaultThresholdPaths(Locale aLocale) {

    RasAdapter ra = RasAdapter.entry(this, "getDefaultThresholdPaths", "monlets form top of tree");

    Vector aResult = new Vector();
    Vector aPaths = new Vector();
    Vector aDisps = new Vector();
    TWGMonPath[] pArray;
    TWGMonPath[] dArray;

    Enumeration e = iMonlets.elements();
    while (e.hasMoreElements()) {

      // The vectors are reused for each monlet and must be cleared, or one monlet's paths would be
      // paired with another's.
      aPaths.removeAllElements();
      aDisps.removeAllElements();

      ((Monlet)e.nextElement()).GetDefaultThresholdPaths(aPaths, aDisps, aLocale);
      // Paths and display paths are paired by index, so a monlet whose lists differ in length is
      // skipped entirely.
      if (aPaths.size() != aDisps.size()) {
        ra.error(
            "Monlet getDefaultThresholdPaths() path lengths do not match: programmatic paths size="
                + aPaths.size()
                + " display paths size="
                + aDisps.size());
        continue;
      }

      pArray = toPaths(aPaths, aLocale, true);
      dArray = toPaths(aDisps, aLocale, false);
      for (int i = 0; i < pArray.length; i ++) {
        aResult.addElement(new Pair(pArray[i], dArray[i]));
      }
    }
    ra.exit();

    return toPairArray(aResult);
  }

  /**
   * Converts a Vector of paths to an array of paths.
   * @param aPaths the Vector of paths
   * @param aLocale the Java Locale identifier
   * @param strip if the monlet name should be trimmed 
   * @return the array of paths
   */
  private TWGMonPath[] toPaths(Vector aPaths, Locale aLocale, boolean strip) 
  {
    TWGMonPath aResult[] = null;
    int size = aPaths.size();
    aResult = new TWGMonPath[size];
    Vector aPath;
    for (int i = 0; i < size; i++) 
    {
      aPath = (Vector)aPaths.elementAt(i);
      // Only programmatic paths have the extension suffix trimmed from level 0; display paths are
      // kept as given. This changes the vectors the monlet filled.
      if (strip && aPath.size() >= 1)
        aPath.setElementAt(trimName((String)aPath.elementAt(0)), 0);
      aResult[i] = new TWGMonPath(aPath, aLocale);
    }

    return aResult;
  }

  /**
   * Converts a Vector of Pair's to an array of Pair's.
   * @param aVector the Vector of Pair's
   * @return the array of Pair's
   */
  private Pair[] toPairArray(Vector aVector) 
  {
    Pair[] aResults = new Pair[aVector.size()];
    for (int i = 0; i < aResults.length; i ++) 
    {
      aResults[i] = (Pair)aVector.elementAt(i);
    }

    return aResults;
  }

  /**
   * Determines if any of the installed Monlets report threshold default paths.
   * @return true if at least one Monlet has default thresholds.
   */
  public boolean hasDefaultThresholds() 
  {
    RasAdapter ra = RasAdapter.entry(this, "hasDefaultThresholds", "do any monlets support default thresholds?");
    Vector aPaths = new Vector();
    Vector aDisps = new Vector();

    Enumeration e = iMonlets.elements();
    while (e.hasMoreElements()) 
    {
      ((Monlet)(TWGAgentExtension)e.nextElement()).GetDefaultThresholdPaths(aPaths, aDisps, Locale.getDefault());
      // The vectors are never cleared, so once one monlet adds a path the result is true, which is
      // all this check needs.
      if (aPaths.size() != 0) {
        ra.exit();
        return true;
      }
    }
    ra.exit();
    return false;
  }
  
  /**
   * Returns a String representation of this object.
   * @return A String representation of this object.
   */
  public String toString() 
  {
    return "monlets: " + iMonlets;
  }

  /**
   * Creates one counter node per mode for a counter node.
   * @param aPath the TWGMonPath for the node
   * @param aNode the counter node, or null
   * @return the counter nodes for each mode.
   */
  private MonletAttributeNode[] expandCounter(TWGMonPath aPath, MonletAttributeNode aNode) 
  {
    RasAdapter ra = RasAdapter.entry(this, "expandCounter", "add instrumented counters");
    // One node is made for each mode name that PathNames.appendModes returns.
    MonletAttributeNode[] aResults = new MonletAttributeNode[PathNames.appendModes("").size()];
    // With a null node, as from getNodes, the names are built from empty strings, so each node is
    // named only by its mode.
    String disp = aNode == null ? "" : aNode.getDisplayName();
    String prog = aNode == null ? "" : aNode.getProgrammaticName();

    for (int i = 0; i < aResults.length; i ++) 
    {
      aResults[i] =
          new MonletAttributeNode(
              disp + "." + PathNames.getModeName(i, aPath.getLocale()),
              prog + PathNames.getMode(i),
                  aPath.getLocale(),
                  MonletAttributeNode.ATTRIBUTE_TYPE,
                  MonletAttributeNode.DOUBLE_NODEDATA);
    }

    if (ra.isReg())
      ra.debug("Nodes: " + aResults);
    ra.exit();

    return aResults;
  }
}
