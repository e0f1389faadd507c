package com.syrerio.twg.monlet;

import com.syrerio.twg.agent.TWGAgentExtension;
import com.syrerio.twg.agent.TWGAgentExtensionException;
import com.syrerio.twg.libs.IntKeyTable;
import com.syrerio.twg.libs.MultiLocaleBundle;
import com.syrerio.twg.libs.UncaughtExceptionListener;
import com.syrerio.twg.libs.string.Strings;
import com.syrerio.twg.log.TWGRas;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Vector;

/** Monlet implementation for an installable agent */
public class TWGMonletTreeImpl2 extends TWGAgentExtension implements Monlet, UncaughtExceptionListener 
{
    // property definitions for monlet initialization file
    /**Name of property for file path of monlet file hierarchy */
    public static final String NODE_FILE_PATH_PROPERTY = "twg.monlet.file.path";
    /**Name of property naming monlet root directories */
    public static final String MONLET_ROOT_DIRS_PROPERTY = "twg.monlet.root.dirs";
    /**Name of property naming classes for monlet node providers */
    public static final String MONLET_NODE_PROVIDER_PROPERTY = "twg.monlet.node.provider";

    // globals
    /**Suffix for monlet node files */
    public static final String NODE_FILE_SUFFIX = ".MonletNode";
    /**Prefix for NLS resource strings */
    public static final String NODE_RESOURCE_PREFIX = "monlet.node.";
    /**Prefix for directory paths */
    public static final String NODE_DIRS_PREFIX = File.separator;
    /**Name for base of monlet hierarchy; prefix for paths in NLS resources */
    public static final String ROOT_NAME = "ROOT";
    /**Separator between leaf and node names in CIM-format path names */
    public static final String CIM_SEPARATOR = "\\";


    private MultiLocaleBundle nlsResources;
    private String resourceBundleName;

    private String rootString;
    // local variables
    private String filepath; // long version of filepath
    private MonletNodeProvider dynamic;
    
    // Attribute providers
    private Hashtable providers = new Hashtable();

    // array of attributes that are currently open
    private IntKeyTable openAttributes = new IntKeyTable();
    
    
    MonletDirNode rootPath = null;
        
    /**Construct and initialize the Monlet implementation.
     * @exception MonletException 
     * */
    public TWGMonletTreeImpl2() throws MonletException
    {}
    public void initAgentExtension() throws TWGAgentExtensionException
    {
        // The resource bundle name is specified in a manifest entry
        resourceBundleName = getProperty("twg.extension.nlsclassname");
        
        // load up nls resource bundle
        if (resourceBundleName != null) {
            try {
                nlsResources =  new MultiLocaleBundle(resourceBundleName);
            } catch (MissingResourceException nre){
                TWGRas.error(512L, "Resource bundle not found: " + resourceBundleName);
            }
        }
        
        // The file path is concatenated directly with the root name and suffix, so any separator
        // it needs must already be part of its value.
        filepath = getProperty(NODE_FILE_PATH_PROPERTY);
        if (filepath != null)
            filepath = filepath.trim();
        if (filepath == null )
        {
        	throw new TWGAgentExtensionException("Required monlet property not defined: " + NODE_FILE_PATH_PROPERTY);
        }

        rootString = getProperty("twg.monlet.root.name");
        if (rootString != null)
            rootString = rootString.trim();
        TWGRas.debug(512L, "TWGMonletTreeImpl2.Root string initialized: " + rootString);
        if (rootString == null )
        {
        	throw new TWGAgentExtensionException("Required monlet property not defined: twg.monlet.root.name");
        }
        
        // Set initial path...it should just be the root name
        rootPath = new MonletDirNode(rootString);
        TWGRas.debug(512L, "TWGMonletTreeImpl2.Root node path initialized: " + rootPath.toString());
        //Create a dynamic monlet node provider if necessary

        String providerClass = getProperty(MONLET_NODE_PROVIDER_PROPERTY);
        if (providerClass != null)
            providerClass = providerClass.trim();
        TWGRas.debug(512L, "TWGMonletTreeImpl2.Init class property string found: " + providerClass);

        if (providerClass == null)
        {
        	throw new TWGAgentExtensionException("Monlet property not defined: " + MONLET_NODE_PROVIDER_PROPERTY);
        }
        
        //Get a dynamic provider for the base tree
        try {
        	// The node provider must load; if it fails, dynamic stays null and every path below
        	// the root later throws a MonletException.
        	dynamic = (MonletNodeProvider)getNewProvider(providerClass);

        	providers.put(providerClass,dynamic);

        } 
        catch (MonletProviderException me) {
            TWGRas.debug(512L,"No dynamic nodes available");
        	}

    }

    public void terminateAgentExtension()
    {
        TWGRas.debug(512L,"TWGMonletTreeImpl2.terminateAgentExtension() for Monlet "+rootPath.name);
        cleanup();
    }
    
    public void uncaughtException(Thread t, Throwable e)
    {
        // release any open handles
        cleanup();
    }
    
    /**
     * Releases every handle still open, so providers receive closeAttribute; a failure on one
     * handle is logged and the rest are still released.
     */
    protected void cleanup()
    {
        // force close any open handles
        int[] handles = openAttributes.GetAllKeys();
        for (int i = 0; i < handles.length; i++)
        {
           try
           {
               MonletReleaseHandle(handles[i]);
           } catch (MonletException me)
           {
               TWGRas.error(512L, "TWGMonletTreeImpl2.cleanup()", me);
           }
        }
    }

    
    /**Return the nodes below the given path. */
    public MonletAttributeNode[] MonletGetNodes(Vector path, Locale locale) throws MonletException
    {
        if (TWGRas.isTraceMONITORS)
        {                // time to get the nodes for this Monlet for this path
            TWGRas.entryExit(512L, "MonletFileNodes.MonletGetNodes() Monlet " + rootPath.name + " get nodes for path " +
                                  path + " locale " + locale.toString());
        }

        //Node array to be returned with nodes for this monlet
        MonletAttributeNode[] MonitorNodes;
        //initialize enumeration for path. note that the ROOT node is removed by getChildrenAtPath
        Hashtable lChildren = rootPath.getChildrenAtPath(path);
        if (TWGRas.isTraceMONITORS)
        {
            TWGRas.debug(512L, "MonletFileNodes.MonletGetNodes() length=" + lChildren.size());
        }

       //initialize the node array to be returned, will adjust size as necessary  
       int len = lChildren.size();
       MonletAttributeNode[] lNode = new MonletAttributeNode[len];
       int i = 0;

        for ( Enumeration keys = lChildren.elements() ; keys.hasMoreElements() ; )
        {
            MonletNode child = (MonletNode)keys.nextElement();
            if (TWGRas.isTraceMONITORS)
            {
                TWGRas.debug(512L, "MonletFileNodes.MonletGetNodes() " + child.name);
            }
            try {
                lNode[i] = child.toMonletAttributeNode(locale); // will also resolve provider class
            }
            catch (MonletProviderException e) {
                TWGRas.error(512L, "MonletFileNodes.MonletGetNodes() Error resolving attribute " + child.name + ": " + e.toString());
                // Undoes the increment below, so a child that fails to resolve leaves no slot and
                // the next good node reuses index i.
                i--;
            }
            i++;
        }

        // adjust size of array to account for errors
        if (i < lNode.length)
        {
            MonletAttributeNode[] smallerNode = new MonletAttributeNode[i];
            for (int j = 0; j < i; j++)
                smallerNode[j] = lNode[j];
            MonitorNodes = smallerNode;
        }
        else {
            MonitorNodes = lNode;
        }

        if (TWGRas.isTraceMONITORS)
        {
            TWGRas.debug(512L, "MonletFileNodes.MonletGetNodes() array size=" + MonitorNodes.length);
        }

        return (MonitorNodes);
    }

    /**Obtain a handle for the specified monitor attribute.  Requests for data
     * will use these handles instead of the full descriptors.
     */
    public void MonletAssignHandle(Vector reqPath, int handle) throws MonletException
    {
        if (TWGRas.isTraceMONITORS)
        {                // time to get the nodes for this extension
            TWGRas.entryExit(512L, "Monlet " + rootPath.name + " assign handle for " + reqPath);
        }

        // Check to make sure the handle isn't already being used
        if (openAttributes.FindObject(handle) != null)
        {
            throw new MonletInvalidHandleException("Handle already in use");
        }

        // Find the referenced attribute based on the path and open it
        int size = reqPath.size();
        // getChildrenAtPath removes the first element of the vector it is given, so a clone keeps
        // reqPath whole for attrib.open and the error message.
        Vector tempReqPath = (Vector)reqPath.clone(); // avoid causing side effects in caller's representation of this vector!
        // The last element names the attribute, so the lookup walks only the parent path; an empty
        // reqPath makes size - 1 equal -1 and this call throws.
        tempReqPath.removeElementAt(size - 1);
        Hashtable siblings = rootPath.getChildrenAtPath(tempReqPath);
        String attribName = (String)reqPath.elementAt(size - 1);
        MonletDataNode attrib = (MonletDataNode)(siblings.get(attribName));

        if (attrib != null) {
            // Success returns here; every path that reaches the code below means no node with this
            // name was found at the parent path.
            attrib.open(reqPath,handle); // will add attribute to list of open attributes
            return;
        }
        String errString = "Invalid attribute name: " + attribName;

        TWGRas.debug(512L, errString);
        throw new MonletException(errString);
    }


    /**Release a handle for the object with name specified by path.
     */
    public void MonletReleaseHandle(int handle) throws MonletException
    {
        if (TWGRas.isTraceMONITORS)
        {                // time to get the nodes for this extension
            TWGRas.entryExit(512L, "Monlet " + rootPath.name + " release handle " + handle);
        }

        // The entry is removed before close() runs, so the RemoveObject call inside close() does
        // nothing more; an unknown handle throws.
        MonletDataNode attrib = (MonletDataNode)openAttributes.RemoveObject(handle);
        if (attrib != null) {
            attrib.handle = handle;
            attrib.close();
        }
        else {
            throw new MonletInvalidHandleException("Invalid handle: " + handle);
        }

    }


    /**Obtain the metadata associated with the given attribute (the
     * attribute having the given handle).
     */
    public MonletAttrMetaData MonletGetMetaData(int handle) throws MonletException
    {
        if (TWGRas.isTraceMONITORS)
        {                // time to get the nodes for this extension
            TWGRas.entryExit(512L, "Monlet " + rootPath.name + " get metadata for handle " + handle);
        }

        MonletDataNode attrib = getOpenAttribute(handle);
        MonletAttrMetaData me = new MonletAttrMetaData();
        me.setFormatStr(attrib.printFormat);
        me.setDataType(attrib.getAttributeDataType());
        return me;
    }

    
    /**Obtain the value of the given attribute.
     */
    public Object MonletGetData(int handle) throws MonletException
    {
        if (TWGRas.isTraceMONITORS)
        {                // time to get the nodes for this extension
            TWGRas.entryExit(512L, "Monlet " + rootPath.name + " get data for handle " + handle);
        }

        MonletDataNode attrib = getOpenAttribute(handle);
        return attrib.getData();
    }


    /**Methods to retrieve and manage default thresholds.
     */
    public void GetDefaultThresholdPaths (Vector progNames, java.util.Vector dispNames, Locale locale)
    {}
    public MonletIndepCmd MonletIndepCmd (TWGMonPath path, MonletIndepCmd iCmd)
    {
        return new MonletIndepCmd();
    }

    /** Given a handle, lookup the attribute in the table or throw an exception.
     * @param handle
     * @throws MonletException Thrown if handle not registered.
     */
    private MonletDataNode getOpenAttribute(int handle) throws MonletException
    {
        MonletDataNode attrib = (MonletDataNode)openAttributes.FindObject(handle);
        if (attrib == null) {
            String errString = "Invalid attribute handle: " + handle;
            TWGRas.debug(512L, errString);
            throw new MonletInvalidHandleException(errString);
        }
        return attrib;
    }

    /**Strip leading directory separator from the given directory name, if present */
    public static String removeDirsPrefix(String path)
    {
        // Only a single leading separator is removed, and a path equal to just the separator is
        // returned as it is.
        if (path.length() > 1 && path.indexOf(NODE_DIRS_PREFIX) == 0)
            return path.substring(1,path.length());
        else
            return path;
    }

    /** Use reflection to load and instantiate MonletProvider with given class name.
     * @param classname Name of class to instantiate
     */
    private static MonletProvider getNewProvider(String classname)
        throws MonletProviderException
    {
        MonletProvider provider = null;
        Exception exception = null; //Use ClassNotFound, ClassCast and Instantiation exception objects
        Class c;
        try
        {
            c = Class.forName(classname);
            // A class that is not a MonletProvider fails this cast, and the ClassCastException is
            // reported the same way as a failed load.
            provider = (MonletProvider)c.newInstance();
        } catch (ClassNotFoundException e)
        {
            exception = e;
        } catch (InstantiationException e)
        {
            exception = e;
        } catch (ClassCastException e)
        {
            exception = e;
        } catch (IllegalAccessException e)
        {
            exception = e;
        }
        catch (SecurityException e)
        {
            exception = e;
        }
        if (exception != null)
        {
            String errString = "Error loading monlet provider: " + exception.toString();
            TWGRas.error(512L, errString);
            throw new MonletProviderException(errString);
        }
        return provider;
    }

    //
    //                   MODEL CLASSES FOR MONLET TREE DATA
    //

    /**Base class for any node in the Monlet tree.  All nodes have a name
     * and must be able to convert themselves to a MonletAttributeNode.
     */

    private abstract class MonletNode
    {
        boolean hasNlsName;
        String name;
    
        MonletNode(String path)
        {
            name = path;
            // Names that start with the file separator are shown as they are; all other names are
            // looked up in the NLS bundle.
            hasNlsName = !(path.startsWith(NODE_DIRS_PREFIX));
        }
    
        /**Return a human-readable string for the path
         *  */
        String getDisplayName(Locale loc)
        { 
            // special case: since it always exists, the "ROOT" name is never in
            // the nls bundle, so just remove it if it's part of the name
            String path = name;
           // For example, "ROOT\\cpu" is looked up as "monlet.node.cpu".
           if (path.startsWith(ROOT_NAME + CIM_SEPARATOR)) // remove ROOT and the following separator
               path = path.substring(ROOT_NAME.length()+1);
    
            // If the bundle failed to load in initAgentExtension, the plain path is used instead.
            return removeDirsPrefix((hasNlsName && nlsResources != null) ?
                nlsResources.getString(loc, NODE_RESOURCE_PREFIX + path, path) :
                path);
            
        }

        /**Given a class name, load the class and instantiate it.  Save the
         * instance in a cache for further use.
         * @param classname Name of class to instantiate
         */
        protected MonletAttributeProvider getProvider(String classname) throws MonletProviderException
        {
    
            // if the provider is already in the table, don't create a new copy
            MonletAttributeProvider lProvider = (MonletAttributeProvider)providers.get(classname);
            // Providers are cached per class name for the life of this extension, so attributes
            // that name the same class share one instance.
            if (lProvider == null)  // don't have provider, create new one for this class
            {
                
                lProvider = (MonletAttributeProvider)getNewProvider(classname);
                providers.put(classname,lProvider);
                if (TWGRas.isTraceMONITORS)
                    TWGRas.debug(512L, "TWGMonletTreeImpl instantiated provider class: " + classname);
            }
            return lProvider;
        }
        
        /**Build a displayable attribute node with the NLS string for
         * displayable name.  The node name is used without its leading
         * directory prefix. */
        MonletAttributeNode toMonletAttributeNode(Locale startLocale) throws MonletProviderException
        {
            TWGRas.debug(512L,"toMonletAttributeNode: attribute");
            return new MonletAttributeNode(
                    getDisplayName(startLocale), Strings.trimLeading(name, NODE_DIRS_PREFIX),startLocale,
                    getAttributeNodeType(), getAttributeDataType());
        }

        /**Return a string representing the data node */
        public String toString()
        {
            return name;
        }
        
        /** Determine if this node is an attribute or directory.
         * @return 2 for a directory node, 1 for an attribute node
         * @throws MonletProviderException  If the class name is invalid or the class cannot be instantiated
         */
        abstract int getAttributeNodeType() throws MonletProviderException;

        /**Determine if attribute node contains numeric or string data.
         * @return 1 for numeric data, 2 for string data
         * @throws MonletProviderException  If the class name is invalid or the class cannot be instantiated
         */
        abstract byte getAttributeDataType() throws MonletProviderException;

        
    }

    /**Define MonletDirNode objects that represent Monlet node directories (not attributes) */
    private class MonletDirNode extends MonletNode
    {
        MonletDirNode(String path)
        {
            super(path);
        }

        int  getAttributeNodeType() throws MonletProviderException
        {
            return MonletAttributeNode.PATH_TYPE;
        } 
        byte getAttributeDataType() throws MonletProviderException
        {
            return MonletAttributeNode.INVALID_NODEDATA;
        } 
        /**Return the subnodes at the given path.  The first element of the
         * path is removed from the given vector.
         * @param path  Array of names, descending from this node
         */
        protected Hashtable getChildrenAtPath(Vector path) throws MonletException
        {

            // This mutates the caller's vector by dropping the leading root name, and it throws if
            // the vector is empty.
            path.remove(0); // Always should have top element of path which indicates top directory
            TWGRas.debug(512L, "MonletDirNode.getChildrenAtPath(): " + path);

                // An empty remainder means the request was for the root itself, so the children
                // come from the dynamic provider alone.
                if (0 == path.size())  //If path was one node in length
                {
                      //put the children of this directory into return vector
                    return (getDirChildren(path));
                }
                else
                { // if path is deeper

                     //if the first element is a dir node, get dir children
                    if (dynamic != null) {
                        if (dynamic.hasChildNodes(path)) {
                          //get the children of this directory
                          //put children into return vector
                            return (getDirChildren(path));
                        }
                        else {
                        //if path does not end in a directory, its an attribute
                            return (getFileChildren(path));
                        }
                    }
                    else {
                       String errString = "TWGMonletTreeImpl2.getChildrenAtPath - dynamic nodes not supported";
                       TWGRas.debug(512L, errString);
                       throw new MonletException(errString);
                    }
                }

        }

        protected Hashtable getDirChildren (Vector path) throws MonletProviderException
        {
            if (TWGRas.isTraceMONITORS)
                TWGRas.entry(512L, "MonletDirNode.getDirChildren()");
            
            Hashtable children = new Hashtable();

            //If we were passed an empty path, the dynamic provider should supply
            //the attributes directly, independent of the tree
           if (path.size() == 0)
                children.putAll(getDynamicAttributes(path));
           
            
            try {
            	Vector subtree = new Vector();
            	if (dynamic != null) {
            		// Get the list of elements for the subtree, for the provided path
            		subtree = dynamic.getChildPaths(path);
            	}

                int len = subtree.size();
                for (int i=0;i<len; i++) {
                	MonletNode newNode = makeChild(subtree.elementAt(i));
                	if (newNode != null) {
                		if (TWGRas.isTraceMONITORS)
                			TWGRas.debug(512L, "MonletDirNode.getDirChildren(): Node created: " + newNode.toString() +  " parent=" + name);
                		// Children are keyed by name, so a later node with the same name replaces
                		// an earlier one.
                		children.put(newNode.name,newNode);
                	}
                }
            } catch (SecurityException s) {   	// if there was a security violation.....
                TWGRas.debug(512L, "MonletDirNode.getDirChildren() - Not able to view subtree for " + path);
            }

            //For any path, add in the non-tree attributes returned by the dynamic provider
            children.putAll(getDynamicAttributes(path));
            
            if (TWGRas.isTraceMONITORS)
                TWGRas.exit(512L, "MonletDirNode.getDirChildren() - children hashtable length=" + children.size());
            return children;

        }

        protected Hashtable getFileChildren (Vector path) throws MonletProviderException
        {

            Hashtable children = new Hashtable();

            String  temp;
            //Read in the nodes just below the requested path

            //construct the filename from the file path, the root name and the node file suffix
            String suffix = getFileSuffix();
            try
            {
                // open the file
                BufferedReader in = new BufferedReader(new FileReader(filepath+rootString+suffix));

                // Reading stops at the first empty line as well as at end of file, so any lines
                // after a blank line are ignored.
                for (temp=in.readLine(); (temp!=null && temp.length()!=0); temp=in.readLine())
                {
                    // each line holds the space-separated description of an attribute
                    Vector vStringVal = Strings.toVector(temp," ");
                    // Concatenating with "" turns the first token into a string, and a null token
                    // becomes the text "null" instead of throwing.
                    String startCH = new String("")+vStringVal.firstElement();

                    if (startCH.startsWith("#") == false)
                    {
                        TWGRas.debug(512L, "making child for: "+vStringVal);

                        // The path vector becomes the fourth element, which makeChildRaw(Vector)
                        // reads as the row name; a line must therefore hold exactly provider
                        // class, node name and print format.
                        vStringVal.add(path);
                        MonletNode newNode = makeChild(vStringVal);
                       if (newNode != null) {
                            if (TWGRas.isTraceMONITORS)
                                 TWGRas.debug(512L, "getFileChildren:Node created: " + newNode.toString() +  " parent=" + rootString);
                            children.put(newNode.name, newNode);

                       } 
                    }
                }
                // close is skipped when readLine throws, and the IOException is then swallowed, so
                // whatever nodes were read so far are kept.
                in.close();
            } catch (FileNotFoundException f) { // if we don't find the file, just continue to dynamic if there is one.
                TWGRas.debug(512L, "File not found exception, filename="+filepath+rootString+suffix);
            } catch (IOException ioe){}// Just continue if we have issues reading in file.

            //For any path, add in the nodes returned by the dynamic provider
            children.putAll(getDynamicAttributes(path));
            
            return children;
         }
        
        /**Obtain the attributes supplied by the dynamic provider for the
         * given path.  The returned map contains MonletNode values keyed by
         * node name.
         */
        private HashMap getDynamicAttributes(Vector path)
        {
           HashMap children = new HashMap();
           
           if (dynamic != null)
           {
               try {
                   Enumeration e = dynamic.getChildAttributes(path);
                   if (e != null)
                   {
                       while (e.hasMoreElements())
                       {  // will create new TABLEATTRIBUTE nodes here
                           MonletNode newNode = makeChild((Vector)e.nextElement());
                           // makeChild returns null for an element that is neither String nor
                           // Vector, and newNode.name would then throw NullPointerException here.
                           children.put(newNode.name,newNode);                           
                       }
                   }
                   else {
                     TWGRas.debug(512L, "No dynamic attributes defined");  
                   }
               }
               catch (MonletProviderException me) {
                   TWGRas.debug(512L, "No dynamic attributes defined" + me);
               }
           }


           return children;
        }

        /**Return the suffix used when the path is for a file in the
         * file-system hierarchy, vs. a node in the Monlet tree
         * hierarchy.
         */
        protected String getFileSuffix()
        {
            return NODE_FILE_SUFFIX;
        }

        /**Create a new MonletTreeNode for the given path.  May return null if the
         * object cannot be created.
         */
        protected MonletNode makeChild(Object path)
        {
            // A String becomes a directory node and a Vector becomes an attribute; any other type
            // gives null, which callers must check.
            if (path instanceof String){
                return makeChildRaw((String)path);
            }
            else if (path instanceof Vector){
                return makeChildRaw((Vector)path);
            }
            else
                return null;
        }

        private MonletNode makeChildRaw (String path)
        {
            TWGRas.entry(512L, "MonletNode.makeChild for: " + path);
            
            MonletNode newNode = null;  // placeholder
            //A plain name is always treated as a directory
            newNode = new MonletDirNode(path);   
            TWGRas.entry(512L, "MonletNode.makeChild()");
            return newNode;
        }

        private MonletNode makeChildRaw (Vector path)
        {
            TWGRas.entry(512L, "MonletNode.makeChild for: " + path);
            //Create a tree node from dynamic attribute returned from provider
            
            
            MonletNode newNode = null;

            //First read out the elements of the attribute description
            int i = 0;
            
           // Element order is fixed: provider class, node name, print format, then a Vector of row
           // names; a shorter vector throws an index exception.
           String providerName = new String("")+path.elementAt(i++); // name of pgm to get data

           String nodeName = new String("")+path.elementAt(i++);
           
           String printFor = new String("")+path.elementAt(i++);

           Vector rowName = (Vector)path.elementAt(i++);   // will be used as a filter for the data


           TWGRas.debug(512L,"MonletNode.makeChild() making a TreeAttribute for nam = " + nodeName +
                    " printFor = " + printFor + " providerNam = " + providerName + " rowName = " + rowName );
            newNode = new TreeAttribute(nodeName,printFor,providerName,rowName); // use name as path
            TWGRas.entry(512L, "MonletNode.makeChild()");
            return newNode;
        }
        
        /**Return a string representing the data node */
        public String toString()
        {
            return "Path node: "+name;
        }


    }
    
    /**Base class for any attribute node backed by a Monlet provider.   */
    private  abstract class MonletDataNode extends MonletNode
    {
        /**C-printf-format string to obtain String value for attribute */
        String printFormat;
        int handle = -1;
        
        MonletDataNode(String path, String aPrintFormat)
        {
            super(path);
            printFormat = aPrintFormat;
        }
        
        int  getAttributeNodeType() throws MonletProviderException
        {
            return MonletAttributeNode.ATTRIBUTE_TYPE;
        }

        /**Determine the data type from the return type the provider defines
         * for this attribute; for an Object return type the print format
         * decides. */

         byte getAttributeDataType() throws MonletProviderException
         {
             
             // Get the attribute definition for this attribute
             Class classReturned = getProvider().getAttributeDef(name).getReturnType();
             byte toReturn;
             // An Object return type leaves the type open, so print format "%s" marks the data as
             // string (2) and any other format as numeric (1).
             if (classReturned.equals(Object.class))
             {
                 if (printFormat.equals("%s"))
                     toReturn = MonletAttributeNode.STRING_NODEDATA;
                 else
                     toReturn = MonletAttributeNode.DOUBLE_NODEDATA;
             }
             else if (classReturned.equals(String.class))
                 toReturn = MonletAttributeNode.STRING_NODEDATA;
             else
                 toReturn = MonletAttributeNode.DOUBLE_NODEDATA;
             return toReturn;
         }

        
        /** Return the provider for this attribute
         */
        abstract MonletAttributeProvider getProvider() throws MonletProviderException;
        /**Return the data for the attribute with this name.
         *
         */
        abstract Object getData() throws MonletProviderException;

        void open(Vector path, int aHandle) throws MonletProviderException
        {
            open(aHandle);
        }

        void open(int aHandle) throws MonletProviderException
        {
            // The handle is stored before the insert so close() can remove the same key later.
            handle = aHandle;
            openAttributes.InsertObject(handle, this);
        }

        void close() throws MonletProviderException
        {
            // remove from set of open attributes
            openAttributes.RemoveObject(handle);
            // -1 marks the node as not open.
            handle = -1;
        }
    }

    /**
    * Attribute node in the tree whose data is obtained from a
    * MonletTableProvider2 for the given row name.
    */

    private class TreeAttribute extends MonletDataNode
    {
      MonletTableProvider2 tableProvider;

      private Vector rowName;

      TreeAttribute (String name, String defaultPrintFormat, String providerClassName, Vector aRowName)
      {
          super(name,defaultPrintFormat);
          // If the provider cannot be created, both tableProvider and rowName stay null, and a
          // later open or type lookup throws MonletProviderException.
          try {
              this.tableProvider = (MonletTableProvider2) getProvider(providerClassName);
              rowName = aRowName;
          } catch (MonletProviderException mpe) {
              TWGRas.debug(512L, "Provider class not MonletTableProvider2: " + providerClassName);
          }
  
      }

        /**Return the provider for this attribute
         */
        MonletAttributeProvider getProvider() throws MonletProviderException
        {
            if (tableProvider == null)
                throw new MonletProviderException("Provider not available for attribute: " + name);
            return tableProvider;
        }


       void open(Vector path, int aHandle) throws MonletProviderException
       {

           if (TWGRas.isTraceMONITORS) {
               TWGRas.debug(512L, "TreeAttribute.open row name "
                            + rowName + " handle:" + aHandle);
           }
           // The handle is registered before the provider is told, so cleanup can still release it
           // if openAttribute throws.
           MonletTableProvider2 provider = (MonletTableProvider2)getProvider();
           super.open(aHandle);             // records this handle as associated with this node
           provider.openAttribute(name, rowName);
       }

      void close() throws MonletProviderException
      {
          // The node leaves the open set before the provider is told, so a failure in
          // closeAttribute still frees the handle.
          super.close();
          tableProvider.closeAttribute(name, rowName);
      }
        /**Return the data for the attribute with this name.
         *
         */
        Object getData() throws MonletProviderException
        {
            return tableProvider.getData(name, rowName);
        }

      public String toString()
      {
          return "Tree attribute: "+name;
      }
    }
  
}
