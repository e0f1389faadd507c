package com.syrerio.twg.swdagent;

import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.libs.TWGFile;
import com.syrerio.twg.libs.TWGFileException;
import com.syrerio.twg.log.TWGRas;
import com.syrerio.twg.procman.agent.ProcMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base class for platform commands. Process state and the stderr buffer are static, so they are
 * shared by every instance.
 */
abstract class TWGsdaCmds
{
    static Runtime _runtime;
    static Process _process ;

    int programRC = 0;
    /**
     * Lines collected from failed commands stay here until getStdErrData drains them or
     * setStdErrOutputLen replaces the buffer.
     */
    static StdErrStringArray strErrArray = new StdErrStringArray();

    int execProgram(String program, String parameters, String userid, String password,
            String currentWorkingDir, boolean synchronous)
    {
        if (TWGRas.isTraceSW_DIST)
                TWGRas.entry(262144L,
                        "TWGsdaCmds.execProgram. " + program + " " + parameters);

        if (TWGRas.isTraceSW_DIST)
        {
            String strTemp = (currentWorkingDir != null) ? currentWorkingDir : "";
                TWGRas.debug(262144L,
                        "TWGsdaCmds.execProgram. setting current working directory to " + strTemp);
        }
        int retVal = 0;
        int flags;
        ProcMgr.CommandExecutor cmdExec = ProcMgr.CommandExecutor.newInstance();
        String[] output = new String[2];

        // Command execution flags: the synchronous form waits for completion.
        if (synchronous)
            flags = 5;
        else
            flags   = 8;   	///////// Don't wait for completion

        // Run as the given user unless it is empty or SWDIST.
        if(!userid.equals("") && (! userid.equals("SWDIST")))
                flags = flags | 2 ;

        retVal = cmdExec.exec(program + " " + parameters, output, flags, 0L, TWGEnvironment.getDefaultEncoding(), null,
                userid, password, currentWorkingDir);

        switch (retVal)
        {
            case 0:
                programRC = cmdExec.getActualReturnCode();
                // Captures output only when the launch succeeded and the program returned
                // non-zero.
                if (programRC != 0)
                    getStdErrStream(output[0]);
                break;

            default:
                break;

        }

        cmdExec = null;

        if (TWGRas.isTraceSW_DIST)
                TWGRas.exit(262144L,
                        "TWGsdaCmds.execProgram. " + retVal);
        return retVal;
    }

    int execProgram(String cmdLine, String userid, String password)
    {
        return 0 ;
    }

    int execProgram(String cmdLine)
    {
        return 0 ;
    }

    int getProgramReturnCode()
    {
        return this.programRC;
    }


 	/**
 	 * Method: setFileAttributes
 	 * Description:  Sets the file and directory permissions, ownerships, and group owner.
 	 * @param String filename - Name of the file to modify
 	 * @param int mode - File permissions mode
 	 * @param String owner - File owner
	 * @param String group - File group name
	 * @return int -  0 is success, otherwise TWGFileException code
 	 */
 	int setFileAttributes(String filename, int mode, String owner, String group)
	{
 		if (TWGRas.isTraceSW_DIST)
 			TWGRas.entry(262144L, 
 					"TWGsdaCmds.setFileAttributes " + filename );

		int exitVal = 0;
		try
		{

			TWGFile twgFile = new TWGFile(filename);

			// check for numeric
			try
			{
				long ownerID = Long.parseLong(owner);
				twgFile.setUid(ownerID);
				twgFile.setUseUid(true);
			} catch(NumberFormatException bummer) {
				// not numeric
				twgFile.setUser(owner);
				twgFile.setUseUid(false);
			}

			// check for numeric
			try
			{
				long groupID = Long.parseLong(group);
				twgFile.setGid(groupID);
				twgFile.setUseGid(true);
			} catch(NumberFormatException bummer) {
				// not numeric
				twgFile.setGroup(group);
				twgFile.setUseGid(false);
			}

			twgFile.setMode(mode);
			twgFile.flush();

		} catch(TWGFileException e)
		{
			TWGRas.error(262144L,
        		"TWGsdaCmdsUnix.setFileAttributes " + filename +
        		" throwing exception: ", e);
			exitVal = e.getType();
		}

		if (TWGRas.isTraceSW_DIST)
			TWGRas.exit(262144L, 
					"TWGsdaCmdsUnix.setFileAttributes. Exit value: " + 
					exitVal );

		return exitVal;
	}

    /**
     *	Method: makeSymLink
     *	Description: Generic concept of a symbolic link
     * @param target - filename
     * @param linkname - Symbolic link
     * @return int -  0 is success
     */
    abstract int makeSymLink(String target, String linkname);

    /**
     * Method: getSysMemory
     * Description: Generic concept of determining size of memory
     * @return int -  size of memory in MB
     */
    abstract int getSysMemory();

    /**
     * Method: getSysDisk
     * Description: Generic concept of determining size of diskspace
     * @return Vector -  disk space information
     */
    abstract Vector getSysDisk();

    public boolean getStdErrStream(String strBuf)
    {
        boolean bStdErr = false;
        if (programRC != 0)
        {
                bStdErr = true;
                StringTokenizer st = new StringTokenizer(strBuf, "\n");
                int count = st.countTokens();
                if (count != 0)
                {
                        // Keeps only the first getMaxLength() lines: with a limit of 25, a 40-line
                        // output logs and stores lines 1 to 25.
                        if (count > strErrArray.getMaxLength())
                            count = strErrArray.getMaxLength();
                        for (int i = 0; i < count; i++)
                        {
                                String strErr = st.nextToken();
                                TWGRas.error(262144L,
                                    "TWGsdaCmds.getStdErrStream. " + " Stderr reports: " + strErr);
                                strErrArray.appendValue(strErr);
                        }
                }
        }
        return bStdErr;
    }
    /**
     * Method: getExitValueAndShowOutputIfError
     * Description: get the standard error stream info.
     */
    public int getExitValueAndShowOutputIfError()
    {
        // _process must already have exited, or exitValue throws IllegalThreadStateException.
        int iReturnCode = _process.exitValue();
        if (iReturnCode != 0)
        {
            String strEncoding = TWGEnvironment.getDefaultEncoding();

            InputStream stderr = _process.getErrorStream();
            BufferedReader stderrReader = null;

            if (strEncoding == null)
            {
                stderrReader = new BufferedReader(new InputStreamReader(stderr));
            }
            else
            {
                try
                {
                    stderrReader = new BufferedReader(new InputStreamReader(stderr, strEncoding));
                }
                catch (UnsupportedEncodingException uex)
                {
                    TWGRas.error(262144L,
                            "TWGsdaCmds.getExitValueAndShowOutputIfError. " + " UnsupportedEncodingException ", uex);
                    // If the encoding is not supported, stderr is not read, but the exit code is
                    // still returned.
                    return iReturnCode;
                }
            }
            String strErr = "";
            try
            {
            	while (strErr != null)
            	{
                        strErr = stderrReader.readLine();
                        if (strErr != null)
                        {
                            TWGRas.error(262144L,
                                "TWGsdaCmds.getExitValueAndShowOutputIfError. " + " Stderr reports: " + strErr);
                            strErrArray.appendValue(strErr);
                        }
                        else
                        {
                            // The reader is closed at end of stream and nulled, so the close after
                            // the loop only runs when the loop ended some other way.
                            stderrReader.close();
                            stderrReader = null;
                            strErr = null;
                        }
            	}

				if (stderrReader != null)
				{
						stderrReader.close();
						stderrReader = null;
				}
            }
            catch (IOException iox)
            {
                TWGRas.error(262144L,
                    "TWGsdaCmds.getExitValueAndShowOutputIfError. " + "IOException reading stderr: ", iox);
            }
        }
        return iReturnCode;
    }

    /**
     * Method: hasStdErrData
     * Description: check if package specific information was written to stderr.
     */

    static boolean hasStdErrData()
    {
        if (strErrArray.getLength() > 0)
            return true;
        else
            return false;
    }

    /**
     * Method: getStdErrData
     * Description: Return the package specific error information
     */
    static byte[] getStdErrData()
    {
        // Serializes and then empties the buffer, so a second call without new errors returns the
        // empty form.
        byte[] data = new byte[strErrArray.writeDataValueLength()];
        strErrArray.writeDataValue(data, 0);
        strErrArray.setLength(0);
        return data;
    }

    /**
     * Method: setStdErrOutputLen
     * Description: Set the number of lines of error text
     */
    static void setStdErrOutputLen(int l)
    {
        // Replaces the buffer, dropping any lines not yet collected; call it before commands run.
        strErrArray = new StdErrStringArray(l);
    }

    /**
     * Pairs a mount point with a size in MB. SwDAgentVolProps stores the reserve for a volume in
     * this size field.
     */
    class diskSpace
    {
        private String mountPoint;
        private int    freeMbytes;

        diskSpace(String m, int b)
        {
            mountPoint = m ;
            freeMbytes = b ;
        }

        String getMountPoint() { return mountPoint; }
        int    getFreeMbytes() { return freeMbytes; }
    }

    int getMajorOSVer()
    {
        return 0 ;
    }

    int getMinorOSVer()
    {
        return 0 ;
    }

    String getOSRevision()
    {
        return "" ;
    }

    // Operating system version fields
    boolean versionParsed = false ;
    int majorVersion = 0 ;
    int minorVersion = 0 ;
    String revisionVer = "" ;
}
