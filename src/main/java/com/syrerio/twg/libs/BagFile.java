package com.syrerio.twg.libs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;

/**
 * A small file of tagged records. It starts with a signature; a file that is missing or does not
 * hold the signature is started anew (IsNewFile() then tells so until a record is written).
 * Every change is written to the file at once.
 * Layout: int signature, int record count, then per record int tag, int length, the bytes.
 */
public class BagFile
{
  private final File _file;
  private final int _sig;
  private final TreeMap _records = new TreeMap();   // Integer tag -> byte[]
  private boolean _bNew;

  /** @param flags unused (0) */
  public BagFile(String path, int flags, int signature) throws IOException
  {
    _file = new File(path);
    _sig = signature;
    _bNew = true;
    if (_file.exists()) {
      DataInputStream in = new DataInputStream(new FileInputStream(_file));
      try {
        if (_file.length() >= 8 && in.readInt() == signature) {
          int n = in.readInt();
          for (int i = 0; i < n; i++) {
            int tag = in.readInt();
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            _records.put(Integer.valueOf(tag), b);
          }
          _bNew = false;
        }
      }
      catch (IOException e) {
        _records.clear();        // damaged: start anew
      }
      finally {
        in.close();
      }
    }
    if (_bNew)
      write();
  }

  public boolean IsNewFile()
  {
    return _bNew;
  }

  public synchronized void InsertRecord(int tag, byte[] data, int len) throws IOException
  {
    byte[] b = new byte[len];
    System.arraycopy(data, 0, b, 0, len);
    _records.put(Integer.valueOf(tag), b);
    _bNew = false;
    write();
  }

  public synchronized void DeleteRecord(int tag) throws IOException
  {
    if (_records.remove(Integer.valueOf(tag)) != null)
      write();
  }

  public synchronized boolean RecordExists(int tag) throws IOException
  {
    return _records.containsKey(Integer.valueOf(tag));
  }

  /** Copies up to len bytes of the record into buf; returns the number copied. */
  public synchronized int ReadRecord(int tag, byte[] buf, int len) throws IOException
  {
    byte[] b = ReadRecord(tag);
    int n = Math.min(len, b.length);
    System.arraycopy(b, 0, buf, 0, n);
    return n;
  }

  public synchronized byte[] ReadRecord(int tag) throws IOException
  {
    byte[] b = (byte[]) _records.get(Integer.valueOf(tag));
    if (b == null)
      throw new IOException("no record " + tag + " in " + _file);
    return b.clone();
  }

  private void write() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(_sig);
    out.writeInt(_records.size());
    for (java.util.Iterator it = _records.entrySet().iterator(); it.hasNext(); ) {
      java.util.Map.Entry e = (java.util.Map.Entry) it.next();
      byte[] b = (byte[]) e.getValue();
      out.writeInt(((Integer) e.getKey()).intValue());
      out.writeInt(b.length);
      out.write(b);
    }
    FileOutputStream f = new FileOutputStream(_file);
    try {
      f.write(bytes.toByteArray());
    }
    finally {
      f.close();
    }
  }
}
