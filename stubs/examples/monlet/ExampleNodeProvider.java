package examples.monlet;

import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.monlet.MonletNodeProvider;
import com.syrerio.twg.monlet.MonletProviderException;
import com.syrerio.twg.monlet.MonletTableInvalidRowException;
import com.syrerio.twg.monlet.TabularDataProbe2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Example plug-in, not part of the product: the node provider of a TWGMonletTreeImpl2 monlet in
 * runs and tests, and the table provider of its attributes (the monlet keeps the node provider as
 * the provider of its own class name). The tree and the values come from the file
 * example-nodes.txt in the agent's data directory, which the run writes; each line is
 * "a/b/c key=value ...": a leaf at path a/b/c whose attributes are the keys. Every node with
 * children has the attribute "count" (leaves below it); a number is shown as a number, other
 * values as text.
 */
public class ExampleNodeProvider extends TabularDataProbe2 implements MonletNodeProvider {
    private Vector leaves = new Vector();
    private Hashtable values = new Hashtable();

    public void refresh() throws MonletProviderException {
        Vector newLeaves = new Vector();
        Hashtable newValues = new Hashtable();
        try {
            BufferedReader in = new BufferedReader(new FileReader(
                    TWGEnvironment.getDataDirectory() + "/example-nodes.txt"));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                StringTokenizer tok = new StringTokenizer(line, " ");
                if (!tok.hasMoreTokens()) continue;
                Vector path = new Vector();
                StringTokenizer seg = new StringTokenizer(tok.nextToken(), "/");
                while (seg.hasMoreTokens()) path.addElement(seg.nextToken());
                Hashtable keys = new Hashtable();
                while (tok.hasMoreTokens()) {
                    String pair = tok.nextToken();
                    int eq = pair.indexOf('=');
                    if (eq > 0) keys.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
                newLeaves.addElement(path);
                newValues.put(path, keys);
            }
            in.close();
        } catch (IOException e) {
            throw new MonletProviderException(e.toString());
        }
        leaves = newLeaves;
        values = newValues;
    }

    public Vector getChildPaths(Vector pPath) throws MonletProviderException {
        refreshIfNeeded();
        Vector children = new Vector();
        for (int i = 0; i < leaves.size(); i++) {
            Vector leaf = (Vector) leaves.elementAt(i);
            if (leaf.size() > pPath.size() && leaf.subList(0, pPath.size()).equals(pPath)
                    && !children.contains(leaf.elementAt(pPath.size()))) {
                children.addElement(leaf.elementAt(pPath.size()));
            }
        }
        return children;
    }

    public boolean hasChildNodes(Vector pPath) throws MonletProviderException {
        return getChildPaths(pPath).size() > 0;
    }

    /** Vectors of provider class, attribute name, print format and row (the path). */
    public Enumeration getChildAttributes(Vector pPath) throws MonletProviderException {
        Vector attributes = new Vector();
        Vector row = (Vector) pPath.clone();
        if (hasChildNodes(pPath)) {
            attributes.addElement(attribute("count", "%0.0f", row));
        }
        Hashtable keys = (Hashtable) values.get(pPath);
        if (keys != null) {
            for (Enumeration e = keys.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                attributes.addElement(attribute(key,
                        toValue((String) keys.get(key)) instanceof Double ? "%.2f" : "%s", row));
            }
        }
        return attributes.elements();
    }

    public Enumeration rowNames() throws MonletProviderException {
        refreshIfNeeded();
        return leaves.elements();
    }

    /** the number of leaves at or below the row */
    public Integer get_count(Vector row) {
        int count = 0;
        for (int i = 0; i < leaves.size(); i++) {
            Vector leaf = (Vector) leaves.elementAt(i);
            if (leaf.size() >= row.size() && leaf.subList(0, row.size()).equals(row)) count++;
        }
        return new Integer(count);
    }

    /** the number of keys of the leaf */
    public Integer get_keys(Vector row) throws MonletTableInvalidRowException {
        return new Integer(keysOf(row).size());
    }

    /** the value of a key of the leaf: a Double for a number, else the text */
    public Object get_dynamicInstanceDataFor(Vector row, String attr)
            throws MonletTableInvalidRowException {
        String value = (String) keysOf(row).get(attr);
        if (value == null) throw new MonletTableInvalidRowException("No " + attr + " at " + row);
        return toValue(value);
    }

    private Hashtable keysOf(Vector row) throws MonletTableInvalidRowException {
        Hashtable keys = (Hashtable) values.get(row);
        if (keys == null) throw new MonletTableInvalidRowException("No leaf " + row);
        return keys;
    }

    private Vector attribute(String name, String format, Vector row) {
        Vector attribute = new Vector();
        attribute.addElement(getClass().getName());
        attribute.addElement(name);
        attribute.addElement(format);
        attribute.addElement(row);
        return attribute;
    }

    private static Object toValue(String value) {
        try {
            return new Double(value);
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
