package com.syrerio.twg.netipc;

import static org.junit.Assert.*;

import com.syrerio.twg.standin.SMBIOSImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The SMBIOS job: TWGSMBIOSGatherer's program and the server stand-in's
 * ping ack, each run in a private mount namespace (root) whose /dev holds
 * the stand-in SMBIOS image as mem, or no mem at all.
 */
public class SMBIOSGathererTest
{
    static File tmp;

    /** The output of the java program args, run with img (or no /dev/mem), given input. */
    static String run(File img, String input, String... args) throws Exception
    {
        StringBuffer sh = new StringBuffer("d=" + tmp + "/dev0; mkdir -p $d && mount --rbind /dev $d"
            + " && mount -t tmpfs tmpfs /dev && for n in null zero random urandom;"
            + " do touch /dev/$n && mount --bind $d/$n /dev/$n; done");
        if (img != null)
            sh.append(" && touch /dev/mem && mount --bind " + img + " /dev/mem");
        sh.append(" && exec " + System.getProperty("java.home") + "/bin/java -cp "
            + new File("target/classes").getAbsolutePath());
        for (String a : args)
            sh.append(' ').append(a);
        Process p = new ProcessBuilder("unshare", "-m", "sh", "-c", sh.toString()).redirectErrorStream(true).start();
        OutputStream o = p.getOutputStream();
        o.write(input.getBytes("UTF-8"));
        o.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        for (int c; (c = in.read()) >= 0; )
            out.write(c);
        assertEquals(out.toString("UTF-8"), 0, p.waitFor());
        return out.toString("UTF-8");
    }

    @After
    public void tearDown() throws Exception
    {
        // dev0 held /dev only inside the namespaces, which are gone
        if (tmp != null)
            new ProcessBuilder("rm", "-rf", "--one-file-system", tmp.getPath()).start().waitFor();
    }

    @Test
    public void gathererAndPingAckCarryBIOSData() throws Exception
    {
        Assume.assumeTrue("needs root for unshare -m",
            new ProcessBuilder("unshare", "-m", "true").start().waitFor() == 0);
        tmp = Files.createTempDirectory("smbios").toFile();
        File img = new File(tmp, "smbios.img");
        // enclosure byte 0x97: chassis lock bit set over type 0x17
        SMBIOSImage.main(new String[] { img.getPath(), "Acme Test Corp", "151", "0f1e2d3c4b5a69788796a5b4c3d2e1f0" });

        String out = run(img, "", "com.syrerio.twg.netipc.TWGSMBIOSGatherer");
        assertTrue(out, out.contains("UUID is 0f1e2d3c4b5a69788796a5b4c3d2e1f0\nvendor is Acme Test Corp\nenclosure type is 23\n"));
        out = run(null, "", "com.syrerio.twg.netipc.TWGSMBIOSGatherer");
        assertTrue(out, out.contains("UUID is 00000000000000000000000000000000\nvendor is  \nenclosure type is 2\n"));

        // the stand-in's transport asks itself for its ping ack (NetMgr get-info): the SNID
        // record (LONG status, LONG attribs, UID, UUID, MAC, LONG interval, LONG enclosure, ...)
        DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
        int port = s.getLocalPort();
        s.close();
        out = run(img, "NetMgr 0x605 ASCIIZ:IP::127.0.0.2\nquit\n", "-Dtwg.netipc.port=" + port,
            "-Dtwg.root=" + tmp + "/standin", "com.syrerio.twg.standin.TWGServerStandIn");
        String rec = out.substring(out.indexOf("out[0] ") + 7);
        assertEquals("0f1e2d3c4b5a69788796a5b4c3d2e1f0", rec.substring(32, 64));
        assertEquals("17000000", rec.substring(84, 92));
    }
}
