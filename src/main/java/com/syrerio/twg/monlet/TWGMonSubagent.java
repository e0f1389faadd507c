/*
 * Receives monitor commands as a service node, decodes their byte-buffer input parameters and
 * answers with byte-buffer output parameters, handing monitoring, threshold and recording work to
 * a MonletMgr. CommandReceived dispatches by command code to a private handler for each command
 * group. Handlers attach reply buffers and return a code that CommandReceived stores as the
 * command's return code. Threshold commands record, in a DestIndexFiler, which destination address
 * belongs to each translated server unit id, and sendThresholdEvent later uses that mapping to
 * push threshold events asynchronously. The filer is restored at construction and closed, together
 * with the manager, in Close.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.BadServiceNodeImplException;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.libs.container.Pair;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnHandle;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnParmList;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnRecordCmd;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnThresholdEvent;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnThresholdId;

import java.util.Enumeration;
import java.util.Vector;

public class TWGMonSubagent extends ServiceNode
      implements MonletConstants, MonitorConstants {

  /**
   * Maps translated server unit ids to the destination address that last sent a threshold command
   * for that unit; sendThresholdEvent reads it to route events.
   */
  private DestIndexFiler iDf = new DestIndexFiler(MonletProperties.getDestinationFile());
  private MonletMgr      iMm;
  /**
   * Set only at the end of the constructor, after the filer is restored and the manager exists;
   * until then CommandReceived answers with the not-ready code.
   */
  private boolean        iReady;

  private static final String SERVICE_NODE_NAME = "TWGMonitorClientNC";
  private static ServiceNode  aSn;


  public TWGMonSubagent() 
      throws BadServiceNodeImplException, ServiceNodeException {

    super(TWGMonSubagent.SERVICE_NODE_NAME);

    RasAdapter ra = RasAdapter.entry(this,
        "MonAgent", "constructor");

    aSn = this; 
    iDf.restore();
    iMm = new MonletMgr(this);
    iReady = true;
    ra.exit();
  }


  public synchronized boolean Close()
      throws ServiceNodeException {

    // The superclass is closed first; the manager and filer are then shut down whatever its result
    // was, and that result is returned.
    boolean rc = super.Close();
    RasAdapter ra = RasAdapter.entry(this,
		      "Close()", "cleanup");

    if(iMm != null)
      iMm.terminate();
    if(iDf != null)
      iDf.close();

    ra.exit();
    return rc;
  }


  public boolean CommandReceived(Command cmd) {

    RasAdapter ra = RasAdapter.entry(this,
        "CommandReceived", "command: " + cmd);

    // return code when not ready
    long rc = 0xffff0002L;

    if(iReady) {
      int cc = (int)cmd.CommandCode();

      switch(cc) {
        case TWG_NC_GET_MON_ATTR_NODE_LIST:
          rc = getAttributeNodeList(cmd);
          break;
        // These four commands carry a list of items and get one reply buffer per item, so they
        // share multiOut.
        case TWG_NC_GET_MONITOR_HANDLE:
        case TWG_NC_RELEASE_MONITOR_HANDLE:
        case TWG_NC_GET_MON_ATTR_METADATA:
        case TWG_NC_GET_MON_ATTR_DATA:
          rc = multiOut(cmd);
          break;
        case TWG_NC_SET_THRESHOLD:
          rc = setThreshold(cmd);
          break;
        case TWG_NC_GET_THRESHOLD_IDS:
          rc = getThresholdIds(cmd);
          break;
        case TWG_NC_DELETE_THRESHOLD_ID:
          rc = deleteThresholdId(cmd);
          break;
        case TWG_NC_START_RECORDING:
        case TWG_NC_STOP_RECORDING:
          rc = executeRecord(cmd);
          break;
        case TWG_NC_GET_RECORDED_DATA:
          rc = getRecordedData(cmd);
          break;
        case TWG_NC_GET_DEFAULT_THRESHOLDS:
          rc = getDefaultThresholds(cmd);
          break;
        case TWG_NC_INDEPENDENT_CMD:
          rc = indepCmd(cmd);
          break;
        default:
          // Unknown codes get RC_INVALID_CMD and no output parameters.
          rc = RC_INVALID_CMD;
          ra.debug("Command code not recognized: " + cc );
      } // switch
    }

    // Overwrites any return code a handler set itself, so handlers return their code as the
    // handler result.
    cmd.SetReturnCode(rc);
    ra.exit();
    return true;
  }


 /******************************************************************************
  *                                                                            *
  *   private methods
  */

  private int getAttributeNodeList(Command cmd) {

    RasAdapter ra = RasAdapter.entry(this,
        "getAttributeNodeList", "find children");

    // check parms
    if(cmd.NumInputParms() != 1)
      return RC_INVALID_PARMS;

    // get path
    ra.debug("get the path");
    // Input 0 holds the path; the reply is a parm list with the node count followed by one buffer
    // per child attribute node.
    TWGMonPath aPath = getPath(cmd);
    if(aPath == null) {
      ra.debug("Error: null path received." + 
          " command code: " + cmd.CommandCode() + 
          " source address: " + cmd.DestinationAddress());
      return RC_INVALID_PATH;
    }
            
    // get the attribute nodes
    MonletAttributeNode[] aNodes;
    try {
      ra.debug("requesting attribute nodes from monlet");
      ra.debug("path levels: " + aPath.getLevels() + " path: " + aPath);
      aNodes = iMm.getAttributeNodes(aPath);
    }
    catch(MonletException e) {
      ra.error("invalid path: " + e);
      ra.exit();
      return RC_INVALID_PATH;
    }

    // build the answer
    int nodes = (aNodes == null) ? 0 : aNodes.length;
    attachParmList(cmd, nodes);
    for(int i = 0; i < nodes; i++)
      cmd.AttachOutputParm(aNodes[i].toIntelByteBuffer().GetBuffer());

    ra.exit();
    return 0;
  }


  private int multiOut(Command cmd) {

    RasAdapter ra = RasAdapter.entryH(this,
        "multiOut", " cmd for multiple outputs");

    // check parms
    if(cmd.NumInputParms() < 2)
      return RC_INVALID_PARMS;

    // get parm list
    TWGMonBsmnParmList aList = getParmList(cmd);
    // Input 0 is a parm list whose item count says how many further inputs follow; for example a
    // count of 3 reads inputs 1 to 3 and attaches four outputs: the echoed list and three results
    // in input order.
    int size = aList.getItemCount();
    int cc = (int)cmd.CommandCode();

    if(ra.isHigh()) {
      ra.debugH("parm list: " + aList +
          " item count: " + size + " command code: " + cc);
    }

    // process each item of the parm list
    IntelByteBuffer aResult = null;
    // Echoing the request's own list first gives the reply the same item count.
    cmd.AttachOutputParm(aList.getIntelByteBuffer().GetBuffer());
    for(int i = 1; i <= size; i++) {
      // No default is needed because CommandReceived routes only these four codes here.
      switch(cc) {
        case TWG_NC_GET_MONITOR_HANDLE:
          aResult = iMm.acquireAndStart(getPath(cmd, i))
                       .getIntelByteBuffer();
          break;
        case TWG_NC_RELEASE_MONITOR_HANDLE:
          aResult = iMm.stopAndRelease(getHandle(cmd, i))
                       .getIntelByteBuffer();
          break;
        case TWG_NC_GET_MON_ATTR_METADATA: 
          aResult = iMm.getAttributeMetaData(getHandle(cmd, i))
                       .getIntelByteBuffer();
          break;
        case TWG_NC_GET_MON_ATTR_DATA:
          aResult = iMm.getAttributeData(getHandle(cmd, i))
                       .getIntelByteBuffer();
          break;
      } 
      cmd.AttachOutputParm(aResult.GetBuffer());
    } 

    ra.exitH();
    return 0;
  }


  private int getDefaultThresholds(Command cmd) {

    RasAdapter ra = RasAdapter.entryH(this,
        "getDefaultThresholds", " get all default thresholds");

    // check parms
    if(cmd.NumInputParms() != 2)
      return RC_INVALID_PARMS;

    // get default thresholds
    Pair[] aPaths = iMm.getDefaultThresholdPaths(
                        getPath(cmd, 1).getLocale());

    int pairs = aPaths.length;
    // Each pair is attached as key path then element path, so 3 pairs give a count of 6 followed
    // by six paths.
    attachParmList(cmd, 2 * pairs);
    for(int i = 0; i < pairs; i++) {
      attachPath(cmd, aPaths[i].getKey());
      attachPath(cmd, aPaths[i].getElement());
    }

    ra.exitH();
    return 0;
  }


  private int getThresholdIds(Command cmd) {

    // this command returns a parm list followed by the
    // threshold ids of the path
    RasAdapter ra = RasAdapter.entryH(this,
        "getThresholdIds", " get thresholds for path / unit");
    
    int size = 0;

    // check parms
    if(cmd.NumInputParms() != 2)
      return RC_INVALID_PARMS;

    // get path
    TWGMonPath aPath = getPath(cmd);
    // Input 1 is read as a threshold id only to obtain the server unit id.
    TWGMonBsmnThresholdId aTid = new TWGMonBsmnThresholdId(makeIBuf(cmd, 1));
    byte[] aUid = aTid.getServerUID();

    // On a version mismatch the reply is an empty list and no destination mapping is recorded.
    if(!aPath.isVersionOK()) {
      // version mismatch
      attachParmList(cmd, 0);
    }
    else {
      // if we are configured with default thresholds, consume 
      // a spot in the response for the empty id of this feature
      boolean hasDts = iMm.hasDefaultThresholds();

      // connect this unit id with the destination address
      iDf.put(new Long(MonletUtil.xlateUID(aUid)), cmd.DestinationAddress());

      Vector aTtv = iMm.getThresholdTables(aPath, aUid);
      Enumeration vEnum = aTtv.elements();
      while(vEnum.hasMoreElements())
         size += ((ThresholdTable)vEnum.nextElement()).size();

      // The count is the total over all tables plus one slot for the default-threshold entry;
      // tables of 2 and 3 thresholds with defaults give a count of 6, then five ids, with the
      // extra id attached last.
      attachParmList(cmd, size + (hasDts ? 1 : 0));

      vEnum = aTtv.elements();
      while(vEnum.hasMoreElements()) { 
        ThresholdTable aTt = (ThresholdTable)vEnum.nextElement();

        Enumeration tEnum = aTt.elements();
        while(tEnum.hasMoreElements()) {
          Threshold aThresh = (Threshold)tEnum.nextElement();
          // Each id carries the threshold's id, CTAD value and server unit id from the raw
          // threshold.
          TWGMonBsmnThresholdId anId = makeThreshId(aThresh.getThreshold());
          attachThreshId(cmd, anId);
        }
      }

      // if we have default thresholds add a ThresholdId with all zeros
      if(hasDts)
        attachZeroThreshId(cmd);
    }

    ra.exitH();
    return 0;
  }
 

  /**
   * Returns 0 whenever the parameter count is right; failures are reported in the RC of the
   * threshold id it attaches.
   */
  private int setThreshold(Command cmd) {

    // check parms
    if(cmd.NumInputParms() != 2)
      return RC_INVALID_PARMS;

    // fill in a threshold id for the reply
    TWGMonPath aPath = getPath(cmd);
    AgentThresholdRaw aThresh = new AgentThresholdRaw(makeIBuf(cmd, 1));
    TWGMonBsmnThresholdId threshID;

    // A path version mismatch or a threshold version below 2 gives RC_INVALID_VERSION without
    // calling the manager or recording a mapping.
    if(!aPath.isVersionOK() || aThresh.getVersion() < 2) {
      threshID = makeBadThreshId(aThresh, RC_INVALID_VERSION);
    }
    else if(aThresh.getRC() != 0) {
      // A nonzero RC already present in the raw threshold is echoed back unchanged.
      threshID = makeBadThreshId(aThresh, aThresh.getRC());
    }
    else {
      // connect this unit id with the destination address
      iDf.put(new Long(MonletUtil.xlateUID(aThresh.getServerUID())), 
                  cmd.DestinationAddress());

      threshID = makeThreshId(aThresh);
      // The manager's result becomes the reply's RC.
      threshID.setRC(iMm.setThreshold(aPath, aThresh));
    }

    // attach response to command
    cmd.AttachOutputParm(threshID.getIntelByteBuffer().GetBuffer());

    // set command status
    return 0;
  }


  private int deleteThresholdId(Command cmd) {

    // check parms
    if(cmd.NumInputParms() != 2)
      return RC_INVALID_PARMS;

    // fill in a threshold id for the reply
    TWGMonPath aPath = getPath(cmd);
    // Input 1 names the threshold to delete; it is echoed back with its RC replaced by the version
    // error or the manager's result.
    TWGMonBsmnThresholdId threshID = 
              new TWGMonBsmnThresholdId(makeIBuf(cmd, 1));

    if(!aPath.isVersionOK()) {
      // version mismatch
      threshID.setRC(RC_INVALID_VERSION);
    }
    else {
      // connect this unit id with the destination address
      iDf.put(new Long(MonletUtil.xlateUID(threshID.getServerUID())), 
                  cmd.DestinationAddress());

      threshID.setRC(iMm.deleteThreshold(aPath, threshID));
    }

    // attach response to command
    cmd.AttachOutputParm(threshID.getIntelByteBuffer().GetBuffer());

    // set command status
    return 0;
  }


  /**
   * Shared by start and stop recording and, through getRecordedData, by the get-recorded-data
   * command.
   */
  private int executeRecord(Command cmd) {

    // check parms
    if(cmd.NumInputParms() != 1)
      return RC_INVALID_PARMS;

    // start | end recording
    int cc = (int)cmd.CommandCode();
    TWGMonBsmnRecordCmd aRecCmd = getRecordCmd(cmd);
    // Null when the client handle in input 0 maps to no known path.
    TWGMonBsmnHandle aHandle = getHandle(aRecCmd);
    // The echoed record command is stamped with the current time and its RC reset to 0 before
    // validation, so only a failed check leaves a nonzero RC.
    aRecCmd.setTimeStamp(GpUtil.now());
    aRecCmd.setRC(0);

    // validate handle
    if(aHandle == null || (cc == TWG_NC_GET_RECORDED_DATA &&
                           iMm.getRecordedData(aHandle) == null)) {
      aRecCmd.setRC(RC_INVALID_HANDLE);
    }
    else if(cc == TWG_NC_START_RECORDING) {
      iMm.startRecording(aHandle);
    }
    else if(cc == TWG_NC_STOP_RECORDING) {
      iMm.stopRecording(aHandle);
    }

    // attach response to command
    cmd.AttachOutputParm(aRecCmd.getIntelByteBuffer().GetBuffer());

    // set command status
    return 0;
  }


  private int getRecordedData(Command cmd) {

    // check parms and validate handle
    int rc = executeRecord(cmd);
    if(rc != 0)
      return rc;

    // get the start time
    TWGMonBsmnRecordCmd aRecCmd = getRecordCmd(cmd);

    // get recorded data
    StatsRecorder aSr = iMm.getRecordedData(getHandle(aRecCmd));
    if(aSr == null) {
      attachParmList(cmd, 0);
      return rc;
    }

    // truncate recorded values for time range
    Object[] aPoints = aSr.getTimeRange(aRecCmd.getTimeInMsecs(),
                                          GpUtil.now());
    if(aPoints == null) {
      attachParmList(cmd, 0);
      return rc;
    }

    // monlet stat - to indicate number or string
    MonletStat aMonletStat = (MonletStat)((Stat)aSr.getValue()).getStat();
    int pointsRc = aMonletStat.getStat().getRC();
    boolean isNumber = aMonletStat.getType().isNumber();

    // send the recorded points
    int points = aPoints.length;
    // After the echoed record command come the count and one data buffer per point, so five points
    // give seven outputs in all.
    attachParmList(cmd, points);
    for(int i = 0; i < points; i++) 
      cmd.AttachOutputParm(makeData(aPoints[i], 
                       pointsRc, isNumber).getIntelByteBuffer().GetBuffer());

    return rc;
  }


  // construct a data object for sending
  private TWGMonData makeData(Object anObj, int rc, boolean isNumber) {
    // The value is cast to Long when isNumber is true and to String otherwise, so the flag must
    // match what the recorder stored.
    StatsRecorder.MinStat aMin = (StatsRecorder.MinStat) anObj;

    // set the value
    Object aData = aMin.getValue();
    TWGMonData aResult;
    if(isNumber)
      aResult = new TWGMonData(((Long)aData).longValue());
    else
      aResult = new TWGMonData((String)aData);

    // set the time stamp and return code
    aResult.setTimeStampInMsecs(aMin.getTimeStamp());
    aResult.setRC(rc);

    return aResult;
  }


  // send asynch threshold event to the destination of the threshold
  public void sendThresholdEvent(TWGMonBsmnThresholdEvent anEvent, 
                          AgentThresholdRaw aThresh, Object aSource, 
                          MonletMgr aManager) {
    RasAdapter ra = RasAdapter.entry(this,
        "sendThresholdEvent", " Send threshold event");

    if(ra.isReg())
      ra.debug("Event to send: " + anEvent);

    // get destination address
    String aDestAdr = iDf.get(
        new Long(MonletUtil.xlateUID(aThresh.getServerUID())));

    if(ra.isReg())
      ra.debug("dest addr: " + aDestAdr);

    // The address comes from the mapping recorded by set, get or delete threshold commands for the
    // same translated unit id; without one the manager is told to remove the event and nothing is
    // sent.
    if(aDestAdr == null) {
      // no destination known. Log error and cleanup.
      aManager.remove(anEvent, aSource);
      ra.error("Destination address not found for: " + aThresh);
      return;
    }

    // build the asynch command
    CmdThresholdEvent cmd = new CmdThresholdEvent(
                                aManager, anEvent, aThresh, aSource);

    // send asynch command to the destination
    cmd.SetDestinationAddress(aDestAdr);
    // The event travels as the command's single input parameter.
    cmd.AttachInputParm(anEvent.getIntelByteBuffer().GetBuffer());
    try {
      // Sending is asynchronous; failures are only logged.
      SendAsynchCommand(cmd);
    }
    catch(ServiceNodeException e) {
      ra.error("" + e);
    }
    catch(InterruptedException e) {
      ra.error("" + e);
    }

    ra.exit();
  }


  // execute an independent command through monlet mgr
  private int indepCmd(Command cmd) {

    // check parms
    if(cmd.NumInputParms() != 2)
      return RC_INVALID_PARMS;

    // get the path
    TWGMonPath aPath = getPath(cmd);

    // get the indep command
    MonletIndepCmd iCmd = new MonletIndepCmd(makeIBuf(cmd, 1));

    // check version
    if(!aPath.isVersionOK()) {
      cmd.SetReturnCode(RC_INVALID_VERSION);
      return RC_INVALID_VERSION;
    }
    else {
      // execute the ind cmd
      MonletIndepCmd rCmd = iMm.indepCmd(aPath, iCmd);
      cmd.SetReturnCode(0L);
      cmd.AttachOutputParm(rCmd.getIntelByteBuffer().GetBuffer());
    }

    return 0;
  }
       

 /******************************************************************************
  *                                                                            *
  *   private methods
  */

  private IntelByteBuffer makeIBuf(Command cmd, int index) {
    return new IntelByteBuffer(cmd.InputParm(index));
  }

  private TWGMonPath getPath(Command cmd) {
    return getPath(cmd, 0);
  }

  private TWGMonPath getPath(Command cmd, int index) {
    return new TWGMonPath(makeIBuf(cmd, index)); 
  }

  private TWGMonBsmnHandle getHandle(Command cmd, int index) {
    return new TWGMonBsmnHandle(makeIBuf(cmd, index)); 
  }

  private TWGMonBsmnHandle getHandle(TWGMonBsmnRecordCmd aRecCmd) {
    int pathId = aRecCmd.getClientHandle();
    // The client handle is checked by asking Handle for its path; an unknown id yields null
    // instead of a handle.
    if(Handle.getPath(pathId) == null)
      return null;
    return new TWGMonBsmnHandle(pathId); 
  }

  private TWGMonBsmnRecordCmd getRecordCmd(Command cmd) {
    return new TWGMonBsmnRecordCmd(makeIBuf(cmd, 0)); 
  }

  private TWGMonBsmnParmList getParmList(Command cmd) {
    return new TWGMonBsmnParmList(makeIBuf(cmd, 0)); 
  }

  private void attachParmList(Command cmd, int size) {
    // The list carries only the item count, which tells the client how many buffers follow.
    cmd.AttachOutputParm(
        new TWGMonBsmnParmList(size).getIntelByteBuffer().GetBuffer());
  }

  private TWGMonBsmnThresholdId makeThreshId(AgentThresholdRaw aThresh) {
    return new TWGMonBsmnThresholdId( 
                   aThresh.getThreshID(), 
                   aThresh.getThreshCTAD(),
                   aThresh.getServerUID());
  }
    
  private void attachThreshId(Command cmd, TWGMonBsmnThresholdId anId) {
    cmd.AttachOutputParm(anId.getIntelByteBuffer().GetBuffer()); 
  }

  private void attachPath(Command cmd, Object anObj) {
    // The objects come from Pair entries, so they must be TWGMonPath instances; the buffer is
    // sized from the path before writing.
    TWGMonPath aPath = (TWGMonPath)anObj;
    cmd.AttachOutputParm(aPath.writeIntelByteBuffer(
        new IntelByteBuffer(aPath.getIntelByteBufferSize())).GetBuffer());
  }

  private void attachZeroThreshId(Command cmd) {
    byte[] aBuf = new byte[8];
    // The eight bytes hold the single 64-bit zero written at offset 0 from which the id is built.
    IntelByteBuffer.WriteLong64(aBuf, 0L, 0);
    attachThreshId(cmd, new TWGMonBsmnThresholdId(aBuf)); 
  }

  private TWGMonBsmnThresholdId makeBadThreshId(
      AgentThresholdRaw aThresh, int rc) {
    // Built from the server unit id alone, so the reply carries only that id and the given RC.
    TWGMonBsmnThresholdId tId = new TWGMonBsmnThresholdId(
                                 aThresh.getServerUID());
    tId.setRC(rc);
    return tId;
  }

}
