package com.syrerio.twg.swdagent;

import com.syrerio.twg.libs.TWGStringArray;
import com.syrerio.twg.log.TWGRas;

/**
 * <p>The class used for buffering the last few lines of stderr produced by
 * a child process. These lines are used in a distribution status message.
 *
 * @see      com.syrerio.twg.libs.TWGStringArray
 */
class StdErrStringArray extends TWGStringArray
{
   /**
    * Upper bound on stored lines; every setter and append trims the array to at most this many
    * entries.
    */
   private int maxLength = 0;

   /**
    * <p>Creates a new stderr string buffer with a default capacity of 5
    * entries.
    *
    */
   public StdErrStringArray ()
   {
      // By default the buffer keeps the last 5 lines.
      this (5);
   }

/**
 * <p>Creates a new stderr string buffer with a user specified max capacity.
 *
 * @param    ml int representing the maximum entries in the buffer.
 */
   public StdErrStringArray (int ml)
   {
      super ();
      maxLength = ml;

      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.exit (262144L, "StdErrStringArray.StdErrStringArray. MAX len "+maxLength);
      }

   }

/**
 * <p>Sets the string buffer contents to the supplied array. The contents of
 * the supplied array is expected to repesent the last few lines of stderr
 * produced by a child process.
 *
 * @param    v String[] representing the stderr output.
 */
   public void setValue (String v[])
   {
      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.entryH (262144L, "StdErrStringArray.setValue. array size "+v.length);
      }

      String[] tv = null;

      // Keeps only the newest entries: for 8 lines and a maximum of 5, elements 3 to 7 are copied.
      // A null array throws here, or earlier when tracing is on.
      if (v.length > maxLength)
      {
         if (TWGRas.isTraceSW_DIST)
         {
            TWGRas.debug (262144L, "StdErrStringArray.setValue. MAX exceeded.");
         }

         tv = new String[maxLength];
         System.arraycopy (v, (v.length - maxLength), tv, 0, maxLength);
      }
      else
      {
         // The caller's array is passed through as is when it already fits.
         tv = v;
      }

      super.setValue (tv);

      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.exitH (262144L, "StdErrStringArray.setValue. ");
      }
   }

/**
 * <p>Sets the string buffer contents to the supplied array. The contents of
 * the supplied array is expected to repesent the last few lines of stderr
 * produced by a child process.
 *
 * @param    v String[] representing the stderr output.
 * @param    start int representing the index of the supplied array on which
 *                to start copying the contents of the array into its internal
 *                array.
 * @param    l int representing the length or number of elements of the
 *                supplied array to be copied into its internal array.
 */
   public void setValue (String []v, int start, int l)
   {
      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.entryH (262144L, "StdErrStringArray.setValue. array size "+v.length+" start "+start+" len "+l+" MAX "+maxLength);
      }

      // Only the length is capped, so for l=9 and maximum 5 the lines copied are start to start+4,
      // the oldest of that range, not the newest.
      super.setValue (v, start, (l>maxLength)?maxLength:l);

      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.exitH (262144L, "StdErrStringArray.setValue. ");
      }

   }

/**
 * <p>Adds the supplied string to the end of the internal array. If the queue
 * already contains the maximum allowed number of lines, the oldest line is
 * removed.
 *
 * @param    newVal String representing the string to be appended to the queue.
 */
   public void appendValue (String newVal)
   {
      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.entryH (262144L, "StdErrStringArray.appendValue. "+newVal);
      }

      super.appendValue (newVal);

      // An append can exceed the maximum by only one, so dropping the first element restores the
      // limit; for example, 6 lines with maximum 5 keep lines 1 to 5.
      if (getLength () > maxLength)
      {
         if (TWGRas.isTraceSW_DIST)
         {
            TWGRas.debugH (262144L, "StdErrStringArray.appendValue. MAX exceeded.");
         }

         String[] tv = new String [maxLength];
         String[] ov = getValue ();

         // copy old array to new array skipping the first element to make room
         // for the incoming one
         System.arraycopy (ov, 1, tv, 0, maxLength);

         // This goes through the overriding setValue, which accepts the array because its length
         // equals the maximum.
         setValue (tv);
      }

      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.exitH (262144L, "StdErrStringArray.appendValue. ");
      }
   }

/**
 * <p>Returns the maximum number of lines to save.
 *
 * @return   int representing the maximum number of lines to save.
 *
 */
   public int getMaxLength ()
   {
      return(maxLength);
   }
}
