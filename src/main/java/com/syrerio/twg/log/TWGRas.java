package com.syrerio.twg.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Trace and error log of the agent.
 *
 * Every call names its component by a bit mask (PROCESS_MGR 32, NETIPC 64, ALERTS 128,
 * FILE_TRANSFER 256, MONITORS 512, SW_DIST 0x40000, CIM 0x4000000). Tracing is off unless the
 * system property <code>twg.trace</code> turns it on: a list of component names or masks
 * separated by commas (for example "ALERTS,NETIPC" or "0x40000"), or "ALL". The "H" (high
 * detail) calls also need <code>twg.trace.high=true</code>. Errors are always written. All
 * lines go to standard error.
 */
public class TWGRas
{
  public static final long PROCESS_MGR = 32L;
  public static final long NETIPC = 64L;
  public static final long ALERTS = 128L;
  public static final long FILE_TRANSFER = 256L;
  public static final long MONITORS = 512L;
  public static final long SW_DIST = 0x40000L;
  public static final long CIM = 0x4000000L;

  private static final String[] NAMES = { "PROCESS_MGR", "NETIPC", "ALERTS", "FILE_TRANSFER",
    "MONITORS", "SW_DIST", "CIM" };
  private static final long[] MASKS = { PROCESS_MGR, NETIPC, ALERTS, FILE_TRANSFER, MONITORS,
    SW_DIST, CIM };

  public static boolean isTracePROCESS_MGR;
  public static boolean isTraceNETIPC;
  public static boolean isTraceALERTS;
  public static boolean isTraceMONITORS;
  public static boolean isTraceSW_DIST;
  public static boolean isTraceCIM;
  public static boolean isTraceHigh;

  private static long traceMask;

  static
  {
    initialize();
  }

  /** Reads the trace settings again. */
  public static synchronized void initialize()
  {
    long mask = 0L;
    String s = System.getProperty("twg.trace", "");
    String[] items = s.split(",");
    for (int i = 0; i < items.length; i++)
    {
      String item = items[i].trim();
      if (item.length() == 0)
        continue;
      if (item.equalsIgnoreCase("ALL"))
        mask = -1L;
      for (int j = 0; j < NAMES.length; j++)
        if (NAMES[j].equalsIgnoreCase(item))
          mask |= MASKS[j];
      try
      {
        mask |= Long.decode(item).longValue();
      }
      catch (NumberFormatException e)
      {
      }
    }
    traceMask = mask;
    isTracePROCESS_MGR = (mask & PROCESS_MGR) != 0;
    isTraceNETIPC = (mask & NETIPC) != 0;
    isTraceALERTS = (mask & ALERTS) != 0;
    isTraceMONITORS = (mask & MONITORS) != 0;
    isTraceSW_DIST = (mask & SW_DIST) != 0;
    isTraceCIM = (mask & CIM) != 0;
    isTraceHigh = Boolean.getBoolean("twg.trace.high");
  }

  public static boolean isDebugEnabled(long comp)
  {
    return (traceMask & comp) != 0;
  }

  public static boolean isDebugEnabledH(long comp)
  {
    return isTraceHigh && isDebugEnabled(comp);
  }

  public static void entry(long comp, String msg)
  {
    trace(comp, false, "ENTRY ", msg, null);
  }

  public static void exit(long comp, String msg)
  {
    trace(comp, false, "EXIT ", msg, null);
  }

  public static void entryExit(long comp, String msg)
  {
    trace(comp, false, "ENTRY/EXIT ", msg, null);
  }

  public static void entryH(long comp, String msg)
  {
    trace(comp, true, "ENTRY ", msg, null);
  }

  public static void exitH(long comp, String msg)
  {
    trace(comp, true, "EXIT ", msg, null);
  }

  public static void debug(long comp, String msg)
  {
    trace(comp, false, "", msg, null);
  }

  public static void debug(long comp, String msg, Throwable t)
  {
    trace(comp, false, "", msg, t);
  }

  public static void debugH(long comp, String msg)
  {
    trace(comp, true, "", msg, null);
  }

  public static void debugH(long comp, String msg, Throwable t)
  {
    trace(comp, true, "", msg, t);
  }

  public static void error(long comp, String msg)
  {
    write("ERROR ", comp, msg, null);
  }

  public static void error(long comp, String msg, Throwable t)
  {
    write("ERROR ", comp, msg, t);
  }

  private static void trace(long comp, boolean high, String kind, String msg, Throwable t)
  {
    if (high ? isDebugEnabledH(comp) : isDebugEnabled(comp))
      write(kind, comp, msg, t);
  }

  private static void write(String kind, long comp, String msg, Throwable t)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
    sb.append(" [").append(Thread.currentThread().getName()).append("] ");
    sb.append("0x").append(Long.toHexString(comp)).append(' ').append(kind).append(msg);
    if (t != null)
    {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      sb.append(System.getProperty("line.separator")).append(sw.toString().trim());
    }
    System.err.println(sb.toString());
  }
}
