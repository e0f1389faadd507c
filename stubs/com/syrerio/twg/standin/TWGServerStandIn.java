/*
 * STAND-IN for the management server (not part of the product).
 *
 * Runs the project's own NetIPC on 127.0.0.2 (setting twg.netipc.address) as a
 * manager system, announces itself to the agent (setting twg.standin.agent,
 * default 127.0.0.1) with a boot PING_ACK, registers the event service that
 * TWGEventForwarder sends to and a node "StandIn", both of which print every
 * command they receive and answer 0, and sends the commands given on its arguments
 * (one command) and on its standard input (one per line), printing each
 * return code and output parm. A line "quit" ends it; at the end of input it
 * goes on serving.
 *
 * Command line: DESTINATION CODE [PARM ...]
 *   DESTINATION  SERVICE (a node of the stand-in) or IP::HOST::SERVICE
 *   CODE         decimal or 0x hex
 *   PARM         TYPE:VALUE, parts joined with '+' make one parm; types:
 *                LONG, Long64, CompUnicode, ASCIIZ, UTF-8, hex, file,
 *                encrypted (UTF-8 text encrypted as ProcManCrypt does)
 * Settings (system properties): those of TWGIPCTransport; twg.root (default
 * data/standin, which keeps the stand-in's own unique id);
 * twg.standin.timeout (ms, default 60000).
 */
package com.syrerio.twg.standin;

import com.syrerio.twg.alertmgr.TWGEventForwarder;
import com.syrerio.twg.libs.Command;
import com.syrerio.twg.libs.IntelByteBuffer;
import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.netipc.SystemNodeItemData;
import com.syrerio.twg.netipc.TWGDatagram;
import com.syrerio.twg.netipc.TWGIPCTransport;
import com.syrerio.twg.netipc.TWGNetMgrServiceNode;
import com.syrerio.twg.procman.ProcManCrypt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TWGServerStandIn extends ServiceNode
{
    private String name;

    public TWGServerStandIn(String name) throws Exception
    {
        super(name);
        this.name = name;
    }

    public boolean CommandReceived(Command cmd)
    {
        StringBuffer sb = new StringBuffer("RECEIVED " + name + " code=0x" + Long.toHexString(cmd.CommandCode())
            + " from=" + cmd.DestinationAddress() + " parms=" + cmd.NumInputParms());
        for (int i = 0; i < cmd.NumInputParms(); i++)
            sb.append("\n  in[" + i + "] " + dump(cmd.InputParm(i)));
        print(sb.toString());
        cmd.SetReturnCode(0L);
        return true;
    }

    static synchronized void print(String s)
    {
        System.out.println(s);
        System.out.flush();
    }

    static String dump(byte[] b)
    {
        StringBuffer sb = new StringBuffer(IntelByteBuffer.BytesToString(b)).append(" \"");
        for (int i = 0; i < b.length; i++)
            sb.append((b[i] >= 0x20 && b[i] < 0x7f) ? (char) b[i] : '.');
        return sb.append('"').toString();
    }

    /** One parm from TYPE:VALUE parts joined with '+'. */
    static byte[] parm(String spec) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String part : spec.split("\\+"))
        {
            int c = part.indexOf(':');
            String type = part.substring(0, c);
            String v = part.substring(c + 1);
            byte[] b;
            if (type.equalsIgnoreCase("LONG"))
            {
                b = new byte[4];
                IntelByteBuffer.WriteLONG(b, (int) (long) Long.decode(v), 0);
            }
            else if (type.equalsIgnoreCase("Long64"))
            {
                b = new byte[8];
                IntelByteBuffer.WriteLong64(b, Long.decode(v).longValue(), 0);
            }
            else if (type.equalsIgnoreCase("CompUnicode"))
            {
                b = new byte[IntelByteBuffer.GetCompUnicodeLength(v)];
                IntelByteBuffer.WriteCompUnicode(b, v, 0);
            }
            else if (type.equalsIgnoreCase("ASCIIZ"))
            {
                b = new byte[IntelByteBuffer.GetASCIIZLength(v)];
                IntelByteBuffer.WriteASCIIZ(b, v, 0);
            }
            else if (type.equalsIgnoreCase("UTF-8"))
                b = v.getBytes(StandardCharsets.UTF_8);
            else if (type.equalsIgnoreCase("hex"))
            {
                b = new byte[v.length() / 2];
                for (int i = 0; i < b.length; i++)
                    b[i] = (byte) Integer.parseInt(v.substring(2 * i, 2 * i + 2), 16);
            }
            else if (type.equalsIgnoreCase("encrypted"))
                b = ProcManCrypt.encrypt(v.getBytes(StandardCharsets.UTF_8));
            else if (type.equalsIgnoreCase("file"))
                b = Files.readAllBytes(new File(v).toPath());
            else
                throw new IllegalArgumentException("unknown parm type " + type);
            out.write(b);
        }
        return out.toByteArray();
    }

    /** Sends the command that the words give and prints its return code and output parms. */
    static void send(ServiceNode sender, String[] words) throws Exception
    {
        Command cmd = new Command(Long.decode(words[1]).longValue());
        cmd.SetDestinationAddress(words[0]);
        cmd.SetTimeOut(Integer.getInteger("twg.standin.timeout", 60000).intValue());
        for (int i = 2; i < words.length; i++)
            cmd.AttachInputParm(parm(words[i]));
        sender.SendCommand(cmd);
        StringBuffer sb = new StringBuffer("RC 0x" + Long.toHexString(cmd.ReturnCode()) + " " + words[0]
            + " code=" + words[1] + " out=" + cmd.NumOutputParms());
        for (int i = 0; i < cmd.NumOutputParms(); i++)
            sb.append("\n  out[" + i + "] " + dump(cmd.OutputParm(i)));
        print(sb.toString());
    }

    public static void main(String[] args) throws Exception
    {
        if (System.getProperty("twg.root") == null)
            System.setProperty("twg.root", new File("data", "standin").getAbsolutePath());
        if (System.getProperty("twg.netipc.address") == null)
            System.setProperty("twg.netipc.address", "127.0.0.2");
        if (System.getProperty("twg.netipc.attribs") == null)
            System.setProperty("twg.netipc.attribs", Integer.toString(SystemNodeItemData.ATTRIB_MANAGER));
        String agent = System.getProperty("twg.standin.agent", "127.0.0.1");
        if (System.getProperty("twg.netipc.broadcast") == null)
            System.setProperty("twg.netipc.broadcast", agent);

        new TWGNetMgrServiceNode();
        new TWGServerStandIn(TWGEventForwarder.EVENT_SERVICE_NAME);
        new TWGServerStandIn("StandIn");
        ServiceNode sender = new ServiceNode();

        TWGIPCTransport net = TWGIPCTransport.Start();
        net.SendPingAck(net.GetAddressFromProtocolName("IP", agent), 0, TWGDatagram.PING_XATTR_PING_BOOT);
        print("READY " + System.getProperty("twg.netipc.address") + " announced to " + agent);

        if (args.length >= 2)
            send(sender, args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null)
        {
            line = line.trim();
            if (line.equals("quit"))
                System.exit(0);
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            try
            {
                send(sender, line.split("\\s+"));
            }
            catch (Exception e)
            {
                print("ERROR " + line + ": " + e);
            }
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
