package com.syrerio.twg.libs.file;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A file of variable-length records, each stored under a long key.
 * <p>
 * Layout: the 8 bytes "TWGIDX01", then per record its key (8 bytes), its length (4 bytes) and its
 * bytes. The records are held in memory; every write or remove rewrites the file through a
 * temporary file that replaces it once synced, so a change is on disk when the call returns.
 */
public class TWGIndexedFile {

  private static final byte[] MAGIC = { 'T', 'W', 'G', 'I', 'D', 'X', '0', '1' };

  private File iFile;
  private TreeMap iRecords = new TreeMap();

  /**
   * @param aCreate create the file when it does not exist
   * @throws NotRecognizedException when the file exists but is not an indexed file
   */
  public TWGIndexedFile(String aFileName, boolean aCreate) throws IOException, NotRecognizedException {
    iFile = new File(aFileName);
    if (!iFile.exists()) {
      if (!aCreate)
        throw new IOException("No such file: " + aFileName);
      save();
      return;
    }
    DataInputStream in = new DataInputStream(new FileInputStream(iFile));
    try {
      byte[] aMagic = new byte[MAGIC.length];
      try {
        in.readFully(aMagic);
      }
      catch (EOFException e) {
        throw new NotRecognizedException("Not an indexed file: " + aFileName);
      }
      if (!java.util.Arrays.equals(aMagic, MAGIC))
        throw new NotRecognizedException("Not an indexed file: " + aFileName);
      while (in.available() > 0) {
        long aKey = in.readLong();
        byte[] aData = new byte[in.readInt()];
        in.readFully(aData);
        iRecords.put(new Long(aKey), aData);
      }
    }
    finally {
      in.close();
    }
  }

  public synchronized boolean isEmpty() {
    return iRecords.isEmpty();
  }

  public synchronized int size() {
    return iRecords.size();
  }

  /**
   * @return the keys, as Long, in ascending order
   */
  public synchronized Enumeration keys() {
    return new Vector(iRecords.keySet()).elements();
  }

  public synchronized byte[] readBytes(long aKey) throws IOException {
    byte[] aData = (byte[]) iRecords.get(new Long(aKey));
    if (aData == null)
      throw new IOException("No record " + aKey + " in " + iFile);
    return aData.clone();
  }

  public synchronized int length(long aKey) {
    byte[] aData = (byte[]) iRecords.get(new Long(aKey));
    return aData == null ? 0 : aData.length;
  }

  /**
   * Adds or replaces the record of the key.
   */
  public synchronized void write(long aKey, byte[] aData) throws IOException {
    Object aPrevious = iRecords.put(new Long(aKey), aData.clone());
    try {
      save();
    }
    catch (IOException e) {
      if (aPrevious == null)
        iRecords.remove(new Long(aKey));
      else
        iRecords.put(new Long(aKey), aPrevious);
      throw e;
    }
  }

  public synchronized void remove(long aKey) throws IOException {
    Object aPrevious = iRecords.remove(new Long(aKey));
    if (aPrevious == null)
      throw new IOException("No record " + aKey + " in " + iFile);
    try {
      save();
    }
    catch (IOException e) {
      iRecords.put(new Long(aKey), aPrevious);
      throw e;
    }
  }

  /**
   * Nothing is left to write: every change is on disk when its call returns.
   */
  public synchronized void close() throws IOException {
  }

  private void save() throws IOException {
    ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(aBytes);
    out.write(MAGIC);
    for (java.util.Iterator i = iRecords.keySet().iterator(); i.hasNext();) {
      Long aKey = (Long) i.next();
      byte[] aData = (byte[]) iRecords.get(aKey);
      out.writeLong(aKey.longValue());
      out.writeInt(aData.length);
      out.write(aData);
    }
    File aTemp = new File(iFile.getPath() + ".tmp");
    FileOutputStream aFos = new FileOutputStream(aTemp);
    try {
      aFos.write(aBytes.toByteArray());
      aFos.getFD().sync();
    }
    finally {
      aFos.close();
    }
    if (!aTemp.renameTo(iFile)) {
      iFile.delete();
      if (!aTemp.renameTo(iFile))
        throw new IOException("Cannot replace " + iFile);
    }
  }

  public synchronized String toString() {
    return "TWGIndexedFile[" + iFile + " records=" + iRecords.size() + "]";
  }
}
