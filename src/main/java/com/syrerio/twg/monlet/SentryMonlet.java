package com.syrerio.twg.monlet;

import com.syrerio.twg.agent.TWGAgentExtension;
import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.monitor.TWGMonAttributePath;
import com.syrerio.twg.util.DataStore;
import com.syrerio.twg.util.DataStoreEnumeration;
import com.syrerio.twg.util.DataStoreException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * SentryMonlet is a data source "Monlet" for the TWGAgent.
 *
 * Each attribute is described by a SentryCommand holding a command line.
 * While an attribute is being monitored, its command line is run periodically
 * and the first line of its output becomes the attribute's value.
 *
 * The user configurable commands are stored in a disk based datastore so that
 * they persist across invocations of the agent.
 *
 * DataStore stores a variable length unique record element.  It supports element
 * reference by long index, and enumeration of the entire datastore.
 *
 * Commands received through MonletIndepCmd add/update or delete a SentryCommand.
 */
public class SentryMonlet extends TWGAgentExtension implements Monlet, Runnable, DataStoreEnumeration {

    Hashtable attributes = new Hashtable();   //holds all active attributes in SentryCommand objects
    Hashtable activeMonitors = new Hashtable();
    Thread runner = null;
    DataStore ds = null;
    boolean monitor = false;
    int pulseInterval = 60000;
    private final String DATASTORE_FILENAME =
            TWGEnvironment.getDataDirectory() + File.separator + "sentry.dat";

    /**
     * Constructor
     * Reads datastore
     */
    public SentryMonlet() throws MonletException {
        debugOut("Constructor called");
        try {
            ds = new DataStore(DATASTORE_FILENAME);
            ds.open();
            ds.enumerate(this);
        } catch (DataStoreException e) {
            e.printStackTrace();
        }

        runner = new Thread(this);
    }

    /**
     * Called from datastore enumeration when a command is stored.
     * Each element not already known is added to the attributes hashtable.
     */
    public void element(long key, byte[] data, int length) {
        debugOut("Element key:" + key);
        SentryCommand cmd = new SentryCommand(data);

        //don't add duplicates, check for them first
        Vector pathAsVector = new Vector();
        convertArrayToVector(cmd.getRealName().getPathText(), pathAsVector);
        Long attributeKey = findAttribute(pathAsVector);

        if (attributeKey == null) {
            attributeKey = new Long(key);
            attributes.put(attributeKey, cmd);
            if (cmd.getSuggestedPollingInterval() * 1000 < pulseInterval)
                pulseInterval = cmd.getSuggestedPollingInterval() * 1000;
        } else {
            debugOut("Duplicate entry in datastore ignored");
        }
    }

    /**
     * This will be called on garbage collection.
     */
    public void finalize() throws Throwable {
        super.finalize();
        debugOut("Finalize");
        stop();
    }

    private void stop() {
        monitor = false;
        runner.interrupt();
    }

    /**
     * MonletGetNodes returns a listing of the attributes that are provided by the monlet
     * one level below the given path.
     * <p>
     * The path of an attribute can be thought of as having a type, group, subgroup, etc.
     * structure.  Each subgroup ends with either another group, or a leaf node that has no children.
     *
     * @param path   Path for which the child nodes are listed.  The first element is removed.
     *               The returned nodes are one group/leaf level lower than the specified path.
     * @param locale Locale to be used for language specific display names.
     * @return MonletAttributeNode[] the child nodes (groups or leaves) below the path
     * @throws MonletException thrown for retrieval errors
     */
    public MonletAttributeNode[] MonletGetNodes(Vector path, Locale locale)
            throws MonletException {
        debugOut("MonletGetNodes path:" + path);
        Hashtable children = new Hashtable();
        path.removeElementAt(0);   //We will always remove the first element

        Enumeration e = attributes.elements();

        while (e.hasMoreElements()) {
            SentryCommand cmd = (SentryCommand) e.nextElement();

            // Saving the path incoming parameters in an array so we can create a new TWGPath
            // and make sure we do not alter the object for future use
            String[] pathArray = new String[path.size()];
            path.copyInto(pathArray);
            TWGMonAttributePath rPath = new TWGMonAttributePath(pathArray);

            debugOut("MonletGetNodes path:" + rPath + " Attribute:" + cmd.getRealName());
            debugOut("MonletGetNodes SentryCommand:" + cmd);

            if (cmd.getRealName().containsPath(rPath)) {
                debugOut("MonletGetNodes FOUND attribute matching path. Attrib path:" + cmd.getRealName());

                String programaticName = cmd.getRealName().getPathAtLevel(path.size());
                debugOut("MonletGetNodes trying to get displayname for locale:" + locale);
                String displayName = cmd.getBestDisplayName(locale).getPathAtLevel(path.size());

                // Setting the type to Group, or Leaf at the last level
                int type = MonletAttributeNode.PATH_TYPE;
                if (path.size() == cmd.getRealName().getPathLevels() - 1) {
                    type = MonletAttributeNode.ATTRIBUTE_TYPE;
                }
                byte monletAttributeType = MonletAttributeNode.DOUBLE_NODEDATA;
                if (SentryCommand.STRING_MONITOR == cmd.getValueType()) {
                    monletAttributeType = MonletAttributeNode.STRING_NODEDATA;
                }
                MonletAttributeNode node = new MonletAttributeNode(displayName, programaticName,
                        locale,
                        type,
                        monletAttributeType);
                debugOut("MonletGetNodes programaticName:" + programaticName + " displayName:" + displayName + " type:" + type);
                children.put(programaticName, node);
            }

        }

        MonletAttributeNode[] nodeArray = new MonletAttributeNode[children.size()];
        int i = 0;

        Enumeration e1 = children.elements();

        while (e1.hasMoreElements()) {
            MonletAttributeNode n = (MonletAttributeNode) e1.nextElement();
            nodeArray[i] = n;
            i++;
        }

        return nodeArray;
    }

    public void GetDefaultThresholdPaths(Vector progNames, Vector dispNames, Locale locale) {
        debugOut("GetDefaultThresholdPaths");

    }

    /**
     * Returns a description of data the monlet will return for this data item
     *
     * @param handle Designates the data item for which a description is desired
     * @return MonletAttrMetaData containing information associated with the data.
     *         This differs from MonletGetNodes in that MonletGetNodes describes the path
     *         while this describes properties of the data associated with the attribute
     *         specified.
     */
    public MonletAttrMetaData MonletGetMetaData(int handle)
            throws MonletException, MonletInvalidHandleException {
        ActiveMonitor tmp = (ActiveMonitor) activeMonitors.get(new Integer(handle));
        if (null == tmp)
            throw new MonletInvalidHandleException();

        int scale = 0;
        boolean canGraph = false;

        // Determining the type of data being handled

        byte monletAttributeType = MonletAttributeNode.DOUBLE_NODEDATA;
        if (SentryCommand.STRING_MONITOR == tmp.cmd.getValueType()) {
            monletAttributeType = MonletAttributeNode.STRING_NODEDATA;
        }

        String units = "";
        String format = "";

        // Constructing a MonletAttrMetaData from the monletAttributeType
        return new MonletAttrMetaData(monletAttributeType, units, format, scale, canGraph);
    }

    /**
     * MonletGetData method called to get the value of the active monitor
     */
    public Object MonletGetData(int handle)
            throws MonletException, MonletInvalidHandleException {
        ActiveMonitor tmp = (ActiveMonitor) activeMonitors.get(new Integer(handle));
        Object value = null;

        if (tmp != null) {
            if (tmp.valueValid) {

                if (tmp.cmd.getValueType() == SentryCommand.NUMERIC_MONITOR)
                    value = new Double(tmp.numericValue);
                else
                    value = tmp.stringValue;
            } else {
                //Must have invalid value
                throw new MonletException(tmp.errorValue);
            }
        } else {
            throw new MonletInvalidHandleException();
        }


        return value;
    }

    /**
     * This is the call for start monitoring a particular attribute.
     * Find the command that is associated with this particular path, and
     * start monitoring it, keeping track of it under the handle
     * in case we have to stop it.
     */
    public void MonletAssignHandle(Vector path, int handle)
            throws MonletException, MonletInvalidHandleException {
        debugOut("MonletAssignHandle handle:" + handle + " path:" + path);

        Vector myPath = (Vector) path.clone();
        myPath.removeElementAt(0);

        Long key = findAttribute(myPath);
        SentryCommand cmd = null;
        if (key != null)
            cmd = (SentryCommand) attributes.get(key);

        Integer handleObject = new Integer(handle);

        debugOut("MonletAssignHandle activeMonitors.size:" + activeMonitors.size());

        if (cmd != null) {
            if (activeMonitors.containsKey(handleObject)) {
                throw new MonletInvalidHandleException("Handle already active");
            }

            debugOut("MonletAssignHandle put to activeMonitors");
            activeMonitors.put(handleObject, new ActiveMonitor(cmd));

            //If not already running, start
            if (monitor == false) {
                monitor = true;
                // A thread can only be started once; use a fresh one after a stop
                if (runner.getState() != Thread.State.NEW)
                    runner = new Thread(this);
                runner.start();
            }
        } else {
            //Element not found. Make an exception
            throw new MonletException("Requested path not found");
        }
    }

    public void MonletReleaseHandle(int handle)
            throws MonletException, MonletInvalidHandleException {
        debugOut("MonletReleaseHandle handle:" + handle);
        //first find the correct monitor
        Object result = activeMonitors.remove(new Integer(handle));
        if (result == null) {
            throw new MonletInvalidHandleException(
                    "Requested handle release of unassigned handle:" + handle);
        }
        if (activeMonitors.isEmpty())
            stop();
    }

    /**
     * MonletIndepCmd processes a MonletIndepCmd buffer holding a SentryCommand.
     * Adds/updates or deletes the command depending on its command code.
     *
     * @param path Monlet path
     * @param iCmd Command holding the SentryCommand data.
     */
    public MonletIndepCmd MonletIndepCmd(TWGMonPath path, MonletIndepCmd iCmd) {

        debugOut("MonletIndepCmd path:" + path + " cmd:" + iCmd);
        SentryCommand cmd = new SentryCommand(iCmd.getDataArray().GetBuffer());

        int commandCode = cmd.getCommandCode();

        //could consolidate this by using hidden method to get key
        //so we don't have 2 similar cases
        switch (commandCode) {
            case SentryCommand.ADD_COMMAND:
                //add the following to the datastore
                byte[] buffer = cmd.writeToByteArray();
                try {
                    Vector pathAsVector = new Vector();
                    convertArrayToVector(cmd.getRealName().getPathText(), pathAsVector);

                    Long key = findAttribute(pathAsVector);
                    if (key == null) {
                        key = new Long(ds.add(buffer, buffer.length));
                        attributes.put(key, cmd);
                        if (cmd.getSuggestedPollingInterval() * 1000 < pulseInterval)
                            pulseInterval = cmd.getSuggestedPollingInterval() * 1000;


                    } else {
                        //Update rather than add
                        ds.update(key, buffer, buffer.length);
                    }
                } catch (DataStoreException ex2) {
                    ex2.printStackTrace();
                }
                break;
            case SentryCommand.DELETE_COMMAND:
                //remove the following from the datastore; save key
                //search the list
                Long key = null;
                Enumeration e = attributes.keys();
                while (e.hasMoreElements()) {
                    Long testKey = (Long) e.nextElement();
                    SentryCommand testCmd = (SentryCommand) attributes.get(testKey);
                    if (testCmd.getRealName().equals(cmd.getRealName()))
                        key = testKey;
                }
                if (key != null)
                    attributes.remove(key);
                try {
                    ds.remove(key);
                } catch (DataStoreException ex1) {
                    ex1.printStackTrace();
                }
                break;
        }
        return iCmd;
    }

    /**
     * FindAttribute
     * returns the key for the attribute that has the given array of pathlevels
     */
    protected Long findAttribute(Vector path) {
        debugOut("FindAttribute path:" + path);
        Long key = null;
        Enumeration e = attributes.keys();
        while (e.hasMoreElements()) {
            key = (Long) e.nextElement();
            SentryCommand cmd = (SentryCommand) attributes.get(key);
            String[] pathArray = new String[path.size()];
            path.copyInto(pathArray);
            if (cmd.getRealName().equals(new TWGMonAttributePath(pathArray))) {
                return key;
            }
        }
        return null;
    }

    /**
     * Polls all active monitors every pulseInterval milliseconds while monitoring.
     */
    public void run() {
        debugOut("run");

        while (monitor) {
            Enumeration e2 = activeMonitors.elements();
            while (e2.hasMoreElements()) {
                ActiveMonitor current = (ActiveMonitor) e2.nextElement();
                current.poll();
            }
            try {
                debugOut("run.before sleep (for " + pulseInterval + " ms)");
                Thread.sleep(pulseInterval);
                debugOut("run.after sleep");
            } catch (InterruptedException ex) {
                if (monitor == true) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Used to convert an array string to a vector
     * @param in  input string array
     * @param out output vector of strings
     */
    public void convertArrayToVector(String[] in, Vector out) {
        for (int i = 0; i < in.length; i++) {
            out.addElement(in[i]);
        }
    }

//-----------------------------------------------
//
//  Auxillary methods
//
//-----------------------------------------------
    void debugOut(String msg) {
        System.out.println("Sentry:" + msg);
    }

//-----------------------------------------------
//
//  ActiveMonitor helper class
//
//-----------------------------------------------
    protected class ActiveMonitor {
        SentryCommand cmd;
        String stringValue = null;
        int numericValue = 0;
        int secondsToGo = 0;
        boolean valueValid = false;
        String errorValue = null;
        //last polled time
        long lastTimePolled = 0;

        public ActiveMonitor(SentryCommand cmd) {
            this.cmd = cmd;
        }

        public boolean poll() {
            debugOut("ActiveMonitor.poll");
            //if it has been longer than the interval, or this is the first time called,
            //do the command.
            boolean invoked = false;
            if (secondsToGo < 1) {
                try {
                    executeProgram();  //Actually gets some new data
                } catch (MonletException ex) {
                    ex.printStackTrace();
                }
                secondsToGo = cmd.getSuggestedPollingInterval();
                invoked = true;
            } else {
                long interval = (System.currentTimeMillis() / 1000) - lastTimePolled;
                secondsToGo -= interval;
            }
            lastTimePolled = System.currentTimeMillis() / 1000;
            return invoked;
        }

        /**
         * Runs the command line and stores the first line of its output as the value.
         * If the command fails, the first line of its error output is kept as the error.
         */
        protected void executeProgram() throws MonletException {
            debugOut("ActiveMonitor.executeProgram commandLine:" + cmd.getCommandLine());

            String cmdline = cmd.getCommandLine();
            int rc;
            Process proc = null;
            InputStream pOut = null; // The child's standard output
            InputStream pErr = null; // The child's standard error

            int envType = TWGEnvironment.getOSType();
            try {
                if (envType == TWGEnvironment.OS_OS400) {
                    debugOut("SentryMonlet Command line = " + cmdline);
                    proc = Runtime.getRuntime().exec(new String[]{"qsh", "-c", cmdline});
                } else {
                    // Run the command through the shell
                    proc = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", cmdline});
                }

                // Wait for the command to finish.  This allows us to determine the success of
                // the operation.
                proc.waitFor();
                rc = proc.exitValue();

                pOut = proc.getInputStream();
                pErr = proc.getErrorStream();


                if (rc != 0) { // The command failed; the first line of its error
                    // output is used as the error message.

                    InputStreamReader ireader = new InputStreamReader(pErr, TWGEnvironment.getDefaultEncoding());
                    BufferedReader instr2 = new BufferedReader(ireader);
                    errorValue = instr2.readLine();
                    valueValid = false;
                    throw new MonletException("Sentry monitor error:" + errorValue);

                } else { // The command worked; the first line of its standard
                    // output is used as the value.

                    InputStreamReader ireader = new InputStreamReader(pOut, TWGEnvironment.getDefaultEncoding());
                    BufferedReader instr2 = new BufferedReader(ireader);
                    stringValue = instr2.readLine();

                    if (cmd.getValueType() == SentryCommand.NUMERIC_MONITOR) {
                        Integer val = new Integer(stringValue);
                        numericValue = val.intValue();
                    }
                    valueValid = true;
                }

            } catch (IOException ex) {
                ex.printStackTrace();
                throw new MonletException("Sentry monitor error:" + errorValue);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                throw new MonletException("Sentry monitor error:" + errorValue);
            }
        }

    }

}
