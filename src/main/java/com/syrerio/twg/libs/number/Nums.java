package com.syrerio.twg.libs.number;

/**
 * Number and time helpers.
 */
public class Nums {

  /**
   * @return the current time in milliseconds
   */
  public static long now() {
    return System.currentTimeMillis();
  }
}
