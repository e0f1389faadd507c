package com.syrerio.twg.libs.file;

import java.io.File;

/**
 * File helpers.
 */
public class Files {

  /**
   * @return true if the file was deleted
   */
  public static boolean delete(String aPath) {
    return new File(aPath).delete();
  }
}
