package com.syrerio.twg.procman.agent;

import com.syrerio.twg.libs.TWGBadPasswordException;
import com.syrerio.twg.libs.TWGBadUserIDException;
import com.syrerio.twg.libs.UserIDSecurity;
import com.syrerio.twg.log.TWGRas;
import org.jvnet.libpam.UnixUser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/** The process manager of the agent. */
public class ProcMgr
{
  /**
   * Runs a command line through /bin/sh, in a working directory, optionally as another user, and
   * either waits for it (with its standard error and output captured) or leaves it running.
   */
  public static class CommandExecutor
  {
    /** exec flags besides 1 (wait) and 4 (capture output), which waiting always does */
    public static final int AS_USER = 2, NO_WAIT = 8;
    /** exec results besides 0 (started, and finished when waited for) */
    public static final int CANNOT_CHANGE_DIR = 0xDA000F01, CANNOT_START = 0xDA000F02,
                            CANNOT_SET_USER = 0xDA000F10;

    private int _rc;

    public static CommandExecutor newInstance()
    {
      return new CommandExecutor();
    }

    /**
     * @param output    when waited for: [0] standard error, [1] standard output
     * @param timeout   unused (0: no limit)
     * @param encoding  of the program's output (null: the platform's)
     * @param env       unused (null: this process's environment)
     * @param user      with AS_USER: the user to run as (as root); password, when given, must be
     *                  the user's
     */
    public int exec(String cmdLine, String[] output, int flags, long timeout, String encoding,
                    String[] env, String user, String password, String cwd)
    {
      _rc = 0;
      java.util.List args = new java.util.ArrayList();
      if ((flags & AS_USER) != 0 && !user.equals(System.getProperty("user.name"))) {
        try {
          if (password != null && password.length() > 0)
            UserIDSecurity.validateUserIDPassword(user, password);
          else if (!UnixUser.exists(user))
            return CANNOT_SET_USER;
        }
        catch (TWGBadUserIDException e) {
          return CANNOT_SET_USER;
        }
        catch (TWGBadPasswordException e) {
          return CANNOT_SET_USER;
        }
        if (!"root".equals(System.getProperty("user.name")) || !new File("/usr/sbin/runuser").exists())
          return CANNOT_SET_USER;
        args.add("/usr/sbin/runuser");
        args.add("-u");
        args.add(user);
        args.add("--");
      }
      args.add("/bin/sh");
      args.add("-c");
      args.add(cmdLine);
      ProcessBuilder pb = new ProcessBuilder(args);
      if (cwd != null && cwd.length() > 0) {
        if (!new File(cwd).isDirectory())
          return CANNOT_CHANGE_DIR;
        pb.directory(new File(cwd));
      }
      boolean wait = (flags & NO_WAIT) == 0;
      File err = null, out = null;
      try {
        if (wait) {
          err = File.createTempFile("procmgr", ".err");
          out = File.createTempFile("procmgr", ".out");
          pb.redirectError(err).redirectOutput(out);
        }
        else {
          pb.redirectError(new File("/dev/null")).redirectOutput(new File("/dev/null"));
        }
        pb.redirectInput(new File("/dev/null"));
        Process p = pb.start();
        if (!wait)
          return 0;
        _rc = p.waitFor();
        if (output != null) {
          Charset cs = (encoding == null) ? Charset.defaultCharset() : Charset.forName(encoding);
          output[0] = new String(Files.readAllBytes(err.toPath()), cs);
          if (output.length > 1)
            output[1] = new String(Files.readAllBytes(out.toPath()), cs);
        }
        return 0;
      }
      catch (IOException e) {
        TWGRas.error(32L, "ProcMgr.CommandExecutor.exec: cannot run " + cmdLine, e);
        return CANNOT_START;
      }
      catch (InterruptedException e) {
        return CANNOT_START;
      }
      finally {
        if (err != null)
          err.delete();
        if (out != null)
          out.delete();
      }
    }

    /** The exit status of the program last waited for. */
    public int getActualReturnCode()
    {
      return _rc;
    }
  }
}
