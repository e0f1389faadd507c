package com.syrerio.twg.libs.container;

import java.util.Vector;

/**
 * Array helpers.
 */
public class Arrays {

  /**
   * @return the elements in a Vector, same order; empty for null
   */
  public static Vector toVector(Object[] anArray) {
    Vector aResult = new Vector();
    if (anArray != null)
      for (int i = 0; i < anArray.length; i++)
        aResult.addElement(anArray[i]);
    return aResult;
  }
}
