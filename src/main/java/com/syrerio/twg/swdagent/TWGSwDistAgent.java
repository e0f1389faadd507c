/*
 * Receives software-distribution commands over a service-node channel and runs one package
 * transfer at a time. The package either arrives as blocks streamed by the server or is copied
 * from a redirector share, and is then handed to an unpacking thread. CommandReceived dispatches
 * by command code. streamInit, streamDist and streamEnd pass data through a small linked list of
 * DataQueue buffers that a streaming thread drains. redirectedInit tests the shares, and
 * redirectedDist hands the copy to a redirector thread. Every result and error goes through
 * updateServerStatus into a bounded status queue, which is sent back when the server's postponed
 * status request is waiting. The agent stores resume data (server, package path, redirector,
 * credentials, block size) in a BagFile so that an interrupted transfer can continue, and it stays
 * bound to the first server address it sees until a finish, an error or a cleanup clears that
 * binding.
 */
package com.syrerio.twg.swdagent;

import com.syrerio.twg.SoftwarePackageEditor.PkgLibs;
import com.syrerio.twg.SoftwarePackageEditor.pkgeditbase.TWGCRC32;
import com.syrerio.twg.libs.BadServiceNodeImplException;
import com.syrerio.twg.libs.BagFile;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeClosedException;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.libs.TWGBadPasswordException;
import com.syrerio.twg.libs.TWGBadUserIDException;
import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.libs.TWGFile;
import com.syrerio.twg.libs.TWGFileException;
import com.syrerio.twg.libs.TWGInteger;
import com.syrerio.twg.libs.TWGStringArray;
import com.syrerio.twg.libs.UserIDSecurity;
import com.syrerio.twg.libs.Vect;
import com.syrerio.twg.log.TWGRas;
import com.syrerio.twg.netipc.DistConfigMgrSubscribeCmd;
import com.syrerio.twg.netipc.TWGSecMgrServiceNode;
import com.syrerio.twg.procman.ProcManCrypt;
import com.syrerio.twg.util.Registry;
import com.syrerio.twg.util.RegistryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A service node registered under the "SoftwareDist" name that also receives package engine status
 * through statusUpdate. The streaming, unpacking and redirector threads call back into it through
 * the public getters and setters. For that reason the abort phase, status time, prereq count,
 * buffer list and status queue are each guarded by their own monitor object.
 */
public class TWGSwDistAgent extends ServiceNode
                 implements PkgEngListener
 {
 
  /**
   * Buffer states of a DataQueue node, compared with == rather than tested as bits.
   * getNextEmptyDataQBuffer moves a node from EMPTY to WRITING. streamDist sets it to FULL once a
   * block is copied in. getNextFullDataQBuffer moves it to READING when it hands the node to the
   * consumer.
   */
  public static final int BUF_EMPTY       = 0x00000001;
  public static final int BUF_FULL        = 0x00000002;
  public static final int BUF_WRITING     = 0x00000004;
  public static final int BUF_READING     = 0x00000008;

  public static final int EXIT_ERROR_REPORTED     = -1;
  public static final int EXIT_ERROR_NOT_REPORTED = -2;

  public static final String SWDAGENT_PATH
   =  "com" + File.separator +
      "tivoli" + File.separator +
      "twg" + File.separator +
      "swdagent" + File.separator;

  /**
   * Static, and reassigned by every constructor call to the install directory plus "bmtemp".
   * _fWorkDir is built from it, and createTempDirectoryIfNeeded passes it to TWGFile for the
   * permission change.
   */
  public static String WORKDIR_PATH = new String();

  /**
   * Default block size in bytes (48 KiB). It sizes every DataQueue buffer, is written to the
   * resume file as the block size and is reported to the server in AgentInfo.
   */
  public static final int OPTIMAL_STREAM_BUFSIZE = 49152;

  private static final String SWDIST_CLIENT_NAME  = "SoftwareDist";
  private static final String SWDIST_REDIR_TEST_FILE  = "Qiviut";
  private static final String SWDIST_STATUS_FILE  = "swdstat.dat";
  private static final String SWDIST_PROP_FILE    = "TWGSwDst.Prp";
  private static final String CONFIG_PROP_FILE    = "swdstcfg.prp";
  private static final String SVCMGR_NAME         = "SvcMgr";

  private static final String SWDIST_AGENT_SECURITY
                                       = "SwDist.Agent.Security";
  private static final String AGENT_TIME_OUT  = "Agent.Time.Out";

  /**
   * Credentials for two cases: redirector entries whose preference values are missing or empty,
   * and server shares tested with no matching client entry. redirectedInit never decrypts a
   * password equal to the default one.
   */
  private static final String DEFAULT_USERID   = "anonymous";
  private static final String DEFAULT_PASSWORD = "kodeord";


  /**
   * Upper bound on pending status entries. Once it is reached, updateServerStatus drops the oldest
   * entry instead of growing the queue.
   */
  private static final int MAX_QUEUE = 5;

  private static final short SWDAGENT_MAJOR_VERSION = 3;
  private static final short SWDAGENT_MINOR_VERSION = 1;

  private static final int INTEGER_TYPE      = 1;
  private static final int UTF8_STRING_TYPE  = 2;

  private static final int TEST_RESOURCE_SKIP    = 0x00000000;
  private static final int TEST_RESOURCE_ACCESS  = 0x00000001;

  /**
   * Internal command codes the agent sends to its own service node with SendAsynchCommand.
   * CommandReceived handles them alongside the server's codes, and the terminator is the only code
   * that makes it return false.
   */
  private static final int SWDIST_AGENT_REBOOT          = 0x0000101f;
  private static final int SWDIST_AGENT_INTERNAL_ABORT  = 0x000010f0;
  private static final int SWDIST_AGENT_UPGRADE         = 0x000010f1;
  private static final int SWDIST_AGENT_TERMINATOR      = 0x000010ff;

  /**
   * Signature handed to BagFile each time the resume status file is opened.
   */
  private static final int SWDSTATUS_FILE_SIG = 0x00011c3c;

  private static final int MAXTAGS = 6;

  /**
   * Record keys in the resume status BagFile. streamInit and redirectedDist write them and
   * streamResume reads them back. DISTRIBUTION_TAG holds 0 for server streaming and 1 for a
   * redirector copy.
   */
  private static final int DISTRIBUTION_TAG   = 0;
  private static final int SERVER_NAME_TAG    = 1;
  private static final int PACKAGE_NAME_TAG   = 2;
  private static final int REDIR_NAME_TAG     = 3;
  private static final int BLOCK_SIZE_TAG     = 4;
  private static final int FILE_INDEX_TAG     = 5;
  private static final int USERID_TAG         = 7;
  private static final int PASSWORD_TAG       = 8;

  /**
   * Status values kept in the status queue. STATUS_NIL marks a slot with nothing to report:
   * updateServerStatus reuses such a slot instead of appending, and statusRequest treats a lone
   * NIL slot as an empty queue.
   */
  private static final int STATUS_NIL               = 0x00000000;
  private static final int STATUS_SERVICE_REQUEST   = 0x00000001;
  private static final int STATUS_IPC_START         = 0x00000002;
  public  static final int STATUS_REBOOT            = 0x00000004;
  public  static final int STATUS_RESTART           = 0x00000008;
  public  static final int STATUS_STREAMED          = 0x00000010;
  public  static final int STATUS_REDIRECTED        = 0x00000020;


  private static final int STATUS_SERVER_STREAMING    = 0x00000000;
  private static final int STATUS_REDIRECTED_STREAMING
                                                      = 0x00000001;

  private static final int STATUS_REDIRECTED_INSTALL  = 0x00000002;

  public  static final int UPGRADE_INSTALL            = 0x88880001;
  public  static final int SERVER_REQUESTED_ABORT     = 0xffff0181;

  private static final int DIRECTOR_RESTART      = 0x00000001;
  private static final int MPM_RESTART           = 0x00000002;
  private static final int MPM_NO_FORCE_REBOOT   = 0x00000004;


  /**
   * Inputs to the inactivity timeout. readTimeOut falls back to SERVER_TIMEOUT, the callback
   * factor from getInfo scales it, FUDGE_FACTOR is subtracted, and PeriodicCallback ends the
   * service after MAX_TIMEOUT_RETRIES expiries in a row.
   */
  private static final int SERVER_TIMEOUT = 120;  // seconds
  private static final int FUDGE_FACTOR = 10;     // seconds
  private static final int MAX_TIMEOUT_RETRIES = 3;

  private ServiceNode _svcNode = null;
  /**
   * Progress marker of the current distribution. It holds either the last server command code
   * (4097 through 4102) or an internal value set during resume: 8193 after the file was recreated,
   * 8194 after checksums were sent, 8196 for a redirector resume, and 8197 when a resume arrives
   * in the run phase or after streamEnd. abortRequest, streamDist and redirectedDist branch on it.
   */
  private int         _iCommandState = 0x00000000;
  /**
   * Total package size sent by the server. The init handlers read it only while it is zero, so a
   * resume keeps the first value until minimalCleanup resets it to 0.
   */
  private long        _lFileSize = 0;
  private int         _iMaxDataBlock = OPTIMAL_STREAM_BUFSIZE;
  private int         _iBlockCount = 0;
  private int         _iPackageType = 0;
  private int         _iPeriodicFactor = 0;
  private int         _iTimeOutInSeconds = 0;  // seconds
  private int         _iTimeOutCount = 0;
  /**
   * Server version numbers read by getInfo when no correlator is stored; other code reads them
   * through the getters.
   */
  private int         _iServerMajorVersion = 0;
  private int         _iServerMinorVersion = 0;
  private int         _iAbortPhase = 0;
  private int         _iAgentStatus = STATUS_SERVICE_REQUEST;
  /**
   * Sequence number for the next status entry when the queue is empty. updateServerStatus sets it
   * to one past the newest entry it delivers.
   */
  private int         _iSaveSequence = 0;
  /**
   * Prereq block count posted through setPrereqBlockCount. streamDist waits on _prereqEvtSem while
   * this is zero and prereq checking is on.
   */
  private int         _iPrereqBlockCount = 0;
  /**
   * Object ID and server UID taken from getInfo's parm 4; distConfigPrefs uses them to pick this
   * agent's preference record.
   */
  private int         _iDistObjectID = 0;
  /**
   * Value returned by streamDist, written through setReturnCode rather than computed in that
   * method.
   */
  private int         _iReturnCode = 0;
  private long        _lDistServerUID = 0;

  /**
   * _bInstallingPackage comes from streamInit's parm 2 or from the package type in redirectedInit.
   * _bPrereqChecking decides whether streamDist blocks until prereq checking has posted a count.
   */
  private boolean     _bInstallingPackage = true;
  private boolean     _bPrereqChecking = true;
  /**
   * Decides whether nodeCleanup deletes the package file. Errors and aborts set it; getInfo clears
   * it at the start of each distribution.
   */
  public  boolean     _bCleanWorkingDir = false;

  private RandomAccessFile  _rafPackageBlk = null;
  private String _strServerAddress = null;
  /**
   * Address of the server whose preference request is in progress. While it is set,
   * getDistPreferences and setDistPreferences refuse any other server with 1, and both clear it on
   * every exit path.
   */
  private String _strServerPrefsReq = null;
  private String _strRedirectedRes = null;
  private String _strPkgBlkName = null;
  private String _strPkgCorrelator = null;
  private File _fWorkDir = null;
  private File _fPackagePath = null;
  private File _fResStatusPath = null;
  private File _fResIndexPath = null;
  private File _fSwDstPrpPath = null;
  /**
   * Head of the singly linked list of transfer buffers. New nodes are pushed at the head, and both
   * getNext scans start from here.
   */
  private DataQueue           _dataQBuf = null;
  /**
   * Pending status entries, oldest first and never more than MAX_QUEUE, guarded by _statusMuxSem.
   * nodeCleanup sets it to null, so callers must install a new vector afterwards.
   */
  private Vect                _vStatusRequestQ = new Vect( MAX_QUEUE );
  /**
   * Redirector connections that passed the test in redirectedInit, or the single one rebuilt by
   * streamResume. redirectedDist picks its connection from this list by server name.
   */
  private Vect                _vNetAccess = null;
  /**
   * Separate monitors keep status, buffers, abort phase, timestamps and prereq count from blocking
   * each other. _prereqEvtSem is also the wait/notify object handed out through getEventSem.
   */
  private Object              _statusMuxSem = new Object();
  private Object              _dataQMuxSem = new Object();
  private Object              _abortMuxSem = new Object();
  private Object              _timeMuxSem = new Object();
  private Object              _prereqMuxSem = new Object();
  private Object              _prereqEvtSem = new Object();

  /**
   * Preferences in effect, loaded by getInfo. redirectedInit, redirectedDist and getInfo's own
   * bandwidth step read it, so getInfo has to run before a redirected distribution.
   */
  private Properties          _prefFile = null;
  private StreamPackageThread _streamPkgThread = null;
  private UnpackPackageThread _unpackPkgThread = null;
  private RedirectedDistThread _redirDistThread = null;
  private TWGSwDistNetConnect    _netConnection = null;
  private TWGSwPackageEngine3_6 _packageEngine = null;
  private Command             _statusCommand = null;
  /**
   * Open resume status file. It is created lazily by streamInit, replaced by redirectedDist and
   * dropped by minimalCleanup or on write errors.
   */
  private BagFile             _bfResStatusObj   = null;
  /**
   * _lStatusTime is stamped when a status request is postponed. _lGetDistPrefsTime records when
   * preferences were last sent, and PeriodicCallback uses it until the first status request
   * arrives.
   */
  private long _lStatusTime = 0;
  private long _lGetDistPrefsTime = 0;

  /**
   * Registers the node under its service name, derives the work directory from the registry and
   * creates it. If the registry cannot be read, the work directory becomes "./bmtemp/" relative to
   * the process's current directory.
   */
  public TWGSwDistAgent( )
          throws ServiceNodeClosedException,
                 ServiceNodeException,
                 BadServiceNodeImplException {

   super( SWDIST_CLIENT_NAME );

   _iAgentStatus = STATUS_SERVICE_REQUEST;
   _svcNode = this;

   // Determine the install directory for the working path
   String strDestDir;
   try{
     strDestDir = Registry.getString("CurrentVersion", "SwPkInst");
   }
   catch (RegistryException rx) {
     TWGRas.error( 262144L,
    "TWGSwDistAgent.TWGSwDistAgent: Error reading registry...using default SwPkInst path...", rx);
     strDestDir = ".";
     strDestDir = strDestDir + File.separator;
   }
   // The registry value is used exactly as read, so it must end with a separator. For example,
   // "/opt/x/" gives "/opt/x/bmtemp/".
   WORKDIR_PATH = strDestDir
                + "bmtemp"
                + File.separator;
   _fWorkDir = new File(WORKDIR_PATH);

   createTempDirectoryIfNeeded(); // Make sure working directory is created

  }

  /**
   * Checks a package path sent by the server. Both paths are canonicalised, so ".." segments and
   * links are resolved before the prefix test. The separator appended to the base stops a sibling
   * such as "/opt/x/bmtemp2/p" from matching "/opt/x/bmtemp". Any IOException counts as outside.
   */
  private boolean isWithinWorkDir( File f )
  {
    try
    {
      String strBase = _fWorkDir.getCanonicalPath();
      if (!strBase.endsWith(File.separator))
        strBase = strBase + File.separator;
      return f.getCanonicalPath().startsWith( strBase );
    }
    catch (IOException iox)
    {
      return false;
    }
  }

  /**
   * Creates the work directory only when it is missing, then limits it to the owner: read, write
   * and execute for the owner, nothing for group or world. An existing directory keeps its current
   * mode, and a failed mode change is only logged.
   */
  private void createTempDirectoryIfNeeded()
  {
    if (null != _fWorkDir)
    {
      if (!_fWorkDir.exists())
      {
        _fWorkDir.mkdirs();
        try
        {
          TWGFile f = new TWGFile( WORKDIR_PATH );
          f.setUserMode( true, true, true );
          f.setGroupMode( false, false, false );
          f.setWorldMode( false, false, false );
          f.flush();
        }
        catch (TWGFileException e)
        {
          TWGRas.error(262144L,
                       "TWGSwDistAgent.TWGSwDistAgent: Error setting the mode for working directory " +
                       WORKDIR_PATH);
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Dispatches one command by code and stores each handler's result as the command's return code.
   * Most handlers report failures through the status queue and return 0. The return value tells
   * the node whether to keep serving, and only the terminator code yields false.
   */
  public boolean CommandReceived( Command cmd ) {

   int iRc = 0;

   switch( (int)cmd.CommandCode() ) {

    case 4097:
     iRc = streamInit( cmd );
     cmd.SetReturnCode( iRc );
    break;

    case 4098:
     iRc = streamDist( cmd );
     cmd.SetReturnCode( iRc );
    break;

    case 4099:
     iRc = streamEnd( cmd );
     cmd.SetReturnCode( iRc );
    break;

    case 4100:
     iRc = streamInit( cmd, true );
     cmd.SetReturnCode( iRc );
    break;

    case 4101:
     iRc = redirectedInit( cmd );
     cmd.SetReturnCode( iRc );
    break;

    case 4102:
     iRc = redirectedDist( cmd );
     cmd.SetReturnCode( iRc );
    break;

    case 4104:
     iRc = statusRequest( cmd );
     cmd.SetReturnCode( iRc );
    break;

    case 4105:
     iRc = getInfo( cmd );
     cmd.SetReturnCode( iRc );
    break;

    // Code 4106 is acknowledged with 0 and does no work.
    case 4106:
     cmd.SetReturnCode( 0L );
    break;

    case 4107:
     iRc = getDistPreferences( cmd );
     cmd.SetReturnCode( iRc );
    break;

    case 4108:
     iRc = setDistPreferences( cmd );
     cmd.SetReturnCode( iRc );
    break;

    case 4109:
     iRc = abortRequest( cmd );
     cmd.SetReturnCode( iRc );
    break;

    case 4110:
     iRc = securityCheck( cmd );
     cmd.SetReturnCode( iRc );
    break;

    case SWDIST_AGENT_REBOOT:
     Thread.yield();
     cmd.SetReturnCode( 0L );
    break;

    case 4128:
     iRc = runPhaseQuery( cmd );
     cmd.SetReturnCode( iRc );
    break;

    case SWDIST_AGENT_INTERNAL_ABORT:
     iRc = internalAbort();
     cmd.SetReturnCode( iRc );
    break;

    case SWDIST_AGENT_UPGRADE:
     iRc = upgradeAgent();
     cmd.SetReturnCode( iRc );
    break;

    // Reached through terminateService. It asks a running streaming thread to stop before
    // replying.
    case SWDIST_AGENT_TERMINATOR:
     if ( _streamPkgThread != null )
      _streamPkgThread.requestStop();
     cmd.SetReturnCode( 0L );
     return false;

    // Unknown codes get return code 1.
    default:
     cmd.SetReturnCode( 1L );
    break;

   }   // end switch

   return true;

  }

  /**
   * Runs at the interval set in getInfo. Idle time is measured from the last postponed status
   * request, or from the last preferences reply if no request has come yet. Outside the abort run
   * phase, the expiry count advances only once the threshold has passed, because of the
   * short-circuit &&. setStatusTime resets the count, so the third expired callback in a row calls
   * terminateService.
   */
  public boolean PeriodicCallback( ) {
		
   long lLastTime = 0;

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.PeriodicCallback" );
   }

   long lCurrentTime = System.currentTimeMillis();
   lLastTime = getStatusTime();

   // no status activity yet, so measure from the last preferences request

   if (lLastTime == 0 )
   {
     // Both times zero leave lLastTime at 0, so the first check measures from the epoch and
     // already counts as expired.
     lLastTime = _lGetDistPrefsTime;
   }

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.PeriodicCallback: time since last activity = " +
                  Long.toString(lCurrentTime - lLastTime) );

   }

   if ( ! (isAbortRunPhase()) ){
    // Example: factor 2 and timeout 120 give 2*120-10 = 230 as the threshold.
    long lTimeOut = ((_iPeriodicFactor * _iTimeOutInSeconds) 
                                              - FUDGE_FACTOR);
    if (((lCurrentTime - lLastTime) >= lTimeOut)
         && (incTimeoutCount() >= MAX_TIMEOUT_RETRIES)) {
	 terminateService();
    }
   }
   return true;
  }

  /**
   * Entry for code 4097; a resume (code 4100) passes true instead.
   */
  public int streamInit( Command cmd ) {
    return streamInit( cmd, false );
  }

  /**
   * Sets up a streamed transfer, either new or resumed. It binds the server and opens the resume
   * status file. It then resolves the package file inside the work directory and either records
   * resume data (new) or checks it (resume). Finally it builds three DataQueue buffers, the
   * streaming thread and a package engine. Failures are sent to the server through
   * updateServerStatus, and the method still returns 0.
   */
  public int streamInit( Command cmd, boolean bResume ) {

   int iError = 0;
   // Three buffers let streamDist fill one while the streaming thread drains another.
   int iBufCount = 3;

   // Stream package from server

   if ( TWGRas.isTraceSW_DIST ) {

    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.streamInit" );

   }

   // A resume on an idle agent (state 0) skips this block and is handled as a normal setup.
   if ( bResume && (_iCommandState != 0) ) {    // resume package - stream package from server

    // During the run phase the server is answered with 8197 and nothing is reopened.
    if ( isAbortRunPhase() ) {

     _iCommandState = 8197;

     byte[] tmp = new byte[4];

     IntelByteBuffer.WriteLONG( tmp, _iCommandState, 0 );
     cmd.AddOutputParm( tmp );

     return 0;

    }

    switch( _iCommandState ) {

     // After streamEnd the package is already complete, so a resume also gets 8197.
     case 4099:

      _iCommandState = 8197;

      byte[] tmp = new byte[4];

      IntelByteBuffer.WriteLONG( tmp, _iCommandState, 0 );
      cmd.AddOutputParm( tmp );

      return 0;

     default:
      break;

    }

   }

   // Parm 0 is the package block name and parm 1 the total size.
   _strPkgBlkName = IntelByteBuffer.ReadUTF8( cmd.InputParm(0), 0 );

   if (_lFileSize == 0) {
    _lFileSize = IntelByteBuffer.ReadLONG( cmd.InputParm(1), 0 );
   }
   // The agent serves one server at a time. A different server gets -65280 together with the name
   // of the server in charge.
   if ( ( _strServerAddress != null ) 
              && (_strServerAddress.compareTo(cmd.DestinationAddress()) != 0 ) ) {

    updateServerStatus( -65280, _strServerAddress, null );
  
    return 0;

   }
   else {

    if ( _strServerAddress == null ) {
     _strServerAddress = new String( cmd.DestinationAddress() );
    }

   }

   // The resume status file lives in the temp data directory and is opened once. If opening fails,
   // the path is dropped so the next init tries again.
   if ( _fResStatusPath == null ) {

    _fResStatusPath = new File( TWGEnvironment.getTempDataDirectory(),
                                SWDIST_STATUS_FILE );

   }

   if ( _bfResStatusObj == null ) {

    try {

     _bfResStatusObj = new BagFile( _fResStatusPath.getAbsolutePath(),
                                    0,
                                    SWDSTATUS_FILE_SIG );

    }
    catch( IOException iox ) {

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.streamInit: Software dist status file was not opened because ",
                   iox );

     updateServerStatus( -65211, null, null );

     _fResStatusPath = null;

     return 0;

    }

   }

   // From here on the state is the command code, 4097 or 4100.
   _iCommandState = (int)cmd.CommandCode();

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.streamInit: Processing package " +
                  _strPkgBlkName +
                  " of size " +
                  Long.toString(_lFileSize) +
                  " from server " +
                  _strServerAddress +
                  " on client " +
                  cmd.ReturnAddress() );
   }

   // The path is resolved once per distribution. A name that escapes the work directory is refused
   // with -65278 and leaves the path unset.
   if ( _fPackagePath == null ) {

    _fPackagePath = new File( _fWorkDir, _strPkgBlkName );

    if ( ! isWithinWorkDir( _fPackagePath ) ) {

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.streamInit: rejecting package block " +
                   _strPkgBlkName +
                   " because it is outside of the working directory." );

     _fPackagePath = null;

     updateServerStatus( -65278, _strPkgBlkName, null );

     return 0;

    }

   }

   // For a new transfer, parm 2 equal to 1 means installing; any other value means not installing.
   if ( _iCommandState == 4097 ) {

    int iTemp = IntelByteBuffer.ReadLONG( cmd.InputParm(2), 0 );

    if ( iTemp == 1 )
     _bInstallingPackage = true;
    else
     _bInstallingPackage = false;

    // update resume status file
  
    try {

     // Resume data for a streamed transfer: DISTRIBUTION_TAG 0, the server, the absolute package
     // path and the block size. The redirector and credential records are removed so that a later
     // resume cannot take the redirector path. One 4-byte array serves both numeric records.
     byte[] tmp = new byte[4];

     IntelByteBuffer.WriteLONG( tmp, 0, 0 );
     _bfResStatusObj.InsertRecord( DISTRIBUTION_TAG,
                                   tmp,
                                   tmp.length );

     byte[] server = _strServerAddress.getBytes( "UTF8" );

     _bfResStatusObj.InsertRecord( SERVER_NAME_TAG,
                                   server,
                                   server.length );

     byte[] path = _fPackagePath.getAbsolutePath().getBytes( "UTF8" );

     _bfResStatusObj.InsertRecord( PACKAGE_NAME_TAG,
                                   path,
                                   path.length );

     _bfResStatusObj.DeleteRecord( REDIR_NAME_TAG );

     IntelByteBuffer.WriteLONG( tmp, _iMaxDataBlock, 0 );
     _bfResStatusObj.InsertRecord( BLOCK_SIZE_TAG,
                                   tmp,
                                   tmp.length );
  
     _bfResStatusObj.DeleteRecord( USERID_TAG );
     _bfResStatusObj.DeleteRecord( PASSWORD_TAG );

    }
    catch( IOException iox ) {

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.streamInit: Software dist status file was not updated because ",
                   iox );

     _fResStatusPath = null;
     _bfResStatusObj = null;

     return 0;

    }

    // A file left by an earlier run is deleted so that the new stream starts from an empty file.
    if ( _fPackagePath.exists() ) {

     _fPackagePath.delete();

    }

   }

   // The file is opened once and kept for the whole distribution; other code reaches it through
   // getFileObject.
   if ( _rafPackageBlk == null ) { // open the package block

    createTempDirectoryIfNeeded(); // Make sure working directory is created
    
    try {

     _rafPackageBlk = new RandomAccessFile( _fPackagePath, "rw" );

    }
    catch( IOException iox ) {

     // On a new transfer, a failed open is reported as -65272. On a resume the file is deleted and
     // recreated, and 8193 is returned so the server restarts from the first block.
     if ( cmd.CommandCode() == 4097L ) {

      TWGRas.error( 262144L,
                    "TWGSwDistAgent.streamInit: Unable to create package " +
                    _fPackagePath.getAbsolutePath() +
                    " due to error ",
                    iox );

      updateServerStatus( -65272, _fPackagePath.getAbsolutePath(), null );

      _fPackagePath = null;
      _rafPackageBlk = null;

      return 0;

     }
     else {   // an attempt at resuming package install failed.
              // try to recreate the package.

      TWGRas.error( 262144L,
                    "TWGSwDistAgent.streamInit: Unable to open package " +
                    _fPackagePath.getAbsolutePath() +
                    " due to error ",
                    iox );

      _fPackagePath.delete();

      try {

       _rafPackageBlk = new RandomAccessFile( _fPackagePath, "rw" );

      } 
      catch( IOException iox2 ) {

       TWGRas.error( 262144L,
                     "TWGSwDistAgent.streamInit: Unable to create package " +
                     _fPackagePath.getAbsolutePath() +
                     " due to error ",
                     iox2 );

       updateServerStatus( -65272, _fPackagePath.getAbsolutePath(), null );
       if (null != _fWorkDir) 
         _fWorkDir.delete();

       _fPackagePath = null;
       _rafPackageBlk = null;

       return 0;

      }

      if ( TWGRas.isTraceSW_DIST ) {
       TWGRas.debug( 262144L,
                     "TWGSwDistAgent.streamInit: Created package file: " +
                     _fPackagePath.getAbsolutePath() );
      }

      _iCommandState = 8193;

      byte[] tmp = new byte[4];

      IntelByteBuffer.WriteLONG( tmp, _iCommandState, 0 );
      cmd.AddOutputParm( tmp );

     }

    }

    // Owner read and write only. Failure to set the mode is only logged.
    try {
		TWGFile f = new TWGFile( _fPackagePath.getPath() );
		f.setUserMode( true, true, false );
		f.setGroupMode( false, false, false );
		f.setWorldMode( false, false, false );
		f.flush();
	   }
	catch (TWGFileException e) {
		TWGRas.debug(262144L,"Non-fatal error: Cannot set block file permissions");
	}


    if ( ( cmd.CommandCode() == 4097L )
           || ( _iCommandState == 8193 ) ) {

     if ( TWGRas.isTraceSW_DIST ) {
      TWGRas.debug( 262144L,
                    "TWGSwDistAgent.streamInit: Created package file: " +
                    _fPackagePath.getAbsolutePath() );
     }

    }
    else {

     if ( TWGRas.isTraceSW_DIST ) {
      TWGRas.debug( 262144L,
                    "TWGSwDistAgent.streamInit: Opened package file: " +
                    _fPackagePath.getAbsolutePath() );
     }

    }

   }

   // On a resume where the file survived, streamResume decides the next step. If it returns false,
   // this command ends here without creating buffers or a thread.
   if ( ( bResume ) && ( _iCommandState != 8193 ) ) {   // stream resume

    if ( ! streamResume( cmd ) ) {

     return 0;

    }

   }

   // Buffers left from an earlier setup are dropped before new ones are built.
   if ( _dataQBuf != null ) {

    dataQueueCleanup();

   }

   DataQueue qBuf;

   // Each new buffer is pushed at the head of the list. A buffer without a byte array stops the
   // loop with -65277 after the buffers built so far are released.
   for( int i=0; i<iBufCount; i++ ) {  // create buffers

    qBuf = new DataQueue( _iMaxDataBlock );

    if ( qBuf != null ) {

     if ( qBuf.getBytes() != null ) {
 
      if ( _dataQBuf != null ) {
 
       qBuf.next = _dataQBuf;
       _dataQBuf = qBuf;
 
      }
      else {
 
       _dataQBuf = qBuf;
 
      }

     }
     else {

      TWGRas.error( 262144L,
                    "TWGSwDistAgent.streamInit: Buffer creation failed!" );

      dataQueueCleanup();
      
      iError = -65277;

      break;

     }
  
    }
    else {

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.streamInit: Buffer creation failed!" );
 
     dataQueueCleanup();
 
     iError = -65277;
  
     break;

    }

   }

   if ( iError != 0 ) {

    updateServerStatus( iError, null, null );

    return 0;

   }
   else {

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.streamInit: Data buffers created" );
    }

   }

   // The streaming thread is created once per distribution but is started by streamDist only when
   // the first block arrives.
   if ( _streamPkgThread == null ) {

    _streamPkgThread = new StreamPackageThread( this );

    if ( _streamPkgThread != null ) {

     _streamPkgThread.setName( "Streaming" );

     if ( TWGRas.isTraceSW_DIST ) {
      TWGRas.debug( 262144L,
                    "TWGSwDistAgent.streamInit: Streaming thread created" );

     }

    }
    else{

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.streamInit: Streaming thread NOT created" );

     updateServerStatus( -65276, null, null );

     return 0;

    }

   }

   // Each init creates a new package engine, and the agent registers as its status listener.
   _packageEngine = new TWGSwPackageEngine3_6( this,_fPackagePath.getAbsolutePath(), _lFileSize );
   _packageEngine.addStatusListener(this);

   // Queues status code 1 before returning 0.
   updateServerStatus( STATUS_SERVICE_REQUEST, null, null );

   if ( TWGRas.isTraceSW_DIST ) {

    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.streamInit" );

   }

   return 0;

  }

  /**
   * Accepts one block: parm 0 is the package name, parm 1 the file offset, parm 2 the data. After
   * checking the server and name, it starts the streaming thread on the first block, copies the
   * data into an empty buffer for that thread, and may wait for prereq checking. Its result comes
   * from _iReturnCode.
   */
  public int streamDist( Command cmd ) {

   // Stream package from server

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.streamDist" );
   }

   String distPkgName = IntelByteBuffer.ReadUTF8( cmd.InputParm(0), 0 );
   long ulOffset = IntelByteBuffer.ReadLONG( cmd.InputParm(1), 0 );
   byte[] fileData = cmd.InputParm(2);

   // An empty block is refused with -65150.
   if ( fileData.length == 0 ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.streamDist: file data buffer is empty!" );

    updateServerStatus( -65150, null, null );

    return 0;

   }

   if ( _strServerAddress == null && _bCleanWorkingDir)
     return 0;

   // A block from a different server is refused with -65279; one for a different package is
   // refused with -65278.
   if ( _strServerAddress.compareTo(cmd.DestinationAddress()) != 0 ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.streamDist: rejecting server " +
                  cmd.DestinationAddress() +
                  " because " +
                  _strServerAddress +
                  " was expected." );

    updateServerStatus( -65279,
                        cmd.DestinationAddress(),
                        null );

    return 0;

   }

   if ( _strPkgBlkName.compareTo(distPkgName) != 0 ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.streamDist: rejecting package block " +
                  distPkgName +
                  " because " +
                  _strPkgBlkName +
                  " was expected." );

    updateServerStatus( -65278,
                        distPkgName,
                        null );
  
    return 0;

   }

   // Offset 0 starts or restarts the file. In state 8194 the server is resending from the
   // beginning after a checksum resume, so the partial file is deleted and recreated before any
   // writing.
   if ( ulOffset == 0 ) {

    switch( _iCommandState ) {

     case 8194:

      _fPackagePath.delete();

      try {

       _rafPackageBlk = new RandomAccessFile( _fPackagePath, "rw" );

      }
      catch( IOException iox ) {

       TWGRas.error( 262144L,
                     "TWGSwDistAgent.streamInit: Unable to create package " +
                     _fPackagePath.getAbsolutePath() +
                     " due to error ",
                     iox );

       updateServerStatus( -65272, _fPackagePath.getAbsolutePath(), null );

       _fPackagePath = null;
       _rafPackageBlk = null;

       return 0;

      }

		try {
			TWGFile f = new TWGFile( _fPackagePath.getPath() );
			f.setUserMode( true, true, false );
			f.setGroupMode( false, false, false );
			f.setWorldMode( false, false, false );
			f.flush();
		} catch (TWGFileException e) {
			TWGRas.debug(262144L,"Non-fatal error: Cannot set block file permissions");
		}

      _bPrereqChecking = false;

      _iCommandState = 4098;

     break;

     default:
      break;

    }

    // At offset 0, prereq checking is switched on when installing. Otherwise the flag keeps its
    // value, which the 8194 branch has just set to false.
    if (_bInstallingPackage ) {
    	_bPrereqChecking = true;
    }

    _iCommandState = 4098;

   }

   // Offset 0 has just set the state to 4098. The 8194 test therefore applies to a resumed stream
   // whose first block has a non-zero offset.
   if ( ( ulOffset == 0 )
          || ( _iCommandState == 8194 ) ) {

    _streamPkgThread.start();

    if ( _streamPkgThread.isAlive() ) {

     if ( TWGRas.isTraceSW_DIST ) {
      TWGRas.debug( 262144L,
                    "TWGSwDistAgent.streamDist: Streaming thread started" );

     }

    }
    else{

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.streamDist: Streaming thread start failed!" );

     updateServerStatus( -65275, null, null );

     return 0;

    }

    _iCommandState = 4098;

   }

   // Counts blocks for the trace in streamEnd, which resets the count.
   _iBlockCount++;

   DataQueue emptyQBuf = null;

   // Polls every 5 ms until the streaming thread frees a buffer. setBytes copies the data, so the
   // command's array is not kept.
   while( true ) {

    emptyQBuf = getNextEmptyDataQBuffer();

    if ( emptyQBuf != null ) {

     emptyQBuf.setBytes( fileData );
     emptyQBuf.setFileOffset( ulOffset );
     emptyQBuf.setStatus( BUF_FULL );

     break;

    }

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.streamDist: Waiting for empty data buffer!!!" );
    }

    try {
     Thread.sleep( 5 );
    }
    catch( InterruptedException ie ) {
    }

   }   // end while

  // While prereq checking is on and no prereq count has been posted, the command thread waits on
  // _prereqEvtSem with no timeout until another thread notifies it.
  if(_bPrereqChecking && (getPrereqBlockCount() == 0)){

	if ( TWGRas.isTraceSW_DIST ) {   
		TWGRas.debug( 262144L,"TWGSwDistAgent.streamDist: Waiting for"+
		" prereq checking to finish!" );
	}
  
	synchronized(_prereqEvtSem){
		try{
			_prereqEvtSem.wait();
		}
		catch(InterruptedException ie){
		}
	}      
  }

   if ( TWGRas.isTraceSW_DIST ) {
         TWGRas.exit( 262144L,
                      "TWGSwDistAgent.streamDist: RC is " + Integer.toHexString(_iReturnCode) );
   }

   // Value posted through setReturnCode, 0 unless another thread has changed it.
   return _iReturnCode;

  }   // end streamDist

  /**
   * Ends a streamed transfer. After the same server and name checks as streamDist, it sets state
   * 4099, drops the buffers and the streaming thread reference, and starts the unpacking thread.
   * From this state, abortRequest asks the package engine whether an abort is still possible.
   */
  public int streamEnd( Command cmd ) {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.streamEnd" );
   }

   String distPkgName = IntelByteBuffer.ReadUTF8( cmd.InputParm(0), 0 );

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.streamEnd: Total blocks processed: " +
                  Integer.toString(_iBlockCount) );
   }

   if( _strServerAddress.compareTo(cmd.DestinationAddress()) != 0 ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.streamEnd: rejecting server " +
                  cmd.DestinationAddress() +
                  " because " +
                  _strServerAddress +
                  " was expected." );

    updateServerStatus( -65279,
                        cmd.DestinationAddress(),
                        null );

    return 0;

   }

   if ( _strPkgBlkName.compareTo(distPkgName) != 0 ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.streamEnd: rejecting package block " +
                  distPkgName +
                  " because " +
                  _strPkgBlkName +
                  " was expected." );

    updateServerStatus( -65278,
                        distPkgName,
                        null );
  
    return 0;

   }

   _iCommandState = 4099;
   _iBlockCount = 0;

   dataQueueCleanup();

   if ( _streamPkgThread != null ) {

    _streamPkgThread = null;

   }

   // The unpacking thread starts here and the method returns without waiting for it.
   _unpackPkgThread = new UnpackPackageThread( this );

   if ( _unpackPkgThread != null ) {

    _unpackPkgThread.setName( "UnpackAndExecute" );

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.streamEnd: Unpacking thread created" );
    }

    _unpackPkgThread.start();

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.exit( 262144L,
                  "TWGSwDistAgent.streamEnd" );
    }

   }
   else{

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.streamEnd: Unpacking thread NOT created" );

    updateServerStatus( -65274, null, null );

    return 0;

   }

   return 0;

  }   // end streamEnd

  /**
   * Decides how to resume when the package file still exists. A status file with no prior data
   * lets streamInit continue as a new stream. A missing DISTRIBUTION_TAG, or a value other than 1,
   * leads to streamResume2 for a checksum-based restart. A value of 1 rebuilds the redirector
   * state and answers 8196 with the share. The method returns true only when streamInit should go
   * on to build buffers.
   */
  public boolean streamResume( Command cmd ) {

   int ulLastKnownBlkSz = 0;
   String strLastKnownServer = null;
   String strLastKnownPkgPath = null;
   String strLastKnownRedir = null;
   String strLastKnownUserID = null;
   String strLastKnownPassword = null;
   String tmpRedir = null;
   byte[] tmp;

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.streamResume" );
   }

   // A freshly created status file means no resume data survived. The file is removed and -65210
   // reported, yet true lets setup continue as a new stream.
   if ( _bfResStatusObj.IsNewFile() ) {

    _bfResStatusObj = null;   // corrupt status file

    _fResStatusPath.delete();

    _fResStatusPath = null;

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.streamResume: Software dist status is in an unknown state!" );

    updateServerStatus( -65210, null, null );

    return true;

   }

   boolean bExists;

   try{
    bExists = _bfResStatusObj.RecordExists( DISTRIBUTION_TAG ); 
   }
   catch( IOException iox ) {

    bExists = false;

   }

   if ( ! bExists ) {   // default to streaming from server

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.streamResume: Streaming from the server." );
    }

    return streamResume2( cmd );

   }

   tmp = new byte[4];

   try{
    _bfResStatusObj.ReadRecord( DISTRIBUTION_TAG, tmp, tmp.length ); 
   }
   catch( IOException iox ) {
   }

   // The value 1 is written by redirectedDist.
   if ( IntelByteBuffer.ReadLONG(tmp, 0) == 1 ) {

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.streamResume: Attempting to resume streaming from redirector." );
    }

    // The index path is built from the package name up to its last dot and placed in the temp data
    // directory.
    String tmpStr = _strPkgBlkName.substring( 0, _strPkgBlkName.lastIndexOf('.') );
    tmpStr.concat( "ndx" );

    _fResIndexPath = new File( TWGEnvironment.getTempDataDirectory(), tmpStr );

    try {

     strLastKnownServer = new String( _bfResStatusObj.ReadRecord( SERVER_NAME_TAG ),
                                      "UTF8" ); 

    }
    catch( UnsupportedEncodingException uex ) {
    }
    catch( IOException iox ) {
    }

    if ( strLastKnownServer != null ) {

     if ( TWGRas.isTraceSW_DIST ) {
      TWGRas.debug( 262144L,
                    "TWGSwDistAgent.streamResume: Last known server address was " +
                    strLastKnownServer );
     }

     // The resuming server must match the recorded one; otherwise the result is -65279 and false.
     if ( _strServerAddress.compareTo(strLastKnownServer) != 0 ) {

      TWGRas.error( 262144L,
                    "TWGSwDistAgent.streamResume: Server " +
                    _strServerAddress +
                    " rejected - expected server " +
                    strLastKnownServer );

      updateServerStatus( -65279,
                          _strServerAddress,
                          null );

      return false;

     }

    }

    try {

     strLastKnownPkgPath = new String( _bfResStatusObj.ReadRecord( PACKAGE_NAME_TAG ),
                                       "UTF8" ); 

    }
    catch( UnsupportedEncodingException uex ) {
    }
    catch( IOException iox ) {
    }

    if ( strLastKnownPkgPath != null ) {

     if ( TWGRas.isTraceSW_DIST ) {
      TWGRas.debug( 262144L,
                    "TWGSwDistAgent.streamResume: Last known package was " +
                    strLastKnownPkgPath );
     }

     // Likewise, the recorded absolute package path must match; otherwise the result is -65278.
     if ( _fPackagePath.getAbsolutePath().compareTo(strLastKnownPkgPath) != 0 ) {

      TWGRas.error( 262144L,
                    "TWGSwDistAgent.streamResume: Package " +
                    _fPackagePath.getAbsolutePath() +
                    " rejected - expected package " +
                    strLastKnownPkgPath );

      updateServerStatus( -65278,
                          _fPackagePath.getAbsolutePath(),
                          null );

      return false;

     }

    }

    try {

     // The redirector, user ID and password records are optional. An IOException while reading
     // them is only traced, and the values stay null.
     if ( _bfResStatusObj.RecordExists( REDIR_NAME_TAG ) ) {    // it can be OK for this to not exist

     strLastKnownRedir = new String( _bfResStatusObj.ReadRecord( REDIR_NAME_TAG ),
                                       "UTF8"); 

      if ( TWGRas.isTraceSW_DIST ) {
       if ( strLastKnownRedir != null ) {
        TWGRas.debug( 262144L,
                      "TWGSwDistAgent.streamResume: Last known redirector path was " +
                      strLastKnownRedir );
       }
       else {
        TWGRas.debug( 262144L,
                      "TWGSwDistAgent.streamResume: Last known redirector path was null" );
       }
      }

     }
     else {
      if ( TWGRas.isTraceSW_DIST ) {
        TWGRas.debug( 262144L,
                      "TWGSwDistAgent.streamResume: REDIR_NAME_TAG does not exist" );
      }
     }

     if ( _bfResStatusObj.RecordExists( USERID_TAG ) ) {        // it can be OK for this to not exist

     strLastKnownUserID = new String( _bfResStatusObj.ReadRecord(USERID_TAG)); 

      if ( TWGRas.isTraceSW_DIST ) {
       if ( strLastKnownUserID != null ) {
        TWGRas.debug( 262144L,
                      "TWGSwDistAgent.streamResume: Last known user id was " +
                      strLastKnownUserID );
       }
       else {
        TWGRas.debug( 262144L,
                      "TWGSwDistAgent.streamResume: Last known user id was null" );
       }
      }

     }
     else {
      if ( TWGRas.isTraceSW_DIST ) {
        TWGRas.debug( 262144L,
                      "TWGSwDistAgent.streamResume: USERID_TAG does not exist" );
      }
     }

     if ( _bfResStatusObj.RecordExists(PASSWORD_TAG) ) {        // it can be OK for this to not exist

     // redirectedDist stored the password encrypted; it is decrypted here into memory only.
     strLastKnownPassword = new String( ProcManCrypt.decrypt( _bfResStatusObj.ReadRecord(PASSWORD_TAG) ) ); 

      if ( TWGRas.isTraceSW_DIST ) {
       if ( strLastKnownPassword != null ) {
        TWGRas.debug( 262144L,
                      "TWGSwDistAgent.streamResume: Last known password was *******" );
       }
       else {
        TWGRas.debug( 262144L,
                     "TWGSwDistAgent.streamResume: Last known password was null" );
       }
      }

     }
     else {
      if ( TWGRas.isTraceSW_DIST ) {
        TWGRas.debug( 262144L,
                      "TWGSwDistAgent.streamResume: PASSWORD_TAG does not exist" );
      }
     }

    }
    catch( IOException ioexc ) {
      if ( TWGRas.isTraceSW_DIST ) {
        TWGRas.debug( 262144L,
                      "TWGSwDistAgent.streamResume: IOException while getting redirector tags" );
      }
    }

    try {
     bExists = _bfResStatusObj.RecordExists( BLOCK_SIZE_TAG );
    }
    catch( IOException iox ) {
     bExists = false;
    }

    // The recorded block size is only traced.
    if ( bExists ) {

     try {
      _bfResStatusObj.ReadRecord( BLOCK_SIZE_TAG, tmp, tmp.length );
     }
     catch( IOException iox ) {
     }

     ulLastKnownBlkSz = IntelByteBuffer.ReadLONG( tmp, 0 );

     if ( TWGRas.isTraceSW_DIST ) {
      TWGRas.debug( 262144L,
                    "TWGSwDistAgent.streamResume: Last known block size " +
                    Integer.toString(ulLastKnownBlkSz) );
     }

    }

    // The reply carries 8196 followed by the redirector path trimmed at its last backslash.
    _iCommandState = 8196;   // send to client

    IntelByteBuffer.WriteLONG( tmp, _iCommandState, 0 );
    cmd.AddOutputParm( tmp );

    try {
      // Example: a recorded "\\host\share\pkg" becomes "\\host\share". A path with no backslash
      // gives -1, substring throws, and the whole path is used.
      tmpRedir = strLastKnownRedir.substring(0, strLastKnownRedir.lastIndexOf( 0x0005c ) ); 
    }
    catch(StringIndexOutOfBoundsException siobe) {
      if ( TWGRas.isTraceSW_DIST ) {
        TWGRas.debug( 262144L,
                      "TWGSwDistAgent.streamResume: StringIndexOutOfBoundsException while setting last known redirector" );
      }
      tmpRedir = strLastKnownRedir;
    }
    catch(Exception exc) {
      if ( TWGRas.isTraceSW_DIST ) {
        TWGRas.debug( 262144L,
                      "TWGSwDistAgent.streamResume: Exception while setting last known redirector" );
      }
      tmpRedir = strLastKnownRedir;
    }

	byte [] lastKnownRedir = new byte[IntelByteBuffer.GetUTF8Length(tmpRedir)];

	IntelByteBuffer.WriteUTF8(lastKnownRedir, tmpRedir, 0);

	cmd.AddOutputParm( lastKnownRedir );
   

    // A connection built with the recorded credentials is added so that redirectedDist can find
    // this server by name.
    if ( _vNetAccess == null ) {

     _vNetAccess = new Vect();

    }

    TWGSwDistNetConnect netShare = new TWGSwDistNetConnect( strLastKnownRedir,     // share
                                                      strLastKnownUserID,          // userid
                                                      strLastKnownPassword,        // password
                                                      0 );

    if ( netShare != null ) {

     _vNetAccess.addElement( netShare );

    }

   }
   else {   // default to streaming from server

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.streamResume: Streaming from the server." );
    }

    return streamResume2( cmd );

   }

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.streamResume" );
   }

   // Returns false so that streamInit stops before creating stream buffers. The transfer continues
   // through redirectedDist, which treats state 8196 as its resume flag.
   return false;

  }

  /**
   * Offers the server a checksum-based resume of a streamed file. Parm 2 is the block size, which
   * is recorded in the status file. If the checksums cannot be computed, the file is recreated and
   * 8193 returned so the server restarts. Otherwise 8194 is returned with a seek offset and the
   * two CRCs for the server to compare. The result is false only when the record or the file
   * cannot be written.
   */
  public boolean streamResume2( Command cmd ) {

   long lFileLen;
   long lSeekLen;
   int[] iCkSum;    // CRC and partial CRC
   int iCkSumAll = 0;
   int iCkSumPart = 0;
   byte[] tmp;

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.streamResume2" );
   }

   int iDataBlock = IntelByteBuffer.ReadLONG( cmd.InputParm(2), 0 );

   tmp = new byte[4];

   IntelByteBuffer.WriteLONG( tmp, iDataBlock, 0 );

   try {
    _bfResStatusObj.InsertRecord( BLOCK_SIZE_TAG, tmp, tmp.length );
   }
   catch( IOException iox ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.streamResume2: Resume status record update failed - Error was ",
                  iox );

    return false;

   }

   lFileLen = _fPackagePath.length();

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.streamResume2: Data block size for checksum is " +
                  Integer.toString(iDataBlock) );

    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.streamResume2: File length is " +
                  Long.toString(lFileLen) );
   }

   try {

    // Element 1 is used as the CRC of the whole file and element 0 as the partial CRC, matching
    // the trace labels below.
    iCkSum = TWGCRC32.getPartialFileCRC32( _fPackagePath.getAbsolutePath(),
                                           lFileLen - 1,
                                           iDataBlock );
    iCkSumAll = iCkSum[1];
    iCkSumPart = iCkSum[0];

   }
   catch( IOException iox ) {

    iCkSumAll = -1;   // force the "create package"

   }

   // A value of -1 in either CRC counts as failure.
   if ( ( iCkSumAll == -1 ) || ( iCkSumPart == -1 ) ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.streamResume2: Checksum failed!" );

    _fPackagePath.delete();

    try {

     _rafPackageBlk = new RandomAccessFile( _fPackagePath, "rw" );

    }
    catch( IOException iox2 ) {

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.streamResume2: Unable to create package " +
                   _fPackagePath.getAbsolutePath() +
                   " due to error ",
                   iox2 );
                             
     updateServerStatus( -65272, _fPackagePath.getAbsolutePath(), null );

     _fPackagePath = null;

     return false;

    }

		try {
			TWGFile f = new TWGFile( _fPackagePath.getPath() );
			f.setUserMode( true, true, false );
			f.setGroupMode( false, false, false );
			f.setWorldMode( false, false, false );
			f.flush();
		} catch (TWGFileException e) {
			TWGRas.debug(262144L,"Non-fatal error: Cannot set block file permissions");
		}

    _iCommandState = 8193;

    tmp = new byte[4];

    IntelByteBuffer.WriteLONG( tmp, _iCommandState, 0 );
    cmd.AddOutputParm( tmp );

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.streamResume2: Created package file " +
                   _fPackagePath.getAbsolutePath() );
    }

   }
   else {

    _iCommandState = 8194;

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.streamResume2: CRC all is " +
                   Integer.toHexString(iCkSumAll) +
                   " CRC all less block size (" +
                   Integer.toString(iDataBlock).trim() +
                   ") is " +
                   Integer.toHexString(iCkSumPart) );
    }

    tmp = new byte[4];

    IntelByteBuffer.WriteLONG( tmp, _iCommandState, 0 );
    cmd.AddOutputParm( tmp );

    // Example: a 100000-byte file gives a seek value of 99999, which is sent as a 32-bit value.
    lSeekLen = lFileLen - 1;

    IntelByteBuffer.WriteLONG( tmp, (int)lSeekLen, 0 );
    cmd.AddOutputParm( tmp );

    IntelByteBuffer.WriteLONG( tmp, iCkSumAll, 0 );
    cmd.AddOutputParm( tmp );

    IntelByteBuffer.WriteLONG( tmp, iCkSumPart, 0 );
    cmd.AddOutputParm( tmp );

   }

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.streamResume2" );
   }

   return true;

  }

  /**
   * Decides whether a distribution can come from a redirector share. Parm 0 holds the server share
   * count, parm 1 the server share list, parm 2 the package type and parm 3 the size. The reply is
   * one of three: 0 plus 12291 to make the server stream instead, 0 plus 12292 when no share
   * matches, or the per-share test results. Setup errors go to the status queue.
   */
  public int redirectedInit( Command cmd ) {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.redirectedInit" );
   }

   int iRc = 0;

   Vect vClientRdrs = null;
   Vect vResourceAccess = null;
   TWGStringArray straServerPrefs = null;
   TWGSwDistNetConnect netConnect = null;

   if ( ( _strServerAddress != null )
          && (_strServerAddress.compareTo(cmd.DestinationAddress()) != 0 ) ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.redirectedInit: Client already in use by server " +
                  _strServerAddress );

    updateServerStatus( -65280,
                        _strServerAddress,
                        null );

    return 0;

   }
   else {

    if ( _strServerAddress == null ) {

     _strServerAddress = new String( cmd.DestinationAddress() );

    }

   }

   int iServerRdrCnt = IntelByteBuffer.ReadLONG( cmd.InputParm(0), 0 );

   straServerPrefs = new TWGStringArray();

   straServerPrefs.readDataValue( cmd.InputParm(1), 0 );

   _iPackageType = IntelByteBuffer.ReadLONG( cmd.InputParm(2), 0 );

   // Package types 5 and 6 count as not installing.
   if ( ( _iPackageType == 5 ) ||
        ( _iPackageType == 6 ) ) {

    _bInstallingPackage = false;

   }

   _strPkgBlkName = IntelByteBuffer.ReadUTF8( cmd.InputParm(0), 0 );

   if (_lFileSize == 0) {
     _lFileSize = IntelByteBuffer.ReadLONG( cmd.InputParm(3), 0 );
   }

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.redirectedInit: Initialization request for server " +
                  _strServerAddress +
                  " on client " +
                  cmd.ReturnAddress() );

   }

   _iCommandState = (int)cmd.CommandCode();

   // A non-zero "Always.Use.Streaming" preference refuses redirection with info code 12291.
   if (getBoolValue(_prefFile, "Always.Use.Streaming")) {

    if ( TWGRas.isTraceSW_DIST ) {   

     TWGRas.debug( 262144L, "TWGSwDistAgent.redirectedInit: Streaming only client!" );

    }

    byte[] tmp;

    tmp = new byte[4];

    IntelByteBuffer.WriteLONG( tmp, 0, 0 );
    cmd.AddOutputParm( tmp );

    IntelByteBuffer.WriteLONG( tmp, 12291, 0 );  // info
    cmd.AddOutputParm( tmp );

    return 0;

   }

   // -1 means the count is missing or not an integer; it is reported as -65213.
   int iClientRdrCnt = getIntValue(_prefFile, "RedirectorCount");

   if ( iClientRdrCnt == -1 ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.redirectedInit: Distribution preferences are hosed!" );

    updateServerStatus( -65213, null, null );

    return 0;

   }

   if ( iClientRdrCnt == 0 ) {

    if ( TWGRas.isTraceSW_DIST ) {

     TWGRas.debug( 262144L, "TWGSwDistAgent.redirectedInit: No client redirectors defined, so stream the package!" );

    }

    byte[] tmp;

    tmp = new byte[4];

    IntelByteBuffer.WriteLONG( tmp, 0, 0 );
    cmd.AddOutputParm( tmp );

    IntelByteBuffer.WriteLONG( tmp, 12291, 0 );  // info
    cmd.AddOutputParm( tmp );

    return 0;

   }

   vClientRdrs = new Vect( iClientRdrCnt );

   String strResource;

   // Client redirector i comes from Redirectors.List_i together with its UserID, Password and
   // UserHomeDir keys. Missing or empty credentials fall back to the defaults.
   for ( int i=0; i<iClientRdrCnt; i++ ) {

    strResource = getStringValue(_prefFile, "Redirectors.List_" + i );
	String strUserID = getStringValue(_prefFile, "Redirectors.UserID_" + i);
	String strPassword = getStringValue(_prefFile, "Redirectors.Password_" + i );
        String strHome = getStringValue(_prefFile, "Redirectors.UserHomeDir_" + i );

    if (strUserID == null || strUserID.length() == 0) {
		strUserID = DEFAULT_USERID;
	}
	if (strPassword == null || strPassword.length() == 0) {
		strPassword = DEFAULT_PASSWORD;
	}

    // An entry containing '*' anywhere other than the leading all-shares form is widened to the
    // all-shares pattern. For example, "ftp:\\srv\pk*" becomes "\\*\*".
    if ( ( strResource.indexOf( "*" ) >= 0 ) && !(strResource.startsWith("\\\\*")) && !(strResource.toLowerCase().startsWith("ftp:\\\\*")) ) {

     strResource = "\\\\*\\*";

    }
    vClientRdrs.addElement( new ClientRedirs(strResource, strUserID, strPassword, strHome) );
   }

   boolean bRestrictRedirs = getBoolValue(_prefFile, "Restrict.Redirectors.To.List");

   int iRdrsProcessed = 0;

   // A server share count of 0 is refused with -65216.
   if ( ( iServerRdrCnt == 0 ) || ( straServerPrefs == null ) ) { // server prefs are hosed

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.redirectedInit: Bad parameter!" );

    vClientRdrs.removeAllElements();
    vClientRdrs = null;

    updateServerStatus( -65216, null, null );

    return 0;

   }

   vResourceAccess = new Vect( iServerRdrCnt );

   // Returns the number of client/server matches. The vector also receives skip entries for server
   // shares.
   iRdrsProcessed = prioritizeServerRdrs( vResourceAccess,
                                          straServerPrefs,
                                          vClientRdrs,
                                          bRestrictRedirs );

   if ( iRdrsProcessed == 0 ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.redirectedInit: No match between server's and client's share list!" );

    byte[] tmp = new byte[4];

    IntelByteBuffer.WriteLONG( tmp, 0, 0 );
    cmd.AddOutputParm( tmp );

    IntelByteBuffer.WriteLONG( tmp, 12292, 0 );  // info
    cmd.AddOutputParm( tmp );

    vResourceAccess = null;
    straServerPrefs = null;

    vClientRdrs.removeAllElements();
    vClientRdrs = null;

    return 0;

   }

   // Each share marked for testing is connected with its matched client credentials, or with the
   // defaults when no client entry matched. A stored password other than the default is decrypted
   // first.
   _vNetAccess = new Vect( iServerRdrCnt );

   for ( int i=0; i<vResourceAccess.size(); i++ ) {

    ResourceAccess resAccess = (ResourceAccess)vResourceAccess.elementAt( i );

    strResource = straServerPrefs.getValueAt( resAccess.serverIndex() );

    if ( resAccess.accessCode() == TEST_RESOURCE_ACCESS ) {

     netConnect = null;

     ClientRedirs clientRedir = null;

     if ( resAccess.clientIndex() != -1 ) {

      clientRedir = (ClientRedirs)vClientRdrs.elementAt( resAccess.clientIndex() );

     }

     if ( TWGRas.isTraceSW_DIST ) {

      TWGRas.debug( 262144L,
                    "TWGSwDistAgent.redirectedInit: Processing resource " +
                    strResource );

      if ( resAccess.clientIndex() != -1 ) {
       TWGRas.debug( 262144L,
                     "TWGSwDistAgent.redirectedInit: User ID - " +
                     clientRedir.userID() );

      }

     }

     if (resAccess.clientIndex() == -1){  // default password

      netConnect = new TWGSwDistNetConnect( strResource,
                                            DEFAULT_USERID,
                                            DEFAULT_PASSWORD,
                                            0 );

     }
     else {   // have some good client redirector info

	 String strPassword = clientRedir.password();

	 if (strPassword != null && strPassword.length() > 0 ) {
	 	if (!(strPassword.equals(DEFAULT_PASSWORD))) {
	 		strPassword = PkgLibs.decrypt(strPassword);
	 	}
	 }

      netConnect = new TWGSwDistNetConnect( strResource,
                                            clientRedir.userID(),
                                            strPassword,
                                            clientRedir.getHome(),           
                                            0 );
     }

     // A non-zero result from requestAccess is passed back as the access code. A result of 0
     // followed by a passing testAccess gives 24589, and the connection is kept for
     // redirectedDist. A failed test gives 2989. Access is released in both tested cases.
     iRc = netConnect.requestAccess();

     if ( iRc == 0 ) {

      if ( netConnect.testAccess() ) {   // success

       resAccess.setAccessCode( 24589 );  // success

       netConnect.releaseAccess();

       _vNetAccess.addElement( netConnect );

      }
      else {   // failed to connect to resource

       resAccess.setAccessCode( 2989 );

       netConnect.releaseAccess();

       netConnect = null;

      }

     }
     else {   // return info that request failed

      resAccess.setAccessCode( iRc );

      TWGRas.error( 262144L,
                    "TWGSwDistAgent.redirectedInit: " +
                    strResource +
                    " cannot be used because " +
                    Integer.toHexString(resAccess.accessCode()) );

     }

     netConnect = null;


    }
    else {   // return info that resource skipped

     // Shares that were not tested report 12288.
     resAccess.setAccessCode( 12288 );

     if ( TWGRas.isTraceSW_DIST ) {

      TWGRas.debug( 262144L,
                    "TWGSwDistAgent.redirectedInit: Skipping resource " +
                    strResource );

     }


    }

   }   // end for( ; vResourceAccess.size() ... 

   if ( _dataQBuf != null ) {

    dataQueueCleanup();

   }

   iRc = 0;

   // The redirector path uses a single buffer, which holds only the first data block from
   // redirectedDist.
   DataQueue qBuf = new DataQueue( _iMaxDataBlock );

   if ( qBuf != null ) {

    if ( qBuf.getBytes() != null )
     _dataQBuf = qBuf;
    else {

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.redirectedInit: Buffer creation failed!" );

     dataQueueCleanup();
      
     iRc = -65277;

    }

   }
   else {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.redirectedInit: Buffer creation failed!" );
 
    dataQueueCleanup();
 
    iRc = -65277;

   }

   if ( iRc != 0 ) {

    straServerPrefs = null;

    _vNetAccess.removeAllElements();
    _vNetAccess = null;

    vResourceAccess.removeAllElements();
    vResourceAccess = null;

    vClientRdrs.removeAllElements();
    vClientRdrs = null;

    updateServerStatus( iRc, null, null );

    return 0;

   }

   _vNetAccess.trimToSize();

   // create redirector test results

   IntelByteBuffer ibb = new IntelByteBuffer( new byte[8*vResourceAccess.size()] );

   ResourceAccess resAccess;

   for ( int i=0; i<vResourceAccess.size(); i++ ) {

    resAccess = (ResourceAccess)vResourceAccess.elementAt( i );

    ibb.WriteLONG( resAccess.serverIndex() );
    ibb.WriteLONG( resAccess.accessCode() );

   }

   // Reply layout: the entry count, then 8 bytes per entry holding the server index and the access
   // code. For example, 3 entries give a 24-byte block.
   byte[] tmp = new byte[4];

   IntelByteBuffer.WriteLONG( tmp, vResourceAccess.size(), 0 );
   cmd.AddOutputParm( tmp );

   cmd.AddOutputParm( ibb.GetBuffer() );

   straServerPrefs = null;

   vResourceAccess.removeAllElements();
   vResourceAccess = null;

   vClientRdrs.removeAllElements();
   vClientRdrs = null;

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.redirectedInit" );
   }

   return 0;

  }

  /**
   * Starts the copy from one tested share. Parm 0 is the share path, parm 1 the package block
   * name, parm 2 the first data block. It finds the connection by server name. On the first call
   * it creates the package file and queues the block. It then sets the bandwidth, writes
   * redirector resume data with encrypted credentials, creates a package engine and starts the
   * redirector thread. Errors go to the status queue, and it returns 0.
   */
  public int redirectedDist( Command cmd ) {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.redirectedDist" );
   }

   TWGSwDistNetConnect netConnect = null;
   String strServer = null;
   String strUserID = null;
   String strPassword = null;
   boolean bFoundRedir = false;
   boolean bStreamRedir = true;
   boolean bResuming;
   byte[] yaFileData = null;
   int iBandwidth = 0;

   if ( _strServerAddress.compareTo(cmd.DestinationAddress()) != 0 ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.redirectedDist: Server " +
                  cmd.DestinationAddress() +
                  " rejected - expected server " +
                  _strServerAddress );

    updateServerStatus( -65279,
                        cmd.DestinationAddress(),
                        null );

    return 0;

   }

   String strResource = IntelByteBuffer.ReadUTF8( cmd.InputParm(0), 0 );

   if ( _vNetAccess != null ) {

    // The server name is the text after the leading "\\" up to the next backslash, so
    // "\\host\share\pkg" gives "host". Without "\\", iPrefix is -1 and the name starts at index 1.
    int iPrefix = strResource.indexOf( "\\\\" ); // get prefix
    strServer = strResource.substring( iPrefix + 2 );
    int iPathSep = strServer.indexOf( (char)0x0005c );  // backslash
    if ( iPathSep > 0 ) {

     strServer = strServer.substring( 0, iPathSep );

    }

    for ( int i=0; i<_vNetAccess.size(); i++ ) {   // see if this was requested by the agent

     netConnect = (TWGSwDistNetConnect)_vNetAccess.elementAt( i );

     if ( strServer.equals(netConnect.resourceName()) ) {

      bFoundRedir = true;
      _netConnection = netConnect;
      strUserID = netConnect.userID();
      strPassword = netConnect.password();

      break;

     }

    }
   
    // A share not tested in redirectedInit is refused with -65208; a missing list gives -65207.
    if ( ! bFoundRedir ) {

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.redirectedDist: " +
                   strServer +
                   " not found in the network access list!" );

     updateServerStatus( -65208,
                         strServer,
                         null );

     return 0;

    }

    _strRedirectedRes = new String( strResource );

   }
   else {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.redirectedDist: Network access list is missing!" );

    updateServerStatus( -65207,
                        null,
                        null );

    return 0;

   }

   // The package directory is the last component of the share path.
   netConnect.setPackageDir( _strRedirectedRes.substring( _strRedirectedRes.lastIndexOf("\\") + 1 ) );	
   _strPkgBlkName = IntelByteBuffer.ReadUTF8( cmd.InputParm(1), 0 );
   yaFileData = cmd.InputParm(2);

   if ( TWGRas.isTraceSW_DIST ) {

    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.redirectedDist: Processing package " +
                  _strPkgBlkName +
                  " on resource " +
                  _strRedirectedRes );

    TWGRas.debug( 262144L,
    			 "TWGSwDistAgent.redirecteDist: User ID - " +
    			 strUserID +
    			 "  Password - *******" );
   }

   // A state of 8196 set by streamResume is kept so that the resume is detected below.
   if ( _iCommandState != 8196 ) {

    _iCommandState = (int)cmd.CommandCode();

   }

   // Runs only while no package file is open. The file is made under the work directory, and parm
   // 2 is queued at offset 0 in the buffer created by redirectedInit.
   if ( _rafPackageBlk == null ) {

	createTempDirectoryIfNeeded(); // Make sure working directory is created
	_fPackagePath = new File( _fWorkDir, _strPkgBlkName );
	if ( ! isWithinWorkDir( _fPackagePath ) ) {
		TWGRas.error( 262144L,
		              "TWGSwDistAgent.redirectedDist: rejecting package block " +
		              _strPkgBlkName +
		              " because it is outside of the working directory." );
		_fPackagePath = null;
		updateServerStatus( -65278, _strPkgBlkName, null );
		return 0;
	}
    try {
     _rafPackageBlk = new RandomAccessFile( _fPackagePath, "rw" );
    }
    catch( IOException iox ) {
    	TWGRas.error( 262144L,
    				  "TWGSwDistAgent.redirectedDist: Unable to create minimal package " +
    	              _fPackagePath.getAbsolutePath() +
    	              " due to error ",
    	              iox );
    	updateServerStatus( -65272, _fPackagePath.getAbsolutePath(), null );
  	    _fPackagePath = null;
        _rafPackageBlk = null;
  	    return 0;
  	}

	try {
		TWGFile f = new TWGFile( _fPackagePath.getPath() );
		f.setUserMode( true, true, false );
		f.setGroupMode( false, false, false );
		f.setWorldMode( false, false, false );
		f.flush();
	} catch (TWGFileException e) {
		TWGRas.debug(262144L,"Non-fatal error: Cannot set block file permissions");
	}

    if ( TWGRas.isTraceSW_DIST ) {
 	    TWGRas.debug( 262144L,
 			    "TWGSwDistAgent.streamInit: Created minimal package file: " +
                _fPackagePath.getAbsolutePath() );
    }

	DataQueue emptyQBuf = getNextEmptyDataQBuffer();
	emptyQBuf.setBytes( yaFileData );
	emptyQBuf.setFileOffset( 0 );
	emptyQBuf.setStatus( BUF_FULL );

   }

   if ( bStreamRedir ) {

   // With limiting on, the bandwidth is the preference value times 1024; otherwise it is 0.
   if (getBoolValue(_prefFile, "Limit.Streaming.Bandwidth")) {
    iBandwidth = getBandwidthValue(_prefFile, "Streaming.Bandwidth");
   }
   else {iBandwidth = 0;}

   }
   netConnect.setBandwidth( iBandwidth );  // set the streaming bandwidth

   if ( _iCommandState == 8196 ) {

    bResuming = true;

   }
   else {

    bResuming = false;

   }

   // A new distribution turns prereq checking on; a resume keeps the current flag.
   if ( ! bResuming ) {

    _bPrereqChecking = true;       // set prereq checking queue event flag to true 

   }

   // The thread receives the connection found above and the resume flag derived from the state.
   _redirDistThread = new RedirectedDistThread( this,
                                                netConnect,
                                                bStreamRedir,
                                                bResuming );

   if ( _redirDistThread != null ) {

    _redirDistThread.setName( "StreamingFromRedirector" );

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.redirectedDist: Redirected distribution thread created" );
    }

   }
   else{

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.redirectedDist: Redirected distribution thread NOT created!" );

    updateServerStatus( -65215, null, null );

    return 0;

   }

   // update resume status file

   _fResStatusPath = new File( TWGEnvironment.getTempDataDirectory(),
                               SWDIST_STATUS_FILE );

   // The status file is opened again here, replacing any earlier object. It receives
   // DISTRIBUTION_TAG 1, the server, the path, the share, the block size, the user ID and the
   // encrypted password. A write failure reports -65135.
   try {

    _bfResStatusObj = new BagFile( _fResStatusPath.getAbsolutePath(),
                                   0,
                                   SWDSTATUS_FILE_SIG );

   }
   catch( IOException iox ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.redirectedDist: Software dist status file was not opened because ",
                  iox );

    updateServerStatus( -65211, null, null );

    _fResStatusPath = null;

    return 0;

   }

   try {

    byte[] tmp = new byte[4];

    IntelByteBuffer.WriteLONG( tmp, 1, 0 );
    _bfResStatusObj.InsertRecord( DISTRIBUTION_TAG, tmp, tmp.length );

    byte[] server = _strServerAddress.getBytes("UTF8");

    _bfResStatusObj.InsertRecord( SERVER_NAME_TAG, server, server.length );

    byte[] path = _fPackagePath.getAbsolutePath().getBytes("UTF8");

    _bfResStatusObj.InsertRecord( PACKAGE_NAME_TAG, path, path.length );

    byte[] res = _strRedirectedRes.getBytes("UTF8");

    _bfResStatusObj.InsertRecord( REDIR_NAME_TAG, res, res.length );

    IntelByteBuffer.WriteLONG( tmp, _iMaxDataBlock, 0 );
    _bfResStatusObj.InsertRecord( BLOCK_SIZE_TAG, tmp, tmp.length );

    byte[] uid = strUserID.getBytes();

    _bfResStatusObj.InsertRecord( USERID_TAG, uid, uid.length );

    byte[] passwd = ProcManCrypt.encrypt( strPassword.getBytes() );

    _bfResStatusObj.InsertRecord( PASSWORD_TAG, passwd, passwd.length );

   }
   catch( IOException iox ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.redirectedDist: Software dist status file was not updated because ",
                  iox );

    _fResStatusPath = null;
    _bfResStatusObj = null;

    updateServerStatus( -65135, null, null );

    return 0;

   }

   String tmpStr = _strPkgBlkName.substring( 0, _strPkgBlkName.lastIndexOf('.') );
   tmpStr.concat( "ndx" );

   _fResIndexPath = new File( TWGEnvironment.getTempDataDirectory(), tmpStr );

   _packageEngine = new TWGSwPackageEngine3_6( this,_fPackagePath.getAbsolutePath(), _lFileSize );
   _packageEngine.addStatusListener(this);

   // Queues status code 8 before the redirector thread starts.
   updateServerStatus( 8, null, null );

   if ( TWGRas.isTraceSW_DIST ) {   
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.redirectedDist: Copy from redirector and install" );
   }

   // The state becomes this command's code only after bResuming has been read from it.
   _iCommandState = (int)cmd.CommandCode();

   _redirDistThread.start();

   if ( _redirDistThread.isAlive() ) {

    if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.redirectedDist: Redirected distribution thread started" );
    }

   }
   else{

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.redirectedDist: Redirected distribution thread start failed!" );

    updateServerStatus( -65214, null, null );

   }

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.redirectedDist" );
   }

   return 0;

  }

  /**
   * Handles a server abort. After the server and package name checks, it chooses a phase from the
   * command state and replies with it. Outside the run phase, an internal abort is queued to this
   * node and leads to internalAbort. In the run phase nothing is queued, and runPhaseQuery lets
   * the server test the abort.
   */
  public int abortRequest( Command cmd ) {

   int ulAbort;

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.abortRequest" );
   }

   String distPkgName = IntelByteBuffer.ReadUTF8( cmd.InputParm(0), 0 );

   String destAddr = cmd.DestinationAddress();

   if ( ( _strServerAddress != null )
          && (_strServerAddress.compareTo(destAddr) != 0 ) ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.abortRequest: Server " +
                  destAddr +
                  " rejected - expected server " +
                  _strServerAddress );

    updateServerStatus( -65279,
                        destAddr,
                        null );

    return 0;

   }

   if ( _fPackagePath != null ) {

    String tmpPath = _fPackagePath.getAbsolutePath();
    String tmpStr = tmpPath.substring( tmpPath.lastIndexOf(File.separatorChar) + 1 ); 

    if ( tmpStr.compareTo(distPkgName) != 0 ) {

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.abortRequest: rejecting package block " +
                   distPkgName +
                   " because " +
                   tmpStr +
                   " was expected." );

     updateServerStatus( -65278,
                         distPkgName,
                         null );
  
    return 0;

    }

   }

  // Examples: state 8194 gives phase 2. State 4099 gives 2 when the engine can still abort and 3
  // otherwise. An idle agent in state 0 gives 5.
  switch( _iCommandState ) {   // where are we in the process?

  case 4097:    // startup
  case 4101:
  case 8193:

    ulAbort = 1;
    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,"TWGSwDistAgent.abortRequest: Abort requested during initialization phase!");
    }
    break;
    
  case 4098:       // get blocks
  case 4100:
  case 8194:
   ulAbort = 2;
   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,"TWGSwDistAgent.abortRequest: Abort requested during accumulation phase!");
   }
   break;

  case 4099:
     // Relies on _packageEngine existing; state 4099 is reached only through streamEnd, after an
     // init has created one.
     if ( _packageEngine.doAbort() ) {
              ulAbort = 2;
              if ( TWGRas.isTraceSW_DIST ) {
               TWGRas.debug( 262144L,"TWGSwDistAgent.abortRequest: Abort requested during accumulation phase!");
              }
     }
     else {
              ulAbort = 3;
              if ( TWGRas.isTraceSW_DIST ) {
               TWGRas.debug( 262144L,"TWGSwDistAgent.abortRequest: Abort requested during local run phase!");
              }
     }
    break;

   default :
    ulAbort = 5;
    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,"TWGSwDistAgent.abortRequest: Abort requested during cleanup phase!");
    }
    break;

  }

  setAbortPhase( ulAbort );

  byte[] tmp = new byte[4];

  IntelByteBuffer.WriteLONG( tmp, ulAbort, 0 );
  cmd.AddOutputParm( tmp );

  if ( ! (isAbortRunPhase()) ) {

   AbortCommand abortSwDist = new AbortCommand();

   try {

    // Sent asynchronously, so the abort runs on the node's command path after this reply is sent.
    SendAsynchCommand( abortSwDist );

   }
   catch( ServiceNodeClosedException snce ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.abortRequest: ServiceNodeClosed Exception ",
                  snce );

   }
   catch( ServiceNodeException sne ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.abortRequest: ServiceNode Exception ",
                  sne );

   }
   catch( InterruptedException ie ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.abortRequest: Interrupted Exception ",
                  ie );

   }

   abortSwDist = null;

  }

  return 0;

  }

  /**
   * Marks the work directory for cleaning, releases everything held for this distribution and asks
   * the service manager to stop this service.
   */
  private int internalAbort() {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.internalAbort" );
   }

   setCleanWorkingDir(true);
   minimalCleanup();
   stopSwDistService();

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.internalAbort" );
   }

   return 0;

  }

  /**
   * Reached through the upgrade command that statusRequest queues for package types 7 and 8; the
   * engine does the work.
   */
  private int upgradeAgent() {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.upgradeAgent" );
   }

   _packageEngine.doAgentUpgrade();

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.upgradeAgent" );
   }

   return 0; 

  }

  /**
   * Long poll for status from the bound server, with parm 0 as the server's sequence number.
   * Pending entries are returned at once, newest first, each as an 8-byte sequence/status pair
   * followed by an info block. With nothing pending, the reply is postponed and the command kept
   * in _statusCommand for updateServerStatus to answer. A finish or error status unbinds the
   * server.
   */
  public synchronized int statusRequest( Command cmd ) {

   int iStartSequence = 0;
   boolean bFinishWasPending = false;
   boolean bErrorOccurred = false;
   StatusRequestQueue statusQ;
   byte[] yaInfo = null;
   int iPendingStatusUpdates = 0;

   iStartSequence = IntelByteBuffer.ReadLONG( cmd.InputParm(0), 0 );

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.statusRequest: Status request received from server " +
                  cmd.DestinationAddress() +
                  " - sequence number is " +
                  Integer.toString( iStartSequence ) );
   }

   if ( ( _strServerAddress != null )
          && (_strServerAddress.compareTo(cmd.DestinationAddress()) != 0 ) ) {

      // A request from another server gets a single entry built locally, outside the queue.
      StatusRequestQueue tempStatusQ = new StatusRequestQueue( iStartSequence );
      long lLastTime = getStatusTime();  
      // Here the threshold is in milliseconds: factor 2 and timeout 120 give 230000. A negative
      // result becomes 0, and 0 prevents any takeover.
      long lTimeOut = ((_iPeriodicFactor * _iTimeOutInSeconds) 
                                              - FUDGE_FACTOR) * 1000L;
      lTimeOut = lTimeOut < 0 ? 0 : lTimeOut;
      long lCurrentTime = System.currentTimeMillis(); 

      // The new server takes over only outside the run phase, only after a status request has
      // stamped a time, and only after that long without one. The old distribution is cleaned, the
      // queue replaced and status 5 returned. Otherwise the new server gets -65280 naming the
      // current server.
      if ( ! (isAbortRunPhase()) && lLastTime != 0 && lTimeOut > 0 &&
           ((lCurrentTime - lLastTime) >= lTimeOut) ) {
        if ( TWGRas.isTraceSW_DIST ) {
           TWGRas.debug( 262144L,
                      "TWGSwDistAgent.statusRequest: Replacing server "
                       + _strServerAddress
                       + " with server "
                       + cmd.DestinationAddress() );
        }
        // nodeCleanup sets the status queue to null, so a new vector must follow right away.
        nodeCleanup();
        _vStatusRequestQ = new Vect( MAX_QUEUE );  // replace old vector
        _strServerAddress = new String( cmd.DestinationAddress() );
        tempStatusQ.setStatus(5);
      } else {   // reply to server with an error      

        TWGRas.error( 262144L,
                  "TWGSwDistAgent.statusRequest: Request for server "
                  + cmd.DestinationAddress()
                  + " was rejected!" );
        tempStatusQ.setStatus(-65280);
        buildStatusMsg( tempStatusQ, _strServerAddress, null );
      } 

      // always send back a reply to the incoming server

      cmd.AddOutputParm( tempStatusQ.sequenceAndStatusToBytes() );
      yaInfo = tempStatusQ.information();
      if ( yaInfo == null ) {
       byte[] tmp = new byte[4];
       IntelByteBuffer.WriteLONG( tmp, 0, 0 );
       cmd.AddOutputParm( tmp );
      }
      else {
       cmd.AddOutputParm( yaInfo );
      }
      return 0;
   }
   else {

    if ( _strServerAddress == null ) {

     _strServerAddress = new String( cmd.DestinationAddress() );    

    }

   }

   synchronized ( _statusMuxSem ) {

    iPendingStatusUpdates = _vStatusRequestQ.size();

    // A single entry still at STATUS_NIL is the placeholder added after the last reply, so it
    // counts as nothing to report.
    if ( iPendingStatusUpdates == 1 ) {

     StatusRequestQueue tempStatusQ = ((StatusRequestQueue)_vStatusRequestQ.lastElement());

     if ( tempStatusQ.status() == STATUS_NIL ) { 

      iPendingStatusUpdates = 0;

      if ( TWGRas.isTraceSW_DIST ) {
       TWGRas.debug( 262144L,
                     "TWGSwDistAgent.statusRequest: No Status to report!" );
      }

     }

     tempStatusQ = null;

    }

    if ( iPendingStatusUpdates > 0 ) {   // get pending status

     statusQ = (StatusRequestQueue)_vStatusRequestQ.lastElement();

     // Example with three entries: the loop sends index 2 and removes it, then index 1, then index
     // 0, so the newest status goes first.
     while ( iPendingStatusUpdates > 0 ) {

      iPendingStatusUpdates--;

      if ( TWGRas.isTraceSW_DIST ) {
       TWGRas.debug( 262144L,
                     "TWGSwDistAgent.statusRequest: Pending updates count is " +
                     Integer.toString( iPendingStatusUpdates + 1 ) );
       TWGRas.debug( 262144L,
                     "TWGSwDistAgent.statusRequest: Current sequence is " +
                     Integer.toString( statusQ.sequence() ) );
       TWGRas.debug( 262144L,
                     "TWGSwDistAgent.statusRequest: Current status is " +
                     Integer.toString( statusQ.status() ) );
      }

      cmd.AddOutputParm( statusQ.sequenceAndStatusToBytes() );

      yaInfo = statusQ.information();

      if ( yaInfo == null ) {

       // Status 4096 without an info block carries the stored stderr data from TWGsdaCmds when
       // there is some, otherwise a 4-byte zero.
       if (statusQ.status() == 4096 && TWGsdaCmds.hasStdErrData())
         cmd.AddOutputParm( TWGsdaCmds.getStdErrData() );
       else {
       byte[] tmp = new byte[4];

       IntelByteBuffer.WriteLONG( tmp, 0, 0 );
       cmd.AddOutputParm( tmp );
       }

       if ( TWGRas.isTraceSW_DIST ) {
        TWGRas.debugH( 262144L,
                       "TWGSwDistAgent.statusRequest: Message has NO additional information" );
       }

      }
      else {

       cmd.AddOutputParm( yaInfo );

       if ( TWGRas.isTraceSW_DIST ) {
        TWGRas.debugH( 262144L,
                       "TWGSwDistAgent.statusRequest: Message has additional information" );
       }

      }

      int ulStatus = statusQ.status();

      // Statuses 4, 7 and 9 mark a finished package.
      if ( ( ulStatus == 4 )
             || ( ulStatus == 7 )
             || ( ulStatus == 9 ) ) {   // finished

       bFinishWasPending = true;

      }
      else {

       // Any bit set in the upper 16 bits counts as an error. For example, -65280 is 0xFFFF0100
       // and qualifies, while 4096 does not. An error sets the clean flag for the work directory.
       if ( ( ulStatus & 0x88880000 ) != 0 
              || (( ulStatus & 0xffff0000 ) != 0 ) ) {

        setCleanWorkingDir(true);
        
        bErrorOccurred = true;

       }

      }

      _vStatusRequestQ.removeElementAt( iPendingStatusUpdates );

      if ( iPendingStatusUpdates != 0 ) {

       statusQ = ((StatusRequestQueue)_vStatusRequestQ.lastElement());

      }

     }   // end while( iPendingStatusUpdates > 0 ...

     // A fresh placeholder carrying the server's sequence stands ready for the next status.
     _vStatusRequestQ.addElement( new StatusRequestQueue(iStartSequence) );

     _statusCommand = null;

     if ( bFinishWasPending ) {   // package finished

      // Types 7 and 8 queue an upgrade command to this node. Other types unbind the server so that
      // another one can use the agent.
      if ( ( _iPackageType == 7 )
             || ( _iPackageType == 8 ) ) {

       UpgradeCommand upgradeCmd = new UpgradeCommand();

       try {

        SendAsynchCommand( upgradeCmd );

       }
       catch( ServiceNodeClosedException snce ) {

        TWGRas.error( 262144L,
                      "TWGSwDistAgent.statusRequest: ServiceNodeClosed Exception ",
                      snce );

       }
       catch( ServiceNodeException sne ) {

        TWGRas.error( 262144L,
                      "TWGSwDistAgent.statusRequest: ServiceNode Exception ",
                      sne );

       }
       catch( InterruptedException ie ) {

        TWGRas.error( 262144L,
                      "TWGSwDistAgent.statusRequest: Interrupted Exception ",
                      ie );

       }

       upgradeCmd = null;

      }
      else {

       if ( _strServerAddress != null )
            _strServerAddress = null;

      }

     }   // end if( bFinishWasPending ) 

     if ( bErrorOccurred ) {

      if ( _strServerAddress != null )
            _strServerAddress = null;

     }   // end if( bErrorOccurred ) 

     return 0;
     
    }
    else {   // no pending status updates so queue request

     if ( TWGRas.isTraceSW_DIST ) {
      TWGRas.debugH( 262144L,
                     "TWGSwDistAgent.statusRequest:  No pending updates .. postponing reply!" );
     }
     // The timestamp feeds the idle timeout in PeriodicCallback and the takeover test above.
     // setStatusTime also resets the expiry count.
     setStatusTime();
     cmd.PostponeReply();

     // The queue keeps one entry carrying the server's latest sequence, so the next status is
     // numbered from it.
     if ( _vStatusRequestQ.isEmpty() ) {

      // add new element to queue

      if ( TWGRas.isTraceSW_DIST ) {
       TWGRas.debugH( 262144L,
                      "TWGSwDistAgent.statusRequest:  adding new element for sequence " + iStartSequence );
      }

      _vStatusRequestQ.addElement( new StatusRequestQueue(iStartSequence) );

     }
     else {

      // set sequence for the status of the last element in queue

      if ( TWGRas.isTraceSW_DIST ) {
       TWGRas.debugH( 262144L,
                      "TWGSwDistAgent.statusRequest:  setting sequence " + iStartSequence + " for last element" );
      }

      ((StatusRequestQueue)_vStatusRequestQ.lastElement()).setSequence(iStartSequence);
      
     }

     if ( _statusCommand != null )   // reply had not been sent
            _statusCommand = null;

     // Only one postponed command is held; a newer request replaces an older one.
     _statusCommand = cmd;

    }

   }

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.statusRequest" );
   }

   return 0;

  }   // end statusRequest

	/**
	 * Fetches this agent's preferences from the distribution configuration service. It returns
	 * null on any service error or when no record matches both IDs. The long at offset 4 is logged
	 * as the length, and the string array is read from offset 4. Each entry is split at its first
	 * '=', so "RedirectorCount=2" becomes key RedirectorCount with value 2.
	 */
	public Properties distConfigPrefs(long distObjectID, long distServerUID)
	{
		byte[] distConfigRec = null;
		ServiceNode DCSvcNode = null;
		DistConfigMgrSubscribeCmd distCfgCommand = null;
		TWGStringArray distcfgPrefBuf = new TWGStringArray();
		Properties distCfgPrefs = null;
		boolean noError = true;

		if (TWGRas.isTraceSW_DIST) TWGRas.entry(262144L,"TWGSwDistAgent.distConfigPrefs. "+distObjectID);

		try
		{
			DCSvcNode = new ServiceNode("DistCfgSN");
		}
		catch (BadServiceNodeImplException bsnix)
		{
			TWGRas.error(262144L,"TWGSwDistAgent.distConfigPrefs. ",bsnix);
			noError = false;
		}
		catch (ServiceNodeClosedException sncx)
		{
			TWGRas.error(262144L,"TWGSwDistAgent.distConfigPrefs. ",sncx);
			noError = false;
		}
		catch (ServiceNodeException snx)
		{
			TWGRas.error(262144L,"TWGSwDistAgent.distConfigPrefs. ",snx);
			noError = false;
		}


		if (noError)
		{
			distCfgCommand = new DistConfigMgrSubscribeCmd("SwDistPref",1707);
			try
			{
				DCSvcNode.SendCommand(distCfgCommand);
				// The temporary node is closed only after a successful send.
				DCSvcNode.Close();
			}
			catch (ServiceNodeClosedException sncx)
			{
				TWGRas.error(262144L,"TWGSwDistAgent.distConfigPrefs. ",sncx);
				noError = false;
			}
			catch (ServiceNodeException snx)
			{
				TWGRas.error(262144L,"TWGSwDistAgent.distConfigPrefs. ",snx);
				noError = false;
			}
			catch (InterruptedException ix)
			{
				TWGRas.error(262144L,"TWGSwDistAgent.distConfigPrefs. ",ix);
				noError = false;
			}
			DCSvcNode = null;

			if (noError)
			{
				if (TWGRas.isTraceSW_DIST) TWGRas.debug(262144L,"TWGSwDistAgent.distConfigPrefs. Records returned: "+distCfgCommand.numRecordsReturned());
				for (int i = 0; i < distCfgCommand.numRecordsReturned(); i++)
				{
					if (TWGRas.isTraceSW_DIST) TWGRas.debugH(262144L,"TWGSwDistAgent.distConfigPrefs. Record "+i+" has data length "+distCfgCommand.getDataLength(i));
					if (TWGRas.isTraceSW_DIST) TWGRas.debugH(262144L,"TWGSwDistAgent.distConfigPrefs. Record "+i+" has object ID "+distCfgCommand.getObjectID(i));
					if (TWGRas.isTraceSW_DIST) TWGRas.debugH(262144L,"TWGSwDistAgent.distConfigPrefs. Record "+i+" has server UID "+Long.toHexString(distCfgCommand.getServerUID(i)));
					if (TWGRas.isTraceSW_DIST) TWGRas.debugH(262144L,"TWGSwDistAgent.distConfigPrefs. Record "+i+" has record ID "+distCfgCommand.getRecordID(i));
					if (TWGRas.isTraceSW_DIST) TWGRas.debugH(262144L,"TWGSwDistAgent.distConfigPrefs. Record "+i+" is managned object record "+distCfgCommand.isManagedObjectID(i));
					if (TWGRas.isTraceSW_DIST) TWGRas.debugH(262144L,"TWGSwDistAgent.distConfigPrefs. Record "+i+" is group record "+distCfgCommand.isGroupObjectID(i));

					// if record is for this object
					if (distCfgCommand.getObjectID(i) == distObjectID && distCfgCommand.getServerUID(i) == distServerUID)
					{
						distConfigRec = distCfgCommand.getData(i);
						TWGRas.debug(262144L,"TWGSwDistAgent.distConfigPrefs. Prefs found; length of distConfigRec is "+IntelByteBuffer.ReadLONG(distConfigRec,4));
						distcfgPrefBuf.readDataValue(distConfigRec,4);
						distCfgPrefs = new Properties();
						for (int j=0;j<distcfgPrefBuf.getLength();j++)
						{
							String s = distcfgPrefBuf.getValueAt(j);
							distCfgPrefs.put(s.substring(0,s.indexOf("=")),s.substring(s.indexOf("=")+1));
							if (TWGRas.isTraceSW_DIST) TWGRas.debugH(262144L,"TWGSwDistAgent.distConfigPrefs. Setting: >"+s.substring(0,s.indexOf("="))+"< to: >"+s.substring(s.indexOf("=")+1)+"<"); 
						}
						break;
					}

				}//end for RecordsReturned

			}//end if noError

		}//if, noError

		if (TWGRas.isTraceSW_DIST) TWGRas.exit(262144L,"TWGSwDistAgent.distConfigPrefs.");

		return distCfgPrefs;
	}//distConfigPrefs

  /**
   * Handshake that starts each distribution; another bound server is refused with 128. With no
   * correlator stored, it reads the server version (parms 1 and 2), the correlator (parm 3), and
   * from parm 4 the object ID at offset 0 and the 64-bit server UID at offset 4. It then sets the
   * periodic callback, loads preferences, and replies with AgentInfo and the registry's
   * distribution restriction value.
   */
  public int getInfo( Command cmd ) {

   int iSecurityCheck = 0;
   AgentInfo info = null;
   String strCorrelator = null;
   TWGInteger iTwgRc = new TWGInteger();

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.getInfo: Getting agent information for server " +
                  cmd.DestinationAddress() );
   }

   if ( ( _strServerAddress != null )
          && (_strServerAddress.compareTo(cmd.DestinationAddress()) != 0 ) ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.getInfo: Agent information request for server " +
                  cmd.DestinationAddress() +
                  " rejected!" );

    return 128;

   }

   if ( _strPkgCorrelator != null ) {

    strCorrelator = IntelByteBuffer.ReadUTF8( cmd.InputParm(3), 0 );

    if ( _strPkgCorrelator.compareTo(strCorrelator) == 0 ) {

     if ( TWGRas.isTraceSW_DIST ) {
      TWGRas.debug( 262144L,
                    "TWGSwDistAgent.getInfo: Package correlator is " +
                    strCorrelator );
     }

    }
    else {

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.getInfo: Package correlator test failed! Old correlator is " +
                   _strPkgCorrelator +
                   " new one is " +
                   strCorrelator );

     if ( ( _strServerAddress != null )
            && (_strServerAddress.compareTo(cmd.DestinationAddress()) != 0 ) ) {

      TWGRas.error( 262144L,
                    "TWGSwDistAgent.getInfo: Agent is busy!" );

      updateServerStatus( 128,
                          null,
                          null );

     }

  
     return 128;

    }

   }
   else {

    _iServerMajorVersion = IntelByteBuffer.ReadLONG( cmd.InputParm(1), 0 );
    _iServerMinorVersion = IntelByteBuffer.ReadLONG( cmd.InputParm(2), 0 );

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.getInfo: V" +
                   Integer.toString(_iServerMajorVersion).trim() +
                   "  Minor version is " +
                   Integer.toString(_iServerMinorVersion) );
    }

    strCorrelator = IntelByteBuffer.ReadUTF8( cmd.InputParm(3), 0 );

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.getInfo: Package correlator is " +
                   strCorrelator );
    }

    _iDistObjectID = IntelByteBuffer.ReadLONG( cmd.InputParm(4), 0 );
    _lDistServerUID = IntelByteBuffer.ReadLong64( cmd.InputParm(4), 4 );
    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.getInfo: Distribution objectID is "
                      + _iDistObjectID 
                      + " Server UID is "
                      + Long.toHexString(_lDistServerUID));
    }
   }

   // Parm 0 is the periodic callback factor.
   _iPeriodicFactor = IntelByteBuffer.ReadLONG( cmd.InputParm(0), 0 );

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.getInfo: Periodic callback factor is " +
                  Integer.toString(_iPeriodicFactor) );
   }

   // Each distribution starts with the clean flag off, so nodeCleanup keeps the package file until
   // an error or abort sets the flag.
   setCleanWorkingDir(false);

   _iTimeOutInSeconds = readTimeOut();

  
   try {

    // Interval in milliseconds: factor 2 and timeout 120 give 2*120*1000 = 240000.
    SetPeriodicCallback( _iPeriodicFactor*(_iTimeOutInSeconds*1000));

   }
   catch( ServiceNodeClosedException snce ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.getInfo: ServiceNodeClosed Exception ",
                  snce );

   }

   info = new AgentInfo( _iMaxDataBlock );

	// Preference order: first the configuration service record, then the TWGSwDst.Prp file, then
	// built-in defaults that allow redirection from any share.
	_prefFile=distConfigPrefs(_iDistObjectID, _lDistServerUID);

  if (_prefFile == null){

	if ( _fSwDstPrpPath == null ) {
	_fSwDstPrpPath = new File( TWGEnvironment.getDataDirectory(),
				   SWDIST_PROP_FILE );
	}

	_prefFile = readPropFile( _fSwDstPrpPath.getAbsolutePath(), iTwgRc );

  	if ( _prefFile == null ) {
		// fall back to default preferences
		_prefFile = new Properties();
	   	_prefFile.put("Always.Use.Streaming", "0" );
	   	_prefFile.put("Attempt.redirectors", "1" );
	 	_prefFile.put("RedirectorCount", "1" );
	 	_prefFile.put("Redirectors.List_0", "\\\\*\\*" );
	   	_prefFile.put("Restrict.Redirectors.To.List", "0" );
	   	_prefFile.put("Limit.Streaming.Bandwidth", "0" );
	   	_prefFile.put("Streaming.Bandwidth", "0" );
	   	_prefFile.put("Stream.From.Redirector", "0" );
       	 }
	 
	}

// Now set bandwidth up	
        if (getBoolValue(_prefFile, "Limit.Streaming.Bandwidth") ) {
	// -1 means the bandwidth value is missing or not a number. The code -65265 is reported, and
	// the reply then has no AgentInfo.
	int iBandwidth = getBandwidthValue(_prefFile, "Streaming.Bandwidth");
		if ( iBandwidth == -1 ) {
			TWGRas.error(262144L,
			   	"TWGSwDistAgent.getInfo: Cannot read streaming bandwidth! ");
			updateServerStatus( -65265, "TWGSwDst.Prp", null );
			return 0;
		}
  		info.setBandwidth( iBandwidth );
	} else info.setBandwidth( 0 );

     // A missing Stream.From.Redirector value yields -1, which is sent unchanged.
     info.setStreamFromRedir( getIntValue(_prefFile, "Stream.From.Redirector") );
   cmd.AddOutputParm( info.toBytes() );

   info = null;

   // get security check from the registry
	try {
		Registry.initialize();
		// A missing registry value counts as 0.
		iSecurityCheck = Registry.getInt("CurrentVersion", "RestrictSoftwareDistribution");

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.getInfo: Software Distribution Access = " +
                   iSecurityCheck );
    }

   }
   catch( RegistryException regX ) {

    iSecurityCheck = 0;

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.getInfo: Software Distribution Access Not Found!" );
    }

   }

   byte[] tmp = new byte[4];

   IntelByteBuffer.WriteLONG( tmp, iSecurityCheck, 0 );
   cmd.AddOutputParm( tmp );

   tmp = null;

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.getInfo" );
   }

   return 0;
   
  }   // end getInfo

  /**
   * Validates an encrypted user ID (parm 0) and password (parm 1). The result is the access-denied
   * code when either parm is empty, when validation returns anything other than 3, or when a bad
   * user ID or password exception is thrown; otherwise it is 0.
   */
  public int securityCheck( Command cmd ) {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.securityCheck" );
   }

   int iRc = 0;

   if ( ( cmd.InputParmLength(0) == 0 ) || ( cmd.InputParmLength(1) == 0 ) ) {

    iRc = TWGSecMgrServiceNode.RETURN_CODE_ACCESS_DENIED;

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.securityCheck: Failed because no userid or password!" );

    return iRc;

   }

   String strUserID = IntelByteBuffer.ReadUTF8( ProcManCrypt.decrypt(cmd.InputParm(0)), 0 );
   String strPassword = IntelByteBuffer.ReadUTF8( ProcManCrypt.decrypt(cmd.InputParm(1)), 0 );

   try{
   
    if (UserIDSecurity.validateUserIDPassword(strUserID, strPassword ) != 3)
    {
     	iRc = TWGSecMgrServiceNode.RETURN_CODE_ACCESS_DENIED;

		TWGRas.error( 262144L,
                 "TWGSwDistAgent.securityCheck: Failed because the userid or password was invalid!" );
	}

   }
   catch( TWGBadUserIDException uidX) {

    iRc = TWGSecMgrServiceNode.RETURN_CODE_ACCESS_DENIED;

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.securityCheck: Failure! ");
   }
   catch( TWGBadPasswordException pswX ) {

    iRc = TWGSecMgrServiceNode.RETURN_CODE_ACCESS_DENIED;

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.securityCheck: Failure! " );

   }

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.securityCheck: RC = " +
                 iRc );
   }

   return iRc;

  }   // end securityCheck

  /**
   * Returns the preference file as a string array, first as its leading 4 bytes in a separate
   * parm, then as the whole buffer. Return codes: 1 busy with another server, 2 file not found, 3
   * other read error, 4 conversion failure, 0 success.
   */
  public int getDistPreferences( Command cmd ) {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.getDistPreferences" );
   }

   Properties prefFile = null;
   TWGInteger iTwgRc = new TWGInteger();
   int iRc = 0;
   byte[] yaBuf = null;

   if ( ( _strServerPrefsReq != null )
          && ( _strServerPrefsReq.compareTo(cmd.DestinationAddress()) != 0 ) ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.getDistPreferences: Agent is busy servicing " +
                  _strServerPrefsReq +
                  "'s request." );

    return 1;

   }

   _strServerPrefsReq = new String( cmd.DestinationAddress() );

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.getDistPreferences: Getting distribution preferences for server " +
                  _strServerPrefsReq );
   }

   if ( _fSwDstPrpPath == null ) {
    _fSwDstPrpPath = new File( TWGEnvironment.getDataDirectory(),
                               SWDIST_PROP_FILE );
   }

   prefFile = readPropFile( _fSwDstPrpPath.getAbsolutePath(), iTwgRc );

   if ( prefFile == null ) {

    _strServerPrefsReq = null;

    if ( iTwgRc.getValue() == -65270 ) {   // file not found

     iRc = 2;

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.getDistPreferences: Preferences file, TWGSwDst.Prp, was not found!" );

    }
    else {

     iRc = 3;

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.getDistPreferences: Error opening preferences file, TWGSwDst.Prp!" );

    }

    return iRc;

   }

   yaBuf = convertPreferences( prefFile );

   if ( yaBuf == null ) {

    _strServerPrefsReq = null;

    return 4;

   }

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.getDistPreferences: Returning distribution preferences for agent." );
   }

   cmd.AddOutputParm( yaBuf, 0, 4 );
   cmd.AddOutputParm( yaBuf );

  // This time is the idle-timeout base until the first status request arrives.
  _lGetDistPrefsTime = System.currentTimeMillis();  // get time of command
   _strServerPrefsReq = null;
   yaBuf = null;

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.getDistPreferences" );
   }
      
   return 0;

  }

  /**
   * Replaces the preference file with the key=value entries in parm 1. It returns 1 when another
   * server's preference request is in progress, 4 when an entry lacks '=', and 3 when the file
   * cannot be opened. Errors while writing are ignored and still give 0.
   */
  public int setDistPreferences( Command cmd ) {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.setDistPreferences" );
   }

   FileOutputStream fos = null;
   Properties prefFile = null;
   TWGStringArray straTwg = null;
   String strPath = null;

   if ( ( _strServerPrefsReq != null )
          && ( _strServerPrefsReq.compareTo(cmd.DestinationAddress()) != 0 ) ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.setDistPreferences: Agent is busy servicing " +
                  _strServerPrefsReq +
                  "'s request." );

    return 1;

   }

   _strServerPrefsReq = new String( cmd.DestinationAddress() );

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.setDistPreferences: Setting distribution preferences for server " +
                  _strServerPrefsReq );
   }

   if ( _fSwDstPrpPath == null ) {
    _fSwDstPrpPath = new File( TWGEnvironment.getDataDirectory(),
                               SWDIST_PROP_FILE );
   }

   IntelByteBuffer.ReadLONG( cmd.InputParm(0), 0 );

   straTwg = new TWGStringArray();

   straTwg.readDataValue( cmd.InputParm(1), 0 );

   prefFile = new Properties();

   int iCount = straTwg.getLength();

   for ( int i=0; i<iCount; i++ ) {

    String strKey;
    String strValue;

    String strEntry = straTwg.getValueAt( i );

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.setDistPreferences: Processing entry " +
                   strEntry );
    }

    // Without '=', indexOf returns -1 and substring(0, -1) throws, which maps to 4. An entry
    // "a=b=c" gives key a and value b=c.
    int iIndex = strEntry.indexOf( (int)'=' );

    try {

     strKey = strEntry.substring( 0, iIndex );
     strValue = strEntry.substring( iIndex + 1 );

    }
    catch( StringIndexOutOfBoundsException siobe ) {

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.setDistPreferences: Preferences data is corrupt, because " +
                   siobe );

     _strServerPrefsReq = null;

     return 4;

    }

    prefFile.put( strKey, strValue );

   }
			
   try {

    // Opening the stream truncates the whole file, so keys not sent are lost.
    fos = new FileOutputStream( _fSwDstPrpPath.getAbsolutePath() );

   }
   catch( IOException iox ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.setDistPreferences: IO Exception on " +
                  _fSwDstPrpPath.getAbsolutePath() +
                  " properties file.  Exception is " +
                  iox );

    _strServerPrefsReq = null;

    return 3;

   }

   try {

    prefFile.store( fos, "Software Distribution Preferences Settings" );

	fos.flush();

	fos.close();

   }
   catch( IOException iox ) {
   }

   _strServerPrefsReq = null;

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.setDistPreferences" );
   }
      
   return 0;

  }

  /**
   * Flattens the properties into "key=value" strings in enumeration order and serialises them as a
   * TWGStringArray. That order depends on the Properties table and is not sorted.
   */
  private byte[] convertPreferences( Properties prefFile ) {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.convertPreferences" );
   }

   TWGStringArray straTwg = new TWGStringArray();
   byte[] yaBuf = null;
   int iLen = 0;

   Enumeration enumPrefs = prefFile.propertyNames();

   while ( enumPrefs.hasMoreElements() ) {

    String strKey = (String)enumPrefs.nextElement();

    straTwg.appendValue( strKey + "=" + prefFile.getProperty(strKey) );
        
   }

   iLen = straTwg.writeDataValueLength();

   yaBuf = new byte[iLen];

   straTwg.writeDataValue( yaBuf, 0 );

   return yaBuf;

  }

  /**
   * Answers whether a run-phase abort concerns the given share (parm 0) and correlator (parm 1).
   * It returns 0 on a match, and 1 on a mismatch or outside the run phase.
   */
  public int runPhaseQuery( Command cmd ) {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.runPhaseQuery" );
   }

   if ( ! isAbortRunPhase() ) {

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.runPhaseQuery: Agent is NOT in an abort run phase!" );
    }

    return 1;

   }

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.runPhaseQuery: Agent is in an abort run phase!" );
   }

   String strShare = IntelByteBuffer.ReadUTF8( cmd.InputParm(0), 0 );

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.runPhaseQuery: Share name is " +
                  strShare );
   }

   String strCorrelator = IntelByteBuffer.ReadUTF8( cmd.InputParm(1), 0 );

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.runPhaseQuery: Package correlator is " +
                  strCorrelator );
   }

   String strTmp = getRedirectedResource();

   // a streamed distribution has no redirected share, so no query matches it
   String strAbortShare = ( strTmp == null ) ? null : strTmp.substring( 0, strTmp.lastIndexOf( 0x0005c ) < 0 ? strTmp.length() : strTmp.lastIndexOf( 0x0005c ) );

   // The share is the redirected resource up to its last backslash, or the whole resource when
   // there is none. A match also requires a stored correlator equal to parm 1.
   if ( strAbortShare != null && strAbortShare.compareTo(strShare) == 0
          && _strPkgCorrelator != null && _strPkgCorrelator.compareTo(strCorrelator) == 0 ) {

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.runPhaseQuery: Query succeeded!" );
    }

    return 0;

   }
   else {

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.runPhaseQuery: Query failed!" );
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.runPhaseQuery: Share from abort is " +
                   strAbortShare +
                   " and correlator is " +
                   strCorrelator );
    }

   }

   return 1;

  }   // end runPhaseQuery

  /**
   * Loads a properties file. On failure it returns null and sets iTwgRc to -65270 when the file is
   * not found or -65265 for other I/O errors. On success the caller's iTwgRc is left untouched.
   */
  private Properties readPropFile( String strFile, TWGInteger iTwgRc ) {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.readPropFile" );
   }

   String strPath = new String( strFile );

   FileInputStream fis = null;
   Properties propFile = new Properties();
            
   try {

    fis = new FileInputStream( strPath );

   	propFile.load( fis );

	fis.close();

   }
   catch( FileNotFoundException fnfx ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.readPropFile: " +
                  strPath +
                  " properties file was not found." );

    propFile = null;

    iTwgRc.setValue( -65270 );   // file not found

   }
   catch( IOException iox ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.readPropFile: IO Exception on " +
                  strPath +
                  " properties file. " +
                  "Exception is " +
                  iox );

    propFile = null;

    iTwgRc.setValue( -65265 );  // I/O error

   }

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.readPropFile" );
   }

   return propFile;

  }

  /**
   * Returns -1 both when the key is missing and when the value is not an integer, so a stored -1
   * cannot be told apart from either.
   */
  private int getIntValue( Properties prp, String strKey ) {

   String strVal = prp.getProperty( strKey );

   if ( strVal != null ) {

    try { 

     return Integer.parseInt( strVal );

    }
    catch( NumberFormatException nfe ) {

     return -1;

    }

   }

   return -1;

  }

  /**
   * True only for a parseable non-zero integer; "0", "yes" and a missing key all give false.
   */
  private boolean getBoolValue( Properties prp, String strKey ) {

   String strVal = prp.getProperty( strKey );

   if ( strVal != null ) {

    try { 

     int iVal = Integer.parseInt( strVal );
     
     return ( iVal == 0 ? false : true );

    }
    catch( NumberFormatException nfe ) {

     return false;

    }

   }

   return false;

  }

  private String getStringValue( Properties prp, String strKey ) {

   return prp.getProperty( strKey );

	}

  /**
   * Multiplies the value by 1024 and truncates: "1.5" gives 1536 and "0.001" gives 1. It returns
   * -1 when the key is missing or the value is not a number.
   */
  private int getBandwidthValue( Properties prp, String strKey ) {

   String strVal = prp.getProperty( strKey );

   if ( strVal != null ) {

    Float fVal;

    try { 

     fVal = Float.valueOf( strVal );

    }
    catch( NumberFormatException nfe ) {

     return -1;

    }
     
    return (int)( fVal.floatValue() * 1024 );

   }

   return -1;

  }

  /**
   * With prpTimeOut null and the code set to the not-found value, the default branch runs and
   * SERVER_TIMEOUT (120) is returned. The traced total is that value times the callback factor.
   */
  private int readTimeOut() {
   
    Properties prpTimeOut = null;
    TWGInteger iTwgRc = new TWGInteger();
    int iTimeOut = SERVER_TIMEOUT;

	// use the default value
	prpTimeOut = null;
	iTwgRc = new TWGInteger(-65270);

    if (prpTimeOut == null) {
      if (iTwgRc.getValue() != -65270) {
	TWGRas.error(262144L,
	    "TWGSwDistAgent.readTimeout: Error reading file, TWGSwDTO.ini");
	updateServerStatus(iTwgRc.getValue(), "TWGSwDTO.ini", null);
	return 0;
      } else {
	if (TWGRas.isTraceSW_DIST) {
	TWGRas.debug(262144L,
	  "TWGSwDistAgent.readTimeout: " +
	  "Setting timeout to default value of "
	  + Integer.toString(iTimeOut * _iPeriodicFactor)
	  + " seconds");
	}
      return iTimeOut;
       }
    }

    iTimeOut = getIntValue( prpTimeOut, AGENT_TIME_OUT );
      
    if ( iTimeOut == -1 ) {
      iTimeOut = SERVER_TIMEOUT;  // default to 2 minutes
      if (TWGRas.isTraceSW_DIST) {
	TWGRas.debug(262144L,
	  "TWGSwDistAgent.readTimeout: " +
	  "Setting timeout to default value of "
	  + Integer.toString(iTimeOut * _iPeriodicFactor)
	  + " seconds");
      }
    } else {                             // else we found a good value
      if (iTimeOut == 0) iTimeOut = SERVER_TIMEOUT;
      if (TWGRas.isTraceSW_DIST) {
	TWGRas.debug(262144L,
	"TWGSwDistAgent.readTimeout: " +
	"Setting timeout to value of "
	+ Integer.toString(iTimeOut * _iPeriodicFactor)
	+ " seconds");
      }
    }
    return iTimeOut;
  }

  /**
   * Pairs client redirector entries with server shares as ResourceAccess entries holding the
   * server index, the client index or -1, and test or skip. It returns the number of matches. Only
   * shares beginning "ftp:\\" are ever marked for testing. A client all-shares entry adds every
   * server share once. Other client entries skip non-ftp shares and match ftp shares by the prefix
   * before '*' or exactly, ignoring case. Without an all-shares entry, still unlisted shares are
   * appended at the end, tested with the defaults unless the list is restricted.
   */
  private int prioritizeServerRdrs( Vect vResourceAccess,
                                    TWGStringArray straServerRdrs,
                                    Vect vClientRdrs,
                                    boolean bRestrictRedirs ) {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.prioritizeServerRdrs" );
   }
 
   // Counts matches; it is not used as an index.
   int iServerNdx = 0;
   int iServerRdrCnt = straServerRdrs.getLength();
   int iClientRdrCnt = vClientRdrs.size();

   String strClientRes;
   String strServerRes;
   String strTemp;

   ClientRedirs clientRedir;
   boolean processedWildCard = false;

   // Example: client [ftp:\\a\p] and server [\\b\s, ftp:\\a\p] give skip(0,-1) and test(1,0), a
   // count of 1. The final pass adds nothing because both server indexes already appear.
   for ( int i=0; i<iClientRdrCnt; i++ ) {  // loop through client list

    clientRedir = (ClientRedirs)vClientRdrs.elementAt( i );

    strClientRes = clientRedir.resourceName();

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.prioritizeServerRdrs: Processing client resource " +
                   strClientRes );
    }

    for ( int j=0; j<iServerRdrCnt; j++ ) {  // loop through server list

     strServerRes = straServerRdrs.getValueAt( j );

     if ( TWGRas.isTraceSW_DIST ) {
      TWGRas.debug( 262144L,
                    "TWGSwDistAgent.prioritizeServerRdrs: Processing server resource " +
                    strServerRes );
     }
 
     if ( strClientRes.startsWith("\\\\*") || strClientRes.toLowerCase().startsWith("ftp:\\\\*") ) {  // client - "all" shares

      if ( ! processedWildCard ) {  // only process if not done

       if ( TWGRas.isTraceSW_DIST ) {
        TWGRas.debug( 262144L,
                      "TWGSwDistAgent.prioritizeServerRdrs: Global wildcard match!" );
       }

       for( int jj=0; jj<iServerRdrCnt; jj++ ) {  // grab all the server resources

        strServerRes = straServerRdrs.getValueAt( jj );

        if ( TWGRas.isTraceSW_DIST ) {
         TWGRas.debug( 262144L,
                       "TWGSwDistAgent.prioritizeServerRdrs: Processing server resource " +
                       strServerRes );
        }

        if ( strServerRes.toLowerCase().startsWith("ftp:\\\\") ) {
         vResourceAccess.addElement( new ResourceAccess(jj, i, TEST_RESOURCE_ACCESS) );
        }
        else {
         vResourceAccess.addElement( new ResourceAccess(jj, i, TEST_RESOURCE_SKIP) );
        }

       }

       // The whole all-shares expansion counts as a single match.
       iServerNdx++;
       processedWildCard = true;     // only add them once

      }

      break;   // done with this client

     }
     else if ( !strServerRes.toLowerCase().startsWith("ftp:\\\\") ) {

      vResourceAccess.addElement( new ResourceAccess(j, -1, TEST_RESOURCE_SKIP) );

     }
     else {  // not all or wildcard

      // The test is indexOf > 0, so a '*' in the first position is not treated as a partial
      // wildcard.
      int iWildCard = strClientRes.indexOf( (char)0x02a );

      if ( iWildCard > 0 ) {   // wildcard match

       strTemp = strClientRes.substring( 0, iWildCard );

       if ( strServerRes.startsWith(strTemp) ) {   // wildcard match

        if ( TWGRas.isTraceSW_DIST ) {
         TWGRas.debug( 262144L,
                       "TWGSwDistAgent.prioritizeServerRdrs: Partial wildcard " +
                       strTemp +
                       " match!" );
        }

        vResourceAccess.addElement( new ResourceAccess(j, i, TEST_RESOURCE_ACCESS) );

        iServerNdx++;

       }

      }
      else if ( strClientRes.equalsIgnoreCase(strServerRes) ) {   // exact match

        if ( TWGRas.isTraceSW_DIST ) {
         TWGRas.debug( 262144L,
                       "TWGSwDistAgent.prioritizeServerRdrs: Exact match on " +
                       strClientRes );
        }

        vResourceAccess.addElement( new ResourceAccess(j, i, TEST_RESOURCE_ACCESS) );

        iServerNdx++;

        break;

      }

     }   // end if ...

    }   // end for( int j = 0 ...

   }   // end for( int i = 0 ...

   // walk the server shares and add any that have no entry yet,
   // unless a client entry covers all shares

	boolean proceed = true;
	// Any all-shares client entry cancels the final pass.
	for ( int i=0; i < iClientRdrCnt; i++ ) {  // loop through client list

		clientRedir = (ClientRedirs)vClientRdrs.elementAt( i );
		strClientRes = clientRedir.resourceName();
 
		if ( strClientRes.startsWith("\\\\*") || strClientRes.toLowerCase().startsWith("ftp:\\\\*") ) {  // client - "all" shares
			proceed = false;
			break;
		}
	}

	if ( proceed ) {
		if ( TWGRas.isTraceSW_DIST ) {
			TWGRas.debug( 262144L, "TWGSwDistAgent.prioritizeServerRdrs: Processing restrict selection to list");
		}

		for ( int j=0; j<iServerRdrCnt; j++ ) {  // loop through server list

			strServerRes = straServerRdrs.getValueAt( j );

			boolean found = false;

			for ( int k=0; k<vResourceAccess.size(); k++ ) {  // loop through vector

				ResourceAccess resAccess = (ResourceAccess)vResourceAccess.elementAt( k );
				int server = resAccess.serverIndex();

				if (server == j) {
					found = true;
					break;
				}
			}
			if (!found) {
				if (bRestrictRedirs) {
					vResourceAccess.addElement( new ResourceAccess(j, -1, TEST_RESOURCE_SKIP) );
				} else {
					if ( strServerRes.toLowerCase().startsWith("ftp:\\\\") ) {
						vResourceAccess.addElement( new ResourceAccess(j, -1, TEST_RESOURCE_ACCESS) );
					} else {
						vResourceAccess.addElement( new ResourceAccess(j, -1, TEST_RESOURCE_SKIP) );
					}
				}
			}
		}
	}

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.prioritizeServerRdrs" );
   }
 
   return iServerNdx;

  }   // end prioritizeServerRdrs

  public int getMaxDataBlockSize() {

   return _iMaxDataBlock;

  }

  /**
   * Claims the first EMPTY buffer for writing while holding the list monitor, so two callers never
   * get the same node. Returns null when no buffer is free or the list is empty.
   */
  public DataQueue getNextEmptyDataQBuffer( ) {

   DataQueue qBuf;

   synchronized( _dataQMuxSem ) {

    for ( qBuf=_dataQBuf; qBuf!= null; qBuf=qBuf.next ) {

     if ( qBuf.status() == BUF_EMPTY ) {

      qBuf.setStatus( BUF_WRITING );

      break;

     }
     
    }

    return qBuf;   // found it

   }

  }   // end getNextEmptyDataQBuffer

  /**
   * Claims the first FULL buffer for reading while holding the list monitor, and returns null when
   * none is full. Each buffer carries its own file offset, so the order of claims does not decide
   * where the data belongs.
   */
  public DataQueue getNextFullDataQBuffer( ) {

   DataQueue qBuf;

   synchronized( _dataQMuxSem ) {

    for ( qBuf=_dataQBuf; qBuf!= null; qBuf=qBuf.next ) {

     if ( qBuf.status() == BUF_FULL ) {

      qBuf.setStatus( BUF_READING );

      break;

     }

    }

    return qBuf;   // found it

   }

  }   // getNextFullDataQBuffer

  /**
   * Sends a stop request for this service to the service manager. Errors are only logged, and the
   * method always returns true.
   */
  private boolean stopSwDistService( ) {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.stopSwDistService: issuing service stop request" );

   }

   StopSvcCommand stopSvc = new StopSvcCommand();

   try {

    SendAsynchCommand( stopSvc );

   }
   catch( ServiceNodeClosedException snce ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.stopSwDistService: ServiceNodeClosed Exception ",
                  snce );

   }
   catch( ServiceNodeException sne ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.stopSwDistService: ServiceNode Exception ",
                  sne );

   }
   catch( InterruptedException ie ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.stopSwDistService: Interrupted Exception ",
                  ie );

   }

   stopSvc = null;

   return true;

  }

  /**
   * Phase values set by abortRequest: 0 none, 1 initialisation, 2 accumulation, 3 local run, 5
   * cleanup.
   */
  public int getAbortPhase() {

   synchronized( _abortMuxSem ) {

    return _iAbortPhase;

   }

  }

  public void setAbortPhase( int iAbort ) {

   synchronized( _abortMuxSem ) {

    _iAbortPhase = iAbort;

   }

  }

  /**
   * Phases 3 and 4 both count as the run phase. This test suppresses the timeout in
   * PeriodicCallback, the queued internal abort and the server takeover in statusRequest.
   */
  public boolean isAbortRunPhase() {

   int iAP = getAbortPhase();

   if ( ( iAP == 3 )
         || ( iAP == 4 ) ) {

    return true;

   }

   return false;

  }

  public boolean isAbortNILPhase() {

   if ( getAbortPhase() == 0 ) {

    return true;

   }

   return false;

  }

  public long getStatusTime() {

   synchronized( _timeMuxSem ) {

    return _lStatusTime;

   }

  }

  /**
   * Also resets the expiry count, so PeriodicCallback restarts its count of three.
   */
  public void setStatusTime() {

   synchronized( _timeMuxSem ) {

    _lStatusTime = System.currentTimeMillis();
    _iTimeOutCount = 0;

   }

  }

  /**
   * Pre-increment, so the first expiry returns 1.
   */
  private int incTimeoutCount() {
   synchronized( _timeMuxSem ) {
    return ++_iTimeOutCount;
   }
  }

  public boolean installingPackage() {

   return _bInstallingPackage;

  }

  public int getPackageType() {

   return _iPackageType;

  }

  public void setPackageType( int iPkgType ) {

   _iPackageType = iPkgType;

  }

  public int getServerMajorVersion() {

   return _iServerMajorVersion;

  }

  public int getServerMinorVersion() {

   return _iServerMinorVersion;

  }

  public Object getEventSem( ) {

   return _prereqEvtSem;

  }

  public boolean doPrereqChecking() {

   return _bPrereqChecking;

  }

  public void setPrereqChecking( boolean bFlag ) {

   _bPrereqChecking = bFlag;

  }


  public int getPrereqBlockCount() {

   synchronized( _prereqMuxSem ) {

    return _iPrereqBlockCount;

   }

  }

  public void setPrereqBlockCount( int iBlockCount ) {

   synchronized( _prereqMuxSem ) {

    _iPrereqBlockCount = iBlockCount;

   }

  }

  public void setReturnCode( int iRc ) {

   _iReturnCode = iRc;

  }

  public String getRedirectedResource() {

   return _strRedirectedRes;

  }

  public File getPackagePath() {

   return _fPackagePath;

  }

  public String getPkgBlkName() {

   return _strPkgBlkName;

  }

  public long getFileSize() {

   return _lFileSize;

  }

  public RandomAccessFile getFileObject() {

   return _rafPackageBlk;

  }

  public void setFileObject( RandomAccessFile rafPkgBlk ) {

   _rafPackageBlk = rafPkgBlk;

  }

  public File getResumeStatusPath() {

   return _fResStatusPath;

  }

  public BagFile getResumeStatusObject() {

   return _bfResStatusObj;

  }

  public File getResumeIndexPath() {

   return _fResIndexPath;

  }

  public int getCommandState() {

   return _iCommandState;

  }

  public Command getStatusCommand() {

   return _statusCommand;

  }

  public TWGSwPackageEngine3_6 getPackageEngine() {

   return _packageEngine;

  }

  public int getAgentStatus() {

   return _iAgentStatus;

  }

  public void setAgentStatus( int iStatus ) {

   _iAgentStatus = iStatus;

  }

  public void setCleanWorkingDir(boolean bClean) {
   _bCleanWorkingDir = bClean;
  }

  /**
   * Default form: an error code queued through it also triggers cleanup once the status has been
   * delivered.
   */
  public boolean updateServerStatus( int iCode, String strLocal, int[] iaValue ) {
    return updateServerStatus(iCode, strLocal, iaValue, true);
  }

  /**
   * Records one status code, and delivers the whole queue when a postponed status request is
   * waiting. Slot choice: a full queue drops its oldest entry and appends one numbered after the
   * newest, so 10..14 become 11..15. An empty queue starts at _iSaveSequence. Otherwise a NIL last
   * entry is reused, and a filled one gets a successor. Returns true only when a reply was sent.
   */
  public boolean updateServerStatus( int iCode, String strLocal, int[] iaValue, boolean bCleanupIfError) {

   boolean	bRc;

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.updateServerStatus" );
   }

   StatusRequestQueue statusQ;
   int iPendingStatusUpdates = 0;
   byte[] yaInfo = null;

   synchronized ( _statusMuxSem ) {

    if ( _vStatusRequestQ.size() == MAX_QUEUE ) {

     _vStatusRequestQ.removeElementAt( 0 );
     int iSeq = ((StatusRequestQueue)_vStatusRequestQ.lastElement()).sequence() + 1;
     _vStatusRequestQ.addElement( new StatusRequestQueue(iSeq) );

    }
    else if ( _vStatusRequestQ.isEmpty() ) {

     _vStatusRequestQ.addElement( new StatusRequestQueue(_iSaveSequence) );

    }
    else {
      StatusRequestQueue tempStatusQ = ((StatusRequestQueue)_vStatusRequestQ.lastElement());
      if ( tempStatusQ.status() != STATUS_NIL ) {
        _vStatusRequestQ.addElement( new StatusRequestQueue(tempStatusQ.sequence() + 1 ) );
      }
    }

    statusQ = ((StatusRequestQueue)_vStatusRequestQ.lastElement());
    statusQ.setStatus( iCode );


    // Delivery sends the entries newest first and removes each one, leaving the queue empty. The
    // next entry then starts from _iSaveSequence.
    if ( _statusCommand != null ) {

     _iSaveSequence = statusQ.sequence() + 1;
     iPendingStatusUpdates = _vStatusRequestQ.size();

     while ( iPendingStatusUpdates > 0 ) {

      iPendingStatusUpdates--;

      if ( TWGRas.isTraceSW_DIST ) {
       TWGRas.debug( 262144L,
                     "TWGSwDistAgent.updateServerStatus: Sending status update " +
                     Integer.toString(iPendingStatusUpdates + 1) );
       TWGRas.debug( 262144L,
                     "TWGSwDistAgent.updateServerStatus: Sequence is " +
                     Integer.toString(statusQ.sequence()) +
                     " and status is " +
                     Integer.toString(statusQ.status()) );
      }

      // Every delivered entry gets its info rebuilt from this call's strLocal and iaValue.
      buildStatusMsg( statusQ, strLocal, iaValue );

      _statusCommand.AddOutputParm( statusQ.sequenceAndStatusToBytes() );

      yaInfo = statusQ.information();

      if ( yaInfo == null ) {
       if ( TWGRas.isTraceSW_DIST ) {
        TWGRas.debugH( 262144L,
                       "TWGSwDistAgent.updateServerStatus:  message has no additional info!" );
       }
       if (statusQ.status() == 4096 && TWGsdaCmds.hasStdErrData())
       {
         _statusCommand.AddOutputParm( TWGsdaCmds.getStdErrData() );
       }
       else {
         byte[] tmp = new byte[4];
         IntelByteBuffer.WriteLONG( tmp, 0, 0 );
         _statusCommand.AddOutputParm( tmp );
       }
      }

      else {   // has additional info

       if ( TWGRas.isTraceSW_DIST ) {
        TWGRas.debugH( 262144L,
                       "TWGSwDistAgent.updateServerStatus:  message HAS additional info!" );
       }

       _statusCommand.AddOutputParm( yaInfo );

      }

      _vStatusRequestQ.removeElementAt( iPendingStatusUpdates );

      if ( iPendingStatusUpdates != 0 ) {

       statusQ = ((StatusRequestQueue)_vStatusRequestQ.lastElement());

      }

     }

     // The postponed reply is sent with return code 0 whatever the status; errors travel only
     // inside the entries.
     _statusCommand.SetReturnCode( 0L );

     try {
 
      bRc = SendPostponedReply( _statusCommand );

      if ( TWGRas.isTraceSW_DIST ) {
       TWGRas.debugH( 262144L,
                     "TWGSwDistAgent.updateServerStatus:  SendPostponedReply returns " + bRc );
      }

     }
     catch( ServiceNodeClosedException snce ) {

      TWGRas.error( 262144L,
                    "TWGSwDistAgent.updateServerStatus: ServiceNodeClosed Exception ",
                    snce );
 
      bRc = false;
 
     }
     catch( ServiceNodeException sne ) {

      TWGRas.error( 262144L,
                    "TWGSwDistAgent.updateServerStatus: ServiceNode Exception ",
                    sne );
 
      bRc = false;
 
     }

     if ( ! bRc ) {

      TWGRas.error( 262144L,
                    "TWGSwDistAgent.updateServerStatus: " +
                    "SendPostponedReply() returned false!" );

     }

     _statusCommand = null;

     // A code with any upper-16-bit bit set, such as -65272, runs minimalCleanup after the reply,
     // and only when bCleanupIfError is true; statusUpdate passes false.
     if ( bCleanupIfError && ( (( iCode & 0x88880000 ) != 0 ) 
            || (( iCode & 0xffff0000 ) != 0 )) ) {

      setCleanWorkingDir(true);
      minimalCleanup();

     }

     if ( TWGRas.isTraceSW_DIST ) {
      TWGRas.exit( 262144L,
                   "TWGSwDistAgent.updateServerStatus" );
     }

     return true;

    }
    else {

     // With no waiting request, only the info block is prepared, and the entry waits for the next
     // statusRequest.
     buildStatusMsg( statusQ, strLocal, iaValue );

    }   // end if( _statusCommand != null ) 

   }   // end synchronized

   if ( TWGRas.isTraceSW_DIST ) {
    statusQ = (StatusRequestQueue)_vStatusRequestQ.lastElement();
 
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.updateServerStatus: Status update for sequence " +
                  Integer.toString(statusQ.sequence()) +
                  " and code " +
                  Integer.toString(statusQ.status()) +
                  " was enqueued" );
   }

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.updateServerStatus" );
   }

   return false;

  }   // end updateServerStatus

  /**
   * Encodes the extra info for a status entry as IntelByteBuffer fields: a format number, then
   * fields of type, length and value. There are three layouts: format 1 with one UTF-8 string (12
   * + n bytes), format 2 with a string and an integer (24 + n bytes), and format 2 with two
   * integers (28 bytes). Codes without extra info leave the entry untouched, and unknown codes are
   * only logged.
   */
  private void buildStatusMsg( TWGSwDistAgent.StatusRequestQueue statusQ, String strLocal, int[] iaValue ) {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.buildStatusMsg" );
   }

   IntelByteBuffer ibb = null;
   byte[] yaBuf = null;

   int iStatusCode = statusQ.status();
   int iDataLen = 0;

   switch ( iStatusCode ) {

    case -65280:
    case -65279:
    case -65278:
    case -65272:
    case -65270:
    case -65269:
    case -65268:
    case -65267:
    case -65266:
    case -65265:
    case -65264:
    case -65249:
    case -65240:
    case -65239:
    case -65238:
    case -65236:
    case -65233:
    case -65229:
    case -65209:
    case -65208:
    case -65200:
    case -65147:
    case -65136:
    case -65024:
    case -65023:
    case -65021:
    case -65020:
    case -65008:
    case -65005:
    case -65004:
    case -65003:
    case -65002:
    case -65001:
    case -65000:

      // For -65200, the string is replaced by a platform name chosen from iaValue[0]: 32, 64, 128,
      // 256 and 512 map as listed and anything else gives "None". Callers must pass an array with
      // at least one element.
      if ( iStatusCode == -65200 ) {   // name the architecture

       switch( iaValue[0] ) {
      
        case 32:
         strLocal = "AS400";
         break;

        case 64:
         strLocal = "AIX";
         break;

        case 128:
         strLocal = "HP/UX";
         break;

        case 256:
         strLocal = "Linux";
         break;

        case 512:
         strLocal = "Solaris";
         break;

        default:
         strLocal = "None";
         break;

       }

      }

      if ( strLocal != null ) { 

       iDataLen = IntelByteBuffer.GetUTF8Length( strLocal );

      }

      // Example: if GetUTF8Length gives 7 for the string, the buffer is 12 + 7 = 19 bytes. A null
      // string gives a 12-byte block with length 0.
      yaBuf = new byte[12 + iDataLen];

      ibb = new IntelByteBuffer( yaBuf );

      ibb.WriteLONG( 1 );   // message format
      ibb.WriteLONG( UTF8_STRING_TYPE );
      ibb.WriteLONG( iDataLen );

      if ( strLocal != null )
       ibb.WriteUTF8( strLocal );
   
      statusQ.setInformation( yaBuf );

     break;

    case -65277:
    case -65276:
    case -65275:
    case -65274:
    case -65273:
    case -65271:
    case -65263:
    case -65262:
    case -65261:
    case -65260:
    case -65259:
    case -65258:
    case -65255:
    case -65254:
    case -65253:
    case -65252:
    case -65248:
    case -65247:
    case -65246:
    case -65245:
    case -65244:
    case -65243:
    case -65241:
    case -65237:
    case -65232:
    case -65216:
    case -65215:
    case -65214:
    case -65213:
    case -65212:
    case -65211:
    case -65210:
    case -65197:
    case -65196:
    case -65195:
    case -65194:
    case -65189:
    case -65150:
    case -65135:
    case -65007:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 17:
    case 32:
    case 64:
    case 128:
    case 4096:

     // no additional information

    break;

    // These codes need iaValue with at least one element, since iaValue[0] is written after the
    // string.
    case -65257:
    case -65256:
    case -65251:
    case -65250:
    case -65242:
    case -65231:
    case -65227:
    case -65006:

      if ( strLocal != null ) { 

       iDataLen = IntelByteBuffer.GetUTF8Length( strLocal );

      }

      yaBuf = new byte[24 + iDataLen];

      ibb = new IntelByteBuffer( yaBuf );

      ibb.WriteLONG( 2 );   // message format
      ibb.WriteLONG( UTF8_STRING_TYPE );
      ibb.WriteLONG( iDataLen );

      if ( strLocal != null )
       ibb.WriteUTF8( strLocal );
   
      ibb.WriteLONG( INTEGER_TYPE );
      ibb.WriteLONG( 4 );
      ibb.WriteLONG( iaValue[0] );

      statusQ.setInformation( yaBuf );

     break;

    // These codes need two integers in iaValue.
    case -65199:
    case -65198:

     yaBuf = new byte[28];

     ibb = new IntelByteBuffer( yaBuf );

     ibb.WriteLONG( 2 );   // message format
     ibb.WriteLONG( INTEGER_TYPE );
     ibb.WriteLONG( 4 );
     ibb.WriteLONG( iaValue[0] );
     ibb.WriteLONG( INTEGER_TYPE );
     ibb.WriteLONG( 4 );
     ibb.WriteLONG( iaValue[1] );

     statusQ.setInformation( yaBuf );

    break;

    default:

     TWGRas.error( 262144L,
                   "TWGSwDistAgent.buildStatusMsg: Unknown status code of " +
                   Integer.toHexString(iStatusCode) +
                   " was detected!" );

    break;

   }   // end switch( iStatusCode ...

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.buildStatusMsg" );
   }

  }

  /**
   * Teardown used when another server takes over. It stops the streaming thread, closes the
   * package file, deletes that file only when the clean flag is set, and tries to delete the work
   * directory. It then drops the buffers, the waiting status command, the connection list and the
   * status queue itself. Unlike minimalCleanup, it keeps the package name, size and resume data.
   */
  private void nodeCleanup( ) {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.nodeCleanup" );
   }

   if ( _streamPkgThread != null ) {

    if ( _streamPkgThread.isAlive() ) {
 
     _streamPkgThread.requestStop();

    }

    _streamPkgThread = null;

   }

   if ( _unpackPkgThread != null ) {

    _unpackPkgThread = null;

   }

   if ( _rafPackageBlk != null ) {

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.nodeCleanup: Closing package file" );
    }

    try {

     _rafPackageBlk.close();

    }
    catch( IOException iox ) {
    }

    _rafPackageBlk = null;

   }

   if ( _fPackagePath != null && _bCleanWorkingDir) {

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.nodeCleanup: Deleting package file " +
                   _fPackagePath.getAbsolutePath() );
    }

    _fPackagePath.delete();

    _fPackagePath = null;

   }

   if ( _fWorkDir != null ) {

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.nodeCleanup: Deleting directory " +
                   _fWorkDir );
    }

    // File.delete removes a directory only when it is empty, so a directory still holding files
    // stays.
    _fWorkDir.delete();

   }

   if ( _strPkgCorrelator != null ) {

    _strPkgCorrelator = null;

   }

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.debug( 262144L,
                  "TWGSwDistAgent.nodeCleanup: Data queue cleanup" );
   }

   dataQueueCleanup();

   _statusCommand = null;

   _vNetAccess = null;

   if ( _vStatusRequestQ != null ) {

    _vStatusRequestQ.removeAllElements();
    _vStatusRequestQ = null;

   }

   if ( _packageEngine != null )
       _packageEngine.removeStatusListener(this);


   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.nodeCleanup" );
   }

  }

  /**
   * Resets the agent after an error or abort. It stops the streaming thread, releases the
   * redirector connection, and closes and always deletes the package file. It then clears the
   * names, size, resume objects, server binding and package engine. The status queue is kept so
   * that pending statuses can still reach the server.
   */
  public void minimalCleanup( ) {

   if ( TWGRas. isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.minimalCleanup" );
   }

   if ( _streamPkgThread != null ) {
    _streamPkgThread.requestStop();
    _streamPkgThread = null;
   }

   if ( _netConnection != null ) {

    _netConnection.releaseAccess();

    _netConnection = null;

   }

   if ( _rafPackageBlk != null ) {

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.minimalCleanup: Closing package file" );
    }

    try {

     _rafPackageBlk.close();

    }
    catch( IOException iox ) {
    }

    _rafPackageBlk = null;

   }

   if ( _fPackagePath != null ) {

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.minimalCleanup: Deleting package file " +
                   _fPackagePath.getAbsolutePath() );
    }

    _fPackagePath.delete();

    _fPackagePath = null;

   }

   if ( _fWorkDir != null ) {

    if ( TWGRas.isTraceSW_DIST ) {
     TWGRas.debug( 262144L,
                   "TWGSwDistAgent.minimalCleanup: Deleting directory " +
                   _fWorkDir );
    }

    _fWorkDir.delete();

   }

   if ( _strPkgBlkName != null )
       _strPkgBlkName = null;

   // Resetting the size to 0 lets the next init read a new size from the server.
   _lFileSize = 0;

   if ( _bfResStatusObj != null ) 
   	 _bfResStatusObj = null;

   if ( _fResStatusPath != null ) 
   	 _fResStatusPath=null;

   if ( _fResIndexPath != null ) 
   	 _fResIndexPath = null;

   if ( _fSwDstPrpPath != null ) 
   	 _fSwDstPrpPath = null;

   if ( _strRedirectedRes != null ) 
	 _strRedirectedRes = null;

   if ( _strPkgCorrelator != null ) {

   _strPkgCorrelator = null;

   }

   if ( _vNetAccess != null )
       _vNetAccess.removeAllElements();

   if ( _strServerAddress != null )
	 _strServerAddress = null;

   // The engine is unregistered before it is destroyed.
   if ( _packageEngine != null )
       _packageEngine.removeStatusListener(this);

   if ( _packageEngine != null )
    	_packageEngine.destroy();

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.exit( 262144L,
                 "TWGSwDistAgent.minimalCleanup" );
   }

  }

  /**
   * Sends the terminator code to this service's own name; CommandReceived answers it by returning
   * false.
   */
  public void terminateService() {

   if ( TWGRas.isTraceSW_DIST ) {
    TWGRas.entry( 262144L,
                  "TWGSwDistAgent.terminateService" );
   }

   TerminatorCommand terminateSwDist = new TerminatorCommand();

   terminateSwDist.SetDestinationAddress( SWDIST_CLIENT_NAME );

   try {

    SendAsynchCommand( terminateSwDist );

   }
   catch( ServiceNodeClosedException snce ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.terminateService: ServiceNodeClosed Exception ",
                  snce );

   }
   catch( ServiceNodeException sne ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.terminateService: ServiceNode Exception ",
                  sne );

   }
   catch( InterruptedException ie ) {

    TWGRas.error( 262144L,
                  "TWGSwDistAgent.terminateService: Interrupted Exception ",
                  ie );

   }

   terminateSwDist = null;

  }

  /**
   * Unlinks every node starting at the head and drops each byte array. A buffer already claimed by
   * another thread loses its array as well.
   */
  private void dataQueueCleanup() {   // remove all nodes from Q

   DataQueue qBuf;

   while ( _dataQBuf != null ) {

    qBuf = _dataQBuf;
    _dataQBuf = qBuf.next;

    if ( qBuf.getBytes() != null )
        qBuf.setBytes( null );

    qBuf = null;

   }

  }

  /**
   * Command the agent sends itself to run internalAbort.
   */
  public static class AbortCommand extends Command {   // abort

   public AbortCommand() {

    super( SWDIST_AGENT_INTERNAL_ABORT );

    SetDestinationAddress( TWGSwDistAgent.SWDIST_CLIENT_NAME );

   }

  }   // end Abort

  /**
   * One client redirector entry from the preferences. The password is held as stored, which is
   * encrypted unless it equals the default.
   */
  private static class ClientRedirs {

   private String strResourceName = null;
   private String strUserID = null;
   private String strPassword = null;
   private String strHomeDir = null; 

   private ClientRedirs() {
   }

   /**
    * Copies each non-null string; null values stay null.
    */
   private ClientRedirs( String strResource, String strUID, String strPwd, String home ) {

	if (strResource != null)
		strResourceName = new String( strResource );
	else
    		strResourceName = null;

	if (strUID != null)
		strUserID = new String( strUID );
	else
    		strUserID = null;

	if (strPwd != null)
		strPassword = new String( strPwd );
	else
    		strPassword = null;

	if (home != null)
		strHomeDir = new String( home );
	else
		strHomeDir = null;

   }

   private String resourceName() {

    return strResourceName;

   }

   private void setResourceName( String strResource ) {

	if (strResource != null)
		strResourceName = new String( strResource );
   else
    		strResourceName = null;

   }

   private String userID() {

    return strUserID; 

   }

   private String getHome( ) {

    return strHomeDir; 

   }

   private void setHome( String home ) {

	if (home != null)
		strHomeDir = new String( home );
   else
    		strHomeDir = null;

   }

   private void setUserID( String strUID ) {

	if (strUID != null)
		strUserID = new String( strUID );
   else
    		strUserID = null;

   }

   private String password() {

    return strPassword;

   }

   private void setPassword( String strPwd ) {

	if (strPwd != null)
		strPassword = new String( strPwd );
   else
    		strPassword = null;

   }

  }

  /**
   * One row of redirector test results. serverIndex points into the server's share list.
   * clientIndex points into the client list, or is -1 when the defaults apply. accessCode starts
   * as test or skip and is then replaced by the test outcome.
   */
  private static class ResourceAccess {

   private int iServerNdx;
   private int iClientNdx;
   private int iAccessCode;

   private ResourceAccess( ) {
   }

   private ResourceAccess( int iSrvNdx, int iCliNdx, int iAccCode ) {

    iServerNdx = iSrvNdx;
    iClientNdx = iCliNdx;
    iAccessCode = iAccCode;

   }

   private int serverIndex() {

    return iServerNdx;

   }

   private void setServerIndex(int iSrvNdx) {

    iServerNdx = iSrvNdx;

   }

   private int clientIndex() {

    return iClientNdx; 

   }

   private void setClientIndex(int iCliNdx) {

    iClientNdx = iCliNdx; 

   }

   private int accessCode() {

    return iAccessCode;

   }

   private void setAccessCode( int iAccCode ) {

    iAccessCode = iAccCode;

   }

  }

  /**
   * Fixed-size transfer buffer node. setBytes copies into the array allocated at construction, so
   * a block must not be longer than the size given there; length records how many bytes the node
   * holds.
   */
  public static class DataQueue {

   private int iStatus;
   private int iLength = 0;
   private byte[] yaBuffer = null;
   private long lFileOffset;

   public DataQueue next;

   public DataQueue( int iBufSize ) {

    yaBuffer = new byte[iBufSize];
    iStatus = BUF_EMPTY;
    lFileOffset = 0;
    next = null;

   }

   public int status() {

    return iStatus;

   }

   public int length() {

    return iLength;

   }

   public long fileOffset() {

    return lFileOffset;

   }

   public byte[] getBytes() {

    return yaBuffer;

   }

   public void setStatus( int iStat ) {

    iStatus = iStat;

   }

   public void setFileOffset( long lOffset ) {

    lFileOffset = lOffset;

   }

   /**
    * Passing null releases the array; getBytes then returns null, and the node can no longer take
    * data.
    */
   public void setBytes( byte[] yaBuf ) {

    if ( yaBuf != null ) {

     iLength = yaBuf.length;
     System.arraycopy( (Object)yaBuf, 0, (Object)yaBuffer, 0, iLength );

    }
    else {

     yaBuffer = null;
     iLength = 0;

    }

   }

  }

  /**
   * Agent capabilities sent in getInfo's reply: 20 bytes made of two 16-bit version fields
   * followed by four 32-bit fields (buffer size, bandwidth, stream-from-redirector value, and a
   * reserved zero).
   */
  private static class AgentInfo {

   private short sMajorVersion = SWDAGENT_MAJOR_VERSION;
   private short sMinorVersion = SWDAGENT_MINOR_VERSION;
   private int iOptimalStreamBufSize = 0;
   private int iStreamBandwidth = 0;
   private int iStreamFromRedir = 0;
   private int iReserved = 0;

   private AgentInfo( int iBufSize ) {

    iOptimalStreamBufSize = iBufSize;

   }

   private int bandwidth() {

    return iStreamBandwidth;

   }

   private void setBandwidth( int iBW ) {

    iStreamBandwidth = iBW;

   }

   private int streamFromRedir() {

    return iStreamFromRedir;

   }

   private void setStreamFromRedir( int iSFR ) {

    iStreamFromRedir = iSFR;

   }

   private byte[] toBytes( ) {

    IntelByteBuffer ibb = new IntelByteBuffer( new byte[20] );

    ibb.WriteSHORT( sMajorVersion );
    ibb.WriteSHORT( sMinorVersion );
    ibb.WriteLONG( iOptimalStreamBufSize );
    ibb.WriteLONG( iStreamBandwidth );
    ibb.WriteLONG( iStreamFromRedir );
    ibb.WriteLONG( iReserved );

    return ibb.GetBuffer();

   }
  
  }

  /**
   * One status slot holding a sequence number, a status code and an optional info block.
   */
  private static class StatusRequestQueue {

   private int iRequestSeq;
   private int iStatus;
   private byte[] yaInformation;

   private StatusRequestQueue( int iStartSeq ) {

    iRequestSeq = iStartSeq;
    iStatus = STATUS_NIL;

    yaInformation = null;

   }

   private int status() {

    return iStatus;

   }

   private int sequence() {

    return iRequestSeq;

   }

   private byte[] information() {

    return yaInformation;

   }

   private void setStatus(int iStat) {

    iStatus = iStat;

   }

   private void setSequence(int iSeq) {

    iRequestSeq = iSeq;

   }

   private void setInformation(byte[] yaInfo) {

    yaInformation = yaInfo;

   }

   /**
    * The 8-byte sequence/status pair placed before each info block in a reply.
    */
   private byte[] sequenceAndStatusToBytes() {

    byte[] tmp = new byte[8];

    IntelByteBuffer.WriteLONG( tmp, iRequestSeq, 0 );

    IntelByteBuffer.WriteLONG( tmp, iStatus, 4 );

    return tmp;

   }

  }

  /**
   * Command 258 to the service manager, naming this service as a NUL-terminated ASCII string. The
   * buffer is one byte longer than the name to hold the terminator.
   */
  private static class StopSvcCommand extends Command {   // stop service

   public StopSvcCommand() {

    super( 258L );   // kill service

    byte[] yaBuf = new byte[SWDIST_CLIENT_NAME.length() + 1];

    IntelByteBuffer.WriteASCIIZ( yaBuf, SWDIST_CLIENT_NAME, 0 ); 

    AddInputParm( yaBuf );

    SetDestinationAddress( SVCMGR_NAME );

   }

  }   // end StopSvcCommand

  /**
   * No destination is set here; terminateService sets it before sending.
   */
  private static class TerminatorCommand extends Command {   // kill service

   public TerminatorCommand() {

    super( SWDIST_AGENT_TERMINATOR );

   }

  }

  /**
   * Sent by statusRequest for package types 7 and 8; CommandReceived routes it to upgradeAgent.
   */
  private static class UpgradeCommand extends Command {   // upgrade

   public UpgradeCommand() {

    super( SWDIST_AGENT_UPGRADE );

    SetDestinationAddress( SWDIST_CLIENT_NAME );

   }

  }

 /**
  * PkgEngListener callback from the package engine. It traces the values and queues the status
  * with cleanup disabled, so an error code from the engine does not run minimalCleanup, which
  * would destroy the engine making this call.
  */
 public void statusUpdate(int iCode, String strLocal, int[] iaValue) {

	if ( TWGRas.isTraceSW_DIST ) {
		TWGRas.debugH( 262144L, "TWGSwDistAgent.statusUpdate: "
				+ "code : " + Integer.toHexString(iCode) );

		TWGRas.debugH( 262144L, "TWGSwDistAgent.statusUpdate: "
				+ "string : " + strLocal);

		if (iaValue != null) {
			for (int i = 0; i < iaValue.length; i++)
				TWGRas.debugH( 262144L, "TWGSwDistAgent.statusUpdate: "
				+ "Data : " + iaValue[i]);
		}
	}
	updateServerStatus(iCode, strLocal, iaValue, false);
}


}  // TWGSwDistAgent
