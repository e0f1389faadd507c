package com.syrerio.twg.swdagent;

import com.syrerio.twg.SoftwarePackageEditor.pkgeditbase.TWGPackageDefinition;
import com.syrerio.twg.SoftwarePackageEditor.pkgeditbase.TWGPkgCfg;
import com.syrerio.twg.log.TWGRas;
import com.syrerio.twg.util.Registry;
import com.syrerio.twg.util.RegistryException;

import java.io.File;

/**
 * This abstract class implements the interface for accessing and querying platform
 * specific keywords in a package definition file.
 */

public abstract class TWGsdaParser {
    /**
     * Values returned by getPostDistAction, getPreRemovalAction and getPostRemovalAction; the
     * subclasses decide which one applies.
     */
    public static final int NO_REBOOT = 0;
    public static final int REBOOT = 1;
    public static final int RESTART = 2;

    private TWGPkgCfg keywords;

    /**
     * The parsed flags and the -1 and "" values below mark an OS version bound that has not been
     * split into parts. The major, minor and revision getters return these values until a subclass
     * fills them in.
     */
    boolean upperParsed = false;
    int upperMajVal = -1;
    int upperMinVal = -1;
    String upperRevVal = "";
    boolean lowerParsed = false;
    int lowerMajVal = -1;
    int lowerMinVal = -1;
    String lowerRevVal = "";
    /**
     * The keyword values come from the object the package engine returns when this parser is
     * built, so every getter reads the keyword state held there.
     */
    TWGsdaKeywords keys = TWGSwPackageEngine.getKeywordObj();

    public abstract String getDestDirectory();

    public abstract int getDirectoryMode();

    public abstract int getFileMode();

    public abstract String getDirectoryUid();

    public abstract String getDirectoryGid();

    public abstract String getFileUid();

    public abstract String getFileGid();

    public abstract String getPreDistProgram();

    public abstract String getPreDistCmdLine();

    public abstract boolean isPreDistProgramFromSrc();

    public abstract String getPreDistInput();

    public abstract boolean isPreDistInputFromSrc();

    public abstract String getPreDistProgUID();

    public abstract String getPreDistProgUIDPassword();

    public abstract String getPostDistProgram();

    public abstract String getPostDistCmdLine();

    public abstract boolean isPostDistProgramFromSrc();

    public abstract String getPostDistInput();

    public abstract boolean isPostDistInputFromSrc();

    public abstract String getPostDistProgUID();

    public abstract String getPostDistProgUIDPassword();

    public abstract int getPostDistAction();

    public abstract String getPreRemovalProgram();

    public abstract String getPreRemovalCmdLine();

    public abstract boolean isPreRemovalProgramFromSrc();

    public abstract String getPreRemovalInput();

    public abstract boolean isPreRemovalInputFromSrc();

    public abstract String getPreRemovalProgUID();

    public abstract String getPreRemovalProgUIDPassword();

    public abstract int getPreRemovalAction();

    public abstract String getPostRemovalProgram();

    public abstract String getPostRemovalCmdLine();

    public abstract boolean isPostRemovalProgramFromSrc();

    public abstract String getPostRemovalInput();

    public abstract boolean isPostRemovalInputFromSrc();

    public abstract String getPostRemovalProgUID();

    public abstract String getPostRemovalProgUIDPassword();

    public abstract int getPostRemovalAction();

    public abstract String getCommitProgram();

    public abstract String getCommitInput();

    public abstract String getPlatformName();

    /** indicates whether a package is web requestable.
      * @return the web requestable keyword value
    */
    public boolean isWebRequestable() {
        if (TWGRas.isTraceSW_DIST) {
            // Tracing is guarded so the message string is only built when software distribution
            // tracing is on.
            TWGRas.debugH(262144L, "TWGsdaParser.isWebRequestable. keys.web_requestable=" + keys.web_requestable);
        }

        return (keys.web_requestable);
    }

    /** indicates whether a distribution needs to be streamed.
      * @return the forced streaming keyword value
    */
    public boolean isForcedStreaming() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.isForcedStreaming. keys.forced_streaming=" + keys.forced_streaming);
        }

        return (keys.forced_streaming);
    }

    /** Returns the platform type keyword.
        @return the platform type
    */
    public int getPlatformType() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getPlatformType. keys.platform_type=" + keys.platform_type);
        }

        return (keys.platform_type);
    }

    /** Returns the package type keyword.
        @return the package type
    */
    public int getPackageType() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getPackageType. keys.package_type=" + keys.package_type);
        }

        return (keys.package_type);
    }

    /** returns the TITLE keyword
        @return a string representing the packages title; else, return an empty string if the
        TITLE keyword was not set.
    */
    public String getPackageTitle() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getPackageTitle. keys.package_title.length()=" + keys.package_title.length() +
                          " is >" + keys.package_title + "<");
        }

        // Every string keyword getter follows this pattern: prepare the raw value, return "" when
        // nothing is left, and otherwise convert it for display. A keyword that was never set
        // therefore comes back as "", never null.
        String val = TWGPackageDefinition.prepValForDisplay(keys.package_title);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the DESCRIPTION keyword
        @return a string representing the packages description; else, return an empty
        string if the DESCRIPTION keyword was not set.
    */
    public String getPackageDescription() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getPackageDescription. keys.package_description.length()=" +
                          keys.package_description.length() + " is >" + keys.package_description + "<");
        }

        String val = TWGPackageDefinition.prepValForDisplay(keys.package_description);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the IMPORTED_EXE_NAME keyword
        @return a string representing the filename of the imported package file or an empty string
        if the IMPORTED_EXE_NAME keyword was not set.
    */
    public String getInstallerExeName() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getInstallerExeName. keys.imported_exe_name.length()=" +
                          keys.imported_exe_name.length() + " is >" + keys.imported_exe_name + "<");
        }

        String val = TWGPackageDefinition.prepValForDisplay(keys.imported_exe_name);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the AS_UID keyword
        @return a string representing the virtual user id if it was set; else, return an
        empty string
    */
    public String getInstallerUID() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getInstallerUID. keys.imported_as_uid.length()=" + keys.imported_as_uid.length() +
                          " is >" + keys.imported_as_uid + "<");
        }

        String val = TWGPackageDefinition.prepValForDisplay(keys.imported_as_uid);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the PASSWORD keyword
        @return a string representing the virtual user password if it was set; else, return an
        empty string
    */
    public String getInstallerUIDPassword() {
        if (TWGRas.isTraceSW_DIST) {
            // Unlike the other getters, this trace line leaves out the value, so the password does
            // not reach the trace log.
            TWGRas.debugH(262144L, "TWGsdaParser.getInstallerUIDPassword.");
        }

        String val = TWGPackageDefinition.prepValForDisplay(keys.imported_password);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the RESPONSE_FILE keyword
        @return a string representing the filename of the response file; else, return an empty string
    */
    public String getResponseFileName() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getResponseFileName. keys.imported_resp_file.length()=" +
                          keys.imported_resp_file.length() + " is >" + keys.imported_resp_file + "<");
        }

        String val = TWGPackageDefinition.prepValForDisplay(keys.imported_resp_file);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the COMMAND_LINE_PARMS keyword
        @return a string representing additional command line parameters; else, return an empty string
    */
    public String getCommandLineParms() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getCommandLineParms. keys.command_line_parms.length()=" +
                          keys.command_line_parms.length() + " is >" + keys.command_line_parms + "<");
        }

        String val = TWGPackageDefinition.prepValForDisplay(keys.command_line_parms);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the REQUIRED_MEMORY keyword
        @return an integer representing the amount of memory required by the install process
    */
    public int getRequiredMemory() {
      if (TWGRas.isTraceSW_DIST) {
          TWGRas.debugH(262144L, "TWGsdaParser.getRequiredMemory. keys.required_memory=" + keys.required_memory);
      }

      return (keys.required_memory);
    }

    /** returns the REQUIRED_DISK_SPACE keyword
        @return a string representing the required disk space; else, return an empty string
    */
    public String getRequiredDiskSpace() {
      if (TWGRas.isTraceSW_DIST) {
          TWGRas.debugH(262144L, "TWGsdaParser.getRequiredDiskSpace. keys.required_disk_space.length()=" +
                        keys.required_disk_space.length() + " is >" + keys.required_disk_space + "<");
          }

      String val = TWGPackageDefinition.prepValForDisplay(keys.required_disk_space);
      if (val.length() == 0) {
          return "";
      }

      return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the REQUIRED_SWAP_SPACE keyword
        @return an integer representing the amount of swap space required by the install process
    */
    public int getRequiredSwapSpace() {
      if (TWGRas.isTraceSW_DIST) {
          TWGRas.debugH(262144L, "TWGsdaParser.getRequiredSwapSpace. keys.required_swap_space=" + keys.required_swap_space);
      }

      return (keys.required_swap_space);
    }

    /** indicates whether a package was created from an AMP
      * @return true if package was created from an AMP
    */
    public boolean isCreatedFromAMP() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.isCreatedFromAMP. keys.created_from_amp=" + keys.created_from_amp);
        }

        return (keys.created_from_amp);
    }

    /** returns the AMP_NAME keyword
        @return the name of the AMP file; else, return an empty string if the
        AMP_NAME keyword was not set.
    */
    public String getAMPName() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getAMPName. keys.amp_name.length()=" + keys.amp_name.length() +
                          " is >" + keys.amp_name + "<");
        }

        String val = TWGPackageDefinition.prepValForDisplay(keys.amp_name);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the AMP_COMPONENT_NAME keyword
        @return the name of the AMP component; else, return an empty string if the
        AMP_COMPONENT_NAME keyword was not set.
    */
    public String getAMPComponentName() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getAMPComponentName. keys.amp_component_name.length()=" +
                          keys.amp_component_name.length() + " is >" + keys.amp_component_name + "<");
        }

        String val = TWGPackageDefinition.prepValForDisplay(keys.amp_component_name);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** Returns the READ_ONLY keyword.
        @return the read only keyword value
    */
    public boolean isReadOnly() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.isReadOnly. keys.read_only=" + keys.read_only);
        }

        return (keys.read_only);
    }

    /** returns the FILE_EXISTS keyword
        @return a string representing a list of files to check for existence; else, return an empty string
        if the FILE_EXISTS keyword was not set.
    */
    public String getFileExistanceList() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getFileExistanceList. keys.file_exists.length()=" + keys.file_exists.length() +
                          " is >" + keys.file_exists + "<");
        }

        String val = TWGPackageDefinition.prepValForDisplay(keys.file_exists);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the FILE_EXCLUDED keyword
        @return a string representing a list of excluded files; else, return an empty string
        if the FILE_EXCLUDED keyword was not set.
    */
    public String getFileExclusionList() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getFileExclusionList. keys.file_excluded.length()=" +
                          keys.file_excluded.length() + " is >" + keys.file_excluded + "<");
              }

        String val = TWGPackageDefinition.prepValForDisplay(keys.file_excluded);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the FILE_VERSION keyword
        @return a string representing a list of file versions;
        else, return an empty string if the FILE_VERSION keyword was not set.
    */
    public String getFileVersionList() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getFileVersionList. keys.file_version.length()=" + keys.file_version.length() +
                          " is >" + keys.file_version + "<");
        }

        String val = TWGPackageDefinition.prepValForDisplay(keys.file_version);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the LOWER_OS_VERSION keyword
        @return the Lower OS Version number; else, return an empty string if the
        LOWER_OS_VERSION keyword was not set.
    */
    public String getLowerOSVersion() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getLowerOSVersion. keys.lower_os_version.length()=" +
                          keys.lower_os_version.length() + " is >" + keys.lower_os_version + "<");
        }

        String val = TWGPackageDefinition.prepValForDisplay(keys.lower_os_version);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the major version number of the LOWER_OS_VERSION keyword
        @return the Major OS Version number; -1 if not set.
    */
    public int getLowerMajorVer() {
        return (lowerMajVal);
    }

    /** returns the minor version number of the LOWER_OS_VERSION keyword
        @return the Minor OS Version number; -1 if not set.
    */
    public int getLowerMinorVer() {
        return (lowerMinVal);
    }

    /** returns the revision of the LOWER_OS_VERSION keyword
        @return the Revision OS Version; an empty string if not set.
    */
    public String getLowerRevision() {
        return (lowerRevVal);
    }

    /** returns the UPPER_OS_VERSION keyword
        @return the Upper OS Version number; else, return an empty string if the
        UPPER_OS_VERSION keyword was not set.
    */
    public String getUpperOSVersion() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getUpperOSVersion. keys.upper_os_version.length()=" + keys.upper_os_version.length() +
                          " is >" + keys.upper_os_version + "<");
        }

        String val = TWGPackageDefinition.prepValForDisplay(keys.upper_os_version);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the major version number of the UPPER_OS_VERSION keyword
        @return the Major OS Version number; -1 if not set.
    */
    public int getUpperMajorVer() {
        return (upperMajVal);
    }

    /** returns the minor version number of the UPPER_OS_VERSION keyword
        @return the Minor OS Version number; -1 if not set.
    */
    public int getUpperMinorVer() {
        return (upperMinVal);
    }

    /** returns the revision of the UPPER_OS_VERSION keyword
        @return the Revision OS Version; an empty string if not set.
    */
    public String getUpperRevision() {
        return (upperRevVal);
    }

    /** returns the package version keyword
        @return the Version Number; else, return an empty string if it was not set.
    */
    public String getPackageVersion() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGsdaParser.getPackageVersion. keys.version.length()=" + keys.version.length() +
                          " is >" + keys.version + "<");
              }

        String val = TWGPackageDefinition.prepValForDisplay(keys.version);
        if (val.length() == 0) {
            return "";
        }

        return TWGSwPackageEngine.toDisplay(val);
    }

    /** returns the default directory for storing files onto the platform's filesystem
        @return the directory read from the registry, or "." if it can't be read
    */
    public String getDefaultDestDirectory() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.entryH(262144L, "TWGsdaParser.getDefaultDestDirectory.");
        }

        String defaultPath = null;

        try {
            // If the registry cannot be read, the relative path "." is returned, so the path then
            // depends on the agent's working directory.
            defaultPath = Registry.getString("CurrentVersion", "SwPkInst");
        }
        catch(RegistryException rx) {
            TWGRas.error(262144L, "TWGsdaParser.getDefaultDestDirectory. Error reading registry...using default path...", rx);
            defaultPath = ".";
        }

        if (TWGRas.isTraceSW_DIST) {
            TWGRas.exitH(262144L, "TWGsdaParser.getDefaultDestDirectory.");
        }

        return (defaultPath);
    }

    /** returns the agent root directory (substituted for the &BOSSDIR token)
        @return the directory read from the registry, or ".." if it can't be read
    */
    public static String getAgentRootDirectory() {
        if (TWGRas.isTraceSW_DIST) {
            TWGRas.entryH(262144L, "TWGsdaParser.getAgentRootDirectory.");
        }

        String rootPath = null;

        try {
            // If the registry cannot be read, ".." is used, which is relative to the working
            // directory.
            rootPath = Registry.getString("CurrentVersion", "Root");
        }
        catch(RegistryException rx) {
            TWGRas.error(262144L, "TWGsdaParser.getAgentRootDirectory. Error reading registry...using default path...", rx);
            rootPath = "..";
        }

        if (TWGRas.isTraceSW_DIST) {
            TWGRas.exitH(262144L, "TWGsdaParser.getAgentRootDirectory.");
        }

        return (rootPath);
    }

    /** returns the destination directory for storing files onto the platform's filesystem
        @param platformPrefix the configured destination path
        @return the default destination directory if platformPrefix is empty; else, platformPrefix
        (with an '&BOSSDIR' token replaced by the agent root directory) followed by a separator.
    */
    protected String getDestDirectory(String platformPrefix) {
        // An empty or unset prefix falls back to the registry default and gets no separator
        // appended here.
        String tempDir = TWGPackageDefinition.prepValForDisplay(platformPrefix);
        if (tempDir.length() == 0) {
            return (getDefaultDestDirectory());
        }

        String destDir = tempDir;
        String rootDir = null;

        String token = "&BOSSDIR";
        // Only whether the token appears is tested. The substitution below always drops the first
        // token.length() + 1 characters, whatever tokenOffset is.
        int tokenOffset = tempDir.indexOf(token);

        if (tokenOffset != -1) {  //found a filepath containing an '&BOSSDIR' token
            // replace the token and the separator following it with the agent root directory
            try {
                rootDir = getAgentRootDirectory();
                // With "&BOSSDIR/bin" and root "C:\agent", this skips nine characters and gives
                // "C:\agentbin"; the root value must supply its own trailing separator.
                destDir = rootDir + tempDir.substring(token.length() + 1);
            }
            catch(StringIndexOutOfBoundsException x) {
                // A prefix that is exactly "&BOSSDIR" has no character after the token, so
                // substring throws and the bare root directory is used.
                destDir = rootDir;
            }
        }

        // A separator is always appended, so callers can concatenate a file name directly.
        return (TWGSwPackageEngine.toDisplay(destDir + File.separator));
    }

}
