package com.syrerio.twg.libs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipalLookupService;

/**
 * A file with its Unix mode, owner and group. The attributes are read when the object is made
 * (from the disk, or from a catalog TWGStat) and the changes made with the setters are applied by
 * flush(), through java.nio.file (owner and group first, then the mode).
 */
public class TWGFile extends File
{
  private TWGStat _stat;               // catalog entry: nothing on disk
  private int _mode;                   // st_mode, with the type bits
  private long _uid, _gid;
  private String _user, _group;
  private boolean _useUid, _useGid, _modeSet, _ownerSet, _groupSet;

  public TWGFile(String path) throws TWGFileException
  {
    super(path);
    Path p = toPath();
    try {
      _mode = ((Integer) Files.getAttribute(p, "unix:mode")).intValue();
      _uid = ((Integer) Files.getAttribute(p, "unix:uid")).intValue();
      _gid = ((Integer) Files.getAttribute(p, "unix:gid")).intValue();
    }
    catch (NoSuchFileException e) {
      // not there (yet): flush() tells
    }
    catch (IOException e) {
      throw new TWGFileException("stat " + path + ": " + e, 3);
    }
  }

  /** An entry of a package catalog; its name is the whole path the catalog gives. */
  public TWGFile(String name, TWGStat stat)
  {
    super(name);
    _stat = stat;
    _mode = stat.mode;
    _uid = stat.uid;
    _gid = stat.gid;
  }

  public String getName()
  {
    return (_stat != null) ? getPath() : super.getName();
  }

  public boolean isDirectory()
  {
    return (_stat != null) ? ((_mode & 0xF000) == 0x4000) : super.isDirectory();
  }

  public int getMode() { return _mode; }
  public long getUid() { return _uid; }
  public long getGid() { return _gid; }

  /** Sets the permission bits (07777); the type bits stay. */
  public void setMode(int perm)
  {
    _mode = (_mode & ~07777) | (perm & 07777);
    _modeSet = true;
  }

  public void setUserMode(boolean r, boolean w, boolean x)  { setBits(6, r, w, x); }
  public void setGroupMode(boolean r, boolean w, boolean x) { setBits(3, r, w, x); }
  public void setWorldMode(boolean r, boolean w, boolean x) { setBits(0, r, w, x); }

  private void setBits(int shift, boolean r, boolean w, boolean x)
  {
    int bits = (r ? 4 : 0) | (w ? 2 : 0) | (x ? 1 : 0);
    setMode((_mode & ~(7 << shift)) | (bits << shift));
  }

  public void setUid(long uid)        { _uid = uid; _ownerSet = true; }
  public void setGid(long gid)        { _gid = gid; _groupSet = true; }
  public void setUser(String name)    { _user = name; _ownerSet = true; }
  public void setGroup(String name)   { _group = name; _groupSet = true; }
  public void setUseUid(boolean b)    { _useUid = b; }
  public void setUseGid(boolean b)    { _useGid = b; }

  /** Applies the owner, group and mode set since the object was made. */
  public void flush() throws TWGFileException
  {
    Path p = toPath();
    if (!Files.exists(p))
      throw new TWGFileException("no such file " + getPath(), 6);
    try {
      UserPrincipalLookupService names = p.getFileSystem().getUserPrincipalLookupService();
      if (_ownerSet) {
        if (_useUid)
          Files.setAttribute(p, "unix:uid", Integer.valueOf((int) _uid));
        else if (_user != null && _user.length() > 0)
          Files.setOwner(p, names.lookupPrincipalByName(_user));
      }
      if (_groupSet) {
        if (_useGid)
          Files.setAttribute(p, "unix:gid", Integer.valueOf((int) _gid));
        else if (_group != null && _group.length() > 0)
          Files.getFileAttributeView(p, PosixFileAttributeView.class)
               .setGroup(names.lookupPrincipalByGroupName(_group));
      }
    }
    catch (IOException e) {
      throw new TWGFileException("chown " + getPath() + ": " + e, 2);
    }
    if (_modeSet) {
      try {
        Files.setAttribute(p, "unix:mode", Integer.valueOf(_mode & 07777));
      }
      catch (IOException e) {
        throw new TWGFileException("chmod " + getPath() + ": " + e, 1);
      }
    }
    _modeSet = _ownerSet = _groupSet = false;
  }

  /** The file name in the directory dir. */
  public TWGFile(String dir, String name) throws TWGFileException
  {
    this(new File(dir, name).getPath());
  }

  public boolean isLink()
  {
    return Files.isSymbolicLink(toPath());
  }

  /** The target of this symbolic link, "" when it cannot be read. */
  public String getLinkName()
  {
    try {
      return Files.readSymbolicLink(toPath()).toString();
    }
    catch (IOException e) {
      return "";
    }
  }

  /** Whether the owner may write (mode bit 0200). */
  public boolean isUserW()
  {
    return (_mode & 0200) != 0;
  }
}
