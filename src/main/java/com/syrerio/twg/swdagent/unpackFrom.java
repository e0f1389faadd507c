package com.syrerio.twg.swdagent;

import com.syrerio.twg.libs.Vect;

import java.io.File;

/**
 * This abstract class implements the interface for specifying how to unpack
 * the files from a distribution.
 */

public abstract class unpackFrom {
    /**
     * Octal 0700 (decimal 448) gives the owner read, write and execute access and gives none to
     * group or others.
     */
    private static final int DEFAULT_DIR_MODE = 00700;
    /**
     * Default owner and group are "0" and are used when the caller passes empty strings.
     */
    private static final String DEFAULT_DIR_UID = "0";
    private static final String DEFAULT_DIR_GID = "0";

    private TWGsdaParser _platformKeys = null;
    private TWGsdaCmds   _platformCmds = null;
    private String         _packageFile = null;
    private long         _currentBlkOffset = 0;
    private TWGSwDistNetConnect _netConnect = null;

    //----------------------- Constructors ---------------------------
    public unpackFrom()
    { }

    public unpackFrom(String packageFile, long currentBlkOffset, TWGsdaParser keys, TWGsdaCmds cmds) {
        _packageFile = packageFile;
        _currentBlkOffset = currentBlkOffset;
        _platformKeys = keys;
        _platformCmds = cmds;
    }

    public unpackFrom(String packageFile, long currentBlkOffset, TWGsdaParser keys, TWGsdaCmds cmds, TWGSwDistNetConnect netConnect) {
        this(packageFile, currentBlkOffset, keys, cmds);
        _netConnect = netConnect;
    }

    // -----------------------------Unpack Command Collection Methods------------------------------------
    /**
     * returns a collection of preprocessing programs<br>
     * @return A standard list of strings
     */
    public Vect getPreProgs(){
        // By default this returns null rather than an empty collection, so callers must check for
        // null unless a subclass overrides it.
        return null;
    }

    /**
     * returns a collection of inputs for preprocessing programs<br>
     * @return A standard list of strings
     */
    public Vect getPreInputs(){
        return null;
    }

    /**
     * returns a collection of post-processing programs<br>
     * @return A standard list of strings
     */
    public Vect getPostProgs(){
        return null;
    }

    /**
     * returns a collection of inputs for post-processing programs<br>
     * @return A standard list of strings
     */
    public Vect getPostInputs() {
        return null;
    }

    // -----------------------------Unpack Preprogram Files Method------------------------------------
    /**
     * copies the preprogram files to the disk of the Managed Machine
     * @return 0 if the files were copied ok, else return a non-zero error code
     */
    public abstract long unpackPreProgFiles();

    // ----------------------------Unpack Package Files Method------------------------------------------
    /**
     * copies the package files to the disk of the Managed Machine
     * @return 0 if the files were copied ok, else return a non-zero error code
     */
    public abstract long unpackPackageFiles();

    /** returns a network connection object used to communicate with the remote server hosting the file(s)
      * @return a TWGSwDistNetConnect object
    */
    public TWGSwDistNetConnect networkConnection() {
        return (_netConnect);
    }

    /** sets the network connection
      * @param netConnect a TWGSwDistNetConnect object
    */
    public void setNetworkConnection(TWGSwDistNetConnect netConnect) {
        _netConnect = netConnect;
    }

    /** returns the package block filename (as defined to the constructor)
      * @return the package block filename if has been defined; else, return null
    */
    public String packageBlockFile() {
        return (_packageFile);
    }

    /** sets the package block filename
      * @param packageFile a String representing the package block filename
    */
    public void setPackageBlockFile(String packageFile) {
        _packageFile = packageFile;
    }

    /** returns the current offset into the compressed block file
      * @return a long value
    */
    public long currentBlockOffset() {
        return (_currentBlkOffset);
    }

    /** sets the current offset into the compressed block file
      * @param currentBlkOffset the current offset
    */
    public void setCurrentBlockOffset(long currentBlkOffset) {
        _currentBlkOffset = currentBlkOffset;
    }

    /** returns the keywords object (in order to retrieve keywords) that was defined to the constructor
      * @return the keywords object
    */
    public TWGsdaParser keywordsObject() {
        return (_platformKeys);
    }

    /** sets the keywords object
      * @param platformKeys the keywords object
    */
    public void setKeywordsObject(TWGsdaParser platformKeys) {
        _platformKeys = platformKeys;
    }

    /** returns the cmds object (in order to 'execute' platform specific commands) that was defined to the constructor
      * @return the cmds object
    */
    public TWGsdaCmds cmdsObject() {
        return (_platformCmds);
    }

    /** sets the cmds object
      * @param platformCmds the cmds object
    */
    public void setCmdsObject(TWGsdaCmds platformCmds) {
        _platformCmds = platformCmds;
    }


    // ----------------------------Make Dirs(s) Methods-------------------------------------------------
    /**
     * creates a directory and sets the directory's permissions and ownership.
       @param dir the File object naming the directory
       @param dirMode an integer representing the directory's permission (mode) bits (or -1)
       @param dirUid a string representing the directory's owner
       @param dirGid a string representing the directory's owner's group
       @return true if the directory was made; else, return false if couldn't make the
       directory or when a non-zero return code from setting the directory's attributes is encountered.
    */
    protected boolean mkdir(File dir, int dirMode, String dirUid, String dirGid) {
        // The attributes are set only on a directory this call actually created. An existing
        // directory makes mkdir fail, and it is returned as false without being changed.
        if (dir.mkdir()) {
            int mode = dirMode;
            String uid = dirUid;
            String gid = dirGid;

            // -1 means no mode was given. Any other value, including 0, is passed through
            // unchanged.
            if (mode == -1) {
                mode = DEFAULT_DIR_MODE;
            }

            // The uid and gid must not be null: length() is called on them directly.
            if (uid.length() == 0) {
                uid = DEFAULT_DIR_UID;
            }

            if (gid.length() == 0) {
                gid = DEFAULT_DIR_GID;
            }

            // A non-zero result from setting attributes reports failure, but the newly created
            // directory is left in place.
            int returnCode = cmdsObject().setFileAttributes(dir.getPath(), mode, uid, gid);
            if (returnCode != 0) {
                return (false);
            }

            return (true);
        }

        return (false);
    }

    /**
     * creates a directory, including any necessary but nonexistent parent directories, and sets
     * the directory's permissions and ownership.
       @param dir the File object naming the directory
       @param dirMode an integer representing the directory's permission (mode) bits (or -1)
       @param dirUid a string representing the directory's owner
       @param dirGid a string representing the directory's owner's group
       @return true if the directory was made; else, return false if couldn't make the
       directory or when a non-zero return code from setting the directory's attributes is encountered.
    */
    protected boolean mkdirs(File dir, int dirMode, String dirUid, String dirGid) {
        if (dir == null) {
            return (false);
        }
        else if (dir.exists()) {
            // An existing directory counts as "not made". This also stops the recursion at the
            // first parent that already exists.
            return (false);
        }
        else if (mkdir(dir, dirMode, dirUid, dirGid)) {    //mkdir is cheaper than mkdirs
            return (true);
        }
        else {      //failed to make dirs because probably the parents don't exist, so build-up parents...
            // Each missing ancestor is created first, working up toward the root. Each one gets
            // the same mode, owner and group as the target directory.
            String parentDirStr = dir.getParent();
            // A path with no parent, such as a root or a bare name, cannot be built up further, so
            // the call fails.
            if (parentDirStr == null) {
                return (false);
            }

            // The recursion succeeds only if it creates the parent itself. When the parent already
            // exists, it returns false and this directory is not retried.
            if (mkdirs(new File(parentDirStr), dirMode, dirUid, dirGid)) {
                if (mkdir(dir, dirMode, dirUid, dirGid)) {
                    return (true);
                }
            }
        }

        return (false);
    }
}
