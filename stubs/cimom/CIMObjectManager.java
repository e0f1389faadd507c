// Stand-in for the local CIM object manager (a server, not part of the product): listens on
// 127.0.0.1 at the httpPort of <root>/cimom/cimserver_current.conf (5988 when missing) and answers
// enumerateClassNames from the class repository <root>/cimom/repository, read on every request.
// Each repository line is "namespace class [superclass]"; '#' starts a comment line.
// Run: java -cp target/classes cimom.CIMObjectManager [root]   (root defaults to ".")
package cimom;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class CIMObjectManager implements Runnable {

    private final File repository;
    private final ServerSocket server;

    public CIMObjectManager(File root) throws IOException {
        File dir = new File(root, "cimom");
        Properties conf = new Properties();
        File confFile = new File(dir, "cimserver_current.conf");
        if (confFile.exists()) {
            FileInputStream fip = new FileInputStream(confFile);
            try { conf.load(fip); } finally { fip.close(); }
        }
        repository = new File(dir, "repository");
        server = new ServerSocket(Integer.parseInt(conf.getProperty("httpPort", "5988")), 50,
                                  InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this, "CIMObjectManager");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() { serve(s); }
                }, "CIMObjectManager client");
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            String line;
            while ((line = in.readLine()) != null) {
                String[] req = line.split("\t", -1);
                String answer;
                try {
                    if (req.length != 4 || !req[0].equals("enumerateClassNames"))
                        throw new CIMError("CIM_ERR_NOT_SUPPORTED", req[0]);
                    StringBuilder b = new StringBuilder("OK");
                    for (String name : enumerateClassNames(req[1], req[2], Boolean.parseBoolean(req[3])))
                        b.append('\t').append(name);
                    answer = b.toString();
                }
                catch (CIMError e) {
                    answer = "ERR\t" + e.id + "\t" + e.getMessage();
                }
                System.out.println("CIMObjectManager: " + line + " -> " + answer);
                out.write(answer + "\n");
                out.flush();
            }
            s.close();
        }
        catch (IOException e) {
            // client gone
        }
    }

    /** The subclasses of className (all descendants when deep); "" names the top level. */
    List<String> enumerateClassNames(String nameSpace, String className, boolean deep)
            throws CIMError {
        List<String[]> classes = new ArrayList<String[]>(); // {class, superclass}
        try {
            BufferedReader r = new BufferedReader(new FileReader(repository));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    String[] f = line.trim().split("\\s+");
                    if (f[0].length() == 0 || f[0].startsWith("#")) continue;
                    if (f.length < 2 || f.length > 3)
                        throw new CIMError("CIM_ERR_FAILED", "bad repository line: " + line);
                    if (f[0].equals(nameSpace))
                        classes.add(new String[] { f[1], f.length == 3 ? f[2] : "" });
                }
            } finally {
                r.close();
            }
        }
        catch (IOException e) {
            throw new CIMError("CIM_ERR_FAILED", e.toString());
        }
        if (classes.isEmpty()) throw new CIMError("CIM_ERR_INVALID_NAMESPACE", nameSpace);
        boolean known = className.length() == 0;
        for (String[] c : classes) known |= c[0].equalsIgnoreCase(className);
        if (!known) throw new CIMError("CIM_ERR_INVALID_CLASS", className);
        List<String> names = new ArrayList<String>();
        for (String[] c : classes) {
            if (c[1].equalsIgnoreCase(className)) {
                names.add(c[0]);
                if (deep) names.addAll(enumerateClassNames(nameSpace, c[0], true));
            }
        }
        return names;
    }

    static class CIMError extends Exception {
        final String id;
        CIMError(String id, String description) {
            super(description);
            this.id = id;
        }
    }

    public static void main(String[] args) throws Exception {
        CIMObjectManager m = new CIMObjectManager(new File(args.length > 0 ? args[0] : "."));
        System.out.println("CIMObjectManager: listening on 127.0.0.1:" + m.getPort());
        Thread.currentThread().join();
    }
}
