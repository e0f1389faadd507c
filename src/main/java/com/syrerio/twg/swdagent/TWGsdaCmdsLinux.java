package com.syrerio.twg.swdagent;

import com.syrerio.twg.log.TWGRas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Linux commands: physical memory from /proc/meminfo, the mounted file systems from
 * /proc/mounts with their free space, symbolic links through java.nio.file.
 */
class TWGsdaCmdsLinux extends TWGsdaCmds
{
    /** Makes linkname a symbolic link to target, in place of any file of that name. */
    int makeSymLink(String target, String linkname)
    {
        try {
            Path link = Paths.get(linkname);
            if (Files.exists(link, LinkOption.NOFOLLOW_LINKS))
                Files.delete(link);
            Files.createSymbolicLink(link, Paths.get(target));
            return 0;
        }
        catch (IOException e) {
            TWGRas.error(262144L, "TWGsdaCmdsLinux.makeSymLink " + linkname + " -> " + target, e);
            return -1;
        }
    }

    /** @return MemTotal of /proc/meminfo in MB, 0 when it can't be read */
    int getSysMemory()
    {
        Vector lines = readLines("/proc/meminfo");
        for (int i = 0; i < lines.size(); i++) {
            StringTokenizer st = new StringTokenizer((String) lines.elementAt(i));
            if (st.countTokens() >= 2 && st.nextToken().equals("MemTotal:"))
                return (int) (Long.parseLong(st.nextToken()) / 1024);
        }
        return 0;
    }

    /** @return a diskSpace (mount point, MB free) for each mounted file system */
    Vector getSysDisk()
    {
        Vector disks = new Vector();
        Vector lines = readLines("/proc/mounts");
        for (int i = 0; i < lines.size(); i++) {
            StringTokenizer st = new StringTokenizer((String) lines.elementAt(i));
            if (st.countTokens() < 2)
                continue;
            st.nextToken();
            String mount = unescape(st.nextToken());
            disks.addElement(new diskSpace(mount, (int) (new File(mount).getUsableSpace() / (1024L * 1024L))));
        }
        return disks;
    }

    /** /proc/mounts writes space, tab, newline and backslash in a path as \ooo. */
    private static String unescape(String s)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\\' && i + 4 <= s.length()) {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 4), 8));
                i += 3;
            }
            else
                b.append(s.charAt(i));
        }
        return b.toString();
    }

    private static Vector readLines(String file)
    {
        Vector lines = new Vector();
        try {
            BufferedReader r = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = r.readLine()) != null)
                    lines.addElement(line);
            }
            finally {
                r.close();
            }
        }
        catch (IOException e) {
            TWGRas.error(262144L, "TWGsdaCmdsLinux: cannot read " + file, e);
        }
        return lines;
    }
}
