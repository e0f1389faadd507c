package com.syrerio.twg.procman;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * One process monitor definition sent by a server, in Intel order:
 * LONG size (of the whole packet), CompUnicode executable, LONG fail alert (1 = alert when the
 * process has not started within the timeout), LONG timeout in seconds.
 * Its key is LONG size (of the key), CompUnicode executable: the form a delete names it by.
 */
public class ProcMonPacket {
  private String executable;
  private boolean failAlert;
  private int timeout;

  /**
   * Reads one packet at the buffer's offset and leaves the offset after it.
   */
  public ProcMonPacket(IntelByteBuffer buf) {
    buf.ReadLONG();
    executable = buf.ReadCompUnicode();
    failAlert = buf.ReadLONG() != 0;
    timeout = buf.ReadLONG();
  }

  public String getExecutable() {
    return executable;
  }

  public void setExecutable(String executable) {
    this.executable = executable;
  }

  public boolean getFailAlert() {
    return failAlert;
  }

  public int getTimeout() {
    return timeout;
  }

  public int getSize() {
    return 4 + IntelByteBuffer.GetCompUnicodeLength(executable) + 4 + 4;
  }

  public void pack(IntelByteBuffer buf) {
    buf.WriteLONG(getSize());
    buf.WriteCompUnicode(executable);
    buf.WriteLONG(failAlert ? 1 : 0);
    buf.WriteLONG(timeout);
  }

  public byte[] getKeyAsBytes() {
    IntelByteBuffer key = new IntelByteBuffer(4 + IntelByteBuffer.GetCompUnicodeLength(executable));

    key.WriteLONG(key.GetBuffer().length);
    key.WriteCompUnicode(executable);
    return key.GetBuffer();
  }
}
