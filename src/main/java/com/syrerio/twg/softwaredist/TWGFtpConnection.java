package com.syrerio.twg.softwaredist;

/**
 * LIMITED (Part 6): only the members that swdagent calls, so that it compiles. There is no FTP
 * client here yet: opening a connection throws TWGFtpException, so a redirected distribution
 * reports its FTP error. Part 7 writes the client (commons-net) in place of this file.
 */
public class TWGFtpConnection
{
  public TWGFtpConnection(String host) throws TWGFtpException
  {
    throw new TWGFtpException("no FTP client yet (Part 7): " + host);
  }

  public boolean login(String user, String password) throws TWGFtpException { throw none(); }

  public boolean changeDir(String dir) throws TWGFtpException { throw none(); }

  public boolean binary() throws TWGFtpException { throw none(); }

  public boolean get(String remote) throws TWGFtpException { throw none(); }

  public boolean get(String remote, int bandwidth) throws TWGFtpException { throw none(); }

  public boolean get(String remote, String local, int bandwidth) throws TWGFtpException { throw none(); }

  public void closeConnSocket() { }

  private static TWGFtpException none()
  {
    return new TWGFtpException("no FTP client yet (Part 7)");
  }
}
