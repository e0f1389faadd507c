package com.syrerio.twg.libs;

import java.io.IOException;

/**
 * A file attribute operation of TWGFile failed. getType() tells which one:
 * 1 chmod, 2 chown/chgrp, 3 stat, 6 no such file.
 */
public class TWGFileException extends IOException
{
  private int _type;

  public TWGFileException(String msg, int type)
  {
    super(msg);
    _type = type;
  }

  public int getType()
  {
    return _type;
  }
}
