package com.syrerio.twg.swdagent;

import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The server side of the distribution protocol for the tests: a service node that sends commands
 * to "SoftwareDist" and polls its status, over an install root in a temporary folder.
 */
class SwdServer
{
  final ServiceNode node;
  int seq = 1;

  /** A fresh install root: twg.root, and the registry with SwPkInst and Root under it. */
  static File newRoot() throws Exception
  {
    File root = Files.createTempDirectory("swd").toFile().getCanonicalFile();
    System.setProperty("twg.root", root.getPath());
    new File(root, "data").mkdirs();
    FileOutputStream out = new FileOutputStream(new File(root, "data/Registry.properties"));
    out.write(("CurrentVersion.SwPkInst=" + root + "/inst/\nCurrentVersion.Root=" + root + "/\n")
               .getBytes(StandardCharsets.UTF_8));
    out.close();
    return root;
  }

  static void delete(File f)
  {
    File[] l = f.listFiles();
    if (l != null && !Files.isSymbolicLink(f.toPath()))
      for (int i = 0; i < l.length; i++)
        delete(l[i]);
    f.delete();
  }

  SwdServer(String name) throws Exception
  {
    node = new ServiceNode(name);
  }

  static byte[] L(int v)
  {
    byte[] b = new byte[4];
    IntelByteBuffer.WriteLONG(b, v, 0);
    return b;
  }

  static byte[] U(String s)
  {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  static int L(byte[] b, int off)
  {
    return IntelByteBuffer.ReadLONG(b, off);
  }

  Command send(int code, byte[]... parms) throws Exception
  {
    Command c = new Command(code);
    c.SetDestinationAddress("SoftwareDist");
    c.SetTimeOut(20000);
    for (int i = 0; i < parms.length; i++)
      c.AddInputParm(parms[i]);
    node.SendCommand(c);
    return c;
  }

  /** 4105 with a periodic factor of 1, server version 3.1, object id 1. */
  Command info() throws Exception
  {
    byte[] obj = new byte[12];
    IntelByteBuffer.WriteLONG(obj, 1, 0);
    return send(4105, L(1), L(3), L(1), U("corr"), obj);
  }

  /** Polls 4104 until one of the statuses in last (or any error) comes; returns all statuses seen. */
  List statusUntil(int... last) throws Exception
  {
    List seen = new ArrayList();
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      Command c = send(4104, L(seq++));
      for (int i = c.NumOutputParms() - 2; i >= 0; i -= 2) {    // newest first
        int st = L(c.OutputParm(i), 4);
        seen.add(Integer.valueOf(st));
        for (int j = 0; j < last.length; j++)
          if (st == last[j] || (st & 0xffff0000) == 0xffff0000 && last[j] == -1)
            return seen;
      }
    }
    return seen;
  }

  /** Streams a whole block: 4097, then 4098 in 49152-byte pieces. */
  void stream(String name, byte[] blk) throws Exception
  {
    send(4097, U(name), L(blk.length), L(1));
    for (int off = 0; off < blk.length; off += 49152) {
      byte[] part = new byte[Math.min(49152, blk.length - off)];
      System.arraycopy(blk, off, part, 0, part.length);
      send(4098, U(name), L(off), part);
    }
  }

  void close() throws Exception
  {
    node.Close();
  }
}
