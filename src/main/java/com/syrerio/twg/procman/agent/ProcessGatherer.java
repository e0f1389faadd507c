package com.syrerio.twg.procman.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Takes snapshots of the running processes from /proc. Each process is a MonitoredProcess holding
 * its pid (attribute 1) and the file name of its executable (attribute 2): the kernel's command
 * name, or the file name of argv[0] when the kernel cut the name to 15 characters.
 */
public class ProcessGatherer {
  private static final String PROC_DIR = "/proc";

  private Vector processData = new Vector();
  private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  public static ProcessGatherer newInstance() {
    return new ProcessGatherer();
  }

  /**
   * Reads the process table; false when /proc cannot be listed.
   */
  public boolean gatherProcessData() {
    String[] names = new File(PROC_DIR).list();

    if (names == null) {
      return false;
    }

    Vector procs = new Vector();

    for (int i = 0; i < names.length; i++) {
      if (!names[i].matches("[0-9]+")) {
        continue;
      }
      String command = readCommand(PROC_DIR + File.separator + names[i]);

      // a process that ended during the pass has no files left
      if (command != null) {
        MonitoredProcess proc = new MonitoredProcess();

        proc.setAttr(1, Long.parseLong(names[i]));
        proc.setAttr(2, command);
        procs.addElement(proc);
      }
    }

    lock.writeLock().lock();
    processData = procs;
    lock.writeLock().unlock();

    return true;
  }

  public void beginRead() {
    lock.readLock().lock();
  }

  public void finishRead() {
    lock.readLock().unlock();
  }

  /**
   * The ProcMonItem objects of the last snapshot.
   */
  public Vector getProcessData() {
    return processData;
  }

  private static String readCommand(String procDir) {
    String stat = readFile(procDir + "/stat");

    if (stat == null || stat.indexOf('(') < 0) {
      return null;
    }
    // the name stands in parentheses and may itself hold spaces or parentheses
    String command = stat.substring(stat.indexOf('(') + 1, stat.lastIndexOf(')'));

    if (command.length() == 15) {
      String cmdline = readFile(procDir + "/cmdline");

      if (cmdline != null && cmdline.indexOf('\0') > 0) {
        String argv0 = cmdline.substring(0, cmdline.indexOf('\0'));
        String fileName = argv0.substring(argv0.lastIndexOf('/') + 1);

        if (fileName.startsWith(command)) {
          command = fileName;
        }
      }
    }
    return command;
  }

  private static String readFile(String name) {
    try {
      FileInputStream in = new FileInputStream(name);
      byte[] buf = new byte[4096];
      int len = in.read(buf);

      in.close();
      return len < 0 ? "" : new String(buf, 0, len, "UTF-8");
    } catch (IOException e) {
      return null;
    }
  }
}
