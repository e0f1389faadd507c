package com.syrerio.twg.util;

import com.syrerio.twg.libs.file.NotRecognizedException;
import com.syrerio.twg.libs.file.TWGIndexedFile;

import java.io.IOException;
import java.util.Enumeration;

/**
 * A file of variable-length records keyed by long (1 and up). It is kept in a TWGIndexedFile whose
 * record 0 holds the store's 4-byte signature.
 */
public class DataStore {

  private String iFileName;
  private int iSignature;
  private boolean iCreate = true;
  private boolean iNew;
  private TWGIndexedFile iFile;

  /**
   * A store of signature 0, opened by open().
   */
  public DataStore(String aFileName) {
    iFileName = aFileName;
  }

  /**
   * A store opened at once.
   * @param aCreate create the file when missing
   * @param aReadOnly true when the store is opened only to be read (nothing changes with it)
   */
  public DataStore(String aFileName, int aSignature, boolean aCreate, boolean aReadOnly)
      throws DataStoreException {
    iFileName = aFileName;
    iSignature = aSignature;
    iCreate = aCreate;
    open();
  }

  public synchronized void open() throws DataStoreException {
    try {
      iFile = new TWGIndexedFile(iFileName, iCreate);
      iNew = iFile.isEmpty();
      if (iNew)
        iFile.write(0, signature(iSignature));
      else if (iFile.length(0) != 4 || toInt(iFile.readBytes(0)) != iSignature)
        throw new DataStoreException("Wrong signature in " + iFileName);
    }
    catch (IOException e) {
      throw new DataStoreIOException(e.toString());
    }
    catch (NotRecognizedException e) {
      throw new DataStoreException(e.toString());
    }
  }

  /**
   * @return true when the store was created by this open
   */
  public boolean isNew() {
    return iNew;
  }

  public synchronized void enumerate(DataStoreEnumeration aCallback) throws DataStoreException {
    for (Enumeration e = file().keys(); e.hasMoreElements();) {
      long aKey = ((Long) e.nextElement()).longValue();
      if (aKey != 0) {
        byte[] aData = readBytes(aKey);
        aCallback.element(aKey, aData, aData.length);
      }
    }
  }

  /**
   * @return the key of the new record
   */
  public synchronized long add(byte[] aData, int aLength) throws DataStoreException {
    long aKey = 1;
    for (Enumeration e = file().keys(); e.hasMoreElements();)
      aKey = Math.max(aKey, ((Long) e.nextElement()).longValue() + 1);
    write(aKey, aData, aLength);
    return aKey;
  }

  public synchronized void update(long aKey, byte[] aData, int aLength) throws DataStoreException {
    if (aKey < 1 || !has(aKey))
      throw new DataStoreException("No record " + aKey + " in " + iFileName);
    write(aKey, aData, aLength);
  }

  public synchronized void addUpdate(long aKey, byte[] aData, int aLength) throws DataStoreException {
    if (aKey < 1)
      throw new DataStoreException("Invalid record " + aKey + " in " + iFileName);
    write(aKey, aData, aLength);
  }

  public synchronized void remove(long aKey) throws DataStoreException {
    if (aKey < 1 || !has(aKey))
      throw new DataStoreException("No record " + aKey + " in " + iFileName);
    try {
      iFile.remove(aKey);
    }
    catch (IOException e) {
      throw new DataStoreIOException(e.toString());
    }
  }

  public synchronized void removeAll() throws DataStoreException {
    for (Enumeration e = file().keys(); e.hasMoreElements();) {
      long aKey = ((Long) e.nextElement()).longValue();
      if (aKey != 0)
        remove(aKey);
    }
  }

  /**
   * Copies the record into the buffer, at most aLength bytes.
   */
  public synchronized void read(long aKey, byte[] aBuffer, int aLength) throws DataStoreException {
    byte[] aData = readBytes(aKey);
    System.arraycopy(aData, 0, aBuffer, 0, Math.min(aLength, aData.length));
  }

  public synchronized long length(long aKey) throws DataStoreException {
    if (!has(aKey))
      throw new DataStoreException("No record " + aKey + " in " + iFileName);
    return file().length(aKey);
  }

  public synchronized void close() throws DataStoreException {
    try {
      file().close();
      iFile = null;
    }
    catch (IOException e) {
      throw new DataStoreIOException(e.toString());
    }
  }

  private TWGIndexedFile file() throws DataStoreException {
    if (iFile == null)
      throw new DataStoreException("Not open: " + iFileName);
    return iFile;
  }

  private boolean has(long aKey) throws DataStoreException {
    for (Enumeration e = file().keys(); e.hasMoreElements();)
      if (((Long) e.nextElement()).longValue() == aKey)
        return true;
    return false;
  }

  private byte[] readBytes(long aKey) throws DataStoreException {
    try {
      return file().readBytes(aKey);
    }
    catch (IOException e) {
      throw new DataStoreIOException(e.toString());
    }
  }

  private void write(long aKey, byte[] aData, int aLength) throws DataStoreException {
    byte[] aRecord = new byte[aLength];
    System.arraycopy(aData, 0, aRecord, 0, aLength);
    try {
      file().write(aKey, aRecord);
    }
    catch (IOException e) {
      throw new DataStoreIOException(e.toString());
    }
  }

  private static byte[] signature(int aSignature) {
    return new byte[] { (byte) aSignature, (byte) (aSignature >> 8), (byte) (aSignature >> 16),
        (byte) (aSignature >> 24) };
  }

  private static int toInt(byte[] aBytes) {
    return (aBytes[0] & 0xff) | (aBytes[1] & 0xff) << 8 | (aBytes[2] & 0xff) << 16 | (aBytes[3] & 0xff) << 24;
  }
}
