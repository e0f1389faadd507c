package com.syrerio.twg.libs;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Facts about the installation and the operating system.
 *
 * The install root is the system property <code>twg.root</code> (read on each call), by default
 * the working directory. The data directory is <code>data</code> under the root and is created
 * when missing.
 */
public class TWGEnvironment
{
  /** OS codes of getOSType(). */
  public static final int OS_WINDOWS = 1;
  public static final int OS_OS400 = 2;
  public static final int OS_UNIX = 3;
  public static final int OS_LINUX = 4;

  public static String getRootDirectory()
  {
    return new File(System.getProperty("twg.root", System.getProperty("user.dir")))
      .getAbsolutePath();
  }

  /** The data directory (no trailing separator), created when missing. */
  public static String getDataDirectory()
  {
    File dir = new File(getRootDirectory(), "data");
    dir.mkdirs();
    return dir.getPath();
  }

  /** The directory for temporary data (<code>temp</code> under the data directory). */
  public static String getTempDataDirectory()
  {
    File dir = new File(getDataDirectory(), "temp");
    dir.mkdirs();
    return dir.getPath();
  }

  public static int getOSType()
  {
    String os = System.getProperty("os.name", "").toLowerCase();
    if (os.startsWith("windows"))
      return OS_WINDOWS;
    if (os.indexOf("os/400") >= 0)
      return OS_OS400;
    if (os.startsWith("linux"))
      return OS_LINUX;
    return OS_UNIX;
  }

  public static boolean isOS400()
  {
    return getOSType() == OS_OS400;
  }

  public static boolean isUNIX()
  {
    int os = getOSType();
    return os == OS_UNIX || os == OS_LINUX;
  }

  /** The character encoding of the platform (of child process output). */
  public static String getDefaultEncoding()
  {
    return Charset.defaultCharset().name();
  }

  /** The user the agent runs as. */
  public static String getRunAsUser()
  {
    return System.getProperty("user.name");
  }

  /** Loads a native library; a missing one throws UnsatisfiedLinkError. */
  public static boolean loadLibrary(String name)
  {
    System.loadLibrary(name);
    return true;
  }
}
