package com.syrerio.twg.swdagent;

import com.syrerio.twg.log.TWGRas;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The thread that the agent used to write the streamed package data to a
 * cache file. Data is written to the locally cached package file.
 * Streaming is complete when all of the package data has been written.
 *
 */
public class StreamPackageThread extends Thread
{
   // Handle to the service node.
   private TWGSwDistAgent _svcNode;

   /**
    * Set by requestStop from another thread and checked only while the thread waits for a buffer;
    * the field is not volatile or synchronized.
    */
   private boolean _bStopRequested = false;

   private static final int STATUS_PREREQ = 2;

   /**
    * Constructor for a streaming thread for non-redirected distributions that
    * stream the package into a FILE.
    *
    * @param svcNode A reference to the SwDist3.6 agent.
    */
   public StreamPackageThread (TWGSwDistAgent svcNode)
   {
      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.entry (262144L, "StreamPackageThread.StreamPackageThread");
      }

      _svcNode = svcNode;

      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.exit (262144L, "StreamPackageThread.StreamPackageThread");
      }
   }

   // This is the actual distribution thread
   public void run ()
   {
      // Variables used by the streaming thread
      // Indicate where the data streamer should put the file
      File fPkgPath = _svcNode.getPackagePath ();
      RandomAccessFile rafPkgBlk = null;

      // Number of bytes written to the cache file previous to this write
      long lOffset = 0;

      // Number of bytes to be written to the cache file for this block
      long lWrite = 0;
      int iBlocksNeeded = 0;

      int iRc = 0;
      // Declared but never read in this method.
      int iaStatus[] = new int [STATUS_PREREQ];
      boolean bEngineInit = false;

      TWGSwDistAgent.DataQueue fullQBuf = null;
      TWGSwPackageEngine3_6 pkgEng = _svcNode.getPackageEngine ();

      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.entry (262144L, "StreamPackageThread.run");
      }

      // Is there more data to write to the package file?
      while ((lOffset + lWrite) != _svcNode.getFileSize ())
      {
         // NOTE: Buffers are marked when the buffers are allocated and
         //       created. Marking prevents other threads from coming along
         //       and accessing this buffer while it is being filled (after
         //       creation). Since buffers are only marked once, this should
         //       be the only test needed to see if there are buffers full.
         if ((fullQBuf = _svcNode.getNextFullDataQBuffer ()) != null)
         {
            // Open the file to append to
            try
            {
               rafPkgBlk = new RandomAccessFile (fPkgPath, "rw");
            }  catch (IOException iox)
            {
               TWGRas.error (262144L, "StreamPackageThread.run: Unable to " +
                             "open package " + fPkgPath.getAbsolutePath () + " - " +
                             "error = " + iox);
   
               // Issue a package open failure event
               _svcNode.updateServerStatus (-65272, fPkgPath.getAbsolutePath (), null);
               // On every failure exit, the waiting thread is woken and prereq checking is ended,
               // so it does not wait forever.
               if (_svcNode.doPrereqChecking ())
               {
                  signalPrereqCompletion (true);
               }

               return;
            }
   
            lOffset = fullQBuf.fileOffset ();
   
            // Set offset. Depending on the streaming constructor used, offset will
            // be 0 or nBytes into archive header.
            try
            {
               rafPkgBlk.seek (lOffset);
            }  catch (IOException iox)
            {
               TWGRas.error (262144L, 
                             "StreamPackageThread.run: Seek failed because " + iox);
   
               _svcNode.updateServerStatus (-65272, fPkgPath.getAbsolutePath (), null);
               cleanup (rafPkgBlk, fPkgPath);
   
               if (_svcNode.doPrereqChecking ())
               {
                  signalPrereqCompletion (true);
               }

               return;
            }
   
            try
            {
               rafPkgBlk.write (fullQBuf.getBytes (), 0, fullQBuf.length ());
               lWrite = fullQBuf.length ();
            }  catch (IOException iox)
            {
               TWGRas.error (262144L, "StreamPackageThread.run: Unable to " +
                             "write to package " + fPkgPath.getAbsolutePath () +
                             " - error = " + iox);
   
               _svcNode.updateServerStatus (-65264, fPkgPath.getAbsolutePath (), null);
               cleanup (rafPkgBlk, fPkgPath);
  
               if (_svcNode.doPrereqChecking ())
               {
                  signalPrereqCompletion (true);
               }

               return;
            }
  
            // Close the package stream
            try
            {
               rafPkgBlk.close ();
            }  catch (IOException iox)
            {
               TWGRas.error (262144L, "StreamPackageThread.run: Unable to " + 
                             "close package " + fPkgPath.getAbsolutePath () + " - " +
                             "error = " + iox);
            }

            // Mark the buffer as ready for reuse
            fullQBuf.setStatus (1);
           
            if (TWGRas.isTraceSW_DIST)
            {
               long lTmp = lOffset + lWrite;

               TWGRas.debugH (262144L, "StreamPackageThread.run: " + lTmp + " of " +
                              _svcNode.getFileSize () + " bytes written to package file " + 
                              fPkgPath.getAbsolutePath ());
            }

            // First instance, initialize the package engine
            if (bEngineInit == false)
            {
               // The engine is initialized once, after the first block is on disk, because it
               // reads from the package file.
               if (pkgEng.initPackageEngine () == false)
               {
                  _svcNode.setCleanWorkingDir (true);
                  _svcNode.minimalCleanup ();

                  if (_svcNode.doPrereqChecking ())
                  {
                     signalPrereqCompletion (true);
                  }

                  return;
               }
               else
               {
                  bEngineInit = true;
               }
            }

            if (_svcNode.doPrereqChecking ())
            {
               iBlocksNeeded = _svcNode.getPrereqBlockCount ();
               // The saved count is reduced by one for the block just written; for example, a
               // count of 3 becomes 2, and 1 or less becomes 0.
               iBlocksNeeded = (iBlocksNeeded>0) ? iBlocksNeeded-1 : 0;

               // Get the number of blocks needed when none are pending
               if (iBlocksNeeded == 0)
               {
                  // When no blocks are pending, which includes the very first pass, the engine
                  // supplies the count. A result of -1 means initialization failed, and 0 means
                  // prereq processing can run right away.
                  iBlocksNeeded = pkgEng.prereqProcessingInit ();
               }

               if (iBlocksNeeded == -1)
               {
                  _svcNode.setCleanWorkingDir (true);
                  _svcNode.minimalCleanup ();

                  // Call signalPrereqCompletion to indicate to the TRA thread
                  // that the distribution is complete.
                  signalPrereqCompletion (true);

                  return;
               }

               // Save the number of blocks still needed
               _svcNode.setPrereqBlockCount (iBlocksNeeded);

               // When the correct number of blocks has been preloaded into the
               // internal arrays, prereq processing can occur
               if (iBlocksNeeded == 0)
               {
                  boolean bError = false;
                  // Mark the service node as working on p-quisites before
                  // triggering the TRA thread. Then call end p-q.
                  _svcNode.setReturnCode (4097);

                  // Wake up the waiting thread
                  signalPrereqCompletion (false);

                  if (pkgEng.doPrereqProcessing () == false)
                  {
                     _svcNode.setCleanWorkingDir (true);
                     _svcNode.minimalCleanup ();
                     bError = true;
                  }
                  else
                  {
                     _svcNode.setReturnCode (0);

                     // Signal TRA via _svcNode that prereq checking is over
                     _svcNode.updateServerStatus (17, null, null);
                  }
                  
                  // Call signalPrereqCompletion to indicate to the TRA thread
                  // that prereq checking is complete.
                  signalPrereqCompletion (true);

                  if (bError == true)
                  {
                     return;
                  }
               }
               else
               {
                  // More prereq blocks are needed; wake up the waiting thread
                  signalPrereqCompletion (false);
               }
            }
         }
         else
         {
            // Sleep for a minimum amount of time to allow other threads to
            // work as well
            try
            {
               // With no full buffer ready, this sleeps 25 ms before polling again, and the stop
               // flag is checked only on this path.
               sleep (25);
            }  catch (InterruptedException ie)
            {
               // Did not finish. Don't care.
            }

            if (wasStopRequested ())
            {
               // Stop per a service command and don't be noisy
               if (TWGRas.isTraceSW_DIST)
               {
                  TWGRas.debug (262144L, "StreamPackageThread.run: " +
                                "Stopping the thread per a service stop request");
               }

               return;
            }
         }
      }

      // Success
      _svcNode.setCleanWorkingDir (true);

      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.debug (262144L, "StreamPackageThread.run: " +
                       Long.toString (lOffset + lWrite) + " of " +
                       Long.toString (_svcNode.getFileSize ()) + " bytes written to " +
                       "package file " + fPkgPath.getAbsolutePath ());
      }

      _svcNode.updateServerStatus (2, null, null);
   }

   private void signalPrereqCompletion (boolean bEndChecking)
   {
      if (bEndChecking)
      {
         _svcNode.setPrereqChecking (false);
      }

      // Wake up the TRA thread to continue
      java.lang.Object evtSem = _svcNode.getEventSem ();
      // notifyAll must run while holding the monitor of the same object the waiting thread uses,
      // or it throws IllegalMonitorStateException.
      synchronized (evtSem)
      {
         evtSem.notifyAll ();
      }
   }

   /**
    * <p>Used by the streaming thread to check if another thread has
    * requested a stop. If so, the streaming thread exits.
    *
    */
   public boolean wasStopRequested ()
   {
      return(_bStopRequested);
   }

   /**
    * <p>Used to tell an active streaming thread to stop.
    *
    */
   public void requestStop ()
   {
      _bStopRequested = true;
   }

   /**
    * Method to clean up the cached package(s). This routine is called
    * whenever the distribution fails.
    *
    * @param rafPkgBlk A reference to the package being written.
    * @param fPkgPath The path to the package
    */
   private void cleanup (RandomAccessFile rafPkgBlk, File fPkgPath)
   {
      // Close the stream first
      try
      {
         // If close throws, the partial package file is not deleted.
         rafPkgBlk.close ();

         // Delete the package file
         fPkgPath.delete ();
         TWGRas.error (262144L, "StreamPackageThread.cleanup: Deleting " +
                       "package file " + fPkgPath.getAbsolutePath ());
      }
      catch (IOException iox)
      {
         // Close failures are ignored
      }
   }
}
