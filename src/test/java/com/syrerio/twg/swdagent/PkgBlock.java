package com.syrerio.twg.swdagent;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds a package block in the layout the engine reads (tests only; the server builds real ones):
 * a 32-byte block header ("    32" and NULs), the definition entry, then entries of a 110-byte
 * ASCII-hex header, the NUL-ended name and the data, closed by TRAILER!!!.
 */
class PkgBlock
{
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  PkgBlock(String definition)
  {
    out.write("    32".getBytes(StandardCharsets.US_ASCII), 0, 6);
    out.write(new byte[26], 0, 26);
    entry("070702", "pkgdef", 0100644, definition.getBytes(StandardCharsets.UTF_8));
  }

  PkgBlock file(String name, int mode, String data)
  {
    return entry("070702", name, 0100000 | mode, data.getBytes(StandardCharsets.UTF_8));
  }

  PkgBlock dir(String name, int mode)   { return entry("070702", name, 040000 | mode, new byte[0]); }

  PkgBlock link(String name, String target)
  {
    return entry("070702", name, 0120777, target.getBytes(StandardCharsets.UTF_8));
  }

  PkgBlock entry(String magic, String name, int mode, byte[] data)
  {
    byte[] n = name.getBytes(StandardCharsets.UTF_8);
    StringBuffer h = new StringBuffer(magic);
    int[] f = { 0, mode, 0, 0, 1, 0x5F000000, data.length, 0, 0, 0, 0, n.length + 1, 0 };
    for (int i = 0; i < f.length; i++)
      h.append(String.format("%08X", f[i]));
    byte[] hb = h.toString().getBytes(StandardCharsets.US_ASCII);
    out.write(hb, 0, hb.length);
    out.write(n, 0, n.length);
    out.write(0);
    out.write(data, 0, data.length);
    return this;
  }

  byte[] end()
  {
    entry("070702", "TRAILER!!!", 0, new byte[0]);
    return out.toByteArray();
  }
}
