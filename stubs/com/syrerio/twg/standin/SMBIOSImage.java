/*
 * STAND-IN for BIOS memory (not part of the product).
 *
 * Writes a 1 MiB image of the low physical memory that TWGSMBIOSGatherer
 * reads through /dev/mem: an SMBIOS 2.4 entry point ("_SM_" with its "_DMI_"
 * part) at 0xF0010 and, at 0xF1000, a structure table holding a type 1
 * (system: manufacturer, product, UUID), a type 3 (chassis: enclosure type)
 * and the type 127 end structure. Bound over /dev/mem in a private mount
 * namespace (unshare -m, as root) it lets the gatherer run without hardware;
 * the README shows the run.
 *
 * Command line: FILE [VENDOR [ENCLOSURE_TYPE [UUID_HEX]]]
 *   defaults: "Syrerio Test Systems", 23 (rack mount chassis),
 *   00112233445566778899aabbccddeeff
 */
package com.syrerio.twg.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SMBIOSImage
{
    static final int EPS_ADDR = 0xF0010;
    static final int TABLE_ADDR = 0xF1000;

    public static void main(String[] args) throws IOException
    {
        if (args.length < 1)
        {
            System.err.println("usage: SMBIOSImage FILE [VENDOR [ENCLOSURE_TYPE [UUID_HEX]]]");
            System.exit(2);
        }
        String vendor = args.length > 1 ? args[1] : "Syrerio Test Systems";
        int enclosure = args.length > 2 ? Integer.parseInt(args[2]) : 23;
        String uuidHex = args.length > 3 ? args[3] : "00112233445566778899aabbccddeeff";
        byte[] uuid = new byte[16];
        for (int i = 0; i < 16; i++)
            uuid[i] = (byte) Integer.parseInt(uuidHex.substring(2 * i, 2 * i + 2), 16);

        ByteArrayOutputStream table = new ByteArrayOutputStream();
        // type 1, system information (length 0x1B: SMBIOS 2.4)
        byte[] t1 = new byte[0x1B];
        t1[0] = 1;
        t1[1] = 0x1B;
        t1[2] = 1;             // handle 0x0001
        t1[4] = 1;             // manufacturer: string 1
        t1[5] = 2;             // product name: string 2
        System.arraycopy(uuid, 0, t1, 8, 16);
        t1[24] = 6;            // wake-up type: power switch
        table.write(t1);
        table.write(strings(new String[] { vendor, "Stand-in System" }));
        // type 3, chassis (length 0x0D: SMBIOS 2.0)
        byte[] t3 = new byte[0x0D];
        t3[0] = 3;
        t3[1] = 0x0D;
        t3[2] = 3;             // handle 0x0003
        t3[4] = 1;             // manufacturer: string 1
        t3[5] = (byte) enclosure;
        t3[9] = t3[10] = t3[11] = t3[12] = 3;  // states: safe, no security
        table.write(t3);
        table.write(strings(new String[] { vendor }));
        // type 127, end of table
        table.write(new byte[] { 127, 4, 4, 0, 0, 0 });
        byte[] tab = table.toByteArray();

        byte[] eps = new byte[0x1F];
        put(eps, 0, "_SM_");
        eps[5] = 0x1F;         // entry point length
        eps[6] = 2;            // version 2.4
        eps[7] = 4;
        eps[8] = 0x1B;         // largest structure
        put(eps, 0x10, "_DMI_");
        eps[0x16] = (byte) tab.length;
        eps[0x17] = (byte) (tab.length >> 8);
        for (int i = 0; i < 4; i++)
            eps[0x18 + i] = (byte) (TABLE_ADDR >> (8 * i));
        eps[0x1C] = 3;         // number of structures
        eps[0x1E] = 0x24;      // BCD revision 2.4
        eps[0x15] = checksum(eps, 0x10, 0x0F);
        eps[4] = checksum(eps, 0, 0x1F);

        RandomAccessFile f = new RandomAccessFile(args[0], "rw");
        try
        {
            f.setLength(0x100000);
            f.seek(EPS_ADDR);
            f.write(eps);
            f.seek(TABLE_ADDR);
            f.write(tab);
        }
        finally
        {
            f.close();
        }
        System.out.println("SMBIOS image written to " + args[0] + ": vendor \"" + vendor
                + "\", enclosure type " + enclosure + ", UUID " + uuidHex);
    }

    /** The string set of a structure: each string NUL-ended, then one more NUL. */
    static byte[] strings(String[] s)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length; i++)
        {
            for (int j = 0; j < s[i].length(); j++)
                out.write(s[i].charAt(j));
            out.write(0);
        }
        out.write(0);
        return out.toByteArray();
    }

    static void put(byte[] b, int off, String s)
    {
        for (int i = 0; i < s.length(); i++)
            b[off + i] = (byte) s.charAt(i);
    }

    /** The byte that makes the len bytes from off sum to 0 (its own place counted as 0). */
    static byte checksum(byte[] b, int off, int len)
    {
        int sum = 0;
        for (int i = 0; i < len; i++)
            sum += b[off + i];
        return (byte) -sum;
    }
}
