package com.syrerio.twg.alertmgr;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * An event: its type (family and qualifiers), the group of the subscription it is sent for,
 * and its text. Written as: CompUnicode family, LONG number of qualifiers, CompUnicode
 * qualifiers, Long64 group id, CompUnicode text.
 */
public class TWGBaseEvent
{
  private String typeFamily;
  private String [] typeQualifiers;
  private long groupId=0;
  private String text;

  public TWGBaseEvent(String typeFamily, String [] typeQualifiers, String text)
  {
    this.typeFamily=typeFamily;
    this.typeQualifiers=(typeQualifiers==null) ? new String[0] : typeQualifiers;
    this.text=(text==null) ? "" : text; //$NON-NLS-1$
  }

  /**
    * Read an event written by toIntelByteBuffer
    */
  public TWGBaseEvent(IntelByteBuffer buf)
  {
    typeFamily=buf.ReadCompUnicode();
    typeQualifiers=new String[buf.ReadLONG()];
    for (int i=0; i<typeQualifiers.length; i++)
      typeQualifiers[i]=buf.ReadCompUnicode();
    groupId=buf.ReadLong64();
    text=buf.ReadCompUnicode();
  }

  public IntelByteBuffer toIntelByteBuffer()
  {
    int len=IntelByteBuffer.GetCompUnicodeLength(typeFamily)+4+8+
      IntelByteBuffer.GetCompUnicodeLength(text);
    for (int i=0; i<typeQualifiers.length; i++)
      len+=IntelByteBuffer.GetCompUnicodeLength(typeQualifiers[i]);
    IntelByteBuffer buf=new IntelByteBuffer(len);
    buf.WriteCompUnicode(typeFamily);
    buf.WriteLONG(typeQualifiers.length);
    for (int i=0; i<typeQualifiers.length; i++)
      buf.WriteCompUnicode(typeQualifiers[i]);
    buf.WriteLong64(groupId);
    buf.WriteCompUnicode(text);
    return buf;
  }

  public String getTypeFamily()
  {
    return typeFamily;
  }

  public String [] getTypeQualifiers()
  {
    return typeQualifiers;
  }

  public void setGroupId(long groupId)
  {
    this.groupId=groupId;
  }
}
