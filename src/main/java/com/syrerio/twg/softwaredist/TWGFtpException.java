package com.syrerio.twg.softwaredist;

/** An FTP operation failed. */
public class TWGFtpException extends Exception
{
  public TWGFtpException(String msg) { super(msg); }
}
