package com.syrerio.twg.libs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.syrerio.twg.log.TWGRas;

/**
 * An IPC service node: a named endpoint that receives commands addressed to its name and sends
 * commands to other nodes.
 *
 * The nodes of this process are kept in a table by name. An address is "SERVICE" for a node of
 * this process, or "PROTOCOL::HOST::SERVICE" for a node of another process; the latter are
 * handed to the remote sender that the NetIPC transport sets in {@link #remoteSender} (until it
 * is set, they fail with return code Command.RC_NO_ROUTE).
 *
 * CommandReceived runs on a worker thread; the reply (return code and output parms) goes back
 * when it returns, unless the handler called PostponeReply() on the command, in which case
 * SendPostponedReply sends it later. A handler that returns false closes its node after the
 * reply.
 */
public class ServiceNode
{
  /** Feature flags of this process (setting <code>twg.ipc.featureflags</code>). */
  public static final String FEATURE_FLAGS_PROPERTY = "twg.ipc.featureflags";

  /** Where the 64-bit unique id of this system is kept, in the data directory. */
  public static final String UNIQUE_ID_FILE = "LocalUniqueID";

  /**
   * The seam to other processes: sends a command whose destination is
   * "PROTOCOL::HOST::SERVICE". It returns false if the command cannot be sent. When the reply
   * arrives it calls <code>new CmdPacket(reply, off).CompleteCommand(cmd)</code>; the time-out
   * is kept by this class.
   */
  public interface RemoteSender
  {
    public boolean SendRemote(ServiceNode from, Command cmd) throws ServiceNodeException;
  }

  /** Takes the answered command (return code and output parms) back to its sender. */
  public interface ReplySink
  {
    public boolean Reply(Command cmd);
  }

  /** Starts the service node of the name given, if it is one that is started on demand. */
  public interface ServiceStarter
  {
    public void StartService(String name);
  }

  /** Set by the NetIPC transport; null until then. */
  public static volatile RemoteSender remoteSender;

  /** Set by the service manager; asked once when a command is sent to a name not in the table. */
  public static volatile ServiceStarter serviceStarter;

  private static final Hashtable nodes = new Hashtable();
  private static int anonymousCount;

  static final ExecutorService workers = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 5L,
    TimeUnit.SECONDS, new SynchronousQueue(), daemons("ServiceNode worker"));
  static final ScheduledThreadPoolExecutor timers = new ScheduledThreadPoolExecutor(1,
    daemons("ServiceNode timer"));

  static
  {
    timers.setKeepAliveTime(5L, TimeUnit.SECONDS);
    timers.allowCoreThreadTimeOut(true);
    timers.setRemoveOnCancelPolicy(true);
  }

  private final String name;
  private volatile boolean closed;
  private ScheduledFuture periodic;

  /** A node with a name of its own that only sends commands. */
  public ServiceNode() throws BadServiceNodeImplException, ServiceNodeException
  {
    this(anonymousName());
  }

  /** Registers the node under name, so that commands addressed to it reach CommandReceived. */
  public ServiceNode(String name) throws BadServiceNodeImplException, ServiceNodeException
  {
    if (name == null || name.length() == 0 || name.indexOf("::") >= 0)
      throw new BadServiceNodeImplException("Bad service node name '" + name + "'");
    this.name = name;
    synchronized (nodes)
    {
      if (nodes.containsKey(name))
        throw new BadServiceNodeImplException("Service node '" + name + "' already exists");
      nodes.put(name, this);
    }
  }

  private static synchronized String anonymousName()
  {
    return "$ServiceNode" + (++anonymousCount);
  }

  /** Handles a received command; this default answers 1 (unknown command). */
  public boolean CommandReceived(Command cmd)
  {
    cmd.SetReturnCode(1L);
    return true;
  }

  /** Called every period set by SetPeriodicCallback; false stops the calls. */
  public boolean PeriodicCallback()
  {
    return false;
  }

  /** Calls PeriodicCallback every ms milliseconds (on a worker thread) while it returns true. */
  public synchronized void SetPeriodicCallback(int ms) throws ServiceNodeClosedException
  {
    checkOpen();
    if (periodic != null)
      periodic.cancel(false);
    periodic = null;
    if (ms > 0)
      schedulePeriodic(ms);
  }

  private synchronized void schedulePeriodic(final int ms)
  {
    if (closed)
      return;
    periodic = timers.schedule(new Runnable()
    {
      public void run()
      {
        final ScheduledFuture me;
        synchronized (ServiceNode.this)
        {
          me = periodic;
        }
        workers.execute(new Runnable()
        {
          public void run()
          {
            boolean again = false;
            try
            {
              again = PeriodicCallback();
            }
            catch (Throwable t)
            {
              TWGRas.error(64L, "ServiceNode " + name + ": PeriodicCallback failed", t);
            }
            synchronized (ServiceNode.this)
            {
              if (again && periodic == me)
                schedulePeriodic(ms);
            }
          }
        });
      }
    }, ms, TimeUnit.MILLISECONDS);
  }

  /** Takes the node out of the table; it receives and sends no more commands. */
  public synchronized boolean Close() throws ServiceNodeException
  {
    closed = true;
    if (periodic != null)
      periodic.cancel(false);
    periodic = null;
    synchronized (nodes)
    {
      if (nodes.get(name) == this)
        nodes.remove(name);
    }
    return true;
  }

  private void checkOpen() throws ServiceNodeClosedException
  {
    if (closed)
      throw new ServiceNodeClosedException("Service node '" + name + "' is closed");
  }

  // ---------------------------------------------------------------- sending

  /**
   * Sends cmd and waits for its reply or its time-out. Returns true when the reply came (the
   * command then holds its return code and output parms); false when it could not be sent or
   * timed out, with a Command.RC_* return code.
   */
  public boolean SendCommand(Command cmd)
    throws ServiceNodeClosedException, ServiceNodeException, InterruptedException
  {
    if (!send(cmd, false))
      return false;
    long deadline = System.currentTimeMillis() + cmd.timeOut;
    synchronized (cmd)
    {
      long left;
      while (!cmd.done && (left = deadline - System.currentTimeMillis()) > 0)
        cmd.wait(left);
    }
    if (cmd.Complete(Command.RC_TIMED_OUT, null))
    {
      TWGRas.error(64L, "ServiceNode " + name + ": no reply in time to " + cmd);
      return false;
    }
    return true;
  }

  /**
   * Sends cmd and returns at once: true when it was sent. When the reply comes, or the
   * time-out passes (return code Command.RC_TIMED_OUT), cmd.CommandComplete() and its
   * CommandCompleteListener are called on a worker thread. When it returns false the command
   * holds a Command.RC_* return code and no call-back follows.
   */
  public boolean SendAsynchCommand(Command cmd)
    throws ServiceNodeClosedException, ServiceNodeException, InterruptedException
  {
    return send(cmd, true);
  }

  private boolean send(final Command cmd, boolean asynch)
    throws ServiceNodeClosedException, ServiceNodeException
  {
    checkOpen();
    synchronized (cmd)
    {
      if (cmd.timer != null)
        cmd.timer.cancel(false);
      cmd.done = false;
      cmd.asynch = asynch;
      cmd.timer = null;
      cmd.retAddr = name;
    }
    String dest = cmd.DestinationAddress();
    boolean sent;
    if (dest != null && dest.indexOf("::") >= 0)
    {
      RemoteSender rs = remoteSender;
      if (rs == null)
      {
        TWGRas.error(64L, "ServiceNode " + name + ": no transport to other processes for " + cmd);
        return fail(cmd, Command.RC_NO_ROUTE);
      }
      arm(cmd);
      try
      {
        sent = rs.SendRemote(this, cmd);
      }
      catch (ServiceNodeException e)
      {
        fail(cmd, Command.RC_NO_ROUTE);
        throw e;
      }
      if (!sent)
        return fail(cmd, Command.RC_NO_ROUTE);
    }
    else
    {
      ServiceNode target = Find(dest);
      if (target == null)
      {
        TWGRas.error(64L, "ServiceNode " + name + ": no service node '" + dest + "' for " + cmd);
        return fail(cmd, Command.RC_NO_SUCH_SERVICE);
      }
      Command rcv = new Command(cmd.code);
      rcv.inParms = new Vector(cmd.inParms);
      rcv.timeOut = cmd.timeOut;
      rcv.sessionMode = cmd.sessionMode;
      rcv.destAddr = name;
      rcv.retAddr = name;
      rcv.replySink = new ReplySink()
      {
        public boolean Reply(Command answered)
        {
          return cmd.Complete(answered.rc, new Vector(answered.outParms));
        }
      };
      arm(cmd);
      target.Dispatch(rcv);
    }
    return true;
  }

  private static boolean fail(Command cmd, long rc)
  {
    synchronized (cmd)
    {
      cmd.done = true;
      cmd.rc = rc;
      if (cmd.timer != null)
        cmd.timer.cancel(false);
    }
    return false;
  }

  private static void arm(final Command cmd)
  {
    if (!cmd.asynch)
      return;
    ScheduledFuture f = timers.schedule(new Runnable()
    {
      public void run()
      {
        if (cmd.Complete(Command.RC_TIMED_OUT, null))
          TWGRas.error(64L, "ServiceNode: no reply in time to " + cmd);
      }
    }, cmd.timeOut, TimeUnit.MILLISECONDS);
    synchronized (cmd)
    {
      if (cmd.done)
        f.cancel(false);
      else
        cmd.timer = f;
    }
  }

  // ---------------------------------------------------------------- receiving

  /** The node of this process named name, or null. */
  static ServiceNode Find(String name)
  {
    if (name == null)
      return null;
    ServiceNode sn = (ServiceNode) nodes.get(name);
    ServiceStarter starter = serviceStarter;
    if (sn == null && starter != null && name.length() > 0)
    {
      starter.StartService(name);
      sn = (ServiceNode) nodes.get(name);
    }
    return sn;
  }

  /**
   * The seam from other processes: the NetIPC transport hands over a command received for the
   * node named service. from is the sender's address (PROTOCOL::HOST::SERVICE), which the node
   * sees as DestinationAddress(); sink takes the reply. Returns false (after answering
   * Command.RC_NO_SUCH_SERVICE through sink) when there is no such node.
   */
  public static boolean DeliverCommand(Command cmd, String service, String from, ReplySink sink)
  {
    cmd.destAddr = from;
    cmd.replySink = sink;
    cmd.done = false;
    cmd.postponed = false;
    ServiceNode target = Find(service);
    if (target == null)
    {
      cmd.rc = Command.RC_NO_SUCH_SERVICE;
      Answer(cmd);
      return false;
    }
    target.Dispatch(cmd);
    return true;
  }

  private void Dispatch(final Command cmd)
  {
    workers.execute(new Runnable()
    {
      public void run()
      {
        boolean keep = true;
        if (closed)
          cmd.rc = Command.RC_SERVICE_CLOSED;
        else
        {
          try
          {
            keep = CommandReceived(cmd);
          }
          catch (Throwable t)
          {
            TWGRas.error(64L, "ServiceNode " + name + ": CommandReceived failed for " + cmd, t);
            cmd.rc = Command.RC_HANDLER_FAILED;
            cmd.postponed = false;
          }
        }
        if (!cmd.postponed)
          Answer(cmd);
        if (!keep)
        {
          try
          {
            Close();
          }
          catch (ServiceNodeException e)
          {
            TWGRas.error(64L, "ServiceNode " + name + ": Close failed", e);
          }
        }
      }
    });
  }

  private static boolean Answer(Command cmd)
  {
    synchronized (cmd)
    {
      if (cmd.done || cmd.replySink == null)
        return false;
      cmd.done = true;
    }
    return cmd.replySink.Reply(cmd);
  }

  /**
   * Sends the reply of a received command on which PostponeReply() was called. Returns false
   * if it was answered already or its sender no longer waits.
   */
  public boolean SendPostponedReply(Command cmd) throws ServiceNodeException
  {
    return Answer(cmd);
  }

  // ---------------------------------------------------------------- this process and system

  /** Nothing more to do: every node of this process is served by this process. */
  public static void RegisterAsServiceBase()
  {
  }

  /**
   * The 64-bit unique id of this system (8 bytes, little-endian), made once and kept in the
   * data directory.
   */
  public static synchronized byte[] LocalUniqueID() throws ServiceNodeException
  {
    File f = new File(TWGEnvironment.getDataDirectory(), UNIQUE_ID_FILE);
    try
    {
      if (f.isFile())
      {
        FileInputStream in = new FileInputStream(f);
        try
        {
          byte[] b = new byte[64];
          int n = in.read(b);
          long id = Long.parseUnsignedLong(new String(b, 0, Math.max(n, 0), "US-ASCII").trim(), 16);
          byte[] uid = new byte[8];
          IntelByteBuffer.WriteLong64(uid, id, 0);
          return uid;
        }
        finally
        {
          in.close();
        }
      }
      long id = 0L;
      SecureRandom r = new SecureRandom();
      while (id == 0L)
        id = r.nextLong();
      FileOutputStream out = new FileOutputStream(f);
      try
      {
        out.write(Long.toHexString(id).getBytes("US-ASCII"));
      }
      finally
      {
        out.close();
      }
      byte[] uid = new byte[8];
      IntelByteBuffer.WriteLong64(uid, id, 0);
      return uid;
    }
    catch (IOException | NumberFormatException e)
    {
      throw new ServiceNodeException("Cannot read or make the unique id in " + f + ": " + e);
    }
  }

  /** The host name of this system. */
  public static String LocalSystemName() throws ServiceNodeException
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (IOException e)
    {
      throw new ServiceNodeException("Cannot get the host name: " + e);
    }
  }

  /** The feature flags of this process (bit 64: add unknown agents). */
  public static int GetFeatureFlags() throws ServiceNodeException
  {
    return Integer.getInteger(FEATURE_FLAGS_PROPERTY, 0).intValue();
  }

  private static ThreadFactory daemons(final String name)
  {
    return new ThreadFactory()
    {
      public Thread newThread(Runnable r)
      {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
      }
    };
  }

  /** The node of this process named name, or null (starts none). */
  public static ServiceNode GetServiceNode(String name)
  {
    return (ServiceNode) nodes.get(name);
  }

  /** True once Close() has been called. */
  public boolean IsClosed()
  {
    return closed;
  }
}
