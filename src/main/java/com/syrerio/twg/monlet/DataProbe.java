package com.syrerio.twg.monlet;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/** <p>Title: subclassed by all resource monitor classes</p>
 * <p>Description</p>
 * <p>Every public method whose name starts with "get_" defines an attribute
 * of the probe, named by the rest of the method name.
 * <p><b>Refresh:</b><br> {refreshIfNeeded()} calls {refresh()}
 * at most once per refresh time.
 */
public abstract class DataProbe {
	/** the default refresh rate in milliseconds */
	private static final int DEFAULT_MIN_REFRESH_TIME = 10*1000;
	/** this prefix indicates that the method is a parameter getter */
	private static final String ATTRIB_METHOD_PREFIX = "get_";

	/** the specific "refresh" specifier for this instantiation of a probe */
	protected int minRefreshTime = DEFAULT_MIN_REFRESH_TIME;
	/** the timestamp of the most recent refresh,
	 * as returned by System.currentTimeMillis() */
	protected long timestamp; // in ms
	/** the attribute definitions, keyed by attribute name */
	protected Hashtable attribDefs;

	/** set the refresh rate in milliseconds
	 * @param refreshTime the minimum time in milliseconds between refreshes.
	 * This method does not verify the legality of the parameter
	 */
	public void setRefreshTime(int refreshTime) {
		// A value of zero or less makes every call to refreshIfNeeded refresh.
		this.minRefreshTime = refreshTime;
	}

	/** the constructor builds one attribute definition for each
	 * public method named get_x, where x is the name of the attribute.
	 */
	public DataProbe() {
		// getMethods returns only public methods, inherited ones included, so a public get_ method
		// in any superclass also becomes an attribute.
		Method[] methods = getClass().getMethods();

		// Sized for all methods since the count of get_ methods is not known before the scan.
		attribDefs = new Hashtable(methods.length);

		for (int i=0; i < methods.length; i++) {
			String methodName = methods[i].getName();
			if (methodName.startsWith(ATTRIB_METHOD_PREFIX)) {
				// A get_ method overloaded by parameter type yields one key; the last one
				// reflected wins.
				attribDefs.put(
					methodName.substring(ATTRIB_METHOD_PREFIX.length()),
					new DataProbeAttribute(methods[i])
				);
			}
		}
	}

	public synchronized void refreshIfNeeded()
	throws MonletProviderException {
		long currentTime = System.currentTimeMillis();

		// The first call always refreshes because timestamp starts at 0; with the default 10000
		// ms, calls at 5 s and 10 s after a refresh are skipped, one at 10.001 s refreshes.
		if (currentTime - timestamp > minRefreshTime) {
			refresh();
			// The timestamp is set only after refresh returns, so a refresh that throws is retried
			// on the next call.
			timestamp = currentTime;
		}
	}

	/** returns the specific "refresh" specifier for this instantiation of a probe
	 */
	public int getRefreshTime() {
		return minRefreshTime;
	}
	
	/** returns the list of supported attributes for this probe
	 * @return a collection of MonletAttributeDef objects
	 */
	public Enumeration attributeDefs() {
		return attribDefs.elements();
	}
	
	/** returns the MonletAttributeDef corresponding to the attribute name 
	 * provided.
	 * @return MonletAttributeDef associated with the requested attribute
	 */
	public MonletAttributeDef getAttributeDef(String name)
	throws MonletProviderInvalidAttributeException {
		MonletAttributeDef attrib = (MonletAttributeDef)attribDefs.get(name);
		
		// Unknown names throw instead of returning null, so callers need no null check.
		if (attrib == null)
			throw new MonletProviderInvalidAttributeException(
				"Invalid attribute name: " + name);
			
		return attrib;
	}

	/** retrieves context from the operating system; empty by default
	 */
	public void refresh() throws MonletProviderException {};


  /** initializes the probe; empty by default
   */
  public void init() throws MonletProviderException {};

  /** terminates the probe; empty by default
   */
  public void term() throws MonletProviderException {};
} /* endclass */
