package com.syrerio.twg.monlet;

import com.syrerio.twg.agent.TWGAgentExtension;
import com.syrerio.twg.agent.TWGAgentExtensionException;
import com.syrerio.twg.libs.IntKeyTable;
import com.syrerio.twg.libs.MultiLocaleBundle;
import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.libs.UncaughtExceptionListener;
import com.syrerio.twg.log.TWGRas;
import com.syrerio.twg.monlet.unix.UnixNativeMonitors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The node structure is a tree of instances of the MonletNode class,
 * which can be of either subclass MonletDirNode, MonletFileNode, or MonletDataNode.
 * A MonletDirNode in the tree represents a path node that contains no data; it
 * returns its contents to the caller via a Hashtable of the names of its
 * children nodes associated with their corresponding MonletNode object.  A
 * MonletDataNode (implemented by TreeAttribute) contains an associated
 * attribute provider and implements the open, close, and getData methods
 * for the attribute it represents.
 */
public class TWGMonletTreeImpl extends TWGAgentExtension implements Monlet, UncaughtExceptionListener {

	//property keys
	public static final String NODE_FILE_PATH_PROPERTY = "twg.monlet.file.path";
	public static final String MONLET_ROOT_DIRS_PROPERTY = "twg.monlet.root.dirs";

	//nodes file extension
	public static final String NODE_FILE_SUFFIX = ".MonletNode";

	//node name prefix for resource lookup
	public static final String NODE_RESOURCE_PREFIX = "monlet.node.";

	//node name prefix for a filepath node
	public static final String NODE_DIRS_PREFIX = File.separator;

	//prefix of an attribute description that applies only to file nodes;
	//such descriptions are skipped when listing a directory's children
	public static final String FILE_ONLY_ATTRIB_PREFIX = "f";

	//prefix of an attribute description that applies only to directory nodes;
	//such descriptions are skipped when listing a file's children
	public static final String DIR_ONLY_ATTRIB_PREFIX = "d";

	private MultiLocaleBundle nlsResources;
	private String resourceBundleName;
	private String rootString;
	private String filepath;
	private String rootDirs;
	private Hashtable providers = new Hashtable();
	private IntKeyTable openAttributes = new IntKeyTable();

	//Reference to the root node of the tree
	MonletDirNode rootPath = null;

	public TWGMonletTreeImpl() throws MonletException {
	}

	public void initAgentExtension() throws TWGAgentExtensionException {

		//set up nls bundle
		resourceBundleName = getProperty("twg.extension.nlsclassname");
		if (resourceBundleName != null) {
			try {
				nlsResources = new MultiLocaleBundle(resourceBundleName);
			}
			catch (MissingResourceException e) {
				// A missing bundle leaves nlsResources null, so display names fall back to the raw
				// node names.
				TWGRas.error(512L, "Resource bundle not found: " + resourceBundleName);
			}
		}

		//get path to monlet property files
		filepath = getProperty(NODE_FILE_PATH_PROPERTY);
		if (filepath == null) {
			throw new TWGAgentExtensionException(
				"Required monlet property not defined: " + NODE_FILE_PATH_PROPERTY);
		}
		filepath = filepath.trim();

		//get root name of monlet
		rootString = getProperty("twg.monlet.root.name");
		if (rootString == null) {
			throw new TWGAgentExtensionException(
				"Required monlet property not defined: twg.monlet.root.name");
		}
		rootString = rootString.trim();
		TWGRas.debug(512L, "Root string initialized: " + rootString);

		//get root dir names
		rootDirs = getProperty(MONLET_ROOT_DIRS_PROPERTY);
		if (rootDirs == null) {
			throw new TWGAgentExtensionException(
				"Required monlet property not defined: " + MONLET_ROOT_DIRS_PROPERTY);
		}
		rootDirs = rootDirs.trim();
		TWGRas.debug(512L, "Root dirs initialized: " + rootDirs);

		//create tree
		rootPath = new MonletDirNode(rootString);
		TWGRas.debug(
			512L,
			"TWGMonletTreeImpl.Root node path initialized: " + rootPath.toString());

	}

	/**
	 * rootPath is set only by initAgentExtension, which must have run before this point.
	 */
	public void terminateAgentExtension() {
		TWGRas.debug(
			512L,
			"TWGMonletTreeImpl.terminateAgentExtension() for Monlet " + rootPath.name);
		cleanup();
	}

	/**
	 * UncaughtExceptionListener implementation
	 * @see com.syrerio.twg.libs.UncaughtExceptionListener
	 * @param thrd The Thread in which the exception occurred
	 * @param excp The uncaught exception object
	 **/
	public void uncaughtException(Thread thrd, Throwable excp) {
		cleanup();
	}

	/**
	 * Close any remaining open handles during shutdown
	 */
	protected void cleanup() {
		// The keys are copied up front because MonletReleaseHandle removes entries while this loop
		// runs. A failure on one handle is logged and the loop moves on to the rest.
		int[] handles = openAttributes.GetAllKeys();
		for (int i = 0; i < handles.length; i++) {
			try {
				MonletReleaseHandle(handles[i]);
			}
			catch (MonletException e) {
				TWGRas.error(512L, "TWGMonletTreeImpl.cleanup()", e);
			}
		}
	}

	/**
	 * Return an array containing the nodes at the specified location in the
	 * hierarchy of the Monlet.  The node may represent a monitor attribute or
	 * a child to whom the list of path elements may be passed along to lead
	 * to an attribute in the hierarchy.
	 */
	public MonletAttributeNode[] MonletGetNodes(Vector reqPath, Locale aLocale)
		throws MonletException {

		if (TWGRas.isTraceMONITORS)
			TWGRas.entryExit(
				512L,
				"Monlet "
					+ rootPath.name
					+ " get nodes for path "
					+ reqPath
					+ " locale "
					+ aLocale.toString());

		//get the MonletNodes below path in the node tree
		Hashtable childNodes = rootPath.getChildrenAtPath(reqPath);

		if (TWGRas.isTraceMONITORS)
			TWGRas.debug(
				512L,
				"getChildMonitorNodes length=" + childNodes.size());

		// Nodes are rebuilt from disk on every call. Hashtable enumeration order is unspecified,
		// so the order of the returned nodes is not stable.
		int count = childNodes.size();
		MonletAttributeNode[] monitorNodes = new MonletAttributeNode[count];
		int i = 0;
		for (Enumeration enumeration = childNodes.elements(); enumeration.hasMoreElements();) {
			MonletNode node = (MonletNode) enumeration.nextElement();
			if (TWGRas.isTraceMONITORS)
				TWGRas.debug(512L, "getChildMonitorNodes " + node.name);
			try {
				monitorNodes[i] = node.toMonletAttributeNode(aLocale);
			}
			catch (MonletProviderException e) {
				TWGRas.error(512L, "Error resolving attribute " + node.name + ": " + e.toString());
				// A child that fails to resolve takes back its slot, so the next good node
				// overwrites it and the good nodes stay packed at the front of the array.
				i--;
			}
			i++;
		}

		//if some of the child nodes caused errors, truncate the return array
		if (i < monitorNodes.length) {
			// i counts only the nodes that resolved; for example 5 children with 2 failures leave
			// i = 3, so a 3-element array is returned.
			MonletAttributeNode[] newNodes = new MonletAttributeNode[i];
			for (int j = 0; j < i; j++)
				newNodes[j] = monitorNodes[j];
			monitorNodes = newNodes;
		}

		if (TWGRas.isTraceMONITORS)
			TWGRas.debug(512L, "MonletGetNodes array size=" + monitorNodes.length);
		return monitorNodes;

	}
	/**
	 * Associate the given handle with the attribute at the requested path.
	 * If the path matches an attribute, the attribute is opened so that it
	 * is ready for subsequent MonletGetData calls with that handle.
	 */
	public void MonletAssignHandle(Vector reqPath, int handle)
		throws MonletException {
		if (TWGRas.isTraceMONITORS)
			TWGRas.entryExit(
				512L,
				"Monlet " + rootPath.name + " assign handle for " + reqPath);

		//handle already in use, this is a programming error
		if (openAttributes.FindObject(handle) != null)
			throw new MonletInvalidHandleException("Handle already in use");
		int size = reqPath.size();
		//navigate to the node at the parent of the one the handle is for
		Vector tempReqPath = (Vector) reqPath.clone();
		// reqPath must hold at least one element; the last element names the attribute and the
		// rest lead to its parent directory.
		tempReqPath.removeElementAt(size - 1);
		Hashtable siblings = rootPath.getChildrenAtPath(tempReqPath);
		//get the attribute by the name specified by the handle request
		String attribName = (String) reqPath.elementAt(size - 1);
		// Hashtable.get returns null for an unknown name, which leads to the exception below.
		MonletDataNode attrib = (MonletDataNode) siblings.get(attribName);
		//attribute with that name found, have it do what it needs to open me!
		if (attrib != null) {
			attrib.open(reqPath, handle);
		} else {
			String errString =
				"Invalid attribute name: " + attribName;
			TWGRas.debug(512L, errString);
			throw new MonletException(errString);
		}

	}

	/**
	 * Release attribute-related resources associated with the specified
	 * handle
	 */
	public void MonletReleaseHandle(int handle) throws MonletException {
		if (TWGRas.isTraceMONITORS)
			TWGRas.entryExit(
				512L,
				"Monlet "
					+ rootPath.name
					+ " release handle "
					+ handle);

		MonletDataNode attrib =
			(MonletDataNode) openAttributes.RemoveObject(handle);
		if (attrib != null) {
			// close() acts on this.handle, so it is set to the handle being released before
			// closing.
			attrib.handle = handle;
			attrib.close();
		}
		else
			throw new MonletInvalidHandleException("Invalid handle: " + handle);

	}

	/**
	 * Return metadata for the specified attribute.
	 */
	public MonletAttrMetaData MonletGetMetaData(int handle)
		throws MonletException {

		if (TWGRas.isTraceMONITORS)
			TWGRas.entryExit(
				512L,
				"Monlet "
					+ rootPath.name
					+ " get metadata for handle "
					+ handle);

		//convert the handle into the representative MonletNode and have it
		//provide the metadata to hand back
		MonletDataNode attrib = getOpenAttribute(handle);
		MonletAttrMetaData metaData = new MonletAttrMetaData();
		metaData.setFormatStr(attrib.printFormat);
		metaData.setDataType(attrib.getAttributeDataType());
		return metaData;
	}

	/**
	 * Return data for the specified open attribute.
	 */
	public Object MonletGetData(int handle) throws MonletException {

		if (TWGRas.isTraceMONITORS)
			TWGRas.entryExit(
				512L,
				"Monlet "
					+ rootPath.name
					+ " get data for handle "
					+ handle);

		//convert the handle into the representative MonletNode and have it
		//provide the data to hand back
		return getOpenAttribute(handle).getData();
	}

	/**
	 * No default threshold paths are provided by this monlet.
	 */
	public void GetDefaultThresholdPaths(
		Vector progNames,
		Vector dispNames,
		Locale locale) {

	}

	/**
	 * Independent commands are not supported; an empty command is returned.
	 */
	public MonletIndepCmd MonletIndepCmd(TWGMonPath path, MonletIndepCmd iCmd) {
		return new MonletIndepCmd();
	}

	private MonletDataNode getOpenAttribute(int handle) throws MonletException {
		//Find the MonletNode corresponding to the open handle
		MonletDataNode attrib = (MonletDataNode)openAttributes.FindObject(handle);
		if (attrib == null) {
			String errString =
				"Invalid attribute handle: " + handle;
			TWGRas.debug(512L, errString);
			throw new MonletInvalidHandleException(errString);
		}
		return attrib;
	}

	/**
	 * Utility function to remove NODE_DIRS_PREFIX from beginning of a string if present.
	 * @param s the string on which to operate
	 * @return s with the NODE_DIRS_PREFIX removed, if not too short
	 */
	public static String removeDirsPrefix(String s) {
		// The length check leaves a lone separator unchanged, so "/" stays "/" while "/tmp"
		// becomes "tmp". This assumes the separator is one character.
		return (
			s.length() > 1 && s.indexOf(NODE_DIRS_PREFIX) == 0
				? s.substring(1, s.length())
				: s);
	}

	/**
	 * Utility function to determine if the filesystem containing a directory is local to the system.
	 * @param s the pathname of the file
	 * @return true, if the file is on the local filesystem
	 */
	public static boolean isLocalDirectory(String s) {
		// Only UNIX is checked; any other OS type is treated as local.
		int ostype = TWGEnvironment.getOSType();

		//only UNIX systems are checked for non-local filesystems
		if (ostype == TWGEnvironment.OS_UNIX) {
			return UnixNativeMonitors.isdirectorylocal(s);
		}
		return true;
	}
	
	/**
	 * Retrieve the names of all files under the specified parent directory.  To
	 * aid in testing, the listing of the files on the system is overridable.
	 * @param targetPath directory to list
	 * @return An array of strings naming the files and directories in the directory denoted by this abstract pathname. If the directory is empty then the array will be empty. If the abstract pathname does not denote a directory, then this method returns null.
	 */
	protected String[] getFileList(File targetPath) {
		return targetPath.list();
	}

	/**
	 * Superclass for path and attribute nodes
	 */
	private abstract class MonletNode {

		//the name or digit string of the attribute
		String name;
		boolean hasNlsName;

		MonletNode(String name) {
			this.name = name;
			// Names starting with the separator are filesystem nodes and are never looked up in
			// the resource bundle.
			hasNlsName = !name.startsWith(NODE_DIRS_PREFIX);
		}

		String getDisplayName(Locale locale) {
			// The bundle key is "monlet.node." + name, with the raw name as the fallback.
			return removeDirsPrefix(
				hasNlsName && nlsResources != null
					? nlsResources.getString(
						locale,
						NODE_RESOURCE_PREFIX + name,
						name)
					: name);
		}

		/**
		* Return the requested provider from the providers cache, or
		* instantiate a new one of the correct type if not already present
		* in the cache.
		* @param classname the name of the provider class to retrieve
		* @return a MonletAttributeProvider of the specified type
		*/
		protected MonletAttributeProvider getProvider(String classname) throws MonletProviderException {
			// Providers are cached by class name, so every attribute naming the same class shares
			// one instance.
			MonletAttributeProvider provider = (MonletAttributeProvider) providers.get(classname);
			if (provider == null) {
				Exception excp = null;
				try {
					Class cls = Class.forName(classname);
					// newInstance needs an accessible no-argument constructor; its failures are
					// collected into excp and rethrown as MonletProviderException.
					provider = (MonletAttributeProvider) cls.newInstance();
				}
				catch (ClassNotFoundException e) {excp = e;}
				catch (InstantiationException e) {excp = e;}
				catch (ClassCastException e) {excp = e;}
				catch (IllegalAccessException e) {excp = e;}
				catch (SecurityException e) {excp = e;}
				
				if (excp != null) {
					String errString = "Error loading monlet provider: " + excp.toString();
					TWGRas.error(512L, errString);
					throw new MonletProviderException(errString);
				}
				providers.put(classname, provider);
				if (TWGRas.isTraceMONITORS)
					TWGRas.debug(512L, "TWGMonletTreeImpl instantiated provider class: " + classname);
			}
			return provider;
		}

		/**
		 * Return this node represented as a MonletAttributeNode suitable for
		 * fulfilling an MonletGetNodes request
		 */
		MonletAttributeNode toMonletAttributeNode(Locale locale)
			throws MonletProviderException {
			TWGRas.debug(
				512L,
				"toMonletAttributeNode: attribute");
			return new MonletAttributeNode(
				getDisplayName(locale),
				name,
				locale,
				getAttributeNodeType(),
				getAttributeDataType());
		}

		public String toString() {
			return name;
		}

		/**
		 * Get the node type of this node
		 */
		abstract int getAttributeNodeType() throws MonletProviderException;

		/**
		 * Get the data type of this node
		 */
		abstract byte getAttributeDataType() throws MonletProviderException;
	}

	/**
	 * Path node for a directory
	 */
	private class MonletDirNode extends MonletNode {
		MonletDirNode(String name) {
			super(name);
		}

		/**
		 * Get the node type of this node
		 */
		int getAttributeNodeType() throws MonletProviderException {
			return MonletAttributeNode.PATH_TYPE;
		}

		/**
		 * Get the data type of this node
		 */
		byte getAttributeDataType() throws MonletProviderException {
			return MonletAttributeNode.INVALID_NODEDATA;
		}

		/**
		 * Get the children from the node tree whose path matches reqPath
		 */
		protected Hashtable getChildrenAtPath(Vector reqPath)
			throws MonletException {

			//convert the path elements to a pathname
			String pathName = "";
			// Element 0 is skipped and the rest are joined with no separator, because path node
			// names already begin with File.separator; for example ["root", "/usr", "/bin"] gives
			// "/usr/bin", and ["root"] gives "".
			for (int i = 1; i <= reqPath.size() - 1; i++) {
				String nextName = (String) reqPath.elementAt(i);
				String tempString = new String(pathName + nextName);
				pathName = tempString;
			}
			TWGRas.debug(512L, "Get children at path " + pathName);
			
			//retrieve child nodes at the requested pathname
			if( pathName == "" ){
				// This branch runs only while pathName still holds the initial literal, which
				// happens when reqPath has at most one element.
				return getDirChildren( pathName );
			}
			else{
				File filename = new File(pathName);
				// A path that does not exist throws MonletException to MonletGetNodes or
				// MonletAssignHandle.
				if( filename.exists() ){
					if( filename.isDirectory() ){
						return getDirChildren( pathName );
					} else{
						return getFileChildren( pathName );
					}
				}
				else{
					String errString = "TWGMonletTreeImpl.getChildrenAtPath - Invalid path name: " + pathName;
					TWGRas.debug(512L, errString);
					throw new MonletException(errString);
				}
			}
		}

		/**
		 * Get the children of the directory named by pathName
		 */
		protected Hashtable getDirChildren(String pathName)
			throws MonletProviderException {

			//hashtable to hold the children
			Hashtable children = new Hashtable();

			//open monlet node file for reading
			String desc = ""; 
			String filename = rootString;
			String suffix = getFileSuffix();

			//if directory specified is root, get static directories
			if( pathName == "" ){
				// The root level reads the rootDirs node file, whose lines are root directory
				// paths; every other directory reads the rootString node file of attribute lines.
				filename = rootDirs;
			}
			
			try {
				// filepath is concatenated directly, so it must end with a separator; for example
				// "/opt/m/" + "fs" + ".MonletNode" gives "/opt/m/fs.MonletNode".
				BufferedReader in = new BufferedReader(new FileReader(filepath + filename + suffix));
	
				// Reading stops at end of file or at the first empty line, so lines after a blank
				// line are never read.
				for (desc = in.readLine(); desc != null && desc.length() != 0; desc = in.readLine()) {
	
					//skip comment lines
					if (desc.startsWith("#")) continue;

					//skip ignored attrib descriptions
					if (desc.startsWith(FILE_ONLY_ATTRIB_PREFIX)) continue;

					//create a child of this node
					MonletNode node = null;
					//if this is the base directory, add the path to the child!
					if( filename == rootString ){
						TWGRas.debug(512L, "making attribute child for: " + desc);
						// The directory path is appended as the trailing token, so every attribute
						// under a directory gets that path as its rowName.
						node = makeChild(desc + " " + pathName);
					}
					else{
						TWGRas.debug(512L, "making root child for: " + desc);
						node = makeChild(desc);
					}
					
					if (node != null) {
						if (TWGRas.isTraceMONITORS)
							TWGRas.debug(
								512L,
								"Node created: "
									+ node.toString()
									+ " parent="
									+ filename);
	
						children.put(node.name, node);
					}
				}
	
				in.close();
				//nothing to be done about an ioexception -- better luck next time?
			} catch (FileNotFoundException e) {
				TWGRas.debug(512L, "File not found exception, filename=" + filepath + filename + suffix);
			} catch (IOException e) {
			}
			
			//Get the file system children of this directory
			if( pathName == "" ){
				// The root level lists only the entries from the rootDirs node file, with no
				// filesystem scan.
				return( children );
			}
			File targetPath = new File(pathName);
			String[] subtree = null;
			try{
				// File.list returns null for a non-directory or on an I/O error. Then, as after a
				// SecurityException, only the node-file children are returned.
				subtree = getFileList(targetPath);
			}catch( java.lang.SecurityException e ){
				TWGRas.debug(512L, "Not able to view subtree for " + targetPath.getName());
			}
			
			//if the directory walk succeeded, add the file system children as well
			if(subtree != null) {
	
				int size = subtree.length;
				for (int i = 0; i < size; i++) {
	
					//create a child of this node
					MonletNode node = makeChild(pathName + NODE_DIRS_PREFIX + subtree[i]);
					if (node != null) {
						if (TWGRas.isTraceMONITORS)
							TWGRas.debug(
								512L,
								"Node created: "
									+ node.toString()
									+ " parent="
									+ name);
	
						children.put(node.name, node);
					}
				}
			}
			
			if (TWGRas.isTraceMONITORS)
				TWGRas.debug(
					512L,
					name + " children hashtable length=" + children.size());

			return children;
		}
		
		/**
		 * Get the children of the file named by pathName -- not a dir
		 */
		protected Hashtable getFileChildren(String pathName)
			throws MonletProviderException {

			//hashtable to hold the children
			Hashtable children = new Hashtable();

			//open monlet node file for reading
			String desc = ""; 
			String suffix = getFileSuffix();

			try {
				BufferedReader in = new BufferedReader(new FileReader(filepath + rootString + suffix));
	
				for (desc = in.readLine(); desc != null && desc.length() != 0; desc = in.readLine()) {
	
					//skip comment lines
					if (desc.startsWith("#")) continue;

					//skip ignored attrib descriptions
					if (desc.startsWith(DIR_ONLY_ATTRIB_PREFIX)) continue;

					//create a child of this node
					MonletNode node = null;
					TWGRas.debug(512L, "making child for: " + desc);
					node = makeChild(desc + " " + pathName);
					
					if (node != null) {
						if (TWGRas.isTraceMONITORS)
							TWGRas.debug(
								512L,
								"Node created: "
									+ node.toString()
									+ " parent="
									+ rootString);
	
						children.put(node.name, node);
					}
				}
	
				in.close();
				//nothing to be done about an ioexception -- better luck next time?
			} catch (FileNotFoundException e) {
				TWGRas.debug(512L, "File not found exception, filename=" + filepath + rootString + suffix);
			} catch (IOException e) {
			}
			return( children );
		}

		protected String getFileSuffix() {
			return NODE_FILE_SUFFIX;
		}

		/**
		 * Make a MonletNode child from a file path or an attribute description line
		 */
		protected MonletNode makeChild(String desc) {

			if (TWGRas.isDebugEnabledH(512L))
				TWGRas.debugH(512L, "MonletDirNode.makeChild - for string: " + desc);

			MonletNode node = null;
			
			//determine if this is a file path child
			if (desc.startsWith(NODE_DIRS_PREFIX) )
				TWGRas.debug(512L, "tok starts with " + NODE_DIRS_PREFIX);
			else
				TWGRas.debug(512L, "tok doesn't start with " + NODE_DIRS_PREFIX);

			// [d|f] ProviderClassName attribName printFormat rowName
			//this is a file node create child node and stuff into hashtable
			if (desc.startsWith(NODE_DIRS_PREFIX)) {

				File targetPath = new File(desc);
				String tok = "";
				// StringTokenizer drops empty tokens, so tok ends as the last path segment, or
				// stays empty when desc is only the separator.
				StringTokenizer in = new StringTokenizer(desc, NODE_DIRS_PREFIX);
				while (in.hasMoreTokens()) {
					tok = in.nextToken();
				}

				// Check to see whether or not the file is a directory or a file
				if (targetPath.isDirectory()){
					// Check to see whether or not the directory is local
					if (isLocalDirectory(desc))
						node = new MonletDirNode(NODE_DIRS_PREFIX + tok);
					else
						//skip creating a child node for remote file systems
						TWGRas.debug(512L, NODE_DIRS_PREFIX + tok + " is a non-local directory and was skipped");
				} else {
					// canRead is false for a path that does not exist, so such entries are skipped
					// along with unreadable files.
					if( targetPath.canRead() ){
						// File nodes reuse the directory node logic and are reported as PATH_TYPE,
						// so their children come from getFileChildren.
						node = new MonletFileNode(NODE_DIRS_PREFIX + tok);
					}
					else{
						TWGRas.debug(512L, NODE_DIRS_PREFIX + tok + " isn't a dir and can't read");
					}
				}
			} else {
				//this is an attribute description
				//get the four or more tokens
				String nam = "";
				String providerNam = "";
				String printFor = "";
				String rowName = "";
				
				boolean hasPrefix = false;
				int j = 0;
				for( int i=0; i<desc.length(); i++ ){
					if( desc.charAt(i) != ' ' ){
						int k = desc.indexOf(' ', i);
						if (k == -1) k = desc.length();
						String st = desc.substring(i,k);
	
						if( TWGRas.isDebugEnabledH(512L) )
							TWGRas.debugH(512L, "MonletDirNode.makeChild - numbers: i=" + i + " j=" + j + " k=" + k);
						// Tokens are split on single spaces. A leading "d" or "f" token is
						// consumed once and does not advance j, so "d com.x.P size %d /var/log"
						// gives providerNam "com.x.P", nam "size", printFor "%d" and rowName
						// "/var/log".
						switch( j++ ){
							case 0: providerNam = st;
								if( !hasPrefix && (providerNam.startsWith(DIR_ONLY_ATTRIB_PREFIX) || providerNam.startsWith(FILE_ONLY_ATTRIB_PREFIX))) {
									hasPrefix = true;
									j--;
								}
								break;
							case 1: nam = st;
								break;
							case 2: printFor = st;
								break;
							// rowName takes the rest of the line, spaces included, so a path
							// appended after the third token stays whole. Later tokens reach no
							// case.
							case 3: rowName = desc.substring(i);
								break;
						}
						// k points at the space or the end of the string; the loop's i++ then
						// steps past it. Missing tokens stay empty strings.
						i = k;
					}
				}
	
				TWGRas.debug(512L, "making a TreeAttribute for nam = " + nam + " printFor = " + printFor + " providerNam = " + providerNam + " rowName = " + rowName);
				node = new TreeAttribute(nam, printFor, providerNam, rowName);
			}

			return node;
		}

		public String toString() {
			return "Path node: " + name;
		}

	}

	/**
	 * Path node for a readable file
	 */
	private class MonletFileNode extends MonletDirNode {
		MonletFileNode(String name) {
			super(name);
		}
	}

	/**
	 * Abstract superclass of nodes that represent attributes to be monitored.
	 * Performs attribute open functionality (including assigning the matched
	 * MonLetAttributeProvider to the attribute as  the authority for it's data).
	 */
	private abstract class MonletDataNode extends MonletNode {

		String printFormat;
		/**
		 * -1 marks an attribute that is not open.
		 */
		int handle = -1;

		MonletDataNode(String name, String printFormat) {
			super(name);
			this.printFormat = printFormat;
		}
		/**
		 * Get the node type of this node
		 */
		int getAttributeNodeType() throws MonletProviderException {
			return MonletAttributeNode.ATTRIBUTE_TYPE;
		}

		/**
		 * Get the data type of this node.
		 * Assumes that atom is either a String or an int.
		 */
		byte getAttributeDataType()
			throws MonletProviderException {
			// Any return type other than String is reported as DOUBLE_NODEDATA.
			Class cls = getProvider().getAttributeDef(name).getReturnType();
			byte attrType;
			if (cls.equals(String.class)) attrType = MonletAttributeNode.STRING_NODEDATA;
			else attrType = MonletAttributeNode.DOUBLE_NODEDATA;
			return attrType;
		}

		/**
		 * Return the provider to be associated with this attribute
		 */
		abstract MonletAttributeProvider getProvider()
			throws MonletProviderException;

		/**
		 * Get the current data from the associated provider
		 */
		abstract Object getData() throws MonletProviderException;

		/**
		 * Open the attribute with the specified handle
		 */
		void open(Vector reqPath, int handle) throws MonletProviderException {
			open(handle);
		}

		/**
		 * Open the attribute with the specified handle
		 */
		void open(int handle) throws MonletProviderException {
			this.handle = handle;
			// MonletAssignHandle has already rejected a handle that is in use before this insert.
			openAttributes.InsertObject ( handle, this );
		}

		/**
		 * Close the attribute
		 */
		void close() throws MonletProviderException {
			openAttributes.RemoveObject ( this.handle );
			this.handle = -1;
		}
	}

	/**
	 * Defines the characteristics of the Monitor Attribute in the Monlet tree
	 */
	private class TreeAttribute extends MonletDataNode {
		//in this implentation, attributes are fed by MonletTableProviders
		MonletTableProvider tableProvider;
		private String rowName;
		
		/**
		 * Constructor.
		 * @param name name of the attribute
		 * @param printFormat the C print format for the attribute
		 * @param providerName class name of the MonletTableProvider that feeds data to
		 * this attribute
		 * @param rowName the name of the attribute instance by which the table
		 * provider identifies it
		 */
		TreeAttribute( String name, String printFormat, String providerName, String rowName ){
			super( name, printFormat );
			try{
				// A load failure is only logged and leaves tableProvider null, so getProvider,
				// open and getAttributeDataType on this node throw MonletProviderException later.
				tableProvider = (MonletTableProvider)getProvider(providerName);
				this.rowName = rowName;
			}catch( MonletProviderException e ){
				TWGRas.debug(512L, "Provider class not MonletTableProvider: " + providerName);
			}
		}

		/**
		 * Return the common table provider instance to be associated with this attribute
		 */
		MonletAttributeProvider getProvider()
			throws MonletProviderException {
			if (tableProvider == null)
				throw new MonletProviderException("No table provider for attribute: " + name);
			return tableProvider;
		}
		
		/**
		 * Open the attribute with the specified handle
		 */
		void open(Vector reqPath, int handle) throws MonletProviderException {
			if (TWGRas.isTraceMONITORS)
				TWGRas.debug(
					512L,
					"TreeAttribute.open row name " + rowName + " handle:" + handle);
			// The provider is looked up before registering, so a missing provider throws before
			// the handle is recorded. If openAttribute throws after super.open, the handle stays
			// registered until it is released.
			MonletTableProvider provider = (MonletTableProvider)getProvider();
			super.open(handle);
			provider.openAttribute(name, rowName);
		}

		/**
		 * Close the attribute
		 */
		void close() throws MonletProviderException {
			// The registration is removed first, so the handle is gone even if closeAttribute
			// throws. tableProvider is non-null here because open required it.
			super.close();
			tableProvider.closeAttribute(name, rowName);
		}


		/**
		 * Get the current data from this attribute's row from the table provider
		 */
		Object getData() throws MonletProviderException {
			return tableProvider.getData(name, rowName);
		}
		
		public String toString() {
			return "Tree attribute: " + name;
		}
	}

}
