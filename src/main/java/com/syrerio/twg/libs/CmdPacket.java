package com.syrerio.twg.libs;

import java.util.Vector;

/**
 * The byte layout of a command (request or reply) between processes, little-endian:
 * <pre>
 *  0 ULONG  packet length (all of it)
 *  4 ULONG  command code (CmdID)
 *  8 ULONG  return code
 * 12 UCHAR  flags: 1 = reply
 * 13 UCHAR  session mode
 * 14 USHORT number of parms
 * 16 ULONG  time-out in ms
 * 20 USHORT offset of the destination address (from the packet start)
 * 22 USHORT offset of the return address (from the packet start)
 * 24 destination address ASCIIZ, return address ASCIIZ,
 *    then each parm: ULONG length, bytes
 * </pre>
 * A request carries the input parms, a reply the output parms.
 */
public class CmdPacket
{
  public static final int HEADER_SIZE = 24;
  public static final int FLAG_REPLY = 1;

  private final byte[] data;
  private final int base;

  /** A view of the packet that starts at data[offset]. */
  public CmdPacket(byte[] data, int offset)
  {
    this.data = data;
    this.base = offset;
  }

  /** The packet of cmd: its request (input parms) or its reply (return code, output parms). */
  public static byte[] Build(Command cmd, boolean reply)
  {
    Vector parms = reply ? cmd.outParms : cmd.inParms;
    String dest = (cmd.destAddr == null) ? "" : cmd.destAddr;
    String ret = (cmd.retAddr == null) ? "" : cmd.retAddr;
    int len = HEADER_SIZE + IntelByteBuffer.GetASCIIZLength(dest) + IntelByteBuffer.GetASCIIZLength(ret);
    for (int i = 0; i < parms.size(); i++)
      len += 4 + ((byte[]) parms.elementAt(i)).length;
    IntelByteBuffer b = new IntelByteBuffer(len);
    b.WriteULONG(len);
    b.WriteULONG(cmd.code);
    b.WriteULONG(cmd.rc);
    b.WriteUCHAR(reply ? FLAG_REPLY : 0);
    b.WriteUCHAR(cmd.sessionMode);
    b.WriteUSHORT(parms.size());
    b.WriteLONG(cmd.timeOut);
    b.WriteUSHORT(HEADER_SIZE);
    b.WriteUSHORT(HEADER_SIZE + IntelByteBuffer.GetASCIIZLength(dest));
    b.WriteASCIIZ(dest);
    b.WriteASCIIZ(ret);
    for (int i = 0; i < parms.size(); i++)
    {
      byte[] p = (byte[]) parms.elementAt(i);
      b.WriteULONG(p.length);
      b.WriteCHARArray(p);
    }
    return b.GetBuffer();
  }

  public int CmdID()
  {
    return (int) IntelByteBuffer.ReadULONG(data, base + 4);
  }

  public long CmdRetCode()
  {
    return IntelByteBuffer.ReadULONG(data, base + 8);
  }

  public boolean IsReply()
  {
    return (data[base + 12] & FLAG_REPLY) != 0;
  }

  public int DestAddrOff()
  {
    return IntelByteBuffer.ReadUSHORT(data, base + 20);
  }

  public int ReturnAddrOff()
  {
    return IntelByteBuffer.ReadUSHORT(data, base + 22);
  }

  /** The ASCIIZ string at off from the packet start. */
  public String ReadASCIIZ(int off)
  {
    return IntelByteBuffer.ReadASCIIZ(data, base + off);
  }

  /** The parms of the packet, in order. */
  private Vector Parms()
  {
    Vector v = new Vector();
    int n = IntelByteBuffer.ReadUSHORT(data, base + 14);
    int off = base + ReturnAddrOff() + IntelByteBuffer.GetASCIIZLength(ReadASCIIZ(ReturnAddrOff()));
    for (int i = 0; i < n; i++)
    {
      int len = (int) IntelByteBuffer.ReadULONG(data, off);
      byte[] p = new byte[len];
      System.arraycopy(data, off + 4, p, 0, len);
      v.addElement(p);
      off += 4 + len;
    }
    return v;
  }

  /** The command of a request packet, addressed as written in it. */
  public Command ToCommand()
  {
    Command cmd = new Command(IntelByteBuffer.ReadULONG(data, base + 4));
    cmd.rc = CmdRetCode();
    cmd.sessionMode = data[base + 13];
    cmd.timeOut = IntelByteBuffer.ReadLONG(data, base + 16);
    cmd.destAddr = ReadASCIIZ(DestAddrOff());
    cmd.retAddr = ReadASCIIZ(ReturnAddrOff());
    cmd.inParms = Parms();
    return cmd;
  }

  /**
   * Gives this reply packet (return code and output parms) to the sent command cmd and ends
   * its wait. Returns false if cmd had ended already (timed out).
   */
  public boolean CompleteCommand(Command cmd)
  {
    return cmd.Complete(CmdRetCode(), Parms());
  }
}
