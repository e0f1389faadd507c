/*
 * Keeps threshold events in a keyed file whose records hold a sequence key, a server unit ID and
 * the event's bytes, while iEt maps each event object to its EventPack so an event can be found
 * without reading the file. put writes the record under its sequence and adds the table entry only
 * if the write worked; remove finds the pack, deletes the record by sequence, then drops the
 * entry. After each put or remove the file's record count is compared with the table's and a
 * mismatch is logged. restore(byte[]) rebuilds a pack from a record, and restore(Object) puts a
 * pack into the table.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.LongSortSet;
import com.syrerio.twg.monitor.BsmnSubSys.TWGMonBsmnThresholdEvent;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * File data layout:
 * [(long)(sequence)(long)(serverUniqueId)(byte[])(threshold event)]
 */
public class EventFiler extends IndexedFiler {
  /**
   * Keyed by the event object itself, so lookups rely on the event's own equals and hashCode; each
   * value is an EventPack.
   */
  private Hashtable iEt = new Hashtable();

  public EventFiler() {
  }

  /** constructor, passing the file name where the contents will be stored
   * @parm aFileName name of the file with the persistent data
	 */
  public EventFiler(String aFileName) {
		super(aFileName);
  }

  protected void restore(Object anEp) {
    iEt.put(((EventPack)anEp).getEvent(), (EventPack)anEp);
  }

  public synchronized boolean put(long serverId, Object anEvent) {
		// A sequence of -1 makes EventPack take the next free key from getNextKey.
		return put(-1L, serverId, anEvent);
	}

  public synchronized boolean put(long sequence, long serverId, Object anEvent) {
    RasAdapter ra = RasAdapter.entryH(this, "put", "add an event to the queue");

    if (anEvent == null) return false;
    EventPack anEp = new EventPack(sequence, serverId, anEvent);

    // Reassigned because a -1 argument has been replaced by a generated key, and the file write
    // and debug line need the real key.
    sequence = anEp.getSequence();
    boolean result = super.put(sequence, anEp);
    if (result) {
			// The table changes only after the file write succeeds, keeping both in step.
			iEt.put(anEvent, anEp);

      if (ra.isHigh()) ra.debugH("putting sequence: " + sequence + " event: " + MonletUtil.getId(anEvent));
    } // endif

    // check to see that these are the same sizes for the counts
    if (iFile.size() != iEt.size()) {
      ra.error("Table sizes do not match file: " + iFile.size() + " table: " + iEt.size());
    } /* endif */

    ra.exitH();

    return result;
  }

  public synchronized boolean remove(Object anEvent) {
    RasAdapter ra = RasAdapter.entryH(this, "remove", "remove an event from queue");

    if (anEvent == null || iEt == null) return false;

    EventPack anEp = (EventPack)iEt.get(anEvent);
    if (anEp == null) return false;

    if (ra.isHigh()) ra.debugH("removing event: " + MonletUtil.getId(anEvent));

    // The table entry is kept when the file delete fails, so a later remove can retry.
    boolean result = remove(anEp.getSequence());
    if (result)
			iEt.remove(anEvent);

    // check to see that these are the same sizes for the counts
    if (iFile.size() != iEt.size()) {
      ra.error("Table sizes do not match file: " + iFile.size() + " table: " + iEt.size());
    } /* endif */

    ra.exitH();

    return result;
  }

  /**
   * Reports only whether the event is queued; the pack is not returned.
   */
  public synchronized boolean get(TWGMonBsmnThresholdEvent anEvent) {
    if (anEvent == null || iEt == null) return false;

    EventPack anEp = (EventPack)iEt.get(anEvent);
    if (anEp == null) return false;

    return true;
  }

  public synchronized Object[] get(AgentThresholdRaw aThresh) {
    RasAdapter ra = RasAdapter.entryH(this, "get", "search for events queued for a threshold");

    if (ra.isHigh()) ra.debugH(" threshold: " + aThresh);
		
		LongSortSet aResult = new LongSortSet();
    Enumeration eEt = iEt.elements();

    EventPack anEp;
    TWGMonBsmnThresholdEvent anEvent;

    // The threshold's server UID is translated to the long form stored in each pack; an event
    // matches only when both server ID and threshold ID agree.
    long serverId = MonletUtil.xlateUID(aThresh.getServerUID());
    long tid = aThresh.getThreshID();

    while (eEt.hasMoreElements()) {
			anEp = (EventPack)eEt.nextElement();
			anEvent = (TWGMonBsmnThresholdEvent)anEp.getEvent();
      if (serverId == anEp.getServerId() && tid == anEvent.getThreshID()) {
        // Matches are collected keyed by their sequence number.
        aResult.InsertValue(anEp.getSequence(), anEvent);
      } // endif
    } // endwhile

    if (ra.isHigh()) ra.debugH("Number of objects found: " + aResult.GetObjects().length);

    ra.exitH();

    return aResult.GetObjects();
  }

  protected byte[] serialize(Object anElement) {
    EventPack anEp = (EventPack)anElement;
		
		long sequence = anEp.getSequence();
		long serverId = anEp.getServerId();
    TWGMonBsmnThresholdEvent anEvent = (TWGMonBsmnThresholdEvent)anEp.getEvent();

    byte[] eventBuffer = anEvent.getIntelByteBuffer().GetBuffer();

    // 16 bytes cover the two 64-bit longs written ahead of the event bytes; a 40-byte event gives
    // a 56-byte record.
    IntelByteBuffer anIbb = new IntelByteBuffer(16 + eventBuffer.length);

    anIbb.WriteLong64(sequence);
    anIbb.WriteLong64(serverId);
    anIbb.WriteCHARArray(eventBuffer);

    return anIbb.GetBuffer();
  }

  protected Object restore(byte[] aBytes) {
    IntelByteBuffer anIbb = new IntelByteBuffer(aBytes);
		long sequence = anIbb.ReadLong64();
    long serverId = anIbb.ReadLong64();
    // The event is rebuilt from the bytes left in the buffer after the two longs.
    TWGMonBsmnThresholdEvent anEvent = new TWGMonBsmnThresholdEvent(anIbb);

    return new EventPack(sequence, serverId, anEvent);
  }

  public class EventPack {
		/**
		 * Both constructors overwrite this initial value.
		 */
		private long iSequence = 1L;
    private long iServerId;
    private Object iEvent;

    public EventPack(long serverId, Object anEvent) {
      iSequence = getNextKey();
      iServerId = serverId;
      iEvent = anEvent;
    }

    public EventPack(long sequence, long serverId, Object anEvent) {
			// -1 asks for the next free key
			iSequence = (-1L == sequence) ? getNextKey() : sequence;
      iServerId = serverId;
      iEvent = anEvent;
    }

    public long getSequence() {
      return iSequence;
    }

    public long getServerId() {
			return iServerId;
		}

    public Object getEvent() {
      return iEvent;
    }

    /**
     * Compares server ID and event identity, ignoring the sequence.
     */
    public boolean equals(EventPack anEp) {
      return (anEp.getServerId() == iServerId && anEp.getEvent() == iEvent);
    }

    public String toString() {
      return GpUtil.forToString(this, "Event sequence #: " +
        iSequence +
        " Server unit ID: " +
				iServerId +
        " Event: " +
				iEvent
      );
    }
  } /* endclass */
} /* endclass */
