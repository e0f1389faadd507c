/*
 * Runs a service node that answers file-transfer commands by code. CommandReceived first handles
 * the access-grant and reset codes, then checks the caller with CheckForSecMgrAccess, then hands
 * the command to one SCMD_ handler that decodes the input parms, works on the local file system
 * and writes output parms and a return code. Chunked reads and writes reuse RandomAccessFile
 * handles from two pools keyed by path and requester; a request whose opFlags has bit 2 set closes
 * the handle and carries or applies file attributes. Directed transfers send a chain of
 * asynchronous commands to another address, where each chunk's completion callback sends the next
 * one, and a TransferInfo keyed by the backslash-form remote path and requester holds the offset,
 * size, return code and cancel flag that the cancel and get-size commands read. The lower command
 * codes use 32-bit offsets and sizes, the paired codes from 288 up use 64-bit ones, and a single
 * BufferCompressor serves every handler and callback.
 */
package com.syrerio.twg.filetransfer.agent;

import com.syrerio.twg.filetransfer.BufferCompressor;
import com.syrerio.twg.filetransfer.FTConstants;
import com.syrerio.twg.filetransfer.FileAttrs;
import com.syrerio.twg.libs.BadServiceNodeImplException;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.CommandCompleteListener;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeClosedException;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.libs.TWGFile;
import com.syrerio.twg.log.TWGAuditLog;
import com.syrerio.twg.log.TWGAuditManager;
import com.syrerio.twg.log.TWGRas;
import com.syrerio.twg.netipc.TWGSecMgrServiceNode;
import com.syrerio.twg.util.Registry;
import com.syrerio.twg.util.RegistryException;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class FTBase extends com.syrerio.twg.libs.ServiceNode implements com.syrerio.twg.filetransfer.FTConstants
{

   
   /**
    * Read handles are looked up by full path and requester, so the successive chunks of one file
    * reuse one RandomAccessFile; SCMD_Recv_File and the directed-send path close it when a chunk
    * has bit 2 of opFlags set or when a read fails.
    */
   FileHandlePool readHandlePool;
   /**
    * Write handles serve SCMD_Send_File and DirectedGetFileCmd in the same way, and they are
    * closed after the chunk with bit 2 of opFlags or after a failed write.
    */
   FileHandlePool writeHandlePool;
   /**
    * Entries are keyed by the remote full path in backslash form plus the requester. Directed send
    * and get create them, completion callbacks advance them, SCMD_Cancel_Directed marks them, and
    * SCMD_Directed_Get_Size removes them once the offset reaches the size or the return code is
    * non-zero.
    */
   TransferInfoPool transferInfoPool;
   /**
    * Reported to clients as the buffer size in the SCMD_Negotiate reply; the chunk sizes actually
    * used come from the maxSize parm in each request.
    */
   private final static long MAX_BUFFER = 65500;
   private static int SECTYPE_UNKOWN = 0;
   private static int SECTYPE_SECURE = 1;
   private static int SECTYPE_UNSECURE = 2;
   /**
    * Starts as SECTYPE_UNKOWN and is resolved once, on the first CheckForSecMgrAccess call, from
    * the registry; CleanUp does not reset it, so the result holds for the life of the node.
    */
   private int       secType = SECTYPE_UNKOWN;
   /**
    * Both lists stay null until the first grant or key match, and CleanUp (command 280) sets both
    * back to null. validAccessors holds caller addresses, and validAccessKeys holds the decimal
    * keys handed out by RequestSecMgrAccess.
    */
   private ArrayList validAccessors = null;
   private ArrayList validAccessKeys = null;
   /**
    * LOCK pairs RequestSecMgrAccess with the completion callback of its outgoing command through
    * wait and notifyAll. DIR_LOCK does the same for SCMD_Dir_List and its DirectoryTest probe
    * threads.
    */
   protected Object LOCK = new Object();      
   protected Object DIR_LOCK = new Object();
   
	/**
	 * Holds the return code passed from RequestSecMgrAccessCommand.CommandComplete to the thread
	 * waiting on LOCK. It is put back to 2 after each grant attempt, so a wait that ends without a
	 * callback reports 2.
	 */
	private long      ivReturnCode = 2L;
   
	/**
	 * One compressor is shared by all handlers and inner commands, so each user sets the
	 * compression level right before its compress or decompress call rather than relying on an
	 * earlier setting.
	 */
	private BufferCompressor zipper = null;

   public FTBase() throws ServiceNodeClosedException,
                          BadServiceNodeImplException,
                          ServiceNodeException 
   {
   	super("FileBase");

      // Logging is initialised before registration and before any pool exists, because every later
      // failure path reports through TWGRas.
      TWGRas.initialize();
      RegisterAsServiceBase();

      readHandlePool = new FileHandlePool(true);
      writeHandlePool = new FileHandlePool(false);
      transferInfoPool = new TransferInfoPool();
      zipper = new BufferCompressor();
      // Arms PeriodicCallback, which gives both handle pools a timeOut pass on each tick.
      SetPeriodicCallback(5000);

   }


   /**
    * Returns true every time; it only forwards the tick to the read and write handle pools and
    * does not touch transferInfoPool.
    */
   public boolean PeriodicCallback()
   {
      readHandlePool.timeOut();
      writeHandlePool.timeOut();
      return true;      
   }
   /**
    * This routine is called when a command is received
    * @param cmd a Command object
    * @return always true
    */

   public boolean CommandReceived(Command cmd)
   {
      // first thing to do is determine if this request came from the
      // security manager, if it came from secmgr, then we need to capture
      // the destination address and add it to the list of valid accessors...
      if (cmd.CommandCode() == 279L)
      {
         // Code 279 is handled before the access check, so a caller with no grant yet can still
         // ask for one.
         RequestSecMgrAccess(cmd);
         return true;
      }
      else if (cmd.CommandCode() == 280L)
      {
         // Code 280 also skips the access check. It drops every granted address and key, so
         // callers whose address contains "::" must be granted again, while the cached secType
         // stays as it was.
         CleanUp();
         return true;
      }
      else if (CheckForSecMgrAccess(cmd) == false)
      {
         // A rejected command still makes the method return true; only the return code on the
         // command tells the caller it was refused.
         cmd.SetReturnCode(4294901761L);
         return true;
      }

      // Codes come in pairs that reach the same handler: 260/288, 261/289, 263/291, 273/292,
      // 274/294, 276/290 and 278/293. Each handler derives version 0 from the lower code and
      // version 1 from the higher, and version 1 reads and writes offsets and sizes as 64-bit
      // values.
      switch ((int)cmd.CommandCode())
      {
         case 256:
            SCMD_Init(cmd);
            break;
         case 257:
            SCMD_Negotiate(cmd);
            break;
         case 258:
            SCMD_Dir_List(cmd);
            break;
         case 259:
            SCMD_File_List(cmd);
            break;
         case 260:
         case 288:
            SCMD_Send_File(cmd);
            break;
         case 261:
         case 289:
            SCMD_Recv_File(cmd);
            break;
         case 262:
            SCMD_Delete_File(cmd);
            break;
         case 263:
         case 291:
            SCMD_Get_Attribs(cmd);
            break;
         case 264:
            SCMD_Get_Drive_Info(cmd);
            break;
         case 265:
            SCMD_Make_Dir(cmd);
            break;
         case 266:
            SCMD_Get_Registry_Value(cmd);
            break;
         case 267:
            SCMD_Get_Environment(cmd);
            break;
         case 272:
            SCMD_Remove_Dir(cmd);
            break;
         case 273:
         case 292:
            SCMD_Cleanup_Scan(cmd);
            break;
         case 274:
         case 294:
            SCMD_Directed_Send(cmd);
            break;
         case 275:
            SCMD_Cancel_Directed(cmd);
            break;
         case 276:
         case 290:
            SCMD_Directed_Get_Size(cmd);
            break;
         case 277:
            SCMD_Rename_File(cmd);
            break;
         case 278:
         case 293:
            SCMD_Directed_Get(cmd);
            break;
         default:
            // Unknown codes get 1018, the same code SCMD_Get_Drive_Info and SCMD_Cleanup_Scan
            // return in every case.
            cmd.SetReturnCode(1018L);
      }

      return true;
   }

   private void CleanUp()
   {
      validAccessors = null;
      validAccessKeys = null;
   }

   /**
    * Outgoing grant request to the security manager node. Its completion callback copies the reply
    * code into ivReturnCode under LOCK and wakes the thread blocked in RequestSecMgrAccess.
    */
   class RequestSecMgrAccessCommand extends Command
   {
      public RequestSecMgrAccessCommand()
      {
         super(TWGSecMgrServiceNode.COMMAND_REQUEST_ACCESS);
      }

      public void CommandComplete()
      {
      	synchronized (LOCK)
         {
         	// ReturnCode() here is the security manager's answer to this command, not the code of
         	// the client request that started the exchange.
         	ivReturnCode = ReturnCode();
            LOCK.notifyAll();
         }
      }
   }

   /**
    * Forwards input parm 0 to the security manager and blocks until the reply arrives. On return
    * code 0 it records the caller's address, creates a random key and returns that key as the only
    * output parm. The reply code becomes the request's return code. 1050 means there was no parm,
    * 2 means no sending ServiceNode could be built, and 5 means the send returned false or threw.
    */
   private void RequestSecMgrAccess(Command cmd)
   {
      if (cmd.NumInputParms() < 1)
      {
         cmd.SetReturnCode(1050L);
         return;
      }

      RequestSecMgrAccessCommand sendCmd = new RequestSecMgrAccessCommand();
      sendCmd.SetDestinationAddress(TWGSecMgrServiceNode.SERVICE_NODE_NAME);
      sendCmd.AttachInputParm(cmd.InputParm(0));

      ServiceNode sn = null;
   		try
   		{
   			// A fresh ServiceNode is built for each grant request, and it sends the command while
   			// this node's own thread stays blocked in the wait below.
   			sn = new ServiceNode();
   		}
   		catch (com.syrerio.twg.libs.BadServiceNodeImplException bsnix){}
   		catch (com.syrerio.twg.libs.ServiceNodeClosedException sncx){}
   		catch (com.syrerio.twg.libs.ServiceNodeException snx){}
   		// sn stays null only when one of the three caught constructor exceptions was thrown.
   		if (sn == null)
   		{
   			cmd.SetReturnCode(2L);
            return;
   		}

			// LOCK is held from before the send until wait() releases it. A callback on another
			// thread therefore blocks on LOCK until this thread is waiting, so its notifyAll
			// cannot be lost.
			synchronized (LOCK)
			{
				try
				{
					if (sn.SendAsynchCommand(sendCmd) == true)
					{
						try
						{
							// The wait has no timeout. An interrupt ends it early, and
							// ivReturnCode may then still hold 2, which is sent back as the
							// request's return code.
							LOCK.wait();
						}
						catch(InterruptedException e){}

						if (ivReturnCode == 0)
                  {
                     // add the address to the list of valid accessors
                     if (validAccessors == null)
                        validAccessors = new ArrayList();

                     // The incoming command's DestinationAddress is the value that
                     // CheckForSecMgrAccess later compares, so every later command from the same
                     // address passes without a key.
                     validAccessors.add(cmd.DestinationAddress());

                     SecureRandom rand = new SecureRandom();
                     // The key is a SecureRandom long rendered in decimal, for example "-4123" or
                     // "987", and sent back as compressed Unicode. Clients later return it in
                     // input parm 14, 7 or 3, depending on the command code.
                     long key = rand.nextLong();
                     String strKey = new Long(key).toString();

                     if (validAccessKeys == null)
                        validAccessKeys = new ArrayList();

                     validAccessKeys.add(strKey);

                     // return the key to the client
                     IntelByteBuffer buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(strKey));
                     buff.WriteCompUnicode(strKey);
                     cmd.AddOutputParm(buff.GetBuffer());
                  }

                  cmd.SetReturnCode(ivReturnCode);
                  // Resetting to 2 means the next grant attempt cannot see this attempt's 0 if its
                  // callback never runs.
                  ivReturnCode = 2L;
                  return;
					}
				}
				catch (InterruptedException e)
				{
					TWGRas.error(256L, "Failed sending initialize command: " + e);
				}
				catch (com.syrerio.twg.libs.ServiceNodeClosedException sncx)
				{
					TWGRas.error(256L, "Failed sending initialize command: " + sncx);
				}
				catch (com.syrerio.twg.libs.ServiceNodeException snx)
				{
					TWGRas.error(256L, "Failed sending initialize command: " + snx);
				}
			}
      // Reached when SendAsynchCommand returns false or one of the three exceptions was caught and
      // logged.
      cmd.SetReturnCode(5L);
   }


   /**
    * The checks run in a fixed order: the registry switch, then a known address, then a key in a
    * code-specific parm, then a final rule on the address text. The first one that passes returns
    * true, and a key match also records the address so later commands pass at the second step.
    */
   private boolean CheckForSecMgrAccess(Command cmd)
   {
      // check to see if security is turned off
      if (secType == SECTYPE_UNKOWN)
      {
         // Defaults to 1, so only a registry value of exactly 0 makes the node unsecure. After a
         // registry or number-format exception, access is still 1 and the if below sets
         // SECTYPE_SECURE again.
         int access = 1;

         try
         {
            Registry.initialize();
            access = Registry.getInt("CurrentVersion",
                                     "RestrictFileTransfer");
         }
         catch(RegistryException rgx)
         {
            secType = SECTYPE_SECURE;
         }
         catch(NumberFormatException nfx)
         {
            secType = SECTYPE_SECURE;
         }

         if (access == 0)
            secType = SECTYPE_UNSECURE;
         else
            secType = SECTYPE_SECURE;
      }
      // With RestrictFileTransfer set to 0, every command passes without looking at addresses or
      // keys.
      if (secType == SECTYPE_UNSECURE)
         return true;

      // check to see if we've already seen this accessor
      if (validAccessors != null)
         if (validAccessors.contains(cmd.DestinationAddress()))
            return true;

      // The key sits at a different parm index for each code, and these match the layouts the
      // inner commands build: parm 14 for send (260/288), as in DirectedSendFileCmd; parm 7 for
      // receive (261/289), as in DirectedGetFileCmd; parm 3 for attributes (263/291), as in
      // GetAttributesCmd. Other codes never yield a key here.
      if (validAccessKeys != null)
      {
         String key = null;

         if (cmd.CommandCode() == 260L ||
             cmd.CommandCode() == 288L)
         {
            if (cmd.NumInputParms() > 14)
               key = com.syrerio.twg.libs.IntelByteBuffer.ReadCompUnicode(cmd.InputParm(14), 0);
         }
         else if (cmd.CommandCode() == 261L ||
                  cmd.CommandCode() == 289L)
         {
            if (cmd.NumInputParms() > 7)
               key = com.syrerio.twg.libs.IntelByteBuffer.ReadCompUnicode(cmd.InputParm(7), 0);
         }
         else if (cmd.CommandCode() == 263L ||
                  cmd.CommandCode() == 291L)
         {
            if (cmd.NumInputParms() > 3)
               key = com.syrerio.twg.libs.IntelByteBuffer.ReadCompUnicode(cmd.InputParm(3), 0);
         }

         // A matching key promotes the address into validAccessors, so only the first command from
         // that address needs to carry the key.
         if (key != null && validAccessKeys.contains(key) == true)
         {
            // add this accessor to the list of valid accessors
            if (validAccessors == null)
               validAccessors = new ArrayList();

            validAccessors.add(cmd.DestinationAddress());
            return true;
         }
      }

      // As a last step the address text decides. For example, "FileBase" has no "::" and passes,
      // while "host::node" is refused when nothing above matched.
      String addrString = cmd.DestinationAddress();
      int sep = addrString.indexOf("::");

      if (sep < 0)
         return true;
      else
         return false;
   }


   /**
    * Replies with four output parms: a ULONG 0, then the local separator as compressed Unicode,
    * then the same separator buffer added a second time. The return code is 0.
    */
   private void SCMD_Init(Command cmd)
   {
      IntelByteBuffer buff = new IntelByteBuffer(4);
      buff.WriteULONG(0);

      cmd.AddOutputParm(buff.GetBuffer());

      // path separator of this system
      buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(java.io.File.separator));
      buff.WriteCompUnicode(java.io.File.separator);
      cmd.AddOutputParm(buff.GetBuffer());

      cmd.AddOutputParm(buff.GetBuffer());
      cmd.SetReturnCode(0);
   }

   /**
    * Builds a fixed sixteen-parm reply whose order clients read by position: interface level 3,
    * compression level 5, ":", the separator three times, MAX_BUFFER, ":", the separator three
    * times, "*", ".", "..", version 4.2 as a float, and the name of the default character
    * encoding. Every call returns code 0.
    */
   private void SCMD_Negotiate(Command cmd)
   {
      float version = (float)4.2;
      long intf_level = 3;
      long compression_level = 5;
      long max_buffer = MAX_BUFFER;

      IntelByteBuffer buff = new IntelByteBuffer(4);

      buff.WriteULONG(intf_level);
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(4);
      buff.WriteULONG(compression_level);
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(":"));
      buff.WriteCompUnicode(":");
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(java.io.File.separator));
      buff.WriteCompUnicode(java.io.File.separator);
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(java.io.File.separator));
      buff.WriteCompUnicode(java.io.File.separator);
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(java.io.File.separator));
      buff.WriteCompUnicode(java.io.File.separator);
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(4);
      buff.WriteULONG(max_buffer);
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(":"));
      buff.WriteCompUnicode(":");
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(java.io.File.separator));
      buff.WriteCompUnicode(java.io.File.separator);
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(java.io.File.separator));
      buff.WriteCompUnicode(java.io.File.separator);
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(java.io.File.separator));
      buff.WriteCompUnicode(java.io.File.separator);
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength("*"));
      buff.WriteCompUnicode("*");
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength("."));
      buff.WriteCompUnicode(".");
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(".."));
      buff.WriteCompUnicode("..");
      cmd.AddOutputParm(buff.GetBuffer());

      buff = new IntelByteBuffer(4);
      buff.WriteFloat(version);
      cmd.AddOutputParm(buff.GetBuffer());

      // A reader over a one-byte stream is built only to ask getEncoding() for the platform's
      // default charset name; the byte itself is never read.
      byte[] tmp = new byte[1];
      tmp[0] = (byte)1;
      java.io.InputStreamReader isr = new java.io.InputStreamReader(new java.io.ByteArrayInputStream(tmp));
      String cp = isr.getEncoding();
      buff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(cp));
      buff.WriteCompUnicode(cp);
      cmd.AddOutputParm(buff.GetBuffer());

      cmd.SetReturnCode(0);
   }

   /**
    * Parm 1 holds the directory and parm 2 a name, and both pass through formatPath. Only
    * subdirectories are returned, one compressed Unicode output parm each. A listing failure or a
    * child whose type cannot be found within the wait returns 1054 and no names.
    */
   private void SCMD_Dir_List(Command cmd)
   {
      if (cmd.NumInputParms() < 3)
      {
         cmd.SetReturnCode(1050L);
         return;
      }

      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(1));

      String path = tempBuff.ReadCompUnicode();
      path = formatPath(path);

      tempBuff.SetBuffer(cmd.InputParm(2));
      tempBuff.SetOffset(0);
      String fileName = tempBuff.ReadCompUnicode();
      fileName = formatPath(fileName);

      java.io.File parent = new java.io.File(path);
      if (parent == null)
      {
         cmd.SetReturnCode(1054L);
         return;
		}

      // list() returns null when the path is not a directory or cannot be read, and that also
      // gives 1054.
      String[] children = parent.list();
      if (children == null)
      {
         cmd.SetReturnCode(1054L);
         return;
      }

      ArrayList childNames = new ArrayList();

      // collect the names of the child directories
      for (int i = 0; i < children.length; i++)
      {
        
         // On OS400 a child named QSYS.LIB, matched case-insensitively, is skipped entirely and is
         // never probed.
         if ((children[i].equalsIgnoreCase("QSYS.LIB") &&
              TWGEnvironment.isOS400()) == false)
         {
            java.io.File child = new java.io.File(parent, children[i]);

            // Each child is probed on its own thread while this thread waits up to 60000 ms on
            // DIR_LOCK. Since DIR_LOCK is taken before the thread starts and released only by
            // wait(), the probe's notifyAll cannot fire before the wait begins.
            synchronized (DIR_LOCK)
            {
               // Methods such as java.io.File.isDirectory()
               // and java.io.File.isFile() may block
               // indefinitely, and thus cannot be trusted
               // to return in a reasonable amount of time.
               // We will use the following technique to
               // determine whether or not there is a hang
               // condition on I/O to the NFS drive.
               DirectoryTest dirTest = new FTBase.DirectoryTest(child);
               Thread t = new Thread(dirTest);
               t.start();

               try
               {
                  DIR_LOCK.wait(60000);
               }
               catch(InterruptedException ix)
               {
                  TWGRas.error(256L, "Wait interrupted while getting Dir List.", ix);
               }

               // The probe writes _dir before it takes DIR_LOCK, so the value read here after the
               // wait reacquires the lock is current. It is still -1 if the probe did not finish,
               // and an interrupt that ends the wait early lands in the same branch.
               int isDir = dirTest.isDirectory();

               if (isDir == DirectoryTest.DIRECTORY)
                  childNames.add(children[i]);
               else if (isDir == DirectoryTest.FILE)
                  ; // Do nothing, FILE's are not added to the Directory list.
               else
               {
                  // the test did not finish within the wait time
                  if (TWGRas.isDebugEnabled(256L))
                     TWGRas.debug(256L, "Unable to communicate with file: " + child.getAbsolutePath());
                  try
                  {
                     // Thread.stop() is attempted on the probe that is still running. Any
                     // exception from it is only logged, and only when debug tracing is enabled.
                     t.stop();
                  }
                  catch(Exception x)
                  {
                     if (TWGRas.isDebugEnabled(256L))
                        TWGRas.error(256L, "Unable to kill directory list thread.", x);
                  }
                  // A single unresponsive child fails the whole listing. Names found so far are
                  // only in childNames and are never returned.
                  cmd.SetReturnCode(1054L);
                  return;
               }
               t = null;
            }
         }
      }
      // Output parms follow the order of parent.list(), which has no guaranteed sort order.
      for (int i = 0; i < childNames.size(); i++)
      {
         String name = (String)childNames.get(i);
         tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(name));
         tempBuff.WriteCompUnicode(name);
         cmd.AddOutputParm(tempBuff.GetBuffer());
      }
      cmd.SetReturnCode(0);
   }

   /**
    * Runnable that asks isDirectory() for one file, stores the answer in _dir and then wakes the
    * lister waiting on DIR_LOCK. Any path that is not a directory, including one that no longer
    * exists, counts as FILE.
    */
   private class DirectoryTest implements Runnable
   {
      private java.io.File _file = null;

      private static final int DIRECTORY = 0;
      private static final int FILE = 1;

      /**
       * -1 means no answer yet. SCMD_Dir_List treats any value other than DIRECTORY or FILE as a
       * hang.
       */
      private int _dir = -1;

      private boolean _threadStopped = false;

      public DirectoryTest(java.io.File file)
      {
         _file = file;
      }

      /**
       * The notifyAll has to happen inside synchronized (DIR_LOCK); calling it without holding the
       * monitor throws IllegalMonitorStateException.
       */
      public void run()
      {
         if (_file.isDirectory())
            _dir = DIRECTORY;
         else
            _dir = FILE;

         synchronized (DIR_LOCK)
         {
            DIR_LOCK.notifyAll();
         }
      }

      public int isDirectory()
      {
         return _dir;
      }
   }

   /**
    * Lists only regular files, because FileFilter(false) keeps entries for which isFile() is true.
    * A missing parent directory or a null listing returns 1054. Each name becomes one compressed
    * Unicode output parm, and the return code is 0.
    */
   private void SCMD_File_List(Command cmd)
   {
      if (cmd.NumInputParms() < 3)
      {
         cmd.SetReturnCode(1050L);
         return;
      }

      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(1));

      String path = tempBuff.ReadCompUnicode();
      path = formatPath(path);

      tempBuff.SetBuffer(cmd.InputParm(2));
      tempBuff.SetOffset(0);
      String fileName = tempBuff.ReadCompUnicode();
      fileName = formatPath(fileName);

      java.io.File parent = new java.io.File(path);
      if (parent != null && parent.exists())
      {
         String[] l = parent.list(new FileFilter(false));
         if (l == null)
         {
            cmd.SetReturnCode(1054L);
            return;
         }
         for (int i=0; i < l.length; i++)
         {
            tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(l[i]));
            tempBuff.WriteCompUnicode(l[i]);
            cmd.AddOutputParm(tempBuff.GetBuffer());
         }
         cmd.SetReturnCode(0);
         return;
      }
      cmd.SetReturnCode(1054L);
   }

   /**
    * Writes one received chunk. Parm 1 is the path, 2 the file, 3 the data, 5 the uncompressed
    * size, 6 the compression type, 7 the timestamp, 8 the size, 9 the flags, 10 opFlags, 11 the
    * offset and optional 12 the mode. Bit 1 of opFlags truncates the file first, and bit 2 closes
    * the handle and applies attributes. At least twelve parms are required, otherwise 1050.
    */
   private void SCMD_Send_File(Command cmd)
   {
      int version = (cmd.CommandCode() == 260L) ? 0 : 1;
      FileAttrs attributes = null;
      int lastslash = 0;
      boolean setDate = false;
      if (cmd.NumInputParms() < 12)
      {
         cmd.SetReturnCode(1050L);
         return;
      }

      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(1));

      String path = tempBuff.ReadCompUnicode();
      path = formatPath(path);

      tempBuff.SetBuffer(cmd.InputParm(2));
      tempBuff.SetOffset(0);
      String file = tempBuff.ReadCompUnicode();
      file = formatPath(file);

      // decide an appropriate fullspec
      lastslash = file.lastIndexOf(java.io.File.separatorChar);
      String fullSpec = null;
      // For example, path "/tmp/" and file "a.txt" give lastslash -1 against 4, so fullSpec
      // becomes "/tmp//a.txt". The formatPath call after this turns it into "/tmp/a.txt", so a
      // doubled separator from either branch is removed.
      if (lastslash == path.length() - 1)
         fullSpec = path + file;
      else
         fullSpec = path + java.io.File.separator + file;

      fullSpec = formatPath(fullSpec);

      byte[] inBuffer = cmd.InputParm(3);

      tempBuff.SetBuffer(cmd.InputParm(4));
      tempBuff.SetOffset(0);
      tempBuff.ReadULONG();

      tempBuff.SetBuffer(cmd.InputParm(5));
      tempBuff.SetOffset(0);
      long originalSize = tempBuff.ReadULONG();

      tempBuff.SetBuffer(cmd.InputParm(6));
      tempBuff.SetOffset(0);
      int compressionType = tempBuff.ReadUSHORT();

      tempBuff.SetBuffer(cmd.InputParm(10));
      tempBuff.SetOffset(0);
      int opFlags = tempBuff.ReadSHORT();

      tempBuff.SetBuffer(cmd.InputParm(11));
      tempBuff.SetOffset(0);

      long fileOffset = 0;
      // Version 1 (code 288) carries a 64-bit offset in parm 11; version 0 (code 260) carries a
      // ULONG.
      if (version == 1)
         fileOffset = tempBuff.ReadLong64();
      else
         fileOffset = tempBuff.ReadULONG();

      // Bit 2 marks the last chunk, and only then are attributes gathered and the audit event
      // written.
      if ((opFlags & 2) != 0)
      {
         attributes = new FileAttrs();
         // The timestamp is read only from a parm longer than 10 bytes, at byte offsets 0 hour, 1
         // minute, 2 second, 3 hundredths, 4 day, 5 month, 6 to 7 year, 8 to 9 timezone and 10
         // weekday. A shorter parm leaves setDate false, so the file keeps its own modification
         // time.
         if (cmd.InputParmLength(7) > 10)
         {
            tempBuff.SetBuffer(cmd.InputParm(7));
            tempBuff.SetOffset(0);
            attributes.hours = (byte)tempBuff.ReadUCHAR();
            tempBuff.SetOffset(1);
            attributes.minutes = (byte)tempBuff.ReadUCHAR();
            tempBuff.SetOffset(2);
            attributes.seconds = (byte)tempBuff.ReadUCHAR();
            tempBuff.SetOffset(3);
            attributes.hundredths = (byte)tempBuff.ReadUCHAR();
            tempBuff.SetOffset(4);
            attributes.day = (byte)tempBuff.ReadUCHAR();
            tempBuff.SetOffset(5);
            attributes.month = (byte)tempBuff.ReadUCHAR();
            tempBuff.SetOffset(6);
            attributes.year = tempBuff.ReadUSHORT();
            tempBuff.SetOffset(8);
            attributes.timezone = tempBuff.ReadSHORT();
            tempBuff.SetOffset(10);
            attributes.weekday = (byte)tempBuff.ReadUCHAR();
            setDate = true;
         }

         tempBuff.SetBuffer(cmd.InputParm(8));
         tempBuff.SetOffset(0);

         if (version == 1)
            tempBuff.ReadLong64();
         else
            tempBuff.ReadULONG();

         tempBuff.SetBuffer(cmd.InputParm(9));
         tempBuff.SetOffset(0);
         attributes.flags = tempBuff.ReadULONG();

         // Without parm 12, attributes.mode keeps the FileAttrs starting value, and setAttributes
         // compares that value against -1 to choose between an exact mode and read/write bits
         // derived from flags.
         if (cmd.NumInputParms() > 12)
         {
            tempBuff.SetBuffer(cmd.InputParm(12));
            tempBuff.SetOffset(0);
            attributes.mode = tempBuff.ReadSHORT();
         }

      	TWGAuditLog auditLog = TWGAuditManager.getAuditLog();
      	// Audit event 29 is written once per file, on the last chunk, and only when audit category
      	// 16 is enabled. It carries the target path and the caller's hostname.
      	if (auditLog.auditingEnabled(16L) == true) {
         	Vector info = TWGAuditManager.getUserHostname(cmd);
         	TWGRas.debug(256L, "FTBase.SCMD_Send_File: user = " + info.get(0) + ", hostname = " + info.get(1));
         	auditLog.audit(29, (String)info.get(0), (String)info.get(1), null, new String[] {fullSpec, (String)info.get(1)});
      	}

      }

      // check to see if we need to uncompress the buffer
      if (compressionType != 0)
      {
         TWGRas.debug(256L, "FTBase.SCMD_Send_File setting CompressionLevel:" + compressionType);
         zipper.setCompressionLevel(compressionType);
         // Decompresses into a buffer of the size stated in parm 5. A null result stops the
         // request with 1042 before any handle is opened, so nothing is written.
         byte[] originalBuffer = zipper.decompress(inBuffer, (int)originalSize);
         if (originalBuffer == null)
         {
            TWGRas.error(256L, "FTBase.SCMD_SendFile Unable to uncompress buffer");
            cmd.SetReturnCode(1042L);
            return;
         }
         inBuffer = originalBuffer;
      }

      String requester = cmd.ReturnAddress();
      // The handle is looked up by path and requester, so two requesters writing the same path get
      // separate pool entries.
      RandomAccessFile fhandle = writeHandlePool.getHandleFor(fullSpec, requester);
      if (fhandle != null)
      {
         try
         {
            // Truncating on the first chunk stops a shorter new file from keeping the tail of an
            // older, longer one.
            if ((opFlags & 1) != 0)
            {
               // set file length to 0 when writing first buffer
               fhandle.setLength(0);
            }
            // Writes are positioned by the client's offset, so each chunk lands where the client
            // says rather than simply after the previous one.
            fhandle.seek(fileOffset);
            fhandle.write(inBuffer);
            if ((opFlags & 2) != 0)
            {
               // The handle is closed before setAttributes, which then sets mode and date on the
               // path.
               writeHandlePool.closeHandleFor(fullSpec, requester);
               setAttributes(fullSpec, attributes, setDate);
            }
         }
         catch (java.io.IOException iox) 
         {
            // After a failed write the handle is closed so that the next request reopens it; the
            // return code is 1009.
            writeHandlePool.closeHandleFor(fullSpec, requester);
            cmd.SetReturnCode(1009L); 
            return;
         }

         cmd.SetReturnCode(0);
         return;
      }

      // Reached only when the pool returned no handle.
      cmd.SetReturnCode(1056L);
      return;
      
   }

   /**
    * Reads one chunk for the client. Parm 1 is the path, 2 the file, 3 the chunk size, 4 the
    * offset, 5 the compression request and 6 opFlags. The reply's parms are the data, the
    * compressed size, the uncompressed size and the compression value, and then either the
    * attribute parms or three empty placeholders.
    */
   private void SCMD_Recv_File(Command cmd)
   {
      int lastslash = 0;
      int version = (cmd.CommandCode() == 261L) ? 0 : 1;

      RandomAccessFile  fhandle = null;

      if (cmd.NumInputParms() < 7)
      {
         cmd.SetReturnCode(1050L);
         return;
      }

      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(1));

      String path = tempBuff.ReadCompUnicode();
      path = formatPath(path);

      tempBuff.SetBuffer(cmd.InputParm(2));
      tempBuff.SetOffset(0);
      String file = tempBuff.ReadCompUnicode();
      file = formatPath(file);

      // decide an appropriate fullspec
      lastslash = file.lastIndexOf(java.io.File.separatorChar);
      String fullSpec = null;
      if (lastslash == path.length() - 1)
         fullSpec = path + file;
      else
         fullSpec = path + java.io.File.separator + file;

      fullSpec = formatPath(fullSpec);

      tempBuff.SetBuffer(cmd.InputParm(3));
      tempBuff.SetOffset(0);
      long maxSize = tempBuff.ReadULONG();

      tempBuff.SetBuffer(cmd.InputParm(4));
      tempBuff.SetOffset(0);

      long fileOffset = 0;

      if (version == 1)
         fileOffset = tempBuff.ReadLong64();
      else
         fileOffset = tempBuff.ReadULONG();

      tempBuff.SetBuffer(cmd.InputParm(5));
      tempBuff.SetOffset(0);
      int compRequest = tempBuff.ReadUSHORT();

      tempBuff.SetBuffer(cmd.InputParm(6));
      tempBuff.SetOffset(0);
      int opFlags = tempBuff.ReadUSHORT();


      // The buffer is exactly maxSize bytes, and readFully throws EOFException if fewer bytes
      // remain after the offset. The last chunk must therefore ask for exactly the remaining
      // length, otherwise the request fails with 1010.
      byte[] outBuffer = new byte[(int)maxSize];
      
      String requester = cmd.ReturnAddress();
      fhandle = readHandlePool.getHandleFor(fullSpec, requester);
      if (fhandle == null)
      {
         cmd.SetReturnCode(1056L);
         return;
      }
      
      try
      {
         fhandle.seek(fileOffset);
         fhandle.readFully(outBuffer);
      }
      catch (java.io.IOException e)
      {
         TWGRas.error(256L, "IOException during buffer load: " + e);
         readHandlePool.closeHandleFor(fullSpec, requester);
         cmd.SetReturnCode(1010L);
         return;
      }


      // Without compression, the compressed and uncompressed sizes sent back are both maxSize.
      long compSize = maxSize;


      if (compRequest != 0)         
      {
         TWGRas.debug(256L, "FTBase.SCMD_Recv_File compRequest:" + compRequest);
         zipper.setCompressionLevel(compRequest);
         outBuffer = zipper.compress(outBuffer);
         compSize = outBuffer.length;
      }

      cmd.AttachOutputParm(outBuffer);

      // set the compressed size
      if (version == 1)
      {
         tempBuff.SetBuffer(new byte[8]);
         tempBuff.SetOffset(0);
         tempBuff.WriteLong64(compSize);
      }
      else
      {
         tempBuff.SetBuffer(new byte[4]);
         tempBuff.SetOffset(0);
         tempBuff.WriteULONG(compSize);
      }

      cmd.AddOutputParm(tempBuff.GetBuffer());

      // set uncompressed size
      if (version == 1)
      {
         tempBuff.SetBuffer(new byte[8]);
         tempBuff.SetOffset(0);
         tempBuff.WriteLong64(maxSize);
      }
      else
      {
         tempBuff.SetBuffer(new byte[4]);
         tempBuff.SetOffset(0);
         tempBuff.WriteULONG(maxSize);
      }

      cmd.AddOutputParm(tempBuff.GetBuffer());

      // set compression value
      tempBuff.SetBuffer(new byte[2]);
      tempBuff.SetOffset(0);
      tempBuff.WriteUSHORT(compRequest);
      cmd.AddOutputParm(tempBuff.GetBuffer());

      // On the last chunk the read handle is closed and the file's attributes are appended so the
      // client can apply them locally.
      if ((opFlags & 2) != 0)
      {
         readHandlePool.closeHandleFor(fullSpec, requester);

         // get the file attributes
         try
         {
            TWGFile twgf = new TWGFile(fullSpec);
          
            if (twgf != null)
            {
               // The 19-byte block holds hour, minute, second and 0 at bytes 0 to 3, day and month
               // at 4 to 5, the year at 6 to 7, the zone offset in whole hours at 8 to 9, 0 at 10,
               // the length as a ULONG at 11 to 14 and the flags at 15 to 18. For example, a zone
               // offset of -18000000 ms is written as -5.
               tempBuff = new IntelByteBuffer(19);

               java.util.Date date = new java.util.Date(twgf.lastModified());
      
               java.util.Calendar cal = java.util.Calendar.getInstance();
               cal.setTime(date);

               // The time is converted to GMT before it is split into fields. If the conversion
               // returns null, the local time already set on cal is used.
               java.util.Date gmtTime = com.syrerio.twg.filetransfer.FileTransferAgentUtilities.getGMTTimeFromLocalTime(date);
               if (gmtTime != null)
                  cal.setTime(gmtTime);

               tempBuff.WriteUCHAR(cal.get(java.util.Calendar.HOUR_OF_DAY), 0);
               tempBuff.WriteUCHAR(cal.get(java.util.Calendar.MINUTE), 1);
               tempBuff.WriteUCHAR(cal.get(java.util.Calendar.SECOND), 2);
               tempBuff.WriteUCHAR(0, 3);
               tempBuff.WriteUCHAR(cal.get(java.util.Calendar.DATE), 4);
               // Calendar months start at 0, so January goes on the wire as 1. setAttributes
               // subtracts 1 again when it rebuilds the date.
               tempBuff.WriteUCHAR((cal.get(java.util.Calendar.MONTH)+1), 5);
               tempBuff.WriteUSHORT(cal.get(java.util.Calendar.YEAR), 6);
               int offset = cal.get(java.util.Calendar.ZONE_OFFSET);
               offset = offset / 3600000;
               tempBuff.WriteUSHORT((short)offset, 8);
               tempBuff.WriteUCHAR(0, 10);
               tempBuff.WriteULONG(twgf.length(), 11);

               long flags = com.syrerio.twg.libs.FileSysFuncs.getFileAttributes(fullSpec);
               // On UNIX and OS400 the platform flags are replaced by two bits: 0x10 for a
               // directory and 0x01 when the owner cannot write. A read-only directory therefore
               // reports 0x11.
               if (TWGEnvironment.isUNIX() || TWGEnvironment.isOS400())
               {
                  flags = 0;

                  if (twgf.isDirectory())
                     flags |= 0x10;

                  if (twgf.isUserW() == false)
                     flags |= 0x01;
               }

               tempBuff.WriteULONG(flags, 15);
      
               cmd.AddOutputParm(tempBuff.GetBuffer());

               // set the file size
               if (version == 1)
               {
                  tempBuff = new IntelByteBuffer(8);
                  tempBuff.WriteLong64(twgf.length());
               }
               else
               {
                  tempBuff = new IntelByteBuffer(4);
                  tempBuff.WriteULONG(twgf.length());
               }

               cmd.AddOutputParm(tempBuff.GetBuffer());

               // set the attributes param
               tempBuff = new IntelByteBuffer(4);
               tempBuff.WriteULONG(flags);

               cmd.AddOutputParm(tempBuff.GetBuffer());
               
               // next we need to tack on the mode
               tempBuff = new IntelByteBuffer(2);
               // Masking with 07777 keeps the permission, setuid, setgid and sticky bits and drops
               // any file-type bits above them.
               tempBuff.WriteSHORT(twgf.getMode() & 07777);
               cmd.AddOutputParm(tempBuff.GetBuffer());

               // if this is a symbolic link, we need to add it's link info
               if (twgf.isLink())
               {
                  String linkName = twgf.getLinkName();
                  tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(linkName));
                  tempBuff.WriteCompUnicode(linkName);
                  cmd.AddOutputParm(tempBuff.GetBuffer());
               }
            }
         }
         catch (java.io.IOException iox){}

      	// Audit event 30 for a completed read is written only when audit category 32 is enabled,
      	// and only on the last chunk.
      	TWGAuditLog auditLog = TWGAuditManager.getAuditLog();
      	if (auditLog.auditingEnabled(32L) == true) {
         	Vector info = TWGAuditManager.getUserHostname(cmd);
         	TWGRas.debug(256L, "FTBase.SCMD_Recv_File: user = " + info.get(0) + ", hostname = " + info.get(1));
         	auditLog.audit(30, (String)info.get(0), (String)info.get(1), null, new String[] {fullSpec, (String)info.get(1)});
      	}
      }

      // A middle chunk has four output parms, so 4 is less than 7 and three empty parms are added.
      // A last chunk with attributes already has eight or nine and gets no padding.
      if (cmd.NumOutputParms() < 7)
      {
         // pad with empty timestamp, filesize, and attributes parameters
         byte[] emptyArray = new byte[0];
         cmd.AddOutputParm(emptyArray);
         cmd.AddOutputParm(emptyArray);
         cmd.AddOutputParm(emptyArray);
      }

      cmd.SetReturnCode(0);

      return;

   }

   /**
    * Parm 1 is the directory and every parm from 2 on is a file name. Each name gets its own LONG
    * result, 0 or 1053, in input order, while the overall return code is 0 even when every delete
    * fails. With fewer than three parms it returns 0 and no results.
    */
   private void SCMD_Delete_File(Command cmd)
   {
      if (cmd.NumInputParms() < 3)
      {
         cmd.SetReturnCode(0L);
         return;
      }

      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(1));
      
      String path = tempBuff.ReadCompUnicode();
      path = formatPath(path);

      for (int i=2; i < cmd.NumInputParms(); i++)
      {
         tempBuff.SetBuffer(cmd.InputParm(i));
         tempBuff.SetOffset(0);
         String fileName = tempBuff.ReadCompUnicode();
         fileName = formatPath(fileName);

         boolean success = false;
         try
         {
            TWGFile f = new TWGFile(path, fileName);
            // Only regular files and links are deleted. A directory name fails the test and
            // reports 1053 without a delete attempt.
            success = (f.isFile() || f.isLink()) && f.delete();

			// Audit the event here
			TWGAuditLog auditLog = TWGAuditManager.getAuditLog();
			// An audit entry is written only for a delete that succeeded.
			if (success && auditLog.auditingEnabled(16L) == true) {
            	Vector info = TWGAuditManager.getUserHostname(cmd);
            	TWGRas.debug(256L, "FTBase.SCMD_Delete_File: user = " + info.get(0) + ", hostname = " + info.get(1));
            	auditFileDelete((String)info.get(0), (String)info.get(1), f.getAbsolutePath());
			}

         }
     	 catch (java.io.IOException iox){}

         tempBuff = new IntelByteBuffer(4);
         if (success)
            tempBuff.WriteLONG(0);
         else
            tempBuff.WriteLONG(1053);
         cmd.AddOutputParm(tempBuff.GetBuffer());
      }
      cmd.SetReturnCode(0);

      
   }

   /**
    * Parm 1 is the path and parm 2 the name. The reply is an attribute block of 19 bytes (version
    * 0, ULONG length) or 23 bytes (version 1, 64-bit length, which moves the flags to offset 19),
    * then the mode, then the link target for a symbolic link. A name that neither exists nor is a
    * link returns 1056.
    */
   private void SCMD_Get_Attribs(Command cmd)
   {
      int version = (263L == cmd.CommandCode()) ? 0 : 1;

      if (cmd.NumInputParms() < 3)
      {
         cmd.SetReturnCode(1050L);
         return;
      }

      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(1));

      String path = tempBuff.ReadCompUnicode();
      path = formatPath(path);

      tempBuff.SetBuffer(cmd.InputParm(2));
      tempBuff.SetOffset(0);
      String fileName = tempBuff.ReadCompUnicode();
      fileName = formatPath(fileName);

      try
      {
         TWGFile f = new TWGFile(path, fileName);
         // The isLink() test lets a link whose target is missing still report its own attributes.
         if (f != null && (f.exists() || f.isLink())) {
            if (version == 1)
               tempBuff = new IntelByteBuffer(23);
            else
               tempBuff = new IntelByteBuffer(19);

            java.util.Date date = new java.util.Date(f.lastModified());
            java.util.Date gmtTime = com.syrerio.twg.filetransfer.FileTransferAgentUtilities.getGMTTimeFromLocalTime(date);
            // If the GMT conversion fails, the local modification time is sent unchanged.
            if (gmtTime == null)
            	gmtTime = new java.util.Date(f.lastModified());
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(gmtTime); 

            tempBuff.WriteUCHAR(cal.get(java.util.Calendar.HOUR_OF_DAY), 0);
            tempBuff.WriteUCHAR(cal.get(java.util.Calendar.MINUTE), 1);
            tempBuff.WriteUCHAR(cal.get(java.util.Calendar.SECOND), 2);
            tempBuff.WriteUCHAR(0, 3);
            tempBuff.WriteUCHAR(cal.get(java.util.Calendar.DATE), 4);
            tempBuff.WriteUCHAR((cal.get(java.util.Calendar.MONTH)+1), 5);
            tempBuff.WriteUSHORT(cal.get(java.util.Calendar.YEAR), 6);
            int offset = cal.get(java.util.Calendar.ZONE_OFFSET);
            offset = offset / 3600000;
            tempBuff.WriteUSHORT((short)offset, 8);
            tempBuff.WriteUCHAR(0, 10);

            if (version == 1)
               tempBuff.WriteLong64(f.length(), 11);
            else
               tempBuff.WriteULONG(f.length(), 11);

            long flags = com.syrerio.twg.libs.FileSysFuncs.getFileAttributes(path + fileName);
            // On UNIX and OS400 the directory bit comes from java.io.File and the read-only bit
            // from the owner's write permission, replacing whatever FileSysFuncs returned.
            if (TWGEnvironment.isUNIX() || TWGEnvironment.isOS400())
            {
               flags = 0;

               // Check Directory attribute
               File temp = new java.io.File(path, fileName);
               if (temp.isDirectory())
                  flags |= 0x10;
               else
                  flags &= ~0x10;

               if (f.isUserW() == false)
                  flags |= 0x01;
            }

            // The flags follow the length, so the 64-bit length in version 1 moves them from
            // offset 15 to offset 19.
            if (version == 1)
               tempBuff.WriteULONG(flags, 19);
            else
               tempBuff.WriteULONG(flags, 15);

            cmd.AddOutputParm(tempBuff.GetBuffer());

            // next we need to tack on the mode
            tempBuff = new IntelByteBuffer(2);
            tempBuff.WriteSHORT(f.getMode() & 07777);
            cmd.AddOutputParm(tempBuff.GetBuffer());


            // if this is a symbolic link, we need to add it's link info
            if (f.isLink())
            {
               String linkName = f.getLinkName();
               tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(linkName));
               tempBuff.WriteCompUnicode(linkName);
               cmd.AddOutputParm(tempBuff.GetBuffer());
            }
         }
         else
         {
            TWGRas.error(256L, "File, " + fileName + ", does not exist.");
            cmd.SetReturnCode(1056L);
            return;
         }
      }
      catch(java.io.IOException iox)
      {
         TWGRas.error(256L, "File, " + fileName + ", does not exist.");
         cmd.SetReturnCode(1056L);
         return;
      }

      cmd.SetReturnCode(0);
   }

   private void SCMD_Get_Drive_Info(Command cmd)
   {
      cmd.SetReturnCode(1018L);
   }

   /**
    * Creates one directory level, since File.mkdir does not create missing parents, and reports
    * LONG 0 or 1051 as its first output parm. Optional parm 3 (flags) and parm 4 (mode) are
    * applied through setAttributes without touching the date, whether or not mkdir succeeded. The
    * return code is 0, and also 0 when fewer than three parms arrive.
    */
   private void SCMD_Make_Dir(Command cmd)
   {
      if (cmd.NumInputParms() < 3)
      {
         cmd.SetReturnCode(0L);
         return;
      }

      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(1));

      String path = tempBuff.ReadCompUnicode();
      path = formatPath(path);

      tempBuff.SetBuffer(cmd.InputParm(2));
      tempBuff.SetOffset(0);
      String fileName = tempBuff.ReadCompUnicode();
      fileName = formatPath(fileName);

      java.io.File f = new java.io.File(path, fileName);
      boolean success = f.mkdir();
 
		// Audit the event here
		TWGAuditLog auditLog = TWGAuditManager.getAuditLog();
		if (success && auditLog.auditingEnabled(16L) == true) {
      			Vector info = TWGAuditManager.getUserHostname(cmd);
      			TWGRas.debug(256L, "FTBase.SCMD_Make_Dir: user = " + info.get(0) + ", hostname = " + info.get(1));

      			// Audit event 32 records the path as built from the parms, not the absolute path.
      			auditLog.audit(32, (String)info.get(0), (String)info.get(1), null, new String[] {f.getPath()});
	        }

      tempBuff = new IntelByteBuffer(4);
      if (success)
         tempBuff.WriteLONG(0);
      else
         tempBuff.WriteLONG(1051);
      cmd.AddOutputParm(tempBuff.GetBuffer());

      // optional attributes for the new directory
      if (cmd.NumInputParms() > 3)
      {
         FileAttrs attributes = new FileAttrs();

         tempBuff.SetBuffer(cmd.InputParm(3));
         tempBuff.SetOffset(0);
         attributes.flags = tempBuff.ReadULONG();

         if (cmd.NumInputParms() > 4)
         {
            tempBuff.SetBuffer(cmd.InputParm(4));
            tempBuff.SetOffset(0);
            attributes.mode = tempBuff.ReadSHORT();
         }

         setAttributes(f.getAbsolutePath(), attributes, false);

      }

      cmd.SetReturnCode(0);

      
   }

   /**
    * Parm 1 is the parent and each parm from 2 on names a directory to remove with all of its
    * contents. Each name gets LONG 0 or 1052, and the overall return code is 0. Names that are not
    * directories fail without any delete attempt.
    */
   private void SCMD_Remove_Dir(Command cmd)
   {
      if (cmd.NumInputParms() < 3)
      {
         cmd.SetReturnCode(0L);
         return;
      }

      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(1));

      String path = tempBuff.ReadCompUnicode();
      path = formatPath(path);

      for (int i=2; i < cmd.NumInputParms(); i++)
      {
         tempBuff.SetBuffer(cmd.InputParm(i));
         tempBuff.SetOffset(0);
         String fileName = tempBuff.ReadCompUnicode();
         fileName = formatPath(fileName);

         java.io.File f = new java.io.File(path, fileName);
         
        
          // Caller details are looked up once for each name so that every file and directory
          // deleted below is audited under that user and hostname.
          Vector callerInfo = TWGAuditManager.getUserHostname(cmd);
          String user = (String) callerInfo.get(0);
          String consoleHostname = (String) callerInfo.get(1);
          boolean success = f.isDirectory() && recursiveDeleteDirectory(path, fileName, user, consoleHostname);

         tempBuff = new IntelByteBuffer(4);
         if (success)
            tempBuff.WriteLONG(0);
         else
            tempBuff.WriteLONG(1052);
         cmd.AddOutputParm(tempBuff.GetBuffer());
      }
      cmd.SetReturnCode(0);
   }


      /*
       * Recursively removes all files and directories from a directory
       * structure.
       */
      private boolean recursiveDeleteDirectory(String path, String filename, String user, String consoleHostname)
      {
         // Deletes depth-first, with children before their parent. Results from children are not
         // checked, but a child left in place makes the final f.delete() of a non-empty directory
         // return false, so the result shows whether the whole tree went.
         java.io.File f = new java.io.File(path, filename);
         boolean retVal;
         boolean isDir = f.isDirectory();
			if (isDir == true) {
         	String[] children = f.list();

         	for(int i=0; i < children.length; i++)
         	{
            	java.io.File child = new java.io.File(f.getPath(), children[i]);
            	if (child != null)
            	{
               	if (child.isDirectory())
                  	recursiveDeleteDirectory(f.getPath(), children[i], user, consoleHostname);
               	else
               	{
                  	child.delete();
                  	// Every file is audited after its delete attempt, whether or not the delete
                  	// succeeded.
                  	auditFileDelete(user, consoleHostname, child.getAbsolutePath());
               	}
            	}
         	}
			}

         // Only this delete decides the return value, and the audit below runs whatever it
         // returned.
         retVal = f.delete();
 
		// Audit the event here
		if (isDir == true)
 	      	auditDirectoryDelete(user, consoleHostname, f.getAbsolutePath());
		else
      		auditFileDelete(user, consoleHostname, f.getAbsolutePath());

		return(retVal);
      }

	/**
	 * Writes audit event 33 when category 16 is enabled. It is static because it uses only its
	 * arguments and the audit manager.
	 */
	private static void auditDirectoryDelete(String user, String consoleHostname, String path) {
	 	TWGAuditLog auditLog = TWGAuditManager.getAuditLog();
	 	if (auditLog.auditingEnabled(16L) == true) {

            TWGRas.debug(256L, "FTBase.auditDirectoryDelete: user = " + user + ", hostname = " + consoleHostname);
	    	auditLog.audit(33, user, consoleHostname, null, new String[] {path});
	 	}

		return;
	}

	/**
	 * Writes audit event 31 when category 16 is enabled. Both the single-file delete and the
	 * recursive directory delete use it.
	 */
	private static void auditFileDelete(String user, String consoleHostname, String path) {
		TWGAuditLog auditLog = TWGAuditManager.getAuditLog();
		if (auditLog.auditingEnabled(16L) == true)
		{
            TWGRas.debug(256L, "FTBase.auditFileDelete: user = " + user + ", hostname = " + consoleHostname);
			auditLog.audit(31, user, consoleHostname, null, new String[] {path});
		}
		return;
	}

   private void SCMD_Cleanup_Scan(Command cmd)
   {
      cmd.SetReturnCode(1018L);
   }

   /**
    * Starts a push of a local file to another node. Parm 1 is the local path, 2 the file, 3 the
    * remote drive, 4 the remote path, 5 the destination address, 6 the chunk size, 7 the
    * compression and optional 8 an access key. It records a TransferInfo, reads the first chunk
    * and sends it as a DirectedSendFileCmd, and each later chunk is sent from that command's
    * completion callback.
    */
   private void SCMD_Directed_Send(Command cmd)
   {
      int lastslash = 0;

      RandomAccessFile  fhandle = null;

      if (cmd.NumInputParms() < 8)
      {
         cmd.SetReturnCode(1050L);
         return;
      }

      String access_key = null;
      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(1));

      String localPath = tempBuff.ReadCompUnicode();
      localPath = formatPath(localPath);

      tempBuff.SetBuffer(cmd.InputParm(2));
      tempBuff.SetOffset(0);
      String file = tempBuff.ReadCompUnicode();
      file = formatPath(file);

      // decide an appropriate fullspec
      lastslash = file.lastIndexOf(java.io.File.separatorChar);
      String fullSpec = null;
      if (lastslash == localPath.length() - 1)
         fullSpec = localPath + file;
      else
         fullSpec = localPath + java.io.File.separator + file;

      fullSpec = formatPath(fullSpec);

      tempBuff.SetBuffer(cmd.InputParm(3));
      tempBuff.SetOffset(0);
      String remoteDrive = tempBuff.ReadCompUnicode();

      tempBuff.SetBuffer(cmd.InputParm(4));
      tempBuff.SetOffset(0);
      String remotePath = tempBuff.ReadCompUnicode();

      // Remote parts use backslashes through formatPathForSend, while the local fullSpec uses this
      // system's separator, so the TransferInfo key is always in backslash form.
      remoteDrive = formatPathForSend(remoteDrive);
      remotePath = formatPathForSend(remotePath);

      tempBuff.SetBuffer(cmd.InputParm(5));
      tempBuff.SetOffset(0);
      String ipcPath = tempBuff.ReadCompUnicode();

      tempBuff.SetBuffer(cmd.InputParm(6));
      tempBuff.SetOffset(0);
      long maxSize = tempBuff.ReadULONG();

      tempBuff.SetBuffer(cmd.InputParm(7));
      tempBuff.SetOffset(0);
      int compRequest = tempBuff.ReadUSHORT();

      if (cmd.NumInputParms() > 8)
         access_key = com.syrerio.twg.libs.IntelByteBuffer.ReadCompUnicode(cmd.InputParm(8), 0);
      long fileSize = 1;
      long fileOffset = 0;
      int opFlags = 1;

      String requester = cmd.ReturnAddress();

      fullSpec = formatPath(fullSpec);
      lastslash = remotePath.lastIndexOf(java.io.File.separatorChar);
      String remFullSpec = null;
      if (lastslash == remotePath.length() - 1)
         remFullSpec = remotePath + file;
      else
         remFullSpec = remotePath + java.io.File.separator + file;

      // For example, on a system whose separator is '/', drive "C", path "\dir" and file "a.txt"
      // give "C:/\dir/a.txt", and the formatPathForSend call below turns it into "C:\dir\a.txt".
      // An empty drive gives "\dir\a.txt".
      if (remoteDrive != null && (remoteDrive.equals("") == false))
         remFullSpec = remoteDrive + ":" + java.io.File.separator + remFullSpec;
      else
         remFullSpec = remotePath + java.io.File.separator + file;

      remFullSpec = formatPathForSend(remFullSpec);
      // The entry is created with offset 0 and size 1, and the real size replaces the 1 once the
      // file is open. A false result stops the request with 1012 before any file is touched.
      boolean infobuilt = transferInfoPool.buildInfoFor(remFullSpec, requester, fileOffset, fileSize, 0);

      if (!infobuilt)
      {
         TWGRas.error(256L, "failed building info");
         cmd.SetReturnCode(1012L);
         return;
      }

      TransferInfo info = transferInfoPool.getInfoFor(remFullSpec, requester);

      if (info == null)
      {
         TWGRas.error(256L, "info is null, in send");
         cmd.SetReturnCode(1012L);
         return;
      }      

      fhandle = readHandlePool.getHandleFor(fullSpec, requester);
      if (fhandle == null)
      {
         TWGRas.error(256L, "fhandle was null, in send");

         // Storing 1056 in the entry lets SCMD_Directed_Get_Size report the failure and then
         // remove the entry.
         cmd.SetReturnCode(1056L);
         info.returnCode = 1056L;
         return;
      }
      
      try
      {
         fileSize = fhandle.length();
      }
      catch(java.io.IOException iox)
      {
         cmd.SetReturnCode(1007L);
         return;
      }

      // The real size is stored so that Directed_Get_Size can tell when the offset has caught up
      // with it.
      info.fileSize = fileSize;

      // For example, a 40000-byte file with maxSize 65500 is sent as one chunk of 40000 with
      // opFlags 3. A 100000-byte file first sends 65500 bytes with opFlags 1.
      if (fileSize - fileOffset <= maxSize)
      {
         maxSize = fileSize - fileOffset;
         opFlags |= 2;
      }

      // The size is cast to int, so a chunk must fit a Java array.
      byte[] outBuffer = new byte[(int)maxSize];

      try
      {
         fhandle.seek(fileOffset);
         fhandle.readFully(outBuffer);
      }
      catch (java.io.IOException e)
      {
         TWGRas.error(256L, "caught exception reading, in send");
         readHandlePool.closeHandleFor(fullSpec, requester);
         cmd.SetReturnCode(1010L);
         return;
      }

      // After the last chunk the read handle is closed here; otherwise the completion callback
      // reuses it for the next chunk.
      if ((opFlags & 2) != 0)
         readHandlePool.closeHandleFor(fullSpec, requester);

      int version = (cmd.CommandCode() == 274L) ? 0 : 1;
      Vector callerInfo = TWGAuditManager.getUserHostname(cmd);
      String user = (String) callerInfo.get(0);
      String consoleHostname = (String) callerInfo.get(1);
      DirectedSendFileCmd sendCmd = new DirectedSendFileCmd(fullSpec, remFullSpec, requester,
                                                            ipcPath, localPath, remoteDrive,
                                                            remotePath, file, fileSize, maxSize,
                                                            fileOffset, compRequest, opFlags,
                                                            outBuffer, access_key, version, user, consoleHostname);

      try
      {
         // The request's return code is only the first chunk's result. Clients follow the rest of
         // the transfer by polling SCMD_Directed_Get_Size. When SendAsynchCommand returns false,
         // the reply carries whatever code the entry already holds.
         if (SendAsynchCommand(sendCmd) == true)
         {
            info.returnCode = sendCmd.ReturnCode();
         }
         cmd.SetReturnCode(info.returnCode);
      }
      catch (com.syrerio.twg.libs.ServiceNodeClosedException sncx)
      {
         TWGRas.error(256L, "ServiceNodeClosed exception caught, rc: " + sendCmd.ReturnCode());
         info.returnCode = sendCmd.ReturnCode();
         cmd.SetReturnCode(info.returnCode);
         return;
      }
      catch(com.syrerio.twg.libs.ServiceNodeException snx)
      {
         TWGRas.error(256L, "ServiceNode exception caught, rc: " + sendCmd.ReturnCode());
         info.returnCode = sendCmd.ReturnCode();
         cmd.SetReturnCode(info.returnCode);
         return;
      }
      catch (InterruptedException ix)
      {
         TWGRas.error(256L, "Interrupted exception caught, rc: " + sendCmd.ReturnCode());
         info.returnCode = sendCmd.ReturnCode();
         cmd.SetReturnCode(info.returnCode);
         return;
      }

      return;
   }

   /**
    * Parm 1 and parm 2 form the same backslash-form key that directed send and get built. Finding
    * that entry only sets its cancel flag, and the next chunk completion then deletes the entry
    * and sends nothing more. A missing entry returns 1058.
    */
   private void SCMD_Cancel_Directed(Command cmd)
   {
      int lastslash = 0;

      if (cmd.NumInputParms() < 3)
      {
         cmd.SetReturnCode(1050L);
         return;
      }

      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(1));

      String path = tempBuff.ReadCompUnicode();
      path = formatPath(path);

      tempBuff.SetBuffer(cmd.InputParm(2));
      tempBuff.SetOffset(0);
      String fileName = tempBuff.ReadCompUnicode();
      fileName = formatPath(fileName);

      // decide an appropriate fullspec
      lastslash = path.lastIndexOf(java.io.File.separatorChar);
      String fullSpec = null;
      if (lastslash == path.length() - 1)
         fullSpec = path + fileName;
      else
         fullSpec = path + java.io.File.separator + fileName;

      fullSpec = formatPathForSend(fullSpec);
      String requester = cmd.ReturnAddress();
      TransferInfo info = transferInfoPool.getInfoFor(fullSpec, requester);

      if (info == null)
      {
         cmd.SetReturnCode(1058L);
         return;
      }

      info.cancelFlag = true;
      cmd.SetReturnCode(0);

      return;
   }

   /**
    * Reports progress of a directed transfer. Parm 0 is the drive, 1 the path and 2 the file,
    * combined into the same key as the directed commands. The only output parm is the entry's
    * current offset, and the return code is the entry's return code. Without an entry both the
    * offset and the return code are 0.
    */
   private void SCMD_Directed_Get_Size(Command cmd)
   {
      int lastslash = 0;

      if (cmd.NumInputParms() < 3)
      {
         TWGRas.error(256L, "Not enough info sent on Get Size Sent");
         cmd.SetReturnCode(1050L);
         return;
      }

      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(0));

      String drive = tempBuff.ReadCompUnicode();
      drive = formatPath(drive);

      tempBuff.SetBuffer(cmd.InputParm(1));
      tempBuff.SetOffset(0);
      String path = tempBuff.ReadCompUnicode();
      path = formatPath(path);

      tempBuff.SetBuffer(cmd.InputParm(2));
      tempBuff.SetOffset(0);
      String fileName = tempBuff.ReadCompUnicode();
      fileName = formatPath(fileName);

      // decide an appropriate fullspec
      lastslash = path.lastIndexOf(java.io.File.separatorChar);
      String fullSpec = null;
      if (lastslash == path.length() - 1)
         fullSpec = path + fileName;
      else
         fullSpec = path + java.io.File.separator + fileName;

      // With a drive, the key is drive, ":", separator and path, the same shape directed send and
      // get use, so the lookup finds their entry.
      if (drive != null && (drive.equals("") == false))
         fullSpec = drive + ":" + java.io.File.separator + fullSpec;
      else
         fullSpec = path + java.io.File.separator + fileName;

      fullSpec = formatPathForSend(fullSpec);
      fullSpec = formatPathForSend(fullSpec);
      String requester = cmd.ReturnAddress();
      TransferInfo info = transferInfoPool.getInfoFor(fullSpec, requester);

      int version = (cmd.CommandCode() == 276L) ? 0 : 1;

      if (info == null)
      {
         if (version == 1)
         {
            tempBuff = new IntelByteBuffer(8);
            tempBuff.WriteLong64(0);
         }
         else
         {
            tempBuff = new IntelByteBuffer(4);
            tempBuff.WriteULONG(0);
         }

         cmd.AddOutputParm(tempBuff.GetBuffer());
         cmd.SetReturnCode(0);
         return;
      }

      // The offset moves only after a chunk completes. For example, a 100000-byte transfer with
      // 65500-byte chunks reports 0, then 65500, then 100000.
      if (version == 1)
      {
         tempBuff = new IntelByteBuffer(8);
         tempBuff.WriteLong64(info.fileOffset);
      }
      else
      {
         tempBuff = new IntelByteBuffer(4);
         tempBuff.WriteULONG(info.fileOffset);
      }
         
      cmd.AddOutputParm(tempBuff.GetBuffer());

      cmd.SetReturnCode(info.returnCode);

      // The entry is deleted once the transfer has finished or failed, so one poll sees the final
      // state and any later poll gets offset 0 with return code 0.
      if ((info.fileOffset >= info.fileSize) ||
          (info.returnCode != 0))
      {
         transferInfoPool.deleteInfoFor(fullSpec, requester);
      }

      return;
   }

   /**
    * Renames parm 2 to parm 3 inside the directory from parm 1. Only the old name goes through
    * formatPath. Both the output parm and the return code are 0 on success or 1016 on failure, and
    * a successful rename is audited as event 34 with both absolute paths.
    */
   private void SCMD_Rename_File(Command cmd)
   {
      if (cmd.NumInputParms() < 4)
      {
         cmd.SetReturnCode(1050L);
         return;
      }

      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(1));

      String path = tempBuff.ReadCompUnicode();
      path = formatPath(path);

      tempBuff.SetBuffer(cmd.InputParm(2));
      tempBuff.SetOffset(0);
      String fileName = tempBuff.ReadCompUnicode();
      fileName = formatPath(fileName);

      tempBuff.SetBuffer(cmd.InputParm(3));
      tempBuff.SetOffset(0);

      String newFileName = tempBuff.ReadCompUnicode();
  
      java.io.File f = new java.io.File(path, fileName);
      java.io.File newF = new java.io.File(path, newFileName);

      if (f.renameTo(newF))
      {
         tempBuff = new IntelByteBuffer(4);
         tempBuff.WriteULONG(0);
         cmd.AddOutputParm(tempBuff.GetBuffer());

	 	TWGAuditLog auditLog = TWGAuditManager.getAuditLog();
	 	if (auditLog.auditingEnabled(16L) == true)
	 	{
            	Vector info = TWGAuditManager.getUserHostname(cmd);
            	TWGRas.debug(256L, "FTBase.SCMD_Rename_File: user = " + info.get(0) + ", hostname = " + info.get(1));
		 	auditLog.audit(34, (String)info.get(0), (String)info.get(1), null, new String[] {f.getAbsolutePath(), newF.getAbsolutePath()});
	 	}

         cmd.SetReturnCode(0);
         return;
      }

      tempBuff = new IntelByteBuffer(4);
      tempBuff.WriteULONG(1016L);
      cmd.AddOutputParm(tempBuff.GetBuffer());

      cmd.SetReturnCode(1016L);
      return;
   }

   /**
    * Parm 0 is the key name and parm 1 the value name. On success it returns a LONG 1 followed by
    * the string value as compressed Unicode, with return code 0. A RegistryException returns 1056
    * and no output parms.
    */
   private void SCMD_Get_Registry_Value(Command cmd)
   {
      String rc = null;
      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(0));

      String keyName = tempBuff.ReadCompUnicode();

      tempBuff.SetBuffer(cmd.InputParm(1));
      tempBuff.SetOffset(0);
      String valueName = tempBuff.ReadCompUnicode();

      try
      {
      	Registry.initialize();
      	rc = Registry.getString(keyName, valueName);

         tempBuff = new IntelByteBuffer(4);
         tempBuff.WriteLONG(1);
         cmd.AddOutputParm(tempBuff.GetBuffer());

         tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(rc));
         tempBuff.WriteCompUnicode(rc);
         cmd.AddOutputParm(tempBuff.GetBuffer());
         cmd.SetReturnCode(0);
      }
      catch(RegistryException rx)
      {
         cmd.SetReturnCode(1056L);
      }
      return;
   }

   private void SCMD_Get_Environment(Command cmd)
   {
      cmd.SetReturnCode(1050L);
   }

   /**
    * Starts a pull of a remote file into a local path, using the same parms as SCMD_Directed_Send.
    * It records a TransferInfo and sends a GetAttributesCmd to learn the remote size; that
    * command's completion starts the DirectedGetFileCmd chain that writes the chunks here.
    */
   private void SCMD_Directed_Get(Command cmd)
   {
      int lastslash = 0;

      if (cmd.NumInputParms() < 8)
      {
         cmd.SetReturnCode(1050L);
         return;
      }

      String access_key = null;
      IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.InputParm(1));

      String localPath = tempBuff.ReadCompUnicode();
      localPath = formatPath(localPath);

      tempBuff.SetBuffer(cmd.InputParm(2));
      tempBuff.SetOffset(0);
      String file = tempBuff.ReadCompUnicode();

      tempBuff.SetBuffer(cmd.InputParm(3));
      tempBuff.SetOffset(0);
      String remoteDrive = tempBuff.ReadCompUnicode();

      tempBuff.SetBuffer(cmd.InputParm(4));
      tempBuff.SetOffset(0);
      String remotePath = tempBuff.ReadCompUnicode();

      remoteDrive = formatPathForSend(remoteDrive);
      remotePath = formatPathForSend(remotePath);

      tempBuff.SetBuffer(cmd.InputParm(5));
      tempBuff.SetOffset(0);
      String ipcPath = tempBuff.ReadCompUnicode();

      tempBuff.SetBuffer(cmd.InputParm(6));
      tempBuff.SetOffset(0);
      long maxSize = tempBuff.ReadULONG();

      tempBuff.SetBuffer(cmd.InputParm(7));
      tempBuff.SetOffset(0);
      int compRequest = tempBuff.ReadUSHORT();

     
      if (cmd.NumInputParms() > 8)
         access_key = com.syrerio.twg.libs.IntelByteBuffer.ReadCompUnicode(cmd.InputParm(8), 0);

      lastslash = localPath.lastIndexOf(java.io.File.separatorChar);
      String fullSpec = null;
      if (lastslash == localPath.length() - 1)
         fullSpec = localPath + file;
      else
         fullSpec = localPath + java.io.File.separator + file;

      fullSpec = formatPath(fullSpec);
      lastslash = remotePath.lastIndexOf(java.io.File.separatorChar);
      String remFullSpec = null;
      if (lastslash == remotePath.length() - 1)
         remFullSpec = remotePath + file;
      else
         remFullSpec = remotePath + java.io.File.separator + file;

      // The remote key is built exactly as in SCMD_Directed_Send, so cancel and get-size requests
      // find pulls the same way they find pushes.
      if (remoteDrive != null && (remoteDrive.equals("") == false))
         remFullSpec = remoteDrive + ":" + java.io.File.separatorChar + remFullSpec;
      else
         remFullSpec = remotePath + java.io.File.separator + file;

      remFullSpec = formatPathForSend(remFullSpec);
      String requester = cmd.ReturnAddress();
      // The entry starts with offset 0 and size 1, and GetAttributesCmd stores the real size once
      // the remote reply arrives.
      if (transferInfoPool.buildInfoFor(remFullSpec, requester, 0, 1, 0) == false)
      {
         cmd.SetReturnCode(1012L);
         return;
      }

      TransferInfo info = transferInfoPool.getInfoFor(remFullSpec, requester);
      if (info == null)
      {
         cmd.SetReturnCode(1012L);
         return;
      }

      int version = (cmd.CommandCode() == 278L) ? 0 : 1;
      Vector callerInfo = TWGAuditManager.getUserHostname(cmd);
      String user = (String) callerInfo.get(0);
      String consoleHostname = (String) callerInfo.get(1);
      GetAttributesCmd attrCmd = new GetAttributesCmd(fullSpec, remFullSpec, requester, ipcPath, compRequest, localPath, remoteDrive, remotePath, file, maxSize, access_key, version, user, consoleHostname);
      try
      {
         // The return value of SendAsynchCommand is not tested. The request gets whatever code the
         // attributes command holds at this point, and later progress is read through
         // SCMD_Directed_Get_Size.
         SendAsynchCommand(attrCmd);
         info.returnCode = attrCmd.ReturnCode();
         cmd.SetReturnCode(info.returnCode);
      }
      catch (com.syrerio.twg.libs.ServiceNodeClosedException sncx)
      {
         info.returnCode = attrCmd.ReturnCode();
         cmd.SetReturnCode(info.returnCode);
         return;
      }
      catch(com.syrerio.twg.libs.ServiceNodeException snx)
      {
         info.returnCode = attrCmd.ReturnCode();
         cmd.SetReturnCode(info.returnCode);
         return;
      }
      catch (InterruptedException ix)
      {
         info.returnCode = attrCmd.ReturnCode();
         cmd.SetReturnCode(info.returnCode);
         return;
      }
   }



   /*
    * Converts backslashes to the local file separator and collapses
    * doubled separators into one.
    */
   private String formatPath(String filename)
   {
      // First loop to change the slashes
      filename = filename.replace('\\', java.io.File.separatorChar);

      // Each pass removes one character of a doubled separator and resumes at the same index, so
      // runs of three or more collapse to one. For example, "a///b" becomes "a//b" and then "a/b",
      // and on a '/' system "C:\a\\b" becomes "C:/a/b".
      int i = filename.indexOf(java.io.File.separator + java.io.File.separator,0);
      while (i != -1)
      {
         filename = filename.substring(0,i) + filename.substring(i+1);
         i = filename.indexOf(java.io.File.separator + java.io.File.separator,i);
      }
      
      return filename;

   }

	/**
	 * Mirror of formatPath for the remote side: forward slashes become backslashes, and doubled
	 * backslashes collapse the same way. For example, "/x//y" becomes "\x\\y" and then "\x\y".
	 */
	private String formatPathForSend(String filename)
	{
		filename = filename.replace('/', '\\');
		int i = filename.indexOf("\\\\", 0);

		while (i != -1)
		{
			filename = filename.substring(0, i) + filename.substring(i+1);
      		i = filename.indexOf("\\\\", i);
		}
		
		return filename;
	}

   /**
    * Used by the directed-get completion, which always applies the received date on the last
    * chunk.
    */
   private void setAttributes(String filename, FileAttrs attributes)
   {
      setAttributes(filename, attributes, true);
   }

   /**
    * Null attributes do nothing. A mode above -1 is applied as given. Otherwise user and group get
    * read, no execute, and write only when bit 0x01 of the flags is clear, so flags 0x01 give both
    * of them read-only access. The date is applied only when setDate is true and the file exists.
    * IOExceptions are ignored.
    */
   private void setAttributes(String filename, FileAttrs attributes, boolean setDate)
   {
      if (attributes == null)
         return;
    
         try
         {
            TWGFile twgf = new TWGFile(filename);

            if (attributes.mode > -1)
               twgf.setMode(attributes.mode);
            else
            {
               boolean write = false;
               if ((attributes.flags & 1L) == 0)
                  write = true;

            twgf.setUserMode(true, write, false);
            twgf.setGroupMode(true, write, false);
         }

         // flush() is called after the mode calls and before the date is set.
         twgf.flush();

         if (setDate)
         {
            java.io.File f = new java.io.File(filename);
            if ((f != null) && (f.exists()))
            {
				java.util.Calendar cal = Calendar.getInstance();
				// Wire months are 1-based, hence month-1. Hundredths, timezone and weekday are not
				// used, and the GMT time is converted back to local time before setLastModified.
				cal.set(attributes.year, attributes.month-1, attributes.day, 
					attributes.hours, attributes.minutes, attributes.seconds);
				java.util.Date date = cal.getTime();

				java.util.Date localTime = com.syrerio.twg.filetransfer.FileTransferAgentUtilities.getLocalTimeFromGMTTime(date);
				f.setLastModified(localTime.getTime());
		    }
	     }
      }
    
      catch(java.io.IOException iox)
      {
      }
   }

   /**
    * Keeps directories when built with true and regular files when built with false. The result
    * comes from isDirectory() or isFile() on each entry, so anything that is neither, such as a
    * missing entry, is always excluded.
    */
   class FileFilter implements java.io.FilenameFilter
   {
      boolean testDirStatus = false;

      public FileFilter(boolean testDirStatus)
      {
         this.testDirStatus = testDirStatus;
      }

      public boolean accept(File dir, String name)
      {
         boolean rc = false;
         java.io.File totest;
         totest = new java.io.File(dir, name);

         if (testDirStatus)
         {
            if (totest.isDirectory())
               rc = true;
         }
         else
            if (totest.isFile())
               rc = true;
         return rc;
      }
   }

   /**
    * One outgoing chunk of a directed send, built in the layout SCMD_Send_File parses: 0 drive, 1
    * path, 2 file, 3 data, 4 compressed size, 5 original size, 6 compression, 7 timestamp, 8 size,
    * 9 flags, 10 opFlags, 11 offset, 12 mode, 13 link name, 14 access key. It listens for its own
    * completion and then sends the next chunk.
    */
   class DirectedSendFileCmd extends Command implements com.syrerio.twg.filetransfer.FTConstants, CommandCompleteListener
   {
      private String fullSpec = null;
      private String remFullSpec = null;
      private String requester = null;
      private String ipcPath = null;
      private String localPath;
      private String remoteDrive;
      private String remotePath;
      private String file;
      private String access_key;
		private String user;
		private String consoleHostname;

      private long fileSize = 0;
      private long maxSize = 0;
      private long fileOffset = 0;
      private int compRequest = 0;
      private int opFlags;

      public DirectedSendFileCmd(String fullSpec,
                                 String remFullSpec,
                                 String requester,
                                 String ipcPath,
                                 String localPath,
                                 String remoteDrive,
                                 String remotePath,
                                 String file,
                                 long fileSize,
                                 long maxSize,
                                 long fileOffset,
                                 int compRequest,
                                 int opFlags,
                                 byte[] outBuffer,
                                 String access_key,
                                 int version, 
										String user,
										String consoleHostname)
      {
         // Starts as code 288 and switches to 260 for version 0, so the receiving node reads the
         // offset and size with the matching width.
         super(288L);

         if (version == 0)
            SetCommandCode(260L);

         this.fullSpec = fullSpec;
         this.remFullSpec = remFullSpec;
         this.requester = requester;
         this.ipcPath = ipcPath;
         this.localPath = localPath;
         this.remoteDrive = remoteDrive;
         this.remotePath = remotePath;
         this.file = file;
         this.fileSize = fileSize;
         this.maxSize = maxSize;
         this.fileOffset = fileOffset;
         this.compRequest = compRequest;
         this.opFlags = opFlags;
         this.access_key = access_key;
		this.user = user;
		this.consoleHostname = consoleHostname;

         SetDestinationAddress(ipcPath);

         setCommandCompleteListener(this);

         SetSessionMode((byte)2);
         SetTimeOut(120 * 1000);

         IntelByteBuffer tempBuff;
         tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(remoteDrive));
         tempBuff.WriteCompUnicode(remoteDrive);
         AddInputParm(tempBuff.GetBuffer());

         tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(remotePath));
         tempBuff.WriteCompUnicode(remotePath);
         AddInputParm(tempBuff.GetBuffer());

         tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(file));
         tempBuff.WriteCompUnicode(file);
         AddInputParm(tempBuff.GetBuffer());

         // Compression runs on the shared zipper. The compressed size and original size go out as
         // ULONGs in both versions, and only the offset and size parms are 64-bit in version 1.
         long compSize = maxSize;

         if (compRequest != 0)
         {
            zipper.setCompressionLevel(compRequest);
            outBuffer = zipper.compress(outBuffer);
            compSize = outBuffer.length;
         }
         
         AttachInputParm(outBuffer);

         tempBuff = new IntelByteBuffer(4);
         tempBuff.WriteULONG(compSize);
         AddInputParm(tempBuff.GetBuffer());

         tempBuff = new IntelByteBuffer(4);
         tempBuff.WriteULONG(maxSize);
         AddInputParm(tempBuff.GetBuffer());

         tempBuff = new IntelByteBuffer(2);
         tempBuff.WriteUSHORT(compRequest);
         AddInputParm(tempBuff.GetBuffer());

         // add the file attributes when this is the last buffer
         TWGFile twgf = null;
         // Only the last chunk carries real attributes. This 13-byte block is written in sequence:
         // hour, minute, second, 0, day, month, year, zone hours and weekday.
         if ((opFlags & 2) != 0)
         {
            try
            {
                twgf = new TWGFile(fullSpec);
               
               if (twgf != null)
               {
                  tempBuff = new IntelByteBuffer(13);

                  java.util.Date date = new java.util.Date(twgf.lastModified());

                  java.util.Calendar cal = java.util.Calendar.getInstance();
                  cal.setTime(date);

                  java.util.Date gmtTime = com.syrerio.twg.filetransfer.FileTransferAgentUtilities.getGMTTimeFromLocalTime(date);
                  if (gmtTime != null)
                     cal.setTime(gmtTime);

                  tempBuff.WriteUCHAR(cal.get(java.util.Calendar.HOUR_OF_DAY));
                  tempBuff.WriteUCHAR(cal.get(java.util.Calendar.MINUTE));
                  tempBuff.WriteUCHAR(cal.get(java.util.Calendar.SECOND));
                  tempBuff.WriteUCHAR(0);
                  tempBuff.WriteUCHAR(cal.get(java.util.Calendar.DATE));
                  tempBuff.WriteUCHAR((cal.get(java.util.Calendar.MONTH)+1));
                  tempBuff.WriteUSHORT((short)cal.get(java.util.Calendar.YEAR));
                  int offset = cal.get(java.util.Calendar.ZONE_OFFSET);
                  offset = offset / 3600000;
                  tempBuff.WriteUSHORT((short)offset);
                  // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the
                  // receiver stores it as weekday.
                  tempBuff.WriteUCHAR(cal.get(java.util.Calendar.DAY_OF_WEEK));

                  AddInputParm(tempBuff.GetBuffer());

                  if (version == 1)
                  {
                     tempBuff = new IntelByteBuffer(8);
                     tempBuff.WriteLong64(twgf.length());
                  }
                  else
                  {
                     tempBuff = new IntelByteBuffer(4);
                     tempBuff.WriteULONG(twgf.length());
                  }

                  AddInputParm(tempBuff.GetBuffer());

                  tempBuff = new IntelByteBuffer(4);

                  long flags = com.syrerio.twg.libs.FileSysFuncs.getFileAttributes(fullSpec);
                  if (TWGEnvironment.isUNIX() || TWGEnvironment.isOS400())
                  {
                     flags = 0;

                     if (twgf.isDirectory())
                        flags |= 0x10;

                     if ((twgf.isUserW()) == false)
                        flags |= 0x01;
                  }
                  tempBuff.WriteULONG(flags);

                  AddInputParm(tempBuff.GetBuffer());


               }
            }
            catch(java.io.IOException iox){}
         }
         else
         {
            // we still need to add these things, but no values are needed
            // since this is not the last buffer sent
            tempBuff = new IntelByteBuffer(13);
            // A middle chunk still needs parms 7 to 9 so that parms 10 and 11 stay in place. The
            // receiver reads attributes only when bit 2 is set, so the current time and the
            // unwritten 2-byte flags parm are not applied.
            java.util.Calendar cal = java.util.Calendar.getInstance();
            tempBuff.WriteUCHAR(cal.get(java.util.Calendar.HOUR_OF_DAY));
            tempBuff.WriteUCHAR(cal.get(java.util.Calendar.MINUTE));
            tempBuff.WriteUCHAR(cal.get(java.util.Calendar.SECOND));
            tempBuff.WriteUCHAR(0);
            tempBuff.WriteUCHAR(cal.get(java.util.Calendar.DATE));
            tempBuff.WriteUCHAR((cal.get(java.util.Calendar.MONTH)+1));
            tempBuff.WriteUSHORT((short)cal.get(java.util.Calendar.YEAR));
            int offset = cal.get(java.util.Calendar.ZONE_OFFSET);
            offset = offset / 3600000;
            tempBuff.WriteUSHORT((short)offset);
            tempBuff.WriteUCHAR(cal.get(java.util.Calendar.DAY_OF_WEEK));

            AddInputParm(tempBuff.GetBuffer());

            // now add in the filesize
            if (version == 1)
            {
               tempBuff = new IntelByteBuffer(8);
               tempBuff.WriteLong64(fileSize);
            }
            else
            {
               tempBuff = new IntelByteBuffer(4);
               tempBuff.WriteULONG(fileSize);
            }

            AddInputParm(tempBuff.GetBuffer());

            // next the attributes
            tempBuff = new IntelByteBuffer(2);

            AddInputParm(tempBuff.GetBuffer());
         }
         
         tempBuff = new IntelByteBuffer(4);
         tempBuff.WriteULONG(opFlags);
         AddInputParm(tempBuff.GetBuffer());

         // now we'll add the actual file offset
         if (version == 1)
         {
            tempBuff = new IntelByteBuffer(8);
            tempBuff.WriteLong64(fileOffset);
         }
         else
         {
            tempBuff = new IntelByteBuffer(4);
            tempBuff.WriteULONG(fileOffset);
         }

         AddInputParm(tempBuff.GetBuffer());

         // Mode and link name exist only when the last-chunk branch created twgf.
         if (twgf != null)
         {  
            tempBuff = new IntelByteBuffer(2);

            tempBuff.WriteSHORT(twgf.getMode() & 07777);
            AddInputParm(tempBuff.GetBuffer());

            if (twgf.isLink())
            {
               String linkName = twgf.getLinkName();
               tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(linkName));
               tempBuff.WriteCompUnicode(linkName);
               AddInputParm(tempBuff.GetBuffer());
            }
         }

            // every buffer carries the access_key, after placeholders for mode and link name
            if (NumInputParms() < 14)
            {
                // This pads to fourteen parms so the key always sits at index 14, where
                // CheckForSecMgrAccess looks. A middle chunk has twelve parms and gets both
                // placeholders, a last chunk without a link has thirteen and gets only the empty
                // link name, and a last chunk with a link already has fourteen.
                if (NumInputParms() < 13)
                {
                	// placeholder mode
                	tempBuff = new IntelByteBuffer(2);

                	tempBuff.WriteSHORT(-1);
                	AddInputParm(tempBuff.GetBuffer());                  
                }              	              

                // placeholder for an empty link name
                tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(""));
            	tempBuff.WriteCompUnicode("");
        	    AddInputParm(tempBuff.GetBuffer());
            }

            // now we'll add the access_key
            tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(access_key));
            tempBuff.WriteCompUnicode(access_key);
            AddInputParm(tempBuff.GetBuffer());


      }

      /**
       * Runs when the remote node answers this chunk. It copies the reply code into the
       * TransferInfo. On 0, and if the transfer was not cancelled, it advances the offset and,
       * while bytes remain, reads and sends the next chunk. A cancelled transfer has its entry
       * deleted, and a non-zero reply leaves the code in the entry and sends nothing more.
       */
      public void CommandComplete(Command cmd)
      {
         long size = 0;
         TransferInfo info = transferInfoPool.getInfoFor(remFullSpec, requester);

         if (info == null)
         {
            cmd.SetReturnCode(1026L);
            return;
         }

         info.returnCode = ReturnCode();

         if (ReturnCode() == 0)
         {
            if (!info.cancelFlag)
            {
               // The offset advances by this chunk's length. For example, 100000 bytes with
               // 65500-byte chunks go from 0 to 65500 and then to 100000.
               fileOffset += maxSize;

               // do the logic to update the read length of this file
               size = fileSize - fileOffset;

               // update our global so that the GetSize call will
               // return the correct size
               info.fileOffset = fileOffset;

               // Continuing that example, 34500 bytes remain, which is not more than 65500, so
               // opFlags becomes 2. A remainder exactly equal to maxSize also takes this branch
               // and keeps the full chunk size.
               if (size > maxSize)
               {
                  // we still have at least one more buffer to go...
                  opFlags = 0;
               }
               else
               {
                  // we are finished with this file
                  opFlags = 2;
               }

               // now we have to build the next buffer to send...
               if (fileOffset < fileSize)
               {
                  // load in the file handle to the file
                  RandomAccessFile fhandle = readHandlePool.getHandleFor(fullSpec, requester);
                  if (fhandle == null)
                  {
                     cmd.SetReturnCode(1056L);
                     return;
                  }

                  // A remainder shorter than maxSize shrinks the chunk, so readFully reads exactly
                  // what is left: 34500 bytes at offset 65500 in the example.
                  if (fileSize - fileOffset < maxSize)
                  {
                     maxSize = fileSize - fileOffset;
                     opFlags |= 2;
                  }

                  byte[] outBuffer = new byte[(int)maxSize];

                  try
                  {
                     fhandle.seek(fileOffset);
                     fhandle.readFully(outBuffer);
                  }
                  catch (java.io.IOException e)
                  {
                     readHandlePool.closeHandleFor(fullSpec, requester);
                     cmd.SetReturnCode(1010L);
                     return;
                  }

                  if ((opFlags & 2) != 0)
                     readHandlePool.closeHandleFor(fullSpec, requester);

                  // The version comes from this command's own code, so every chunk of a transfer
                  // uses the same offset and size width.
                  int version = (CommandCode() == 260L) ? 0 : 1;
                  DirectedSendFileCmd sendCmd = new DirectedSendFileCmd(fullSpec, remFullSpec, requester,
                                                                        ipcPath, localPath, remoteDrive,
                                                                        remotePath, file, fileSize, maxSize,
                                                                        fileOffset, compRequest, opFlags,
                                                                        outBuffer, access_key, version,
																				user, consoleHostname);

                  try
                  {
                     // Each completion sends the next chunk, which in turn runs its own
                     // CommandComplete, so a file of N chunks produces a chain of N commands.
                     FTBase.this.SendAsynchCommand(sendCmd);

                     info.returnCode = sendCmd.ReturnCode();
                     cmd.SetReturnCode(info.returnCode);
                  }
                  catch (com.syrerio.twg.libs.ServiceNodeClosedException sncx)
                  {
                     info.returnCode = sendCmd.ReturnCode();
                     cmd.SetReturnCode(info.returnCode);
                     return;
                  }
                  catch(com.syrerio.twg.libs.ServiceNodeException snx)
                  {
                     info.returnCode = sendCmd.ReturnCode();
                     cmd.SetReturnCode(info.returnCode);
                     return;
                  }
                  catch (InterruptedException ix)
                  {
                     info.returnCode = sendCmd.ReturnCode();
                     cmd.SetReturnCode(info.returnCode);
                     return;
                  }
               }
               else // audit that the file has been fully sent
               {
                  // After the last acknowledged chunk, audit event 30 records the local path and
                  // an agent string for the destination, when category 32 is enabled.
                  TWGAuditLog auditLog = TWGAuditManager.getAuditLog();
                  if (auditLog.auditingEnabled(32L))
                  {
                     TWGRas.debug(256L, "FTBase.DirectedSendFileCmd.CommandComplete: user = "
                                + user + ", hostname = " + consoleHostname + ", requester = " + requester
                                + ", ipcPath = " + ipcPath);
                     String[] parms = { fullSpec, com.syrerio.twg.log.TWGAuditManager.getAgentString(ipcPath) };
                     auditLog.audit(30, user, consoleHostname, null, parms);
                  }
               }
            }
            else
            {
               // the cancel flag has been set by a SCMD_Cancel_Directed command
               transferInfoPool.deleteInfoFor(remFullSpec, requester);
            }
         }
      }
   }

   /**
    * Requests one chunk of a directed get, in the layout SCMD_Recv_File parses: 0 drive, 1 path, 2
    * file, 3 chunk size, 4 offset, 5 compression, 6 opFlags, 7 access key. Its completion writes
    * the data locally and requests the next chunk until the one with bit 2 set arrives.
    */
   class DirectedGetFileCmd extends Command implements com.syrerio.twg.filetransfer.FTConstants, CommandCompleteListener
   {
      private String fullSpec = null;
      private String remFullSpec = null;
      private String requester = null;
      private String ipcPath = null;
      private String localPath;
      private String remoteDrive;
      private String remotePath;
      private String file;
      private String access_key;
		private String user;
		private String consoleHostname;

      private long fileSize = 0;
      private long fileOffset = 0;
      private long maxSize = 0;
      private int compRequest = 0;
      private int opFlags;

      public DirectedGetFileCmd(String fullSpec,
                                String remFullSpec,
                                String requester,
                                String ipcPath,
                                long fileOffset,
                                int compRequest,
                                int opFlags,
                                String localPath,
                                String remoteDrive,
                                String remotePath,
                                String file,
                                long fileSize,
                                long maxSize,
                                String access_key,
                                int version,
										String user,
										String consoleHostname)
      {
         // Starts as code 289 and switches to 261 for version 0. The offset parm below is 64-bit
         // only for 289.
         super(289L);

         if (version == 0)
            SetCommandCode(261L);

         this.fullSpec = fullSpec;
         this.remFullSpec = remFullSpec;
         this.requester = requester;
         this.ipcPath = ipcPath;
         this.localPath = localPath;
         this.remoteDrive = remoteDrive;
         this.remotePath = remotePath;
         this.file = file;
         this.fileSize = fileSize;
         this.fileOffset = fileOffset;
         this.compRequest = compRequest;
         this.opFlags = opFlags;
         this.maxSize = maxSize;
         this.access_key = access_key;
		this.user = user;
		this.consoleHostname = consoleHostname;

         SetDestinationAddress(ipcPath);

         setCommandCompleteListener(this);

         SetSessionMode((byte)2);
         SetTimeOut(120 * 1000);

         IntelByteBuffer tempBuff;
         tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(remoteDrive));
         tempBuff.WriteCompUnicode(remoteDrive);
         AddInputParm(tempBuff.GetBuffer());

         tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(remotePath));
         tempBuff.WriteCompUnicode(remotePath);
         AddInputParm(tempBuff.GetBuffer());

         tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(file));
         tempBuff.WriteCompUnicode(file);
         AddInputParm(tempBuff.GetBuffer());

         tempBuff = new IntelByteBuffer(4);
         tempBuff.WriteULONG(maxSize);
         AddInputParm(tempBuff.GetBuffer());

         if (version == 1)
         {
            tempBuff = new IntelByteBuffer(8);
            tempBuff.WriteLong64(fileOffset);
            AddInputParm(tempBuff.GetBuffer());
         }
         else
         {
            tempBuff = new IntelByteBuffer(4);
            tempBuff.WriteULONG(fileOffset);
            AddInputParm(tempBuff.GetBuffer());
         }

         tempBuff = new IntelByteBuffer(2);
         tempBuff.WriteUSHORT(compRequest);
         AddInputParm(tempBuff.GetBuffer());

         tempBuff = new IntelByteBuffer(4);
         tempBuff.WriteULONG(opFlags);
         AddInputParm(tempBuff.GetBuffer());

         tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(access_key));
         tempBuff.WriteCompUnicode(access_key);
         AddInputParm(tempBuff.GetBuffer());

      }

      /**
       * Reads the reply in SCMD_Recv_File's layout: 0 data, 1 compressed size, 2 uncompressed
       * size, 3 compression, and on the last chunk 4 timestamp, 6 flags and 7 mode. It
       * decompresses if needed, writes at fileOffset, and either finishes with attributes and an
       * audit entry or requests the next chunk.
       */
      public void CommandComplete(Command cmd)
      {
         long size = 0;
         FileAttrs attributes = null;
         TransferInfo info = transferInfoPool.getInfoFor(remFullSpec, requester);

         if (info == null)
         {
            cmd.SetReturnCode(1026L);
            return;
         }

         info.returnCode = ReturnCode();
         if (ReturnCode() == 0)
         {
            if (!info.cancelFlag)
            {
               // get out the pertinant info of each of the params
               byte[] inBuffer = cmd.OutputParm(0);

               IntelByteBuffer tempBuff = new IntelByteBuffer(cmd.OutputParm(1));
               tempBuff.SetOffset(0);
               tempBuff.ReadULONG(); 

               tempBuff.SetBuffer(cmd.OutputParm(2));
               tempBuff.SetOffset(0);
               // maxSize is replaced by the uncompressed size the remote node reports. That value
               // is the decompression target and the step the offset advances by.
               maxSize = tempBuff.ReadULONG();

               tempBuff.SetBuffer(cmd.OutputParm(3));
               tempBuff.SetOffset(0);
               int compRequest = tempBuff.ReadUSHORT();
               
               // check to see if we need to uncompress the buffer
               if (compRequest != 0)
               {
                  TWGRas.debug(256L, "FTBase.DirectedGetFileCmd.CommandComplete setting CompressionLevel:" + compRequest);
                  zipper.setCompressionLevel(compRequest);
                  byte[] originalBuffer = zipper.decompress(inBuffer, (int)maxSize);
                  if (originalBuffer == null)
                  {
                     TWGRas.error(256L, "FTBase.DirectedGetFileCmd.CommandComplete Unable to uncompress buffer");
                     cmd.SetReturnCode(1042L);
                     return;
                  }
                  inBuffer = originalBuffer;
               }

               if ((opFlags & 2) != 0)
               {
                  // we need to extract the attributes from the output parms
                  // if we're closing the file
                  attributes = new FileAttrs();

                  // The timestamp is read only when the parm is longer than 10 bytes, so the empty
                  // placeholders SCMD_Recv_File pads with leave the time fields unset.
                  if (OutputParm(4) != null && (cmd.OutputParmLength(4) > 10))
                  {
                     tempBuff.SetBuffer(cmd.OutputParm(4));
                     tempBuff.SetOffset(0);
                     attributes.hours = (byte)tempBuff.ReadUCHAR();
                     tempBuff.SetOffset(1);
                     attributes.minutes = (byte)tempBuff.ReadUCHAR();
                     tempBuff.SetOffset(2);
                     attributes.seconds = (byte)tempBuff.ReadUCHAR();
                     tempBuff.SetOffset(3);
                     attributes.hundredths = (byte)tempBuff.ReadUCHAR();
                     tempBuff.SetOffset(4);
                     attributes.day = (byte)tempBuff.ReadUCHAR();
                     tempBuff.SetOffset(5);
                     attributes.month = (byte)tempBuff.ReadUCHAR();
                     tempBuff.SetOffset(6);
                     attributes.year = tempBuff.ReadUSHORT();
                     tempBuff.SetOffset(8);
                     attributes.timezone = tempBuff.ReadSHORT();
                     tempBuff.SetOffset(10);
                     attributes.weekday = (byte)tempBuff.ReadUCHAR();
                  }

                  // read in the attributes
                  if (OutputParm(6) != null)
                  {
                     tempBuff.SetBuffer(cmd.OutputParm(6));
                     tempBuff.SetOffset(0);
                     attributes.flags = tempBuff.ReadULONG();
                  }
                  if (OutputParm(7) != null)
                  {
                     tempBuff.SetBuffer(cmd.OutputParm(7));
                     tempBuff.SetOffset(0);
                     attributes.mode = tempBuff.ReadSHORT();
                  }
               }

               // load in the file handle to the file
               RandomAccessFile fhandle = writeHandlePool.getHandleFor(fullSpec, requester);
               if (fhandle == null)
               {
                  cmd.SetReturnCode(1056L);
                  return;
               }

               try
               {
                  // Offset 0 means the first chunk, so the local file is truncated before it is
                  // written, just as bit 1 does in SCMD_Send_File.
                  if (fileOffset == 0)
                  {
                     // set file length to 0 when writing first buffer
                     fhandle.setLength(0);
                  }
                  fhandle.seek(fileOffset);
                  fhandle.write(inBuffer);
                  if ((opFlags & 2) != 0)
                     writeHandlePool.closeHandleFor(fullSpec, requester);
               }
               catch (java.io.IOException e)
               {
                  writeHandlePool.closeHandleFor(fullSpec, requester);
                  cmd.SetReturnCode(1009L);
                  return;
               }
               
               fileOffset += maxSize;

               // update our global so that the GetSize call will
               // return the correct size
               info.fileOffset = fileOffset;

               // On the last chunk the handle is already closed. The two-argument setAttributes
               // then applies mode or flags and also the date, and audit event 29 is written when
               // category 16 is enabled.
               if ((opFlags & 2) != 0)
               {
                  FTBase.this.setAttributes(fullSpec, attributes);

                  // Audit that this file is received 
                  TWGAuditLog auditLog = TWGAuditManager.getAuditLog();
                  if (auditLog.auditingEnabled(16L))
                  {
                     TWGRas.debug(256L, "FTBase.DirectedGetFileCmd.CommandComplete: user = "
                                + user + ", hostname = " + consoleHostname + ", requester = " + requester
                                + ", ipcPath = " + ipcPath);
                     auditLog.audit(29, user, consoleHostname, null,
                                    new String[] { fullSpec, com.syrerio.twg.log.TWGAuditManager.getAgentString(ipcPath) });
                  }
               }
               else
               {
                  // do the logic to update the read length of this file
                  if ((fileOffset + maxSize) >= fileSize)
                  {
                     maxSize = fileSize - fileOffset;
                     opFlags |= 2;
                  }
                  else
                  {
                     // we still have at least one more buffer to go...
                     opFlags = 0;
                  }

                  // now we have to request the next buffer...
                  int version = (CommandCode() == 261L) ? 0 : 1;
                  // The next request carries the advanced offset and the adjusted size and flags,
                  // so the chain ends with the completion that sees bit 2.
                  DirectedGetFileCmd getCmd = new DirectedGetFileCmd(fullSpec, remFullSpec, requester,
                                                                     ipcPath, fileOffset, compRequest,
                                                                     opFlags, localPath, remoteDrive,
                                                                     remotePath, file, fileSize, maxSize,
                                                                     access_key, version,
																						user, consoleHostname);

                  try
                  {
                     FTBase.this.SendAsynchCommand(getCmd);
                     info.returnCode = getCmd.ReturnCode();
                     cmd.SetReturnCode(info.returnCode);
                  }
                  catch (com.syrerio.twg.libs.ServiceNodeClosedException sncx)
                  {
                     info.returnCode = getCmd.ReturnCode();
                     cmd.SetReturnCode(info.returnCode);
                  }
                  catch(com.syrerio.twg.libs.ServiceNodeException snx)
                  {
                     info.returnCode = getCmd.ReturnCode();
                     cmd.SetReturnCode(info.returnCode);
                  }
                  catch (InterruptedException ix)
                  {
                     info.returnCode = getCmd.ReturnCode();
                     cmd.SetReturnCode(info.returnCode);
                  }
               }
            }
            else
            {
               // the cancel flag has been set by a SCMD_Cancel_Directed command
               transferInfoPool.deleteInfoFor(remFullSpec, requester);
            }
            // The chained request's outcome stays in info.returnCode for SCMD_Directed_Get_Size,
            // while this completed command ends with 0.
            cmd.SetReturnCode(0);
         }

      }
   }

   /**
    * First step of a directed get. It sends an attribute request in SCMD_Get_Attribs layout (0
    * drive, 1 path, 2 file, 3 access key) to the source node, and its completion reads the remote
    * file size and starts the DirectedGetFileCmd chain at offset 0.
    */
   class GetAttributesCmd extends Command implements com.syrerio.twg.filetransfer.FTConstants, CommandCompleteListener
   {
      private String fullSpec = null;
      private String remFullSpec = null;
      private String requester = null;
      private String ipcPath = null;
      private String localPath;
      private String remoteDrive;
      private String remotePath;
      private String file;
      private String access_key;
		private String user;
		private String consoleHostname;

      private long fileSize = 0;
      private long fileOffset = 0;
      private long maxSize = 0;
      private int compRequest = 0;
      private int opFlags;

      public GetAttributesCmd(String fullSpec,
                              String remFullSpec,
                              String requester,
                              String ipcPath,
                              int compRequest,
                              String localPath,
                              String remoteDrive,
                              String remotePath,
                              String file,
                              long maxSize,
                              String access_key,
                              int version,
										String user,
										String consoleHostname)
      {
         // Starts as code 291 and switches to 263 for version 0, which decides whether the reply
         // carries a 64-bit or a 32-bit length.
         super(291L);

         if (version == 0)
            SetCommandCode(263L);

         this.fullSpec = fullSpec;
         this.remFullSpec = remFullSpec;
         this.requester = requester;
         this.ipcPath = ipcPath;
         this.localPath = localPath;
         this.remoteDrive = remoteDrive;
         this.remotePath = remotePath;
         this.file = file;
         this.compRequest = compRequest;
         this.maxSize = maxSize;
         this.access_key = access_key;
		this.user = user;
		this.consoleHostname = consoleHostname;

         SetDestinationAddress(ipcPath);

         setCommandCompleteListener(this);

         SetSessionMode((byte)2);
         SetTimeOut(120 * 1000);

         IntelByteBuffer tempBuff;
         tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(remoteDrive));
         tempBuff.WriteCompUnicode(remoteDrive);
         AddInputParm(tempBuff.GetBuffer());

         tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(remotePath));
         tempBuff.WriteCompUnicode(remotePath);
         AddInputParm(tempBuff.GetBuffer());

         tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(file));
         tempBuff.WriteCompUnicode(file);
         AddInputParm(tempBuff.GetBuffer());

         tempBuff = new IntelByteBuffer(com.syrerio.twg.libs.IntelByteBuffer.GetCompUnicodeLength(access_key));
         tempBuff.WriteCompUnicode(access_key);
         AddInputParm(tempBuff.GetBuffer());

      }

      public void CommandComplete(Command cmd)
      {
         long size = 0;
         TransferInfo info = transferInfoPool.getInfoFor(remFullSpec, requester);

         if (info == null)
         {
            cmd.SetReturnCode(1026L);
            return;
         }

         info.returnCode = ReturnCode();
         if (ReturnCode() == 0)
         {
            byte[] temp = cmd.OutputParm(0);
            IntelByteBuffer tempBuff = new IntelByteBuffer(temp);
            int version = (CommandCode() == 263L) ? 0 : 1;

            if (version == 1)
            {
               // The length normally starts at byte 11. A block longer than the standard 23 bytes
               // (version 1) or 19 bytes (version 0) is read with the length one byte further on,
               // at offset 12.
               if (cmd.OutputParmLength(0) > 23)
                  fileSize = tempBuff.ReadLong64(12);
               else
                  fileSize = tempBuff.ReadLong64(11);
            }
            else
            {
               if (cmd.OutputParmLength(0) > 19)
                  fileSize = tempBuff.ReadULONG(12);
               else
                  fileSize = tempBuff.ReadULONG(11);
            }

            info.fileSize = fileSize;

            // The first request always has bit 1 set.
            opFlags = 1;

            // check to see if fileSize is less than the maxbuffer
            if (maxSize > fileSize)
            {
               maxSize = fileSize;
               opFlags |= 2;
            }

            // now we initiate the get command

            DirectedGetFileCmd getCmd = new DirectedGetFileCmd(fullSpec, remFullSpec, requester,
                                                              ipcPath, fileOffset, compRequest,
                                                              opFlags, localPath, remoteDrive,
                                                              remotePath, file, fileSize, maxSize,
                                                              access_key, version, user, consoleHostname);

            try
            {
               // The get chain starts from fileOffset, which is still 0 in this command, so every
               // pull begins at the start of the remote file.
               FTBase.this.SendAsynchCommand(getCmd);
               info.returnCode = getCmd.ReturnCode();
               cmd.SetReturnCode(info.returnCode);
            }
            catch (com.syrerio.twg.libs.ServiceNodeClosedException sncx)
            {
               info.returnCode = getCmd.ReturnCode();
               cmd.SetReturnCode(info.returnCode);
               return;
            }
            catch(com.syrerio.twg.libs.ServiceNodeException snx)
            {
               info.returnCode = getCmd.ReturnCode();
               cmd.SetReturnCode(info.returnCode);
               return;
            }
            catch (InterruptedException ix)
            {
               info.returnCode = getCmd.ReturnCode();
               cmd.SetReturnCode(info.returnCode);
               return;
            }
         }

      }
   }
}
