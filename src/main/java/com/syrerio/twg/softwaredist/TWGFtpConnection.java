package com.syrerio.twg.softwaredist;

import com.syrerio.twg.log.TWGRas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * One FTP control connection to a redirector (software distribution server). The protocol is
 * handled by Apache Commons Net.
 *
 * The host is the redirector name, optionally followed by ":port" (default port 21).
 */
public class TWGFtpConnection
{
  private FTPClient _ftp;
  private String _strHost;

  /**
   * Opens the control connection to host ("name" or "name:port").
   */
  public TWGFtpConnection(String host) throws TWGFtpException
  {
    if (TWGRas.isTraceSW_DIST)
      TWGRas.entry(262144L, "TWGFtpConnection.TWGFtpConnection: host = " + host);

    _strHost = host;
    String strName = host;
    int iPort = FTP.DEFAULT_PORT;
    int iColon = host.lastIndexOf(':');
    if (iColon > 0)
    {
      strName = host.substring(0, iColon);
      try
      {
        iPort = Integer.parseInt(host.substring(iColon + 1));
      }
      catch (NumberFormatException nfx)
      {
        throw new TWGFtpException("Bad FTP port in " + host);
      }
    }

    _ftp = new FTPClient();
    try
    {
      _ftp.connect(strName, iPort);
      if (!FTPReply.isPositiveCompletion(_ftp.getReplyCode()))
      {
        String strReply = _ftp.getReplyString();
        closeConnSocket();
        throw new TWGFtpException("FTP server " + host + " refused the connection: " + strReply);
      }
      _ftp.enterLocalPassiveMode();
    }
    catch (IOException iox)
    {
      closeConnSocket();
      throw new TWGFtpException("Cannot connect to FTP server " + host, iox);
    }

    if (TWGRas.isTraceSW_DIST)
      TWGRas.exit(262144L, "TWGFtpConnection.TWGFtpConnection");
  }

  /**
   * Logs in; returns false if the server refuses the user or password.
   */
  public boolean login(String user, String password) throws TWGFtpException
  {
    try
    {
      boolean bRet = _ftp.login(user, password);
      if (TWGRas.isTraceSW_DIST)
        TWGRas.debug(262144L, "TWGFtpConnection.login: " + user + " on " + _strHost + " " + bRet);
      return bRet;
    }
    catch (IOException iox)
    {
      throw new TWGFtpException("FTP login failed on " + _strHost, iox);
    }
  }

  /**
   * Changes the remote working directory (CWD); returns false if the server refuses.
   */
  public boolean changeDir(String dir) throws TWGFtpException
  {
    try
    {
      boolean bRet = _ftp.changeWorkingDirectory(dir);
      if (TWGRas.isTraceSW_DIST)
        TWGRas.debug(262144L, "TWGFtpConnection.changeDir: " + dir + " " + bRet);
      return bRet;
    }
    catch (IOException iox)
    {
      throw new TWGFtpException("FTP CWD " + dir + " failed on " + _strHost, iox);
    }
  }

  /**
   * Sets the transfer type to binary (TYPE I).
   */
  public boolean binary() throws TWGFtpException
  {
    try
    {
      return _ftp.setFileType(FTP.BINARY_FILE_TYPE);
    }
    catch (IOException iox)
    {
      throw new TWGFtpException("FTP TYPE I failed on " + _strHost, iox);
    }
  }

  /**
   * Downloads remote into a file of the same name in the current working directory.
   */
  public boolean get(String remote) throws TWGFtpException
  {
    return get(remote, remote, 0);
  }

  /**
   * Downloads remote into a file of the same name in the current working directory, at most
   * bandwidth bytes per second (0 or less: no limit).
   */
  public boolean get(String remote, int bandwidth) throws TWGFtpException
  {
    return get(remote, remote, bandwidth);
  }

  /**
   * Downloads remote into localPath, at most bandwidth bytes per second (0 or less: no limit).
   * Returns false if the server refuses the file.
   */
  public boolean get(String remote, String localPath, int bandwidth) throws TWGFtpException
  {
    if (TWGRas.isTraceSW_DIST)
      TWGRas.entry(262144L, "TWGFtpConnection.get: " + remote + " to " + localPath +
                   " bandwidth " + bandwidth);

    InputStream in = null;
    OutputStream out = null;
    boolean bRet = false;
    try
    {
      in = _ftp.retrieveFileStream(remote);
      if (in == null)
      {
        if (TWGRas.isTraceSW_DIST)
          TWGRas.exit(262144L, "TWGFtpConnection.get: refused " + _ftp.getReplyString());
        return false;
      }
      out = new FileOutputStream(localPath);
      byte[] buf = new byte[8192];
      long lStart = System.currentTimeMillis();
      long lTotal = 0;
      int n;
      while ((n = in.read(buf)) != -1)
      {
        out.write(buf, 0, n);
        lTotal += n;
        if (bandwidth > 0)
        {
          // Wait until the bytes so far fit in the time the limit allows.
          long lWait = lTotal * 1000L / bandwidth - (System.currentTimeMillis() - lStart);
          if (lWait > 0)
            Thread.sleep(lWait);
        }
      }
      out.close();
      out = null;
      in.close();
      in = null;
      bRet = _ftp.completePendingCommand();
    }
    catch (IOException iox)
    {
      throw new TWGFtpException("FTP RETR " + remote + " failed on " + _strHost, iox);
    }
    catch (InterruptedException ix)
    {
      throw new TWGFtpException("FTP RETR " + remote + " interrupted on " + _strHost, ix);
    }
    finally
    {
      close(in);
      close(out);
    }
    if (!bRet)
      new File(localPath).delete();

    if (TWGRas.isTraceSW_DIST)
      TWGRas.exit(262144L, "TWGFtpConnection.get: " + remote + " " + bRet);
    return bRet;
  }

  /**
   * Closes the connection (QUIT, then the socket).
   */
  public void closeConnSocket()
  {
    if (_ftp == null || !_ftp.isConnected())
      return;
    try
    {
      _ftp.logout();
    }
    catch (IOException iox)
    {
    }
    try
    {
      _ftp.disconnect();
    }
    catch (IOException iox)
    {
    }
  }

  private static void close(java.io.Closeable c)
  {
    if (c == null)
      return;
    try
    {
      c.close();
    }
    catch (IOException iox)
    {
    }
  }
}
