package com.syrerio.twg.swdagent;

import com.syrerio.twg.libs.ServiceNodeClosedException;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.log.TWGRas;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The distribution thread used by the agent when a redirected package is
 * distributed
 *
 */
public class RedirectedDistThread extends Thread
{
   // Handle to the service node.
   private TWGSwDistAgent _svcNode;
   /**
    * Connection to the redirected resource; run() requests access before unpacking and releases it
    * only on the successful-unpack path.
    */
   private TWGSwDistNetConnect _netConnect;
   private boolean _bStreamRedir = false;
   private boolean _bResuming = false;

   // Possible values for returning status update from filesystem ops
   private static final int STATUS_DIST = 3;

   // The constructor. Redirected dist. needs the service node and the
   // network connection to the redirected resource.
   public RedirectedDistThread (TWGSwDistAgent svcNode,
                                TWGSwDistNetConnect netConnect,
                                boolean bStreamRedir,
                                boolean bResuming)
   {
      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.entry (262144L, "RedirectedDistThread.RedirectedDistThread");
      }

      _svcNode = svcNode;
      _netConnect = netConnect;
      _bStreamRedir = bStreamRedir;
      _bResuming = bResuming;

      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.exit (262144L, "RedirectedDistThread.RedirectedDistThread");
      }
   }

/**
 *
 *
 * @return boolean      Returns true if performing a streaming redirected dist
 *                      else returns false.
 */
   public boolean isStreamingFromRedir ()
   {
      return(_bStreamRedir);
   }

   // This is the actual distribution thread
   public void run ()
   {
      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.entry (262144L, "RedirectedDistThread.run");
      }

      // Variables to be used with the distribution thread
      // Indicate where the data streamer should put the file
      File fPkgPath = _svcNode.getPackagePath ();
      RandomAccessFile rafPkgBlk = null;
      // Number of bytes written to the cache file previous to this write
      long lOffset = 0;
      // Number of bytes to be written to the cache file for this block
      long lWrite = 0;
      int iRc = 0;
      // The status code to send to TEL while unpacking the files
      int iStatusCode = 0;
      // Declared but never read in this method; status updates go through
      // _svcNode.updateServerStatus instead.
      int iaStatus[] = new int[3];
      TWGSwDistAgent.DataQueue fullQBuf = null;
      TWGSwPackageEngine3_6 pkgEng = _svcNode.getPackageEngine ();

      // See if the data streaming thread wrote the package(s)
      if (!_bResuming)
      {
         // Only one full buffer is written here, and only if one is already queued; a null buffer
         // skips straight to network access, so the package engine reads the rest over the
         // connection.
         if ((fullQBuf = _svcNode.getNextFullDataQBuffer ()) != null)
         {

            // Open the file to append to
            try
            {
               // Mode "rw" creates the file if it is absent and never truncates it, so seeking to
               // the buffer offset keeps bytes already written by earlier blocks.
               rafPkgBlk = new RandomAccessFile (fPkgPath, "rw");
            }  catch (IOException iox)
            {
               TWGRas.error (262144L, "RedirectedDistThread.run: Unable to open package " + 
                             fPkgPath.getAbsolutePath () + " - error = " + iox);

               // The open failure is reported with the same status code used for a seek failure
               // below; there is no stream to clean up at this point, so the method just returns.
               _svcNode.updateServerStatus (-65272, fPkgPath.getAbsolutePath (), null);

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
               TWGRas.error (262144L, "RedirectedDistThread.run: Seek failed because " + iox);

               _svcNode.updateServerStatus (-65272, fPkgPath.getAbsolutePath (), null);
               // Closes the stream and deletes the partly written package file, so a later attempt
               // starts from an empty file.
               cleanup (rafPkgBlk, fPkgPath);
               
               return;
            }
  
            try
            {
               rafPkgBlk.write (fullQBuf.getBytes (), 0, fullQBuf.length ());
               lWrite = fullQBuf.length ();
            }  catch (IOException iox)
            {
               TWGRas.error (262144L, "RedirectedDistThread.run: Unable to write to package " + 
                             fPkgPath.getAbsolutePath () + " - error = " + iox);
  
               _svcNode.updateServerStatus (-65264, fPkgPath.getAbsolutePath (), null);
               cleanup (rafPkgBlk, fPkgPath);
               
               return;
            }
  
            // Close the package stream
            try
            {
               rafPkgBlk.close ();
            }  catch (IOException iox)
            {
               TWGRas.error (262144L, "RedirectedDistThread.run: Unable to close package " + 
                             fPkgPath.getAbsolutePath () + " - error = " + iox);
            }
  
            // Status 1 hands the buffer back to the queue; this is only reached after the write
            // succeeded, so a failed write returns without releasing it.
            fullQBuf.setStatus (1);  // Mark buffer as ready for reuse.
           
            if (TWGRas.isTraceSW_DIST)
            {
               // Logged as the end position in the file, e.g. offset 512 plus 4096 written gives
               // 4608.
               long lTmp = lOffset + lWrite;
   
               TWGRas.debugH (262144L, "RedirectedDistThread.run: " + lTmp + " of " +
                              fullQBuf.length () + " bytes written to minimal package file " +
                              fPkgPath.getAbsolutePath ());
            }
         }
      }

      // Gives other threads a chance to run before the blocking network access request.
      yield ();

      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.debug (262144L, "RedirectedDistThread.run: Network resource is " +
                                _svcNode.getRedirectedResource ());
      }

      // Request access to the redirected network resource
      if (_netConnect.requestAccess () != 0)
      {
         TWGRas.error (262144L, "RedirectedDistThread.run: Could not access the " +
                                "network resource!");

         // send event
         _svcNode.updateServerStatus (-65209, 
                                      _svcNode.getRedirectedResource (), null);
         return;
      }
   
      if (TWGRas.isTraceSW_DIST)
      {
         TWGRas.debug (262144L, "RedirectedDistThread.run: Stream from redirector");
      }

      // Initialize package-specific information in the package engine
      if (pkgEng.initPackageEngine (_netConnect) == false)
      {
         _svcNode.setCleanWorkingDir (true);
         _svcNode.minimalCleanup ();

         return;
      }

      // If prereq processing is enabled for this distribution, initialize
      // the prereq data and run prereq processing.
      if (_svcNode.doPrereqChecking ())
      {
         pkgEng.setFTPDistribution ();
         pkgEng.prereqProcessingInit ();

         // Call prereq processing once all prereq data is here
         if (pkgEng.doPrereqProcessing () == false)
         {
            // Prereq checking is switched off on both outcomes so that later code does not wait on
            // prereq state for this distribution.
            _svcNode.setPrereqChecking (false);
            _svcNode.setCleanWorkingDir (true);
            _svcNode.minimalCleanup ();

            return;
         }

         _svcNode.setPrereqChecking (false);
      }

      if (pkgEng.unpackFiles ("FTP"))
      {
         iRc = pkgEng.doPostProcessing ();

         File fIndexPath = _svcNode.getResumeIndexPath ();
         // After a successful unpack the suspend/resume index is dropped, so a later run does not
         // resume from stale offsets.
         if (fIndexPath != null)
         {
            if (fIndexPath.exists ())
            {
               if (TWGRas.isTraceSW_DIST)
               {
                  TWGRas.debug (262144L, "RedirectedDistThread.run: Deleting " +
                                "suspend/resume index file, " + fIndexPath.getAbsolutePath ());
               }

               fIndexPath.delete ();
            }
         }

         // Release the network resource
         _netConnect.releaseAccess ();

         // An abort seen after unpacking still cleans up and records abort phase 5, then sends an
         // AbortCommand asynchronously instead of reporting completion.
         if (_svcNode.isAbortRunPhase ())
         {
            if (TWGRas.isTraceSW_DIST)
            {
               TWGRas.debug (262144L, "RedirectedDistThread.run: Install for " +
                             _svcNode.getPackagePath ().getAbsolutePath () +
                             " returns " + Integer.toHexString (iRc));
            }

            _svcNode.minimalCleanup ();
            _svcNode.setStatusTime ();
            _svcNode.setAbortPhase (5);

            TWGRas.error (262144L, "RedirectedDistThread.run: Abort requested during run phase!");
            TWGRas.error (262144L, "RedirectedDistThread.run: Aborting per server request!");

            TWGSwDistAgent.AbortCommand abortSwDist = new TWGSwDistAgent.AbortCommand ();
            try
            {
               _svcNode.SendAsynchCommand (abortSwDist);
            }
            catch (ServiceNodeClosedException snce)
            {
               TWGRas.error (262144L, "RedirectedDistThread: ServiceNodeClosed Exception ", snce);
            }
            catch (ServiceNodeException sne)
            {
               TWGRas.error (262144L, "RedirectedDistThread: ServiceNode Exception ", sne);
            }
            catch (java.lang.InterruptedException ie)
            {
               TWGRas.error (262144L, "RedirectedDistThread: Interrupted Exception ", ie);
            }
            return;

         }

         // Any nonzero post-processing code ends the distribution, except -2004353023, which
         // continues on the success path and may trigger the agent upgrade below.
         if (iRc != 0)
         {
            if (iRc == -2004353023)
            {
               // Upgrade agent successful
               if (TWGRas.isTraceSW_DIST)
               {
                  TWGRas.debug (262144L, "RedirectedDistThread.run: Upgrade install detected!\n");
               }
            }
            else
            {
               if (iRc == -65151)
               {
                  // Abort request was in place for this agent
                  TWGRas.error (262144L, "RedirectedDistThread.run: Aborting per server request!\n");
               }

               _svcNode.minimalCleanup ();
               return;
            }
         }

         // Bit 0x20 is set in the agent status on every successful post-processing path.
         _svcNode.setAgentStatus (_svcNode.getAgentStatus () | TWGSwDistAgent.STATUS_REDIRECTED);

         // iStatusCode is still 0 here because nothing in this method assigns it, so only the
         // default branch runs as written.
         switch (iStatusCode)
         {
            case 0x20 :
               _svcNode.setAgentStatus (_svcNode.getAgentStatus() | 4);
               break;
            case 0x40 :
               _svcNode.setAgentStatus (_svcNode.getAgentStatus() | 8);
               break;
            default :
               break;
         }

         // Let other threads run before cleaning up.
         Thread.yield ();

         // Clean up first, then send the completion status.
         _svcNode.minimalCleanup ();

         // Distribution successful. Send completion event.
         if (_svcNode.updateServerStatus (7, null, null))
         {
            // Trace restart or shutdown requests.
            if (((iStatusCode & 0x20) != 0) || ((iStatusCode & 0x40) != 0))
            {
               if (TWGRas.isTraceSW_DIST)
               {
                  if ((iStatusCode & 0x20) != 0)
                  {
                     TWGRas.debug (262144L, "RedirectedDistThread.run: " +
                                   "Distribution restart request");
                  }
                  else
                  {
                     TWGRas.debug (262144L, "RedirectedDistThread.run: " +
                                   "Distribution shutdown request");
                  }
               }
            }

            // Hijack the post op script if the Tivoli Agent is being upgraded
            int iPkgType = _svcNode.getPackageType ();
            // The upgrade only runs when the completion status was accepted and the package type
            // is 7 or 8; iRc is reset to 0 first.
            if ((iRc == -2004353023) &&
                ((iPkgType == 7) || (iPkgType == 8)))
            {
               iRc = 0;
               pkgEng.doAgentUpgrade ();
            }
         }
      }
      else
      {
         // A failed unpack only does minimal cleanup; the network resource is not released on this
         // path.
         _svcNode.minimalCleanup ();
      }
   }

   // Method to clean up the cached package(s). This routine is called
   // whenever the distribution fails.
   private void cleanup (RandomAccessFile rafPkgBlk, File fPkgPath)
   {
      // Close the stream first
      try
      {
         // If close throws, the delete is skipped and the partial file stays on disk.
         rafPkgBlk.close ();

         // Delete the package file
         fPkgPath.delete ();
         TWGRas.error (262144L, "RedirectedDistThread.cleanup: Deleting package file " +
                                fPkgPath.getAbsolutePath ());
      }
      catch (IOException iox)
      {
         // Close failures are ignored
      }
   }
}
