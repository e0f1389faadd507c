package com.syrerio.twg.libs;

/**
 * A stat record as a package catalog gives it; TWGFile keeps its mode (with type bits), owner id
 * and group id.
 */
public class TWGStat
{
  final int mode;
  final long uid, gid;

  public TWGStat(int mode, int inode, int dev, int rdev, int nlink, long uid, long gid,
                 long mtime, long atime, int blocks, int size, String owner, String group, String link)
  {
    this.mode = mode; this.uid = uid; this.gid = gid;
  }
}
