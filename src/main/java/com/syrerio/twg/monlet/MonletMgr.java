package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.NoSuchKeyException;
import com.syrerio.twg.libs.RefreshThread;
import com.syrerio.twg.libs.container.Pair;
import com.syrerio.twg.libs.container.RefreshingValue;
import com.syrerio.twg.libs.container.Value;
import com.syrerio.twg.libs.container.ValueRefresher;
import com.syrerio.twg.libs.string.Strings;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnHandle;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnMetaData;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnThresholdEvent;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnThresholdId;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * An object that understands most monitor transactions.
 * The monitor transactions are passed on to the monlets.
 * MonletMgr shields the agent from their peculiarities, and
 * gives a unified view of "state" to the agent.
 */
public class MonletMgr implements MonletConstants, MonitorConstants {
	private TWGMonSubagent iSn;

	private ThresholdFiler iTf = new ThresholdFiler(MonletProperties.getThresholdFile());
	private EventFiler iEf = new EventFiler(MonletProperties.getEventFile());

	/**
	 * adapter to the monlets
	 */
	MonletAdapter iMa;

	private StatsTable iSt;
	/**
	 * table of the monitor, record, threshold and release handles.
	 */
	private HandleTable iHt;

	RefreshThread iRefreshThread;

	/**
	 * Constructor that takes the Subagent as an input
	 */
	public MonletMgr(TWGMonSubagent anOwner) {
		iMa = new MonletAdapter();
		iSt = new StatsTable(iMa, this);
		iHt = new HandleTable(iMa, iSt);

		iSn = anOwner;
		restoreThresholds();

		iRefreshThread = new RefreshThread(iSt, MonletProperties.getSampleRate());
	}

	/**
	 * Setup the set of stored thresholds as they are defined
	 * in the threshold file.
	 * <p>
	 * <b>Note:</b>This method goes through all the thresholds and sets them to be monitored.
	 */
	private void restoreThresholds() {
        RasAdapter ra = RasAdapter.entry(this, "restoreThresholds", "restore thresholds from the .ini file");
		iTf.restore();
        if (ra.isReg())
            ra.debug("restored threshold file="+iTf);
        iEf.restore();
        if (ra.isReg())
            ra.debug("restored event file="+iEf);

        // Set every stored threshold again
        Enumeration eEnum = iTf.elements();
        while (eEnum.hasMoreElements()) {
            Object aPack = eEnum.nextElement();
            TWGMonPath aPath = ThresholdFiler.getPath(aPack);
            // The handle is acquired before setThreshold, which acquires it again; the release at
            // the end of the loop drops only this extra acquisition and keeps the one setThreshold
            // holds.
            acquireHandle(aPath);
            AgentThresholdRaw aThresh = ThresholdFiler.getThreshold(aPack);
            // storeToFile is false because the threshold was just read from the threshold file,
            // and the events restored for it are queued again on the new Threshold.
            setThreshold(aPath, aThresh, false, iEf.get(aThresh));
            Long aPathId = Handle.find(aPath);
            // If the path has no id there is nothing to release, so the loop moves on to the next
            // stored threshold.
            if (aPathId == null)    // shouldn't happen, but in any case ...
                continue;
            releaseHandle(new TWGMonBsmnHandle(aPathId.intValue()));   // release it
        }
        ra.exit();
	}

	// Event delivery interfaces

	/** transfer event to the Subagent for transmission to the Manager */
	public void sendThresholdEvent(TWGMonBsmnThresholdEvent event, AgentThresholdRaw aThresh, Object aSource) {
	    iSn.sendThresholdEvent(event, aThresh, aSource, this);
	}

    /** remove an event that has been acknowledged from the queue */
    public void remove(Object anEvent, Object aSource) {
        ((Threshold)aSource).remove(anEvent);
    }

    /** queue an un-acknowledged event to the event queue for this threshold */
    public void enqueue(Object anEvent, Object aSource) {
        ((Threshold)aSource).enqueue(anEvent);
    }

    /**
     * store this unacknowledged event to a persistent store
     */
    public void storeEvent(long serverId, Object anEvent) {
        iEf.put(serverId, anEvent);
    }

    /** remove an acknowledged event from the persistent store */
    public void eraseEvent(Object anEvent) {
        iEf.remove(anEvent);
    }

	// handles

	/**
	 * returns a general purpose handle for the given path.  This handle is
	 * _not_ started, it is not yet ready for getting a stat.
	 * <p>
	 * The handle provided by the monlet adapter is added to the handle table here.
	 */
	private TWGMonBsmnHandle acquireHandle(TWGMonPath aPath) {
        RasAdapter ra = RasAdapter.entry(this, "acquireHandle", "assign a path/system handle");
		boolean fail = true;

		TWGMonBsmnHandle aResult = iMa.acquireHandle(aPath);
        if (ra.isReg())
		    ra.debug("Handle for "+aPath+" is: "+aResult);

		// If success.
		if (aResult.getRC() == 0)    {
            // update the handle table
            Handle aHandle = new Handle(aResult.getHandleAsInt());
			// add returning nonzero means the handle table refused the entry, so the result is
			// marked as failed below even though the monlet adapter gave a handle.
			fail = (0 != iHt.add(""+aHandle, true));
            if (ra.isReg())
                ra.debug("assigned handle: "+aHandle);
		}

		if (fail) {
			// Any failure, from the adapter or from the handle table, is reported as RC 7.
			aResult.setRC(7);
        }

		if (ra.isReg())
			ra.debug("Result: "+ aResult);
        if (ra.isHigh())
            ra.debugH("Handle table"+iHt);
        ra.exit();

		return aResult;
	}

	/**
	 * starts monitoring the given handle, so that it is ready for getting a stat.
	 * On failure the handle's RC is set.
	 */
	private void startMonitor(TWGMonBsmnHandle aBHandle) {
         RasAdapter ra = RasAdapter.entry(this, "startMonitor", "start monitoring");
		try {
			// Type 20 marks the monitor entry of this handle; 21 is recording, 22 threshold and 23
			// the release entry, and each is a distinct key in the handle table.
			String handle = ""+makeHandle(aBHandle,(byte) 20);
			if (0 != iHt.add(handle)) {
				throw new NoSuchKeyException();
            }
			// An existing stat for the same handle under recording or threshold is looked up
			// first, so the new monitor is synced to it instead of starting from nothing.
			Stat aStat = getStat(handle, (byte) 20);
            // We have the handle and the stat, now associate the two.
			iHt.set(handle, new RefreshingValue());
			RefreshingValue anRv = (RefreshingValue) iHt.get(handle).getValue();
            if (ra.isReg())
                ra.debug("refresher: "+anRv);
            if (ra.isReg()) {
                ra.debug("stat: "+anRv.getValue());
            }
            
            // and the value being refreshed is synchronized with the existing stat.
            RefreshingValue v = (RefreshingValue) iHt.get(handle).getValue();
            Object st = v.getValue();
            ((Stat)st).sync(aStat);
            ra.debug("assigned monitor");
		} catch (NoSuchKeyException e) {
            aBHandle.setRC(7);
		}

        if (ra.isReg())
            ra.debug("Result: "+ aBHandle);
        if (ra.isHigh())
            ra.debugH("Handle table"+iHt);
        ra.exit();
        // This method does _not_ release the handle (that's the responsibility of the caller)
	}

	public TWGMonBsmnHandle acquireAndStart(TWGMonPath aPath) {
		TWGMonBsmnHandle aResult = acquireHandle(aPath);
		if(aResult.getRC() == 0) {
			startMonitor(aResult);
		}
		return aResult;
	}

	/**
	 * convert a Bsmn handle to a local handle with the given type
	 */
	private Handle makeHandle(TWGMonBsmnHandle aBHandle, byte type) {
			return new Handle(aBHandle, type);
	}

	/**
	 * Releases the given handle.  The returned handle has an invalid handle RC
	 * if the handle could not be deleted.
	 */
	private TWGMonBsmnHandle releaseHandle(TWGMonBsmnHandle aBHandle) {
        RasAdapter ra = RasAdapter.entry(this, "releaseHandle", "remove access handle");
		TWGMonBsmnHandle aResult = new TWGMonBsmnHandle(aBHandle.getHandleAsInt());
		// Type 23 is the plain acquired handle entry; the monlet adapter releases the handle only
		// once the table no longer holds any reference to it.
		Handle aHandle = makeHandle(aBHandle, (byte) 23);
		// the handle is deleted from the handle table.
		if (0 != iHt.delete(""+aHandle))	{
			return setInvalidHandle(aResult);
        }
        // once the handle table no longer holds it, it is released by the monlet adapter.
		if (!iHt.containsHandle(""+aHandle)) {
			return iMa.releaseHandle(aBHandle);
        }
		ra.exit();
		return aResult;
	}

	/**
	 * releases a handle's monitor.  It doesn't release the handle itself.
	 */
	private TWGMonBsmnHandle stopMonitoring(TWGMonBsmnHandle aBHandle) {
        RasAdapter ra = RasAdapter.entry(this, "stopMonitoring", "stop monitoring handle:"+aBHandle);
		TWGMonBsmnHandle aResult = new TWGMonBsmnHandle(aBHandle.getHandleAsInt());
		Handle aHandle = makeHandle(aBHandle,(byte) 20);
		// the monitor handle is deleted from the handle table
		if (0 != iHt.delete(""+aHandle)) {
			return setInvalidHandle(aResult);
		}
        ra.exit();
		return aResult;
	}

	/**
	 * Release the monitor and release the handle all at once.
	 */
	 public TWGMonBsmnHandle stopAndRelease(TWGMonBsmnHandle aBHandle) {
		TWGMonBsmnHandle aResult= stopMonitoring(aBHandle);
		// The handle is released only when stopping the monitor succeeded; on failure the caller
		// gets the invalid-handle result and the handle stays acquired.
		if(aResult.getRC() == 0) {
			releaseHandle(aResult);
		}
		return aResult;
	 }

	/**
	 * set the arg's return code to the invalid handle variety.
	 */
	private TWGMonBsmnHandle setInvalidHandle(TWGMonBsmnHandle aBHandle) {
        // Local code 5 is translated into the caller's invalid-handle return code.
        aBHandle.setRC(MonletUtil.xlateHandle(5));
		return aBHandle;
	}

	/**
	 * retrieves an array of nodes.  The path is presented so that the
	 * nodes which live at that portion of the tree are returned.  An empty
	 * array is returned when there are none.
	 */
	public MonletAttributeNode[] getAttributeNodes(TWGMonPath aPath) throws MonletException {
		// if at root, the monlets themselves are returned
		if (aPath.getLevels() == 0)
			return iMa.getMonletsAsNodes(aPath.getLocale());

		// Otherwise pass this call on to the monlet adapter.
		MonletAttributeNode[] aMas = iMa.getNodes(aPath);
		return (aMas == null) ? new MonletAttributeNode[0] : aMas;
	}

	/**
     * return the current value of a monitored handle as a TWGMonData object.
	 */
	public TWGMonData getAttributeData(TWGMonBsmnHandle aBHandle) {
		TWGMonData aBd = new TWGMonData();
        RasAdapter ra = RasAdapter.entryH(this, "getAttributeData", "gets monitored data");

		String handle = ""+makeHandle(aBHandle,(byte) 20);
        int rc;
        // The short sleep gives the refresher a chance to fill the value before it is read; an
        // interrupt only shortens the wait.
        try {
            // allow time for value refresher
            Thread.sleep((long) 250);
        } catch (InterruptedException e) {
            // proceed without the full delay
        }
        AbstractHandleTable.Result result = iHt.get(handle);
        rc = result.getRc();
        if (rc == 0)
        {
            if (ra.isHigh())
                ra.debugH("return: "+rc);
            // value is a stat
            Object st = ((Value)result.getValue()).getValue();
            MonletStat aMonletStat = (MonletStat) ((Stat)st).getStat();
			// A monitor entry with no stat yet is reported as code 8 rather than returning empty
			// data as success.
			if (aMonletStat == null) {
				if (ra.isHigh())
					ra.debugH("Empty MonletStat for handle: " + handle);
				// Code 8 is translated below like any other handle error.
				rc = 8;
			}
			else {
            	aBd = aMonletStat.extractBd(((Stat)st).getTimeStamp(), ((Stat)st).getValue());
			}
        }
        // translate the rc
        if (rc != 0)
            aBd.setRC(MonletUtil.xlateHandle(rc));

        if (ra.isHigh())
            ra.debugH(" current data="+aBd);
        ra.exitH();
        return aBd;
	}

    /**
     * return a MonBsmnMetaData object that describes the data of the given handle.
     * The bsmnHandle should be that which is recognized by the handle table.
     * This is typically the case when acquireHandle has been called.
     *
     * @param  aBHandle a handle which has already been acquired
	 * @return a MonBsmnMetaData object which describes the data that has been sampled
	 *			or monitored; its native RC is set if the call is invalid.
     */
    public TWGMonBsmnMetaData getAttributeMetaData(TWGMonBsmnHandle aBHandle)
    {
        int rc = 0;
        TWGMonBsmnMetaData aMd = new TWGMonBsmnMetaData(MonletUtil.xlateHandle(rc));
        RasAdapter ra = RasAdapter.entryH(this, "getAttributeMetaData",
                "gets monitored data");

		// Metadata is read from the acquired handle entry of type 23, whose value is a StatType,
		// not from the monitor entry.
		String handle = ""+makeHandle(aBHandle,(byte) 23);
        AbstractHandleTable.Result result = iHt.get(handle);
        if (ra.isHigh() && ra.isHigh())
            ra.debugH("Monitor table="+ iHt+"\nhandle="+handle+
                    "\nStats table="+iSt);
        rc = result.getRc();
        if (rc == 0)
        {
            StatType aType = (StatType) result.getValue();
			// A missing StatType is reported as code 8 and leaves the metadata fields unset.
			if (aType == null) {
				if (ra.isHigh())
					ra.debugH("Empty MetaData for handle: " + handle);
				rc = 8;
			}
			else {
                aMd.setDataType((byte)aType.getIdentifier());
                // Base pulse and recorded points come from the same properties that drive the
                // refresh thread and StatsRecorder, so the manager sees the real sampling
                // settings.
                aMd.setBasePulse(MonletProperties.getSampleRate());
                aMd.setMaxRecordedPoints(MonletProperties.getSamples());
				aMd.setFormatStr(aType.getFormat());
				aMd.setUnitsLabel(aType.getUnits());
            }
        }
        if (rc != 0)
            aMd.setNativeRC(MonletUtil.xlateHandle(rc));

        if (ra.isHigh())
            ra.debugH(" meta data="+aMd);
        ra.exitH();
        return aMd;
    }

    /**
     * start recording the values of the given handle
     *
     * @return the translated return code, which is 0 on success
     */

    public int startRecording(TWGMonBsmnHandle aBHandle) {
        RasAdapter ra = RasAdapter.entry(this, "startRecording", "starts accumulating data", true);
		String handle = ""+makeHandle(aBHandle,(byte) 21);
		int rc;
		try {
			// if this is a new handle, add it
			rc = iHt.add(handle);
			Stat aStat = getStat(handle, (byte) 21);
            // We have the handle and the stat, now associate the two.
			iHt.set(handle, new StatsRecorder(MonletProperties.getSamples()));
            Object st = ((StatsRecorder)  iHt.get(handle).getValue()).getValue();
            ((Stat)st).sync(aStat);
		} catch (NoSuchKeyException e) {
			// A missing key is reported as local code 4 before translation.
			rc = 4;
		}
		rc = MonletUtil.xlateHandle(rc);
        ra.exit();
        return rc;
    }

    /** get the recorded data.
     *
     * @param aBHandle handle
     * @return StatsRecorder, or null if the handle is null or has no recording
     */
    public StatsRecorder getRecordedData(TWGMonBsmnHandle aBHandle) {
        RasAdapter ra = RasAdapter.entry(this, "getRecordedData", "gets recorded data", true);
        StatsRecorder aSr = null;
        // A null handle gives null, the same as a handle with no recording.
        if (aBHandle == null)
            return null;

        String handle = ""+makeHandle(aBHandle,(byte) 21);

        if (ra.isHigh())
            ra.debugH("handle table="+ iHt);
        AbstractHandleTable.Result result = iHt.get(handle);
        if (result.getRc()== 0)
        {
            aSr = (StatsRecorder)  result.getValue();
        }
        ra.exit();
        return aSr;
    }
    /** stop recording data and discard the recorded data.
     */
    public int stopRecording(TWGMonBsmnHandle aBHandle) {
        RasAdapter ra = RasAdapter.entry(this, "stopRecording",
										 "stops accumulating and discards data", true);
		String handle = ""+makeHandle(aBHandle,(byte) 21);

        // Deleting the recording entry discards the recorded data; the table's code is translated
        // directly.
        int rc = MonletUtil.xlateHandle(iHt.delete(handle));
        ra.exit();
        return rc;
    }

    /**
     * query to see if there are any default thresholds
     *
     * @return true if there are any
     */
    public boolean hasDefaultThresholds() {
        return iMa.hasDefaultThresholds();
    }

    /**
     * get the default threshold paths
     *
     * @param aLocale locale of the paths
     * @return a list of paths that are default
     */
    public Pair[] getDefaultThresholdPaths(Locale aLocale) {
        return iMa.getDefaultThresholdPaths(aLocale);
    }

    /**
     * wrapper for the set threshold method to be used by the Agent.
     */
	public int setThreshold(TWGMonPath aPath, AgentThresholdRaw aThresh) {
		// Thresholds set by the agent are always written to the threshold file and start with an
		// empty event queue.
		return setThreshold(aPath, aThresh, true, new Object[0]);
	}

	/**
	 * specify that a given threshold value should be monitored.
     *
     * @param storeToFile true if the threshold is to be stored
     * in a persistent store.
     * @param anEvents the events already queued for this threshold
	 */
	private int setThreshold(TWGMonPath aPath, AgentThresholdRaw aThresh, boolean storeToFile,
                             Object[] anEvents) {
        RasAdapter ra = RasAdapter.entry(this, "setThreshold", "monitor specified thresholds");
        // The server UID is reduced to a long that becomes part of the threshold handle key, so
        // each server keeps its own threshold table per path.
        long serverId = MonletUtil.xlateUID(aThresh.getServerUID());
        if (ra.isReg())
            ra.debug("server ID: "+serverId);

        ThresholdTable tTable = null;

        TWGMonBsmnHandle aBHandle = acquireHandle(aPath);
        if (ra.isReg())
            ra.debug("handle: "+aBHandle+" path: "+aPath);

		int rc;
        if (aBHandle.getRC() != 0) {
			// A path that cannot get a handle is reported as code 4, translated as a path error.
			rc = 4;
        } else {
			ra.debug("path ok");

			Handle aHandle =new Handle(serverId,aBHandle.getHandleAsInt(),(byte) 22);

			// If new, push the threshold into the HandleTable
            String handle = ""+aHandle;

            rc = iHt.add(handle);
            if (rc == 0) {
                if (ra.isReg()) {
                    ra.debug("handle ok: "+ handle);
                }
                AbstractHandleTable.Result aResult = iHt.get(handle);
                // An existing threshold table for this server and path is reused, so thresholds
                // are added to it rather than replacing it.
                if (aResult.getRc() == 0) {
                    tTable = (ThresholdTable) aResult.getValue();
                }
                else {
                    // A missing entry is not an error here: rc is reset and a new table is
                    // created.
                    rc = 0;
                    // create a threshold table, which goes into the value field
                    tTable = new ThresholdTable();
                    // get the appropriate stat and put it into the table
                    try {
                        Stat aStat = getStat(handle, (byte) 22);
                        ra.debug("stat="+aStat);
                        // Whether the stat type is numeric is passed to the table so the threshold
                        // table can evaluate the stat.
                        iHt.set(handle,tTable,((StatType)iHt.getType(handle)).isNumber());
                        Object st = ((ThresholdTable) iHt.get(handle).getValue()).getValue();
                        // synchronize the threshold stat with the given stat.
                        ((Stat)st).sync(aStat);
                    } catch (NoSuchKeyException e) {
                        rc = 4;
                    }
                }


                // add the threshold with its queued events
                if (ra.isReg()) {
                    ra.debug("event queue size: "+anEvents.length);
                }

                Threshold aTd = Threshold.Make(aThresh, this, anEvents);
                // populate the threshold table, indexed by ThresholdID,
                tTable.put(new Integer(aThresh.getThreshID()), aTd);
                // put the thresh. into persistent store
                if (storeToFile)
                    iTf.put(aPath, aThresh);
            }
            if (ra.isReg() && ra.isReg()) {
                ra.debug("handle="+handle+
                         " threshold table="+ iHt+
                         " thresholdID table="+tTable+
                         " threshold ="+aThresh);
            }
        }
        ra.exit();
        return MonletUtil.xlatePath(rc);
    	}

	/**
	 * specify that a given threshold value should stop being monitored.
     *
	 */
	public int deleteThreshold(TWGMonPath aPath, TWGMonBsmnThresholdId aThreshId) {
        return deleteThreshold(aPath, aThreshId.getServerUID(),aThreshId.getThreshID(),aThreshId.getThreshCTAD());
    }

    /**
     * variant on the first delete, which takes a blob-based threshold.
     */
    public int deleteThreshold(AgentThresholdRaw aThresh) {
        byte[] aUid = aThresh.getServerUID();
        int tid = aThresh.getThreshID();
        TWGMonPath aPath = iTf.getPath(aUid, tid);
        return deleteThreshold(aPath, aUid, tid, aThresh.getThreshCTAD());
    }

    private int deleteThreshold(TWGMonPath aPath, byte[] aServerUID, int threshId, long ctad) {
        RasAdapter ra = RasAdapter.entry(this, "deleteThreshold", "remove specified threshold");
        long serverId = MonletUtil.xlateUID(aServerUID);

        // If the path is null, all the thresholds of the server are deleted.
        if (aPath == null)
            return deleteThresholdsFor(aServerUID);

        // The handle must exist for the given path, and there must be a ThresholdTable
        // with the given threshold ID.
        Long aPathId = Handle.find(aPath);
        int rc;
        if (aPathId == null) {
            // A path without a known id has no thresholds, reported as code 4.
            rc = 4;
        } else {
            Handle aHandle = new Handle(serverId,aPathId.intValue(),(byte) 22);
            String handle = ""+aHandle;

            AbstractHandleTable.Result aResult = iHt.get(handle);
            if ((rc = aResult.getRc()) == 0) {
				// A threshold ID of 0 means every threshold on this path, so the single-threshold
				// CTAD check below is skipped.
				if (threshId == 0)
                    // delete all the thresholds on this path
					return deleteThresholdsFor(aPath);
				// delete the single threshold, and if the table is empty, get rid of the
                // handle entry in the table.
				ThresholdTable tTable = (ThresholdTable) aResult.getValue();
				Threshold aTd = (Threshold) tTable.get(new Integer(threshId));
				// The CTAD must match the stored threshold as well as the ID, so a delete carrying
				// a different CTAD for a reused ID leaves the threshold alone and returns 4.
				if (aTd == null || aTd.getThreshold().getThreshCTAD() != ctad)
					rc = 4;
				else {
					// remove the threshold from the persistent store
					iTf.remove(aServerUID, threshId);
					tTable.remove(new Integer(threshId));
					aTd.clearQueue();
				}
				// Once the last threshold on the path is gone, the threshold entry is dropped from
				// the handle table, so later lookups of this server/path find nothing.
				if (tTable.isEmpty())
					iHt.remove(handle);
				if (rc == 0)
					releaseHandle(new TWGMonBsmnHandle(aPathId.intValue()));
            }
        }

        ra.exit();
        return MonletUtil.xlatePath(rc);
    }

    /**
     * delete the stored thresholds for this serverID--
     * presented by the subagent UID.
     */
    private int deleteThresholdsFor(byte[] aServerUID) {
        // Stored thresholds are matched by the translated server id, so UIDs that translate to the
        // same long are treated as one server.
        long ref = MonletUtil.xlateUID(aServerUID);

        // Delete the stored thresholds, one at a time
        Enumeration eEnum = iTf.elements();
        while (eEnum.hasMoreElements()) {
            Object aPack = eEnum.nextElement();
            TWGMonPath aPath = ThresholdFiler.getPath(aPack);
            AgentThresholdRaw aThresh = ThresholdFiler.getThreshold(aPack);
            if (ref == MonletUtil.xlateUID(aThresh.getServerUID()))
                deleteThreshold(aPath, aThresh.getServerUID(), aThresh.getThreshID(), aThresh.getThreshCTAD());
        }
        return MonletUtil.xlatePath(0);
    }

    // delete the stored thresholds for the given path.
    private int deleteThresholdsFor(TWGMonPath aRefPath) {
        // Delete the stored thresholds, one at a time
        Enumeration eEnum = iTf.elements();
        while (eEnum.hasMoreElements()) {
            Object aPack = eEnum.nextElement();
            TWGMonPath aPath = ThresholdFiler.getPath(aPack);
            AgentThresholdRaw aThresh = ThresholdFiler.getThreshold(aPack);
            // Paths are compared with equals, so a path equal to the one held in the threshold
            // file matches, whichever object is handed in from deleteThreshold.
            if (aRefPath.equals(aPath))
                deleteThreshold(aPath, aThresh.getServerUID(), aThresh.getThreshID(), aThresh.getThreshCTAD());
        }
        return MonletUtil.xlatePath(0);
    }

    /**
     * Get the ThresholdTables for the server, either for a single path
     * or for all its paths.
     *
     * @param aServerUID is the ID of the subagent *server* address space
     * @return a list of ThresholdTables for the server
     */
    public Vector getThresholdTables(TWGMonPath aPath,
                                                 byte[] aServerUID) {
        RasAdapter ra = RasAdapter.entry(this, "getThresholdTables", "get threshold tables for a path");
        if (ra.isReg())
            ra.debug("Path: "+aPath);
        Vector aTables = new Vector();

        // Level 0 is the root; there the tables of all paths with stored thresholds for the server
        // are gathered.
        if (aPath.getLevels() != 0)
            // only for the given path
            aTables.addElement((Object) getThresholdTable(aPath, aServerUID));
        else
            // at the root, all the tables of the given server
            aTables = getThresholdTablesFor(aServerUID);

        ra.exit();
        return aTables;
    }

    // get ALL threshold tables for the given serverID, collected through
    // the thresholds in the persistent store
    private Vector getThresholdTablesFor(byte[] aServerUID) {
        RasAdapter ra = RasAdapter.entryH(this, "getThresholdTablesFor", "get threshold table for UID");

        Vector aTables = new Vector();

        long ref = MonletUtil.xlateUID(aServerUID);
        if (ra.isHigh())
            ra.debugH("UID: "+ref);

        // check the thresh. table for all the paths for a given UID.
        Enumeration eEnum = iTf.elements();
        while (eEnum.hasMoreElements()) {
            Object aPack = eEnum.nextElement();
            TWGMonPath aPath = ThresholdFiler.getPath(aPack);
            AgentThresholdRaw aThresh = ThresholdFiler.getThreshold(aPack);
            if (ref == MonletUtil.xlateUID(aThresh.getServerUID()))
                aTables.addElement(getThresholdTable(aPath, aThresh.getServerUID()));
        }

        if (ra.isHigh())
            ra.debugH("number of tables found: "+aTables.size());
        ra.exitH();
        return aTables;
    }

    private ThresholdTable getThresholdTable(TWGMonPath aPath, byte[] aServerUID) {
        long serverId = MonletUtil.xlateUID(aServerUID);
        // an empty table is returned unless a real one is found below.
        ThresholdTable tTable = new ThresholdTable();

        Long aPathId = Handle.find(aPath);

        if (aPathId != null) {
            Handle aHandle = new Handle(serverId,aPathId.intValue(),(byte) 22);

            AbstractHandleTable.Result aResult = iHt.get(""+aHandle);
            if (aResult.getRc() == 0) {
                // the table is keyed by threshold ID
                tTable = (ThresholdTable) aResult.getValue();
           }
        }

        return tTable;
    }

	/**
	 * indepCmd -- passes a command for the given path on to the monlet adapter
	 * and returns its reply.
	 */
	public MonletIndepCmd indepCmd(TWGMonPath aPath, MonletIndepCmd iCmd) {
        RasAdapter ra = RasAdapter.entry(this, "indepCmd", "pass-on a byte blob");
        MonletIndepCmd rCmd = iMa.indepCmd(aPath, iCmd);
        ra.exit();
        return rCmd;
	}

	/**
	 * return the stat of the handle under another function, in the order
	 * monitor, record, threshold, skipping the given function.
	 */
	private Stat getStat(String handle, byte function) {
		Stat aStat;
		if (function != 20) {
			aStat = getAStat(handle, (byte) 20);
			if (null != aStat)
				return aStat;
		}
		if (function != 21) {
			aStat = getAStat(handle, (byte) 21);
			if (null != aStat)
				return aStat;
		}
		if (function != 22) {
			aStat = getAStat(handle, (byte) 22);
			if (null != aStat)
				return aStat;
		}
		// none of these worked, so return null;
		return null;
	}

	/**
	 * an interior interface for getStat.  It returns null
	 * if no stat exists for the handle with the given function.
	 */
	private Stat getAStat(String handle, byte function) {
		RasAdapter ra = RasAdapter.entry(this, "getAStat", "return a stat of a given type for a given handle");
		Stat aStat = null;
		AbstractHandleTable.Result aResult = null;
		int rc;
		Handle aHandle = new Handle(handle);

		aHandle.setType(function);
		// System id 0 is forced so the lookup matches the key form used for monitor and recording
		// entries.
		aHandle.setSysId(0);

		// Attempt to find a stat with the given handle
		aResult = iHt.get(""+aHandle);
		rc = aResult.getRc();

		// threshold path match
		if (rc != 0 && function == 22) {
			String threshHandle = threshPathMatch(handle);
			if (threshHandle != null) {
				aResult = iHt.get(threshHandle);
				rc = aResult.getRc();
			}
		}

		if (rc == 0) {
			aStat = (Stat) ((ValueRefresher) aResult.getValue()).getValue();
		}
		ra.debug("handle="+ handle+
                 " aHandle="+ aHandle+
                 " function="+(int) function+
                 " rc="+rc+
                 " value="+ aResult.getValue());
		ra.exit();
		return aStat;
	}

	/**
	 * return the first handle for the path of the given handle that is
	 * not a release handle.
	 */
	private String threshPathMatch(String handle) {
		String found;
		Enumeration keys;
		Handle aHandle;

		// strip out the path of the given handle
		int path = Handle.getPathId(handle);
		// look for another handle with the same path
		keys = iHt.keys();
		while (keys.hasMoreElements()) {
			found = (String) keys.nextElement();
			aHandle = new Handle(found);
			// Release entries of type 23 hold a StatType, not a stat, so they are skipped.
			if (aHandle.getPathId() == path && aHandle.getType() != 23)
				return found;
		}
		return null;
	}

	public  String toString() {
		return Strings.forToString(this, "Stats table=" + iSt + " Handle table="+iHt);
	}

    /**
     * stop the refresh thread, close the files
     */
    public void terminate() {
        iRefreshThread.interrupt();
        iTf.close();
        iEf.close();
    }
}
