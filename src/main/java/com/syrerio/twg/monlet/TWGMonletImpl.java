/*
 * Serves a monitoring tree to the agent. The tree is built lazily from flat description files in a
 * configured directory, and its values come from provider classes loaded by reflection.
 * initAgentExtension reads the directory and the root name and creates the root node.
 * MonletGetNodes walks a requested path down the tree, parsing each node's file on first visit,
 * and returns that node's children converted for a locale. MonletAssignHandle resolves a path to a
 * data node and registers it under a caller-chosen handle in openAttributes; MonletGetMetaData,
 * MonletGetData and MonletReleaseHandle then look it up there. Initialisation must succeed before
 * any other call, since each of them dereferences rootPath.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.agent.TWGAgentExtension;
import com.syrerio.twg.agent.TWGAgentExtensionException;
import com.syrerio.twg.libs.IntKeyTable;
import com.syrerio.twg.libs.MultiLocaleBundle;
import com.syrerio.twg.libs.UncaughtExceptionListener;
import com.syrerio.twg.log.TWGRas;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 *  See comments in Monlet interface for documentation on these methods.
 *
 */
public class TWGMonletImpl extends TWGAgentExtension implements Monlet,
        UncaughtExceptionListener {

    /**
     * Agent property giving the directory of description files. Its value is prefixed as-is to
     * node names, so it needs a trailing separator: "mon/" plus "cpu" gives "mon/cpu.MonletNode".
     */
    public static final String NODE_FILE_PATH_PROPERTY = "twg.monlet.file.path";

    /**
     * Suffix of a path node's description file, and the marker that makes a child entry a path
     * node.
     */
    public static final String NODE_FILE_SUFFIX = ".MonletNode";

    /**
     * Suffix of a table node's column file, and the marker that makes a child entry a table node.
     */
    public static final String TABLE_FILE_SUFFIX = ".MonletTable";

    /**
     * Prefix of the resource key for a node's display name; node "cpu" is looked up as
     * "monlet.node.cpu".
     */
    public static final String NODE_RESOURCE_PREFIX = "monlet.node.";

    /**
     * Null when no bundle class is configured or it failed to load; getDisplayName then falls back
     * to the raw node name.
     */
    private MultiLocaleBundle nlsResources;

    private String resourceBundleName;

    private String rootString;

    /**
     * Trimmed directory shared by every node when it opens its description file.
     */
    private String filepath;

    /**
     * Provider instances keyed by class name, filled by MonletNode.getProvider, so every node
     * naming the same class shares one instance.
     */
    private Hashtable providers = new Hashtable();

    /**
     * Maps each assigned handle to the MonletDataNode opened for it. MonletDataNode.open adds
     * entries; MonletDataNode.close and MonletReleaseHandle remove them.
     */
    private IntKeyTable openAttributes = new IntKeyTable();

    /**
     * Null until initAgentExtension succeeds; every path walk starts here.
     */
    MonletPathNode rootPath = null;

    public TWGMonletImpl() throws MonletException {
        super();
    }

    public void initAgentExtension() throws TWGAgentExtensionException {
        resourceBundleName = this.getProperty("twg.extension.nlsclassname");
        if (resourceBundleName != null) {
            try {
                nlsResources = new MultiLocaleBundle(resourceBundleName);
            } catch (MissingResourceException e) {
                // A missing bundle is only logged and initialisation continues without translated
                // names.
                TWGRas.error(512L,
                        "Resource bundle not found: " + resourceBundleName);
            }
        }

        filepath = this.getProperty(NODE_FILE_PATH_PROPERTY);
        // Unlike the bundle, the file directory and root name are required, and a missing one
        // aborts initialisation.
        if (filepath == null) {
            throw new TWGAgentExtensionException(
                    "Required monlet property not defined: "
                            + NODE_FILE_PATH_PROPERTY);
        }
        filepath = filepath.trim();

        rootString = this.getProperty("twg.monlet.root.name");
        if (rootString == null) {
            throw new TWGAgentExtensionException(
                    "Required monlet property not defined: twg.monlet.root.name");
        }
        rootString = rootString.trim();
        TWGRas.debug(512L, "Root string initialized: "
                + rootString);

        /* Set up the root node name and path. */
        String nam = null;
        String providerNam = null;

        // Root name is either "name" or "name|providerClass" for a table root.

        StringTokenizer in = new StringTokenizer(rootString, "|");
        // An empty root name has no token, so nextToken throws NoSuchElementException here.
        // "procs|ProcProvider" makes a table root "procs" served by ProcProvider; "system" makes a
        // plain path root.
        nam = in.nextToken();
        TWGRas.debug(512L, "first token = " + nam);
        if (in.hasMoreTokens()) {
            providerNam = in.nextToken();
            TWGRas.debug(512L, "second token = "
                    + providerNam);
            rootPath = new MonletTableNode(nam, providerNam);
        } else
            rootPath = new MonletPathNode(nam);

        TWGRas.debug(512L,
                "TWGMonletImpl.Root node path initialized: "
                        + rootPath.toString());

    }

    /**
     * Called by the agent when it is shut down.
     */
    public void terminateAgentExtension() {
        // Reads rootPath, so this relies on initAgentExtension having created it.
        TWGRas.debug(512L,
                "TWGMonletImpl.terminateAgentExtension() for Monlet "
                        + rootPath.name);
        cleanup();
    }

    /**
     * @param thrd Thread that threw an uncaught exception.
     * @param excp Throwable that was thrown.
     * @see UncaughtExceptionListener
     */
    public void uncaughtException(Thread thrd, Throwable excp) {
        // Releases every open handle so providers close their attributes even when a thread dies.
        cleanup();
    }

    /**
     * Release all open attributes.
     */
    protected void cleanup() {
        // The keys are taken as a snapshot first because each release removes its entry from
        // openAttributes while the loop runs.
        int[] handles = openAttributes.GetAllKeys();
        for (int i = 0; i < handles.length; i++) {
            try {
                MonletReleaseHandle(handles[i]);
            } catch (MonletException e) {
                // A failing release is logged and the loop continues, so one bad handle does not
                // leave the rest open.
                TWGRas.error(512L,
                        "TWGMonletImpl.cleanup()", e);
            }
        }
    }

    public MonletAttributeNode[] MonletGetNodes(Vector reqPath, Locale aLocale)
            throws MonletException {
        if (TWGRas.isTraceMONITORS) {
            TWGRas.entryExit(512L, "Monlet "
                    + rootPath.name + " get nodes for path " + reqPath
                    + " locale " + aLocale.toString());
        }

        // maxlevel is size-1, so the walk ends at the last path element and returns its children.
        // Element 0 stands for the root and is never compared with its name. [root, disk] returns
        // disk's children; [root] returns the root's children.
        Hashtable childNodes = rootPath.getChildrenAtPath(reqPath, 0, reqPath
                .size() - 1);
        if (TWGRas.isTraceMONITORS) {
            TWGRas.debug(512L,
                    "getChildMonitorNodes length=" + childNodes.size());
        }

        int count = childNodes.size();
        MonletAttributeNode[] monitorNodes = new MonletAttributeNode[count];
        int i = 0;
        Enumeration e = childNodes.elements();
        while (e.hasMoreElements()) {
            MonletNode node = (MonletNode) e.nextElement();
            if (TWGRas.isTraceMONITORS) {
                TWGRas.debug(512L,
                        "getChildMonitorNodes " + node.name);
            }
            try {
                monitorNodes[i] = node.toMonletAttributeNode(aLocale);
            } catch (MonletProviderException mpEx) {
                TWGRas.error(512L,
                        "Error resolving attribute " + node.name + ": "
                                + mpEx.toString());
                // Cancels the i++ below, so the next node overwrites this unfilled slot instead of
                // leaving a gap.
                i--;
            }
            i++;
        }

        // Trim the array if some nodes could not be resolved.
        if (i < monitorNodes.length) {
            // With 5 children and one failure, i ends at 4 and the first 4 filled entries are
            // copied into a 4-element array.
            MonletAttributeNode[] newNodes = new MonletAttributeNode[i];
            for (int j = 0; j < i; j++) {
                newNodes[j] = monitorNodes[j];
            }
            monitorNodes = newNodes;
        }

        if (TWGRas.isTraceMONITORS) {
            TWGRas.debug(512L,
                    "MonletGetNodes array size=" + monitorNodes.length);
        }

        return monitorNodes;
    }

    public void MonletAssignHandle(Vector reqPath, int handle)
            throws MonletException {
        if (TWGRas.isTraceMONITORS) {
            TWGRas.entryExit(512L, "Monlet "
                    + rootPath.name + " assign handle for " + reqPath);
        }

        // Handles are chosen by the caller; one still open is rejected before anything is resolved
        // or opened.
        if (openAttributes.FindObject(handle) != null) {
            throw new MonletInvalidHandleException("Handle already in use");
        }

        // Walk down the tree to get the node specified by the last
        // element of the path.
        int levels = reqPath.size();
        // The walk stops at the parent of the last element (maxlevel size-2) so the last name can
        // be looked up among its siblings. For [root, procs, row1, pid], levels is 4 and the walk
        // goes root, procs, row1; row1's children are the table columns, where "pid" is then
        // found.
        Hashtable siblings = rootPath.getChildrenAtPath(reqPath, 0, levels - 2);
        String attribName = (String) reqPath.elementAt(levels - 1);
        MonletDataNode attrib = (MonletDataNode) siblings.get(attribName);
        if (attrib != null) {
            // For a table column this creates a per-row object that registers itself, so the
            // shared column node is not what ends up in openAttributes.
            attrib.open(reqPath, handle);
        } else {
            String errString = "Invalid attribute name: " + attribName;
            TWGRas.debug(512L, errString);
            throw new MonletException(errString);
        }
    }

    public void MonletReleaseHandle(int handle) throws MonletException {
        if (TWGRas.isTraceMONITORS) {
            TWGRas.entryExit(512L, "Monlet "
                    + rootPath.name + " release handle " + handle);
        }

        // Removing first means an unknown handle fails before any provider is touched.
        MonletDataNode attrib = (MonletDataNode) openAttributes
                .RemoveObject(handle);
        if (attrib != null) {
            // A scalar node is one shared object for every handle opened on it, and its handle
            // field keeps only the latest. Resetting it makes close remove this handle. Example:
            // handles 3 then 7 on one node leave handle=7, so releasing 3 sets it back to 3 first.
            attrib.handle = handle;
            attrib.close();
        } else {
            throw new MonletInvalidHandleException("Invalid handle: " + handle);
        }
    }

    public MonletAttrMetaData MonletGetMetaData(int handle)
            throws MonletException {
        if (TWGRas.isTraceMONITORS) {
            TWGRas.entryExit(512L, "Monlet "
                    + rootPath.name + " get metadata for handle " + handle);
        }

        // Throws MonletInvalidHandleException when the handle is not open.
        MonletDataNode attrib = getOpenAttribute(handle);
        MonletAttrMetaData metaData = new MonletAttrMetaData();
        metaData.setFormatStr(attrib.printFormat);
        // The data type is asked of the provider on every call; it is not stored.
        metaData.setDataType(attrib.getAttributeDataType());
        return metaData;
    }

    public Object MonletGetData(int handle) throws MonletException {
        if (TWGRas.isTraceMONITORS) {
            TWGRas.entryExit(512L, "Monlet "
                    + rootPath.name + " get data for handle " + handle);
        }

        // For a table cell the registered object is an OpenTabularAttribute, which reads the value
        // for its own row.
        return getOpenAttribute(handle).getData();
    }

    public void GetDefaultThresholdPaths(Vector progNames, Vector dispNames,
            Locale locale) {
        // Leaves both vectors unchanged, so no default threshold paths are reported.
        return;
    }

    public MonletIndepCmd MonletIndepCmd(TWGMonPath path, MonletIndepCmd iCmd) {
        // Ignores both arguments and returns a new empty command.
        return new MonletIndepCmd();
    }

    /**
     * Get an attribute node from the table of opened attributes.
     * 
     * @param handle
     * @return MonletDataNode
     * @exception MonletException
     */
    private MonletDataNode getOpenAttribute(int handle) throws MonletException {
        MonletDataNode attrib = (MonletDataNode) openAttributes
                .FindObject(handle);
        if (attrib == null) {
            String errString = "Invalid attribute handle: " + handle;
            TWGRas.debug(512L, errString);
            throw new MonletInvalidHandleException(errString);
        }
        return attrib;
    }

    /**
     * Base of every tree node. name is both the key among its siblings and the stem of the node's
     * description file.
     */
    private abstract class MonletNode {
        boolean hasNlsName = true;

        String name;

        MonletNode(String name) {
            this.name = name;
        }

        /**
         * Looks up NODE_RESOURCE_PREFIX+name for the locale with the raw name as the default, then
         * passes the result through TWGMonletTreeImpl.removeDirsPrefix.
         */
        String getDisplayName(Locale locale) {
            return TWGMonletTreeImpl
                    .removeDirsPrefix(nlsResources != null ? nlsResources
                            .getString(locale, NODE_RESOURCE_PREFIX + name,
                                    name)
                            : name);
        }

        protected MonletAttributeProvider getProvider(String classname)
                throws MonletProviderException {
            // A class is loaded by reflection only on the first request for its name. A failed
            // load is not cached, so a later request tries again.
            MonletAttributeProvider provider = (MonletAttributeProvider) providers
                    .get(classname);
            if (provider == null) {
                Exception excp = null;
                try {
                    Class cls = Class.forName(classname);
                    // Requires a no-argument constructor. A loaded class that is not a
                    // MonletAttributeProvider fails here with ClassCastException.
                    provider = (MonletAttributeProvider) cls.newInstance();
                } catch (ClassNotFoundException e) {
                    excp = e;
                } catch (InstantiationException e) {
                    excp = e;
                } catch (ClassCastException e) {
                    excp = e;
                } catch (IllegalAccessException e) {
                    excp = e;
                } catch (SecurityException e) {
                    excp = e;
                }
                if (excp != null) {
                    String errString = "Error loading monlet provider: "
                            + excp.toString();
                    TWGRas.error(512L, errString);
                    throw new MonletProviderException(errString);
                }
                // The instance is cached before any caller casts it to a narrower provider type,
                // so a class of the wrong kind stays cached and every later cast fails the same
                // way.
                providers.put(classname, provider);
                if (TWGRas.isTraceMONITORS) {
                    TWGRas.debug(512L,
                            "TWGMonletImpl instantiated provider class: "
                                    + classname);
                }
            }
            return provider;
        }

        MonletAttributeNode toMonletAttributeNode(Locale locale)
                throws MonletProviderException {
            // Node and data type may ask the provider, so this can throw MonletProviderException;
            // MonletGetNodes then drops the node.
            return new MonletAttributeNode(getDisplayName(locale), name,
                    locale, getAttributeNodeType(), getAttributeDataType());
        }

        public String toString() {
            return name;
        }

        abstract int getAttributeNodeType() throws MonletProviderException;

        abstract byte getAttributeDataType() throws MonletProviderException;
    }

    /**
     * This class represents nodes in the monlet path tree. If a path node is
     * encountered while expanding a path, the client wants to get the children
     * of that node.
     * 
     * For this agent, the tree is defined using flat files: a path node reads
     * nodename.MonletNode, which describes its child nodes, and a table node
     * reads nodename.MonletTable, which describes its columns.
     */
    private class MonletPathNode extends MonletNode {

        /**
         * Null until the first getChildren call, then the cached map from child name to node. A
         * missing or unreadable file leaves the map empty, and the file is not read again.
         */
        Hashtable children;

        MonletPathNode(String name) {
            super(name);
        }

        int getAttributeNodeType() throws MonletProviderException {
            return MonletAttributeNode.PATH_TYPE;
        }

        byte getAttributeDataType() throws MonletProviderException {
            return MonletAttributeNode.INVALID_NODEDATA;
        }

        /**
         * Get the children at the specified level of the path.
         * 
         * @param reqPath
         *            Vector of String which represents the current path.
         * @param curlevel
         *            level to extend the tree to.
         * @param maxlevel
         *            maximum level in request.
         * @return Hashtable mapping string names to child MonletNode objects
         */
        protected Hashtable getChildrenAtPath(Vector reqPath, int curlevel,
                int maxlevel) throws MonletException {

            TWGRas.debug(512L, "getChildrenAtPath: node");

            // Each recursion advances curlevel before reading the next name, so path element
            // curlevel+1 is looked up among this node's children.
            if (curlevel < maxlevel) {
                TWGRas.debug(512L,
                        "Get children at path " + reqPath + " node=" + name
                                + " level=" + curlevel);
                /*
                 * Go down a level and find the next node in the path.
                 */
                String nextName = (String) reqPath.elementAt(++curlevel);
                // Intermediate elements must name path, table or row nodes. Rows are found because
                // a table's getChildren returns its rows, not its columns.
                MonletPathNode nextPath = (MonletPathNode) getChildren()
                        .get(nextName);
                if (nextPath != null) {
                    return nextPath.getChildrenAtPath(reqPath, curlevel,
                            maxlevel);
                } else {
                    throw new MonletException("Invalid path node: " + nextName);
                }
            } else {
                if (TWGRas.isTraceMONITORS) {
                    TWGRas.debug(512L,
                            "Get children " + reqPath + " node=" + name
                                    + " level=" + curlevel);
                }
                return getChildren();
            }
        }

        protected Hashtable getChildren() throws MonletProviderException {

            TWGRas.debug(512L, "getChildren: node");

            // The description file is parsed once per node, and the children are reused on every
            // later call.
            if (children == null) {
                children = new Hashtable();
                String desc = "";
                try {
                    // The suffix comes from getFileSuffix, so table nodes read their .MonletTable
                    // file through this same loop.
                    BufferedReader in = new BufferedReader(new FileReader(
                            filepath + name + getFileSuffix()));
                    while (desc != null) {
                        desc = in.readLine();
                        if (desc == null)
                            break;
                        // Lines starting with "#" are skipped. Blank or malformed lines make
                        // makeChild return null and are ignored as well.
                        if (desc.startsWith("#"))
                            continue;
                        MonletNode node = makeChild(desc);
                        if (node != null) {
                            if (TWGRas.isTraceMONITORS)
                                TWGRas.debug(512L,
                                        "Node created: " + node.toString()
                                                + " parent=" + name);
                            // A later line with the same child name replaces the earlier one.
                            children.put(node.name, node);
                        }
                    }
                    in.close();
                } catch (FileNotFoundException e) {
                    // A missing file is only logged and leaves the node with no children; other
                    // read errors are ignored.
                    TWGRas.debug(512L,
                            "File not found exception, filename=" + filepath
                                    + name + getFileSuffix());
                } catch (IOException e) {
                }
            }
            if (TWGRas.isTraceMONITORS)
                TWGRas.debug(512L, name
                        + " children hashtable length=" + children.size());
            return children;
        }

        // Overridden by MonletTableNode.
        protected String getFileSuffix() {
            return NODE_FILE_SUFFIX;
        }

        /**
         * Create a Monlet node from the string description.
         * 
         */
        protected MonletNode makeChild(String desc) {
            TWGRas.debug(512L, "makeChild: node");

            // Three types of entries from the file:
            // path node - token ends in .MonletNode
            // table node - token ends in .MonletTable, followed by the
            // provider class name
            // scalar attribute - tokens are:
            // provider class name, attribute name, printformat
            StringTokenizer in = new StringTokenizer(desc, " ");
            // Examples: "disk.MonletNode" gives path node "disk"; "procs.MonletTable ProcProvider"
            // gives table "procs"; "CpuProvider load %f" gives scalar "load" with format "%f"
            // served by CpuProvider.
            MonletNode node = null;
            try {
                String tok = in.nextToken();
                TWGRas.debug(512L, "first token = " + tok);
                if (tok.endsWith(NODE_FILE_SUFFIX)) {
                    String nam = tok.substring(0, tok
                            .indexOf(NODE_FILE_SUFFIX));
                    node = new MonletPathNode(nam);
                } else if (tok.endsWith(TABLE_FILE_SUFFIX)) {
                    String nam = tok.substring(0, tok
                            .indexOf(TABLE_FILE_SUFFIX));
                    String providerNam = in.nextToken();
                    node = new MonletTableNode(nam, providerNam);
                } else {
                    String providerNam = tok;
                    String nam = in.nextToken();
                    String printFor = in.nextToken();
                    // Building a scalar node loads its provider now, so a bad class name drops
                    // this line through MonletProviderException.
                    node = new ScalarAttributeNode(nam, printFor, providerNam);
                }
            } catch (NoSuchElementException e) {
                // Too few tokens leave node null, so the line is skipped.
                TWGRas.debug(512L,
                        "Error making child: " + e.toString());
            } catch (MonletProviderException mpEx) {
                TWGRas.debug(512L,
                        "Error making child: " + mpEx.toString());
                node = null;
            }
            return node;
        }

        public String toString() {
            return "Path node: " + name;
        }
    }

    /**
     * This MonletNode represents a monlet "table row" to the client. Each row
     * has a unique name and shares the column nodes of its table.
     */
    private final class MonletRowPath extends MonletPathNode {

        MonletTableProvider tableProvider;

        /**
         * The same map object as the owning table's columns.
         */
        Hashtable columns;

        MonletRowPath(String name, MonletTableProvider provider, Hashtable columns) {
            super(name);
            this.tableProvider = provider;
            this.columns = columns;
            // Whether row names are translated is left to the provider.
            this.hasNlsName = provider.rowNamesAreTranslated();
        }

        MonletAttributeProvider getProvider() throws MonletProviderException {
            return tableProvider;
        }

        /**
         * Every row returns the same column map, so column nodes are shared across rows. Per-row
         * state exists only once a handle is assigned.
         */
        protected Hashtable getChildren() {
            return columns;
        }

        public String toString() {
            return "Table row: " + name;
        }
    }

    /**
     * This class represents monlet nodes which have a tabular format in the
     * MonletGetNodes call. A table node holds its MonletTableProvider, the
     * column nodes (TabularAttribute objects with name and print format) read
     * from its table file, and a row node for each row name of the provider.
     */

    private final class MonletTableNode extends MonletPathNode {
        /**
         * Loaded on the first getChildren call and reused afterwards.
         */
        MonletTableProvider tableProvider;

        String providerName;

        /**
         * Rebuilt on every getChildren call from the provider's current row names.
         */
        Hashtable rows;

        /**
         * Column nodes parsed once from the table file.
         */
        Hashtable columns;

        MonletTableNode(String name, String providerName) {
            super(name);
            this.providerName = providerName;
        }

        protected Hashtable getChildren() throws MonletProviderException {
            TWGRas.debug(512L, "getChildren: table");

            // The provider must be set before the columns are read, because makeChild hands
            // tableProvider to each column node.
            if (tableProvider == null) {
                try {
                    tableProvider = (MonletTableProvider) getProvider(providerName);
                } catch (ClassCastException e) {
                    throw new MonletProviderException(
                            "Provider class not MonletTableProvider: "
                                    + providerName);
                }
            }

            // get the columns
            if (columns == null) {
                // super.getChildren reads the .MonletTable file through this class's makeChild and
                // caches the result in children; columns keeps a reference to that map.
                columns = super.getChildren();
            }

            // get the rows
            rows = new Hashtable();
            // New row objects are made on each call, so rows the provider adds or drops show up on
            // the next listing.
            Enumeration rowNames = tableProvider.rowNames();
            while (rowNames.hasMoreElements()) {
                String rowName = (String) rowNames.nextElement();
                rows.put(rowName, new MonletRowPath(rowName, tableProvider,
                        columns));
            }
            return rows;
        }

        // Create a column node from the string description.
        protected MonletNode makeChild(String desc) {
            TWGRas.debug(512L, "makeChild: table");

            StringTokenizer in = new StringTokenizer(desc, " ");
            MonletNode node = null;
            try {
                // Each column line is "name format", such as "pid %d". Extra tokens are ignored,
                // and a line with fewer than two yields null and is skipped.
                String name = in.nextToken();
                String printFormat = in.nextToken();
                node = new TabularAttribute(name, printFormat, tableProvider);
            } catch (NoSuchElementException e) {
            }
            return node;
        }

        protected String getFileSuffix() {
            return TABLE_FILE_SUFFIX;
        }

        public String toString() {
            return "Table node: " + name;
        }
    }

    /**
     * A leaf that can be opened under a handle. handle holds the key under which this object was
     * last registered, or -1.
     */
    private abstract class MonletDataNode extends MonletNode {
        String printFormat;

        /**
         * -1 means no handle is set.
         */
        int handle = -1;

        MonletDataNode(String name, String printFormat) {
            super(name);
            this.printFormat = printFormat;
        }

        int getAttributeNodeType() throws MonletProviderException {
            return MonletAttributeNode.ATTRIBUTE_TYPE;
        }

        byte getAttributeDataType() throws MonletProviderException {
            byte attrType;
            // Any return type other than String is reported as double data.
            Class cls = getProvider().getAttributeDef(name).getReturnType();
            if (cls.equals(String.class)) {
                attrType = MonletAttributeNode.STRING_NODEDATA;
            } else {
                attrType = MonletAttributeNode.DOUBLE_NODEDATA;
            }
            return attrType;
        }

        abstract MonletAttributeProvider getProvider()
                throws MonletProviderException;

        abstract Object getData() throws MonletProviderException;

        /**
         * By default the path is ignored and only the handle is registered.
         */
        void open(Vector reqPath, int handle) throws MonletProviderException {
            // By default the path is not needed.
            // Subclasses override this if their attributes
            // are path specific.
            open(handle);
        }

        void open(int handle) throws MonletProviderException {
            this.handle = handle;
            // Puts this object in openAttributes; MonletAssignHandle has already rejected a handle
            // in use.
            openAttributes.InsertObject(handle, this);
        }

        void close() throws MonletProviderException {
            // Removes the key in the handle field, which MonletReleaseHandle sets just before
            // calling this.
            openAttributes.RemoveObject(this.handle);
            this.handle = -1;
        }

    }

    /**
     * A simple attribute served by a MonletScalarProvider.
     */
    private final class ScalarAttributeNode extends MonletDataNode {
        MonletScalarProvider scalarProvider;

        ScalarAttributeNode(String name, String printFormat, String providerName)
                throws MonletProviderException {
            super(name, printFormat);
            try {
                // The provider is fetched when the parent's file is parsed. ClassCastException
                // here means the class loaded but is not a MonletScalarProvider.
                scalarProvider = (MonletScalarProvider) getProvider(providerName);
            } catch (ClassCastException e) {
                throw new MonletProviderException(
                        "Provider class not MonletScalarProvider: "
                                + providerName);
            }
        }

        Object getData() throws MonletProviderException {
            return scalarProvider.getData(name);
        }

        MonletAttributeProvider getProvider() throws MonletProviderException {
            return scalarProvider;
        }

        void open(Vector reqPath, int handle) throws MonletProviderException {
            super.open(handle);
            // The handle is registered before the provider opens the attribute. close reverses
            // this: it unregisters first, then tells the provider.
            scalarProvider.openAttribute(name);
        }

        void close() throws MonletProviderException {
            super.close();
            scalarProvider.closeAttribute(name);
        }

        public String toString() {
            return "Scalar node: " + name;
        }

    }

    /**
     * This class represents the actual table column.
     */
    private class TabularAttribute extends MonletDataNode {
        /**
         * Column template shared by all rows; data is read only through OpenTabularAttribute.
         */
        MonletTableProvider tableProvider;

        TabularAttribute(String name, String printFormat,
                MonletTableProvider tableProvider) {
            super(name, printFormat);
            this.tableProvider = tableProvider;
        }

        MonletAttributeProvider getProvider() throws MonletProviderException {
            return tableProvider;
        }

        void open(Vector reqPath, int handle) throws MonletProviderException {
            // The row name is the element just before the column name: [root, procs, row1, pid]
            // has size 4, giving index 2, "row1".
            int rowLevel = reqPath.size() - 2;
            String rowName = (String) reqPath.elementAt(rowLevel);
            if (TWGRas.isTraceMONITORS) {
                TWGRas.debug(512L,
                        "TabularAttribute.open row name " + rowName
                                + " handle:" + handle);
            }
            // The new object registers itself under handle in its constructor. The column node is
            // left unchanged and unregistered, so it can serve every row.
            new OpenTabularAttribute(this, rowName, handle);
        }

        Object getData() throws MonletProviderException {
            // A column template has no row, so it yields null.
            return null;
        }

        public String toString() {
            return "Table column: " + name;
        }
    }

    /**
     * Created once per assigned handle on a table cell, binding a copy of a column to one row
     * name.
     */
    private final class OpenTabularAttribute extends TabularAttribute {
        String rowName;

        OpenTabularAttribute(TabularAttribute attrib, String rowName,
                int handle) throws MonletProviderException {
            super(attrib.name, attrib.printFormat, attrib.tableProvider);
            this.rowName = rowName;
            this.hasNlsName = attrib.hasNlsName;
            // Resolves to MonletDataNode.open(int), since TabularAttribute overrides only the path
            // form. The object is registered before the provider opens the cell.
            super.open(handle);
            tableProvider.openAttribute(name, rowName);
        }

        Object getData() throws MonletProviderException {
            // Reads the cell at this column and row from the shared table provider.
            return tableProvider.getData(name, rowName);
        }

        void close() throws MonletProviderException {
            super.close();
            // The handle is unregistered first, then the provider is told to close this cell.
            tableProvider.closeAttribute(name, rowName);
        }

        public String toString() {
            return "Open table attribute: " + name;
        }
    }

}
