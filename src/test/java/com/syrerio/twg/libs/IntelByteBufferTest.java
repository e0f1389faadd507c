package com.syrerio.twg.libs;

import static org.junit.Assert.*;

import org.junit.Test;

public class IntelByteBufferTest
{
  /** Little-endian numbers, cursor and positional access, and the three string forms. */
  @Test
  public void byteOrderAndStringFormsRoundTrip()
  {
    IntelByteBuffer b = new IntelByteBuffer(26);
    b.WriteLONG(0x01020304);
    b.WriteUSHORT(0xA1B2);
    b.WriteLong64(0x1122334455667788L);
    b.WriteULONG(0xFFFFFFFEL);
    b.WriteLONG(-5, 22); // positional: the cursor stays at 18
    assertEquals(18, b.GetOffset());
    byte[] raw = b.GetBuffer();
    assertArrayEquals(new byte[] { 4, 3, 2, 1, (byte) 0xB2, (byte) 0xA1, (byte) 0x88, 0x77 },
      java.util.Arrays.copyOf(raw, 8));
    b.SetOffset(0);
    assertEquals(0x01020304, b.ReadLONG());
    assertEquals(0xA1B2, b.ReadUSHORT());
    assertEquals(0x1122334455667788L, b.ReadLong64());
    assertEquals(0xFFFFFFFEL, b.ReadULONG());
    assertEquals(-5, b.ReadLONG(22));
    assertEquals(0x1122334455667788L, IntelByteBuffer.ReadLong64(raw, 6));

    String[] texts = { "", "en_US", "C:\\dir/f\u00e9\u4e2d\u0000x" };
    for (int i = 0; i < texts.length; i++)
    {
      String s = texts[i];
      int len = IntelByteBuffer.GetCompUnicodeLength(s);
      assertEquals(len, CompUnicodeString.GetEncodedLength(s));
      IntelByteBuffer c = new IntelByteBuffer(len + 4);
      c.WriteCompUnicode(s);
      assertEquals(len, c.GetOffset());
      c.WriteLONG(42);
      c.SetOffset(0);
      assertEquals(s, c.ReadCompUnicode());
      assertEquals(42, c.ReadLONG());
      assertEquals(s, IntelByteBuffer.ReadCompUnicode(c.GetBuffer(), 0));

      byte[] u = new byte[IntelByteBuffer.GetUTF8Length(s)];
      IntelByteBuffer.WriteUTF8(u, s.replace("\u0000", ""), 0);
      assertEquals(s.replace("\u0000", ""), IntelByteBuffer.ReadUTF8(u, 0));
    }
    // ASCII text is one byte a character plus the NUL, so a 5-letter locale fits 6 bytes
    assertEquals(6, IntelByteBuffer.GetCompUnicodeLength("en_US"));

    byte[] z = new byte[IntelByteBuffer.GetASCIIZLength("SvcMgr") + 1];
    IntelByteBuffer.WriteASCIIZ(z, "SvcMgr", 1);
    IntelByteBuffer a = new IntelByteBuffer(z);
    a.SetOffset(1);
    assertEquals("SvcMgr", a.ReadASCIIZ());
    assertEquals(z.length, a.GetOffset());
  }

  /** A command's request and reply survive the packet layout that travels between processes. */
  @Test
  public void cmdPacketCarriesRequestAndReply()
  {
    Command cmd = new Command(512L);
    cmd.SetDestinationAddress("IP::127.0.0.2::Events");
    cmd.AddInputParm(new byte[] { 1, 2, 3 });
    cmd.AddInputParm(new byte[0]);
    cmd.SetTimeOut(1234);
    byte[] req = CmdPacket.Build(cmd, false);
    byte[] framed = new byte[req.length + 7];
    System.arraycopy(req, 0, framed, 7, req.length);
    CmdPacket p = new CmdPacket(framed, 7);
    assertEquals(512, p.CmdID());
    assertEquals("IP::127.0.0.2::Events", p.ReadASCIIZ(p.DestAddrOff()));
    Command rcv = p.ToCommand();
    assertEquals(2, rcv.NumInputParms());
    assertArrayEquals(new byte[] { 1, 2, 3 }, rcv.InputParm(0));
    assertEquals(0, rcv.InputParmLength(1));

    rcv.SetReturnCode(0xFFFF0001L);
    rcv.AddOutputParm(new byte[] { 9 });
    byte[] rep = CmdPacket.Build(rcv, true);
    assertTrue(new CmdPacket(rep, 0).IsReply());
    assertTrue(new CmdPacket(rep, 0).CompleteCommand(cmd));
    assertEquals(0xFFFF0001L, cmd.ReturnCode());
    assertArrayEquals(new byte[] { 9 }, cmd.OutputParm(0));
    assertNull(cmd.OutputParm(1));
    assertFalse(new CmdPacket(rep, 0).CompleteCommand(cmd));
  }
}
