package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.Command;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnThresholdEvent;

/* <P>Title: cmdThresholdEvent
 * <P>Description:
 * Send a threshold event message to the server.
 * On completion the return code decides the reaction:
 * an unknown threshold is deleted, a successful send removes the event,
 * any other failure enqueues the event again with the manager.
 */
public class CmdThresholdEvent extends Command implements CommonConstants {
	private MonletMgr iManager;
	private TWGMonBsmnThresholdEvent iEvent;
	private AgentThresholdRaw iThresh;
	private Object iSource;

  public CmdThresholdEvent(
		MonletMgr aManager,
    TWGMonBsmnThresholdEvent anEvent,
    AgentThresholdRaw aThresh,
		Object aSource
  ) {
    // 511L is passed to the Command base constructor as it stands; the timeout of one minute comes
    // from IDLE_THREAD_LIFE.
    super( MonitorConstants.TWG_NC_THRESHOLD_EVENT );
    SetTimeOut(IDLE_THREAD_LIFE);
		iManager = aManager;
		iThresh = aThresh;
		iEvent = anEvent;
		iSource = aSource;
  } // exit constructor

  public void CommandComplete () {
    RasAdapter ra = RasAdapter.entry(this, "CommandComplete", "callback with return code");
		// Return code 13 drops the whole threshold rather than retrying, so its events are not
		// enqueued again.
		if (ReturnCode() == MonitorConstants.RC_INVALID_ID) { // threshold no longer known
      iManager.deleteThreshold(iThresh);
    } else if (ReturnCode() == SUCCESS) {
			// erase event only if server has acknowledged it
      iManager.remove(iEvent, iSource);
		} else {
      // Any code other than 13 or SUCCESS, timeouts included, keeps the event for another attempt.
      iManager.enqueue(iEvent, iSource);
    } /* endif */
    ra.exit();
  } // exit CommandComplete
} // exit CmdThresholdEvent class
