package com.syrerio.twg.softwaredist;

/** An FTP operation on a redirector failed (connection, protocol or transfer). */
public class TWGFtpException extends Exception
{
  public TWGFtpException(String msg)
  {
    super(msg);
  }

  public TWGFtpException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
