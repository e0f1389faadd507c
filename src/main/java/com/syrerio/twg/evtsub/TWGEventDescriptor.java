package com.syrerio.twg.evtsub;

import com.syrerio.twg.libs.IntelByteBuffer;

/**
 * Type of an event: a family and a list of qualifiers, from the general to the specific.
 * Written as: CompUnicode family, LONG number of qualifiers, CompUnicode qualifiers.
 */
public class TWGEventDescriptor
{
  private String family;
  private String [] qualifiers;

  /**
    * @param family event family
    * @param qualifiers qualifiers, null for none
    */
  public TWGEventDescriptor(String family, String [] qualifiers)
  {
    this.family=family;
    this.qualifiers=(qualifiers==null) ? new String[0] : qualifiers;
  }

  /**
    * Read a descriptor at the buffer's offset
    */
  public TWGEventDescriptor(IntelByteBuffer buf)
  {
    family=buf.ReadCompUnicode();
    qualifiers=new String[buf.ReadLONG()];
    for (int i=0; i<qualifiers.length; i++)
      qualifiers[i]=buf.ReadCompUnicode();
  }

  public String getFamily()
  {
    return family;
  }

  public String [] getQualifiers()
  {
    return qualifiers;
  }

  /**
    * @return true if this type falls under the given one: same family, and the given
    *         qualifiers lead this one's (a descriptor with no qualifiers covers its family)
    */
  public boolean contains(TWGEventDescriptor d)
  {
    if (!family.equals(d.family) || d.qualifiers.length>qualifiers.length)
      return false;
    for (int i=0; i<d.qualifiers.length; i++)
    {
      if (!qualifiers[i].equals(d.qualifiers[i]))
        return false;
    }
    return true;
  }

  public boolean equals(Object o)
  {
    return (o instanceof TWGEventDescriptor) && contains((TWGEventDescriptor)o) &&
      ((TWGEventDescriptor)o).contains(this);
  }

  public int hashCode()
  {
    return family.hashCode()+qualifiers.length;
  }

  /**
    * Write a list of descriptors: LONG count, then each descriptor
    */
  static IntelByteBuffer toIntelByteBuffer(TWGEventDescriptor [] descriptors)
  {
    int len=4;
    for (int i=0; i<descriptors.length; i++)
    {
      len+=IntelByteBuffer.GetCompUnicodeLength(descriptors[i].family)+4;
      for (int j=0; j<descriptors[i].qualifiers.length; j++)
        len+=IntelByteBuffer.GetCompUnicodeLength(descriptors[i].qualifiers[j]);
    }
    IntelByteBuffer buf=new IntelByteBuffer(len);
    buf.WriteLONG(descriptors.length);
    for (int i=0; i<descriptors.length; i++)
    {
      buf.WriteCompUnicode(descriptors[i].family);
      buf.WriteLONG(descriptors[i].qualifiers.length);
      for (int j=0; j<descriptors[i].qualifiers.length; j++)
        buf.WriteCompUnicode(descriptors[i].qualifiers[j]);
    }
    return buf;
  }
}
