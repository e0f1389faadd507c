package com.syrerio.twg.libs.adapter;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An enumeration over a snapshot of another, so that the source may change while it is walked.
 */
public class EnumerationAdapter implements Enumeration {

  private Enumeration iSnapshot;

  public EnumerationAdapter(Enumeration aSource) {
    Vector aCopy = new Vector();
    while (aSource.hasMoreElements())
      aCopy.addElement(aSource.nextElement());
    iSnapshot = aCopy.elements();
  }

  public boolean hasMoreElements() {
    return iSnapshot.hasMoreElements();
  }

  public Object nextElement() {
    return iSnapshot.nextElement();
  }
}
