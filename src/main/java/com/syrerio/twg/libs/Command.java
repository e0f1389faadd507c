package com.syrerio.twg.libs;

import java.util.Vector;

/**
 * An IPC command: a command code, input parms and output parms (byte arrays), a return code,
 * a destination address and a time-out. It is sent by a ServiceNode and answered by the node
 * that the destination address names; CmdPacket holds its byte layout.
 *
 * On a received command, DestinationAddress() names the sender (the address to answer or to
 * compare) and ReturnAddress() the sending node's own name.
 */
public class Command
{
  /** Return codes set by the IPC layer itself. */
  public static final long RC_NO_SUCH_SERVICE = 0xFFFF0003L;
  public static final long RC_TIMED_OUT = 0xFFFF0004L;
  public static final long RC_NO_ROUTE = 0xFFFF0005L;
  public static final long RC_HANDLER_FAILED = 0xFFFF0006L;
  public static final long RC_SERVICE_CLOSED = 0xFFFF0007L;

  /** Time-out of a command unless SetTimeOut changes it, in milliseconds. */
  public static final int DEFAULT_TIMEOUT = 60000;

  long code;
  long rc;
  String destAddr = "";
  String retAddr = "";
  int timeOut = DEFAULT_TIMEOUT;
  byte sessionMode;
  Vector inParms = new Vector();
  Vector outParms = new Vector();
  private CommandCompleteListener listener;

  // send and reply state
  boolean asynch;
  boolean done;
  boolean postponed;
  ServiceNode.ReplySink replySink;
  java.util.concurrent.ScheduledFuture timer;

  public Command(long code)
  {
    this.code = code;
  }

  public long CommandCode()
  {
    return code;
  }

  public void SetCommandCode(long code)
  {
    this.code = code;
  }

  public long ReturnCode()
  {
    return rc;
  }

  public void SetReturnCode(long rc)
  {
    this.rc = rc;
  }

  public String DestinationAddress()
  {
    return destAddr;
  }

  public void SetDestinationAddress(String addr)
  {
    destAddr = addr;
  }

  public String ReturnAddress()
  {
    return retAddr;
  }

  public void SetTimeOut(int ms)
  {
    timeOut = ms;
  }

  public void SetSessionMode(byte mode)
  {
    sessionMode = mode;
  }

  public void setCommandCompleteListener(CommandCompleteListener l)
  {
    listener = l;
  }

  /** Called once when an asynchronously sent command has its reply, or failed or timed out. */
  public void CommandComplete()
  {
  }

  /** The reply is not sent when CommandReceived returns, but later by SendPostponedReply. */
  public void PostponeReply()
  {
    postponed = true;
  }

  // ---------------------------------------------------------------- input parms

  /** Appends a copy of b. */
  public void AddInputParm(byte[] b)
  {
    inParms.addElement(b.clone());
  }

  /** Appends b itself. */
  public void AttachInputParm(byte[] b)
  {
    inParms.addElement(b);
  }

  public int NumInputParms()
  {
    return inParms.size();
  }

  /** Input parm i, or null when there is none. */
  public byte[] InputParm(int i)
  {
    return (i >= 0 && i < inParms.size()) ? (byte[]) inParms.elementAt(i) : null;
  }

  public int InputParmLength(int i)
  {
    byte[] b = InputParm(i);
    return (b == null) ? 0 : b.length;
  }

  // ---------------------------------------------------------------- output parms

  /** Appends a copy of b. */
  public void AddOutputParm(byte[] b)
  {
    outParms.addElement(b.clone());
  }

  /** Appends a copy of b[off..off+len). */
  public void AddOutputParm(byte[] b, int off, int len)
  {
    byte[] c = new byte[len];
    System.arraycopy(b, off, c, 0, len);
    outParms.addElement(c);
  }

  /** Appends b itself. */
  public void AttachOutputParm(byte[] b)
  {
    outParms.addElement(b);
  }

  public int NumOutputParms()
  {
    return outParms.size();
  }

  /** Output parm i, or null when there is none. */
  public byte[] OutputParm(int i)
  {
    return (i >= 0 && i < outParms.size()) ? (byte[]) outParms.elementAt(i) : null;
  }

  public int OutputParmLength(int i)
  {
    byte[] b = OutputParm(i);
    return (b == null) ? 0 : b.length;
  }

  public String toString()
  {
    return "Command[code=" + code + " rc=0x" + Long.toHexString(rc) + " dest=" + destAddr
      + " return=" + retAddr + " in=" + inParms.size() + " out=" + outParms.size() + "]";
  }

  // ---------------------------------------------------------------- completion (IPC layer)

  /**
   * Ends the wait for this sent command with return code rc and the output parms outs (null
   * keeps the present ones): wakes SendCommand, or calls CommandComplete() and the listener of
   * an asynchronous send on a worker thread. Returns false if it had already ended (a reply
   * after the time-out).
   */
  boolean Complete(long rc, Vector outs)
  {
    synchronized (this)
    {
      if (done)
        return false;
      done = true;
      this.rc = rc;
      if (outs != null)
        outParms = outs;
      if (timer != null)
        timer.cancel(false);
      notifyAll();
    }
    if (asynch)
    {
      ServiceNode.workers.execute(new Runnable()
      {
        public void run()
        {
          try
          {
            CommandComplete();
            if (listener != null)
              listener.CommandComplete(Command.this);
          }
          catch (Throwable t)
          {
            com.syrerio.twg.log.TWGRas.error(64L, "Command.CommandComplete failed: " + Command.this, t);
          }
        }
      });
    }
    return true;
  }
}
