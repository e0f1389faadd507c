/*
 * Collects the system UUID, the manufacturer string and the chassis type from SMBIOS data, or
 * takes the UUID from the Xen probe when running as a DomU guest. The results go into static
 * fields that the getters return. Init drives the work: it either parses the guest UUID string, or
 * calls LoadSMBIOSInfo, which finds the _DMI_ entry point in the cached 0xF0000 ROM segment and
 * copies the structure table. Init then walks that table with getNextStruct and getSMBIOSStrings.
 * Physical memory is read through the native library when it loaded, and through /dev/mem
 * otherwise.
 */
package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.log.TWGRas;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class TWGSMBIOSGatherer
{
    private static final int IBM_XENPROBE_TRUE = 1;
    private static final int IBM_XENPROBE_FALSE = 0;
    private static final int IBM_XENPROBE_OK = 0;
    private static final int IBM_XENPROBE_ERROR = -1;
    private static final int IBM_XENPROBE_NOT_DOMU = -3;
    private static final int IBM_XENPROBE_NO_LIBXENSTORE = -4;
    
    /**
     * Per-instance parse state filled by LoadSMBIOSInfo; table is only meaningful when has_data is
     * true.
     */
    private boolean has_data = false;
    private byte[] table = null;
    private int num_structs = 0;
    private int revision = 0;
    private int maj_ver = 0, min_ver = 0;
    private long table_addr = 0;
    private int table_len = 0;

    private static final byte[] DMI_SIG = new byte[]
    { 0x5F, 0x44, 0x4D, 0x49, 0x5F }; // _DMI_
    /**
     * Results shared by all callers, each keeping its initial value until Init finds the matching
     * data; for example, enclosure_type stays 0x02 when no type 3 structure is seen.
     */
    private static byte[] uuid = new byte[16];
    private static byte enclosure_type = 0x02;
    private static String sys_vendor = " ";
    private static byte[] f000_rom = null;
    private static boolean hasInitData = false;
    /**
     * True only when OS type 6 was detected and the library loaded; it selects the physical-memory
     * path in getPhysMem and gates the Xen probe in Init.
     */
    private static boolean useNative = false;

    static
    {
        if(TWGEnvironment.getOSType() == 6)
        {
            try
            {
                useNative = TWGEnvironment.loadLibrary("SMBIOSGatherer");
            }
            catch (SecurityException se)
            {
                System.err.println("Not authorized to loadLibrary 'SMBIOSGatherer'" + se);
            }
            catch (UnsatisfiedLinkError ule)
            {
                System.err.println("Unable to find library 'SMBIOSGatherer'!" + ule);
            }
        }
    }
    
    public TWGSMBIOSGatherer()
    {
    }
    
    /**
     * Reads the 64 KiB segment at physical 0xF0000 once and caches it; after a failed read the
     * cache is reset to null, so the next call tries again.
     */
    public static byte[] getF000ROM()
    {
        if (f000_rom == null)
        {
            f000_rom = new byte[0x10000];
            if (getPhysMem(f000_rom, 0, 0xf0000, 0x10000 ) == false)
                f000_rom = null;
        }
        return f000_rom;
    }


    private static native boolean nativeGetPhysMem( byte[] buf, int off, long addr, int len );
    private static native int nativeIsDomU();
    private static native int nativGetDomUUUID(byte[] uuid);
    private static native boolean nativeXenLibExist();
    
    /**
     * Copies len bytes from physical address addr into buf at off. Without the native library it
     * opens /dev/mem, skips to addr and reads; any IOException, including failure to open the
     * device, yields false.
     */
    public static boolean getPhysMem( byte[] buf, int off, long addr, int len )
    {
        boolean good = false;
        if ( useNative )
        {
            good = nativeGetPhysMem( buf, off, addr, len );
        }
        else
        {
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream("/dev/mem");
                fis.skip( addr );
                fis.read( buf, off, len );
                good = true;
            }
            catch (java.io.IOException iox)
            {
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (java.io.IOException iox) {};
                }
            }
        }
        return good;
    }


    public static byte[] getUUID()
    {
        return uuid;
    }

    public static byte getEnclosureType()
    {
        return enclosure_type;
    }

    public static String getSystemVendor()
    {
        return sys_vendor;
    }

    /**
     * Returns hasInitData, which only the chassis branch sets to true; the DomU branch leaves it
     * as it was.
     */
    public static boolean Init()
    {
        TWGSMBIOSGatherer gatherer = new TWGSMBIOSGatherer();
        
        // the Xen probe lives in the native library, so only ask it when that library is loaded
        int isDomU = useNative ? nativeIsDomU() : IBM_XENPROBE_FALSE;
        System.out.println("nativeIsDomU return " + isDomU);
        if ( useNative && isDomU == IBM_XENPROBE_TRUE )
        {
            
            int rc;
            byte[] DomU_UUID = new byte[40];
            rc = nativGetDomUUUID(DomU_UUID);
            System.out.println("rc = "+rc);
            System.out.println("UUID is "+ new String(DomU_UUID));
            
            // Joining the tokens drops the hyphens, and trim removes the NUL chars left at the end
            // of the 40-byte buffer, since String.trim strips chars at or below U+0020. For
            // example, 00112233-4455-6677-8899-aabbccddeeff becomes 32 hex digits, parsed in pairs
            // into the 16 bytes 0x00, 0x11, ... 0xff.
            StringTokenizer tok=new StringTokenizer(new String(DomU_UUID),"-");
            StringBuffer uuid_strbuf=new StringBuffer("");
            while(tok.hasMoreTokens())
                uuid_strbuf.append((tok.nextToken().trim()));
            String uuid_string=uuid_strbuf.toString();
            char[] char_uuid=uuid_string.toCharArray();
            for(int i=0,j=0;i<char_uuid.length;i+=2,j++) {
                uuid[j]=(byte)Integer.parseInt((new String(char_uuid,i,2)),16);
            }
            
        }
        else
        {
            gatherer.LoadSMBIOSInfo();
            if (gatherer.has_data)
            {
                int off = 0;
                while (off < gatherer.table_len)
                {
                    int type = 0xff & gatherer.table[off];
                    switch (type)
                    {
                        case 0x01:
                            ArrayList strs = gatherer.getSMBIOSStrings(gatherer.table, off);
                            // Offset 4 of the system structure is a 1-based string number, and 0
                            // means no string; for number 2 the vendor is strs.get(1).
                            if (gatherer.table[off + 4] != 0 && gatherer.table[off + 4] - 1 < strs.size())
                                sys_vendor = (String) strs.get(gatherer.table[off + 4] - 1);
                            // The 16-byte UUID starts at offset 8, so it needs a formatted length
                            // of at least 8 + 16 = 24.
                            if ((0xff & gatherer.table[off + 1]) >= 24)
                            { // if struct has a UUID
                                for (int i = 0; i < 16; ++i)
                                    uuid[i] = gatherer.table[off + 8 + i];
                            }
                            off = gatherer.getNextStruct(off);
                            break;
                        case 0x03: // chassis info stuct
                            // Offset 5 holds the chassis type; masking with 0x7F clears bit 7,
                            // which SMBIOS uses as the lock-present flag.
                            enclosure_type = (byte) (gatherer.table[off + 5] & 0x7F);
                            hasInitData = true;
                            // Jumping past table_len ends the walk, so nothing after the first
                            // chassis structure is read.
                            off = gatherer.table_len + 1;
                            break;
                        default:
                            off = gatherer.getNextStruct(off);
                            break;
                    }
                }
            }    
        }
        
        return hasInitData;
    }
    
    public static boolean hasdata()
    {
        return hasInitData;
    }
    
    public boolean LoadSMBIOSInfo()
    {
        byte[] f000 = TWGSMBIOSGatherer.getF000ROM();
        if (f000 != null)
        {
            TWGRas.debug(64L, "Got F000 ROM - length=" + f000.length);
            String dmisig = new String(f000, 0x0fff5, 8);
            // Each match overwrites the fields, so the last _DMI_ signature in the segment wins.
            // The header sits at fixed offsets from the signature: the length at +6, the address
            // at +8, the structure count at +12 and the revision at +14.
            for (int i = 0; i < f000.length - 4; i++)
            {
                if (f000[i] == DMI_SIG[0] && f000[i + 1] == DMI_SIG[1] && f000[i + 2] == DMI_SIG[2] && f000[i + 3] == DMI_SIG[3] && f000[i + 4] == DMI_SIG[4])
                {
                    table_len = IntelByteBuffer.ReadUSHORT(f000, i + 6);
                    table_addr = IntelByteBuffer.ReadULONG(f000, i + 8);
                    num_structs = IntelByteBuffer.ReadUSHORT(f000, i + 12);
                    revision = (int) IntelByteBuffer.ReadUCHAR(f000, i + 14);
                    if (revision == 0)
                    {
                        maj_ver = (int) IntelByteBuffer.ReadUCHAR(f000, i - 10);
                        min_ver = (int) IntelByteBuffer.ReadUCHAR(f000, i - 9);
                    }
                    // Only table_len bytes are read into the table, so the five extra bytes stay
                    // zero and reads just past the table's end find zeros rather than the array
                    // bound.
                    table = new byte[table_len + 5];
                    if (TWGSMBIOSGatherer.getPhysMem(table, 0, table_addr, table_len) == false)
                    {
                        table = null;
                    }
                    else
                        has_data = true;
                }
            }
        }
        return has_data;
    }

    /**
     * Skips the formatted area by its length byte, then scans the string area up to its double
     * zero. Example: a structure at 0 with length 27, followed by A, B, 0, 0 at offsets 27 to 30,
     * stops the scan at 29 and returns 31.
     */
    public int getNextStruct(int off)
    {
        off += (0xff & table[off + 1]);
        while (table[off] != 0 || table[off + 1] != 0)
            off++;
        off += 2;
        return off;
    }

    /**
     * Returns the strings in order, so SMBIOS string number n sits at index n - 1; at least one
     * entry is always added, and the loop ends when the byte at the advanced offset is zero.
     */
    public ArrayList getSMBIOSStrings(byte[] buff, int struct_off)
    {
        String s;
        int i = 0, len = 0, struct_len = (0xff & buff[struct_off + 1]);
        struct_off += struct_len;
        ArrayList strs = new ArrayList();
        while (true)
        {
            s = IntelByteBuffer.ReadASCIIZ(buff, struct_off);
            len = IntelByteBuffer.GetASCIIZLength(s);
            struct_off += len;
            strs.add(i++, s);
            if (buff[struct_off] == 0)
                break;
        }
        return strs;
    }

    /**
     * For debug purposes.
     * @param s
     */
    public static void main(String[] s)
    {
        TWGSMBIOSGatherer.Init();
        System.out.println("UUID is "+ IntelByteBuffer.BytesToString( getUUID() ) );
        System.out.println("vendor is "+ getSystemVendor() );
        System.out.println("enclosure type is "+ getEnclosureType() );
    }
}
