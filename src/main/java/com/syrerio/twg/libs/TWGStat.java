package com.syrerio.twg.libs;

/**
 * A stat record (as a package catalog gives it): mode with type bits, inode, device numbers,
 * link count, owner and group ids, times, block count, size, owner and group names, link target.
 */
public class TWGStat
{
  final int mode, inode, dev, rdev, nlink, blocks, size;
  final long uid, gid, mtime, atime;
  final String owner, group, link;

  public TWGStat(int mode, int inode, int dev, int rdev, int nlink, long uid, long gid,
                 long mtime, long atime, int blocks, int size, String owner, String group, String link)
  {
    this.mode = mode; this.inode = inode; this.dev = dev; this.rdev = rdev; this.nlink = nlink;
    this.uid = uid; this.gid = gid; this.mtime = mtime; this.atime = atime;
    this.blocks = blocks; this.size = size; this.owner = owner; this.group = group; this.link = link;
  }
}
