// Stand-in for the CIMOMHandle of the cimfac CIM client wrapper (not served on Maven Central):
// a connection to the stand-in object manager cimom.CIMObjectManager (stubs/cimom). A request is
// one line "enumerateClassNames<TAB>namespace<TAB>class<TAB>deep"; the answer is one line,
// "OK" followed by the class names, or "ERR<TAB>CIM status id<TAB>description".
package com.ibm.sysmgt.cim.cimfac;

import com.sun.wbem.cim.CIMException;
import com.sun.wbem.cim.CIMObjectPath;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class CIMOMHandle {

    private final Socket socket;
    private final String nameSpace;
    private final BufferedReader in;
    private final Writer out;

    CIMOMHandle(Socket socket, String nameSpace) throws Exception {
        this.socket = socket;
        this.nameSpace = nameSpace;
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
    }

    public synchronized Enumeration enumerateClassNames(CIMObjectPath path, boolean deep)
            throws Exception {
        out.write("enumerateClassNames\t" + nameSpace + "\t" + path.getObjectName() + "\t"
                  + deep + "\n");
        out.flush();
        String line = in.readLine();
        if (line == null) throw new EOFException("CIM object manager closed the connection");
        String[] answer = line.split("\t", -1);
        if (!answer[0].equals("OK")) throw new CIMException(answer[1], answer[2]);
        return new Vector(Arrays.asList(answer).subList(1, answer.length)).elements();
    }

    public void close() throws Exception {
        socket.close();
    }
}
