/*
 * Keeps a file-backed store of path/threshold pairs through Filer, plus an in-memory index from
 * Handle (translated server UID and threshold ID) to each TPair. put and remove change the file
 * first and touch the index only when that succeeds. restore() clears the index and then reloads
 * it from the file, with restore(byte[]) decoding and indexing one record at a time. Each record
 * holds a 4-byte offset, then the path, then the threshold at that offset.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.adapter.EnumerationAdapter;
import com.syrerio.twg.libs.container.Pair;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 *
 * Intent:
 *
 * Implements a persistent store of known path -> threshold mappings.  For all
 * intents and purposes, they behave as if updated and retrieved instantly via
 * callers.
 *
 */
public class ThresholdFiler extends Filer {
    /**
     * Handle to TPair index that mirrors what the filer holds, and the source for lookups, keys
     * and elements.
     */
    private Hashtable iThresholds = new Hashtable();

    protected ThresholdFiler() {
    }

    /**
     * @param aFileName : name of file to save entries in
     */
    public ThresholdFiler(String aFileName) {
        super(aFileName);
    }

    /**
     * Indexes an already decoded pair under the handle of its threshold element.
     */
    protected void restore(Object aTp) {
        iThresholds.put(new Handle(
          (AgentThresholdRaw) ((Pair) aTp).getElement()), aTp);
    }

    public synchronized boolean put(TWGMonPath aPath,
      AgentThresholdRaw aThresh) {
        Handle aHandle = new Handle(aThresh);
        TPair aTp = new TPair(aPath, aThresh);
        // An entry is indexed only when it was stored in the file, and it replaces any earlier
        // entry with the same server UID and threshold ID.
        boolean result = super.put(aTp);
        if (result) {
            iThresholds.put(aHandle, aTp);
        }
        return result;
    }

    public TWGMonPath getPath(byte[] aServerUid, int aThreshId) {
        Handle aHandle = new Handle(aServerUid, aThreshId);
        Pair aTp = (Pair) iThresholds.get(aHandle);
        // An unknown server UID and threshold ID gives null rather than an exception.
        if (aTp == null) {
          return null;
        }
        return (TWGMonPath) aTp.getKey();
    }

    /**
     * Reveals the TWGMonPath within the structure within this Threshold.
     * null is a valid possibility.
     */
    static public TWGMonPath getPath(Object aPair) {
       if (aPair == null) {
          return null;
       }
       return (TWGMonPath) ((TPair) aPair).getKey();
    }

    /**
     * Reveals the AgentThresholdRaw within the structure within this Threshold.
     * null is a valid possibility.
     */
    static public AgentThresholdRaw getThreshold(Object aPair) {
       if (aPair == null) {
          return null;
       }
       return (AgentThresholdRaw) ((TPair) aPair).getElement();
    }

    public synchronized boolean remove(byte[] aServerUID, int aThreshId) {
        Handle aHandle = new Handle(aServerUID, aThreshId);
        TPair aTp = (TPair) iThresholds.get(aHandle);
        // An unknown handle returns false without calling the filer.
        if (aTp == null) {
            return false;
        }
        // The filer matches the stored pair through TPair.equals, which compares thresholds only.
        boolean result = super.remove(aTp);
        if (result) {
            iThresholds.remove(aHandle);
        }
        return result;
    }

    protected byte[] serialize(Object aPair) {
        TPair aTp = (TPair) aPair;
        TWGMonPath aPath = getPath(aPair);
        AgentThresholdRaw aThresh = getThreshold(aPair);
        // Reserves 4 bytes for the offset: a 20-byte path gives toThresh 24, and a 30-byte
        // threshold then gives a 54-byte buffer.
        int size = 4;
        int toThresh = size + aPath.getIntelByteBufferSize();
        size = toThresh + aThresh.getIntelByteBufferSize();
        IntelByteBuffer anIbb = new IntelByteBuffer(size);
        anIbb.WriteLONG(toThresh);
        aPath.writeIntelByteBuffer(anIbb);
        // Jumps to the recorded offset so the threshold begins exactly at toThresh.
        anIbb.SetOffset(toThresh);
        aThresh.writeIntelByteBuffer(anIbb);
        return anIbb.GetBuffer();
    }

    protected Object restore(byte[] aBytes) {
        IntelByteBuffer anIbb = new IntelByteBuffer(aBytes);
        // Reads the offset written by serialize, which says where the threshold begins.
        int toThresh = anIbb.ReadLONG();
        // The following construction has a side effect of advancing the buffer
        //    pointer.  DON'T remove it
        TWGMonPath bPath = new TWGMonPath(anIbb);
        anIbb.SetOffset(toThresh);
        AgentThresholdRaw aThresh = new AgentThresholdRaw(anIbb);
        TPair aTp = new TPair(bPath, aThresh);
        // Each decoded record is indexed as soon as it is read.
        iThresholds.put(new Handle(aThresh), aTp);
        return aTp;
    }

    public synchronized void restore() {
        // Clearing first means entries no longer in the file do not stay in the index after the
        // reload.
        iThresholds.clear();
        super.restore();
    }

    Enumeration keys() {
       return new EnumerationAdapter(iThresholds.keys());
    }

    Enumeration elements() {
       return new EnumerationAdapter(iThresholds.elements());
    }

    private class TPair extends Pair {

      public TPair(Object aKey, Object anElement) {
          super(aKey, anElement);
      }

      /**
       * Equality ignores the path and compares only the threshold elements; the argument is cast
       * to TPair.
       */
      public boolean equals(Object anObj) {
          TPair aPair = (TPair) anObj;
          return ((AgentThresholdRaw) getElement()).equals(
              (AgentThresholdRaw) aPair.getElement());
      }

      public int hashCode() {
          // The hash is the threshold ID alone.
          return ((AgentThresholdRaw) getElement()).getThreshID();
      }

    } // class TPair

    public String toString() {
        return GpUtil.forToString(this,
            " Thresholds: " +iThresholds);
    }


    /**
     * Lookup key joining the server UID, translated to a long by MonletUtil.xlateUID, with the
     * threshold ID.
     */
    private class Handle {

        long iUid;
        int iTid;

        public Handle(byte[] aServerUID, int aThreshId) {
            iUid = MonletUtil.xlateUID(aServerUID);
            iTid = aThreshId;
        }

        public Handle(AgentThresholdRaw aThresh) {
            iUid = MonletUtil.xlateUID(aThresh.getServerUID());
            iTid = aThresh.getThreshID();
        }

        public long getUid() {
            return iUid;
        }

        public int getTid() {
            return iTid;
        }

        /**
         * Equal when both UID and threshold ID match; hashCode uses only the threshold ID, so
         * handles that differ only in UID share a hash.
         */
        public boolean equals(Object anObj) {
            Handle aHandle = (Handle) anObj;
            return aHandle.getUid() == iUid && aHandle.getTid() == iTid;
        }

        public int hashCode() {
            return iTid;
        }

        public String toString() {
            return GpUtil.forToString(this,
              "Server unit ID="+iUid+" Threshold ID="+iTid);
        }

    } //  class Handle


} //  class ThresholdFiler
