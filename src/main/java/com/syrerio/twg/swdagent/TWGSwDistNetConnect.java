package com.syrerio.twg.swdagent;

import com.syrerio.twg.log.TWGRas;
import com.syrerio.twg.softwaredist.TWGFtpConnection;
import com.syrerio.twg.softwaredist.TWGFtpException;

import java.io.File;

/*
	Holds the connection information for a distribution server and
	opens an FTP connection to it on request.
*/

public class TWGSwDistNetConnect
{
	/**
	 * Holds the connection details for one FTP distribution server; at most one open connection is
	 * kept in _ftpConnection.
	 */
	private static final String FTP_PREFIX = "ftp:\\\\";
	private static final int MAX_RETRIES = 4;
	private String _strResourceName;
	private String _strPackageDir;
	private String _strRawResourceName;
	private String _strUserID;
	private String _strPassword;
	private String _strHome;
	private int    _iBandwidth;
	private int    _iMaxRetries;
	private TWGFtpConnection _ftpConnection = null;

	/**
	 * Constructor
	 */
	public TWGSwDistNetConnect(String strResourceName, String strUserID, String strPassword, int iBandwidth)
	{
		this(strResourceName, strUserID, strPassword, null, iBandwidth, MAX_RETRIES);
	}

	/**
	 * Constructor
	 */
	public TWGSwDistNetConnect(String strResourceName, String strUserID, String strPassword, String home, int iBandwidth)
	{
		this(strResourceName, strUserID, strPassword, home, iBandwidth, MAX_RETRIES);
	}

	/**
	 * Constructor
	 */
	public TWGSwDistNetConnect(String strResourceName, String strUserID, String strPassword, String home, int iBandwidth, int iMaxRetries)
	{
		if (TWGRas.isTraceSW_DIST)
                        TWGRas.entry(262144L, 
                        		"TWGSwDistNetConnect.TWGSwDistNetConnect: resource = " + 
                        		strResourceName + " UserID = " + strUserID + " Password = ********" +
                			" Home dir = " + home + " Max retries = " + iMaxRetries );

		_strUserID   = strUserID;
		_strPassword = strPassword;
		_iMaxRetries = iMaxRetries;
		_iBandwidth  = iBandwidth;
		_strHome     = home;
		// The raw name is kept as given; _strResourceName becomes only the host part.
		_strRawResourceName = strResourceName;

		// Extract the server name: the part after the leading \\ up to the next backslash.
		if (strResourceName != null)
		{
			// If there is no leading \\, the whole name is used: "srv\pkg" yields "srv".
			int iPrefix = strResourceName.indexOf("\\\\");
			String strServer = (iPrefix >= 0) ? strResourceName.substring( iPrefix + 2) : strResourceName;
			int iPathSep = strServer.indexOf('\\');

			// A separator at index 0 is treated like no separator, so the whole remainder is kept.
			// "\\host\share\dir" gives "host".
			if (iPathSep > 0)
				_strResourceName = strServer.substring( 0, iPathSep);
			else
				_strResourceName = strServer;
		}
		if (TWGRas.isTraceSW_DIST)
                        TWGRas.exit(262144L, 
                        		"TWGSwDistNetConnect.TWGSwDistNetConnect");
	}

	/**
	* Always returns false; NetBIOS connections are not used.
	*/
	public boolean isNetBios()
	{
		return false;
	}

	/**
  	 * Always returns true; connections are made over FTP.
   	 */
	public boolean isFTP()
	{
		return true;
	}

	/**
	 * Method: resourceName
	 * Description: Returns the resource name (companion of requestAccess, releaseAccess)
	 */
	public String resourceName()
	{ return _strResourceName; }

	/**
	 * Method: setResourceName
	 * Description: Allows changing the resource name.
	 */
	public void setResourceName(String strResourceName)
	{ _strResourceName = strResourceName; }

	/**
	 * Method: packageDir
	 * Description: Returns the package directory
	 */
	public String packageDir()
	{ return _strPackageDir; }

	/**
	 * Method: setPackageDir
	 * Description: Allows changing the package directory name.
	 */
	public void setPackageDir(String strPackageDir)
	{ _strPackageDir = strPackageDir; }

	/** userID
	 * Returns the user login information (companion of requestAccess, releaseAccess)
	 */
	public String userID()
	{ return _strUserID; }

	/**
	 * Method: setUserID
	 * Description: Allows changing the User login ID.
	 */
	public void setUserID(String strUserID)
	{ _strUserID = strUserID; }

	/**
	 * Method: password
	 *
	 * Description: Returns the user login password (companion of requestAccess, releaseAccess)
	 */
	public String password()
	{ return _strPassword; }

	/**
	 * Method: setPassword
	 * Description: Allows changing the User login password.
	 */
	public void setPassword(String strPassword)
	{ _strPassword = strPassword; }

	/**
	 * Method: maxRetries
	 * Description: Returns the maximum retries for a request
	 */
	public int maxRetries()
	{ return _iMaxRetries; }

	/**
	 * Method: setMaxRetries
	 * Description: Allows changing the maximum retries.
	 */
	public void setMaxRetries(int iMaxRetries)
	{ _iMaxRetries = iMaxRetries; }

	/**
	 * Method: bandwidth
	 * Description: Returns the Bandwidth of the network connection
	 */
	public int bandwidth()
	{ return _iBandwidth; }

	/**
	 * Method: setBandwidth
	 * Description: Allows changing the Bandwidth.
	 */
	public void setBandwidth(int iBandwidth)
	{ _iBandwidth = iBandwidth; }

	/**
	 * Returns the TWGFtpConnection associated with this object
	 */
	public TWGFtpConnection ftpConnection()
	{ return _ftpConnection; }

	/**
	 * Method: requestAccess.
	 *
	 * Description:	Establishes the access to the given network location using the given
	 *  		credentials by opening an FTP connection. If successful, 0 is returned.
	 */
	public int requestAccess()
	{
		if (TWGRas.isTraceSW_DIST)
                        TWGRas.entry(262144L, 
                        		"TWGSwDistNetConnect.requestAccess");

		int iRc = ftpAccess();

		if (TWGRas.isTraceSW_DIST)
                        TWGRas.exit(262144L, 
                        		"TWGSwDistNetConnect.requestAccess");

		return iRc;
	}

	/**
	 * Method: releaseAccess.
	 *
	 * Description: Requests the release of an access resource obtained by
	 * calling requestAccess. This method must be called for each previous called requestAccess().
	 */
	public boolean releaseAccess()
	{
		if (TWGRas.isTraceSW_DIST)
                        TWGRas.entry(262144L, 
                        		"TWGSwDistNetConnect.releaseAccess");

		boolean retVal = false;

		// Returns false when no connection is open, so a second release does nothing.
		if (isFTP() && _ftpConnection != null)
		{
			// The field is cleared after closing so that a later call sees no open connection.
			_ftpConnection.closeConnSocket();
			_ftpConnection = null;

			retVal = true;

			if (TWGRas.isTraceSW_DIST)
				TWGRas.debug(262144L, 
						"TWGSwDistNetConnect.releaseAccess: share access to server " + _strResourceName + " successfully dropped.");
		}

		if (TWGRas.isTraceSW_DIST)
                        TWGRas.exit(262144L, 
                        		"TWGSwDistNetConnect.releaseAccess. Successful " + retVal);

		return retVal;
	}

	/**
	 * Method: testAccess.
	 *
	 * Description: Check to see if the location is accessible. Requires access() to have been successful
	 * first. The default implementation looks for the existence of the token file in the directory
	 * associated with the Resource. False is returned if the location is not accessible or the token file is not found.
	 *
	 */
	public boolean testAccess()
	{
		if (TWGRas.isTraceSW_DIST)
                        TWGRas.entry(262144L, 
                        		"TWGSwDistNetConnect.testAccess");

		boolean retVal = false;

		if (isFTP())
		{
			try
			{	
				// Downloads the token file "qiviut" into the current working directory, then
				// deletes that local copy whether or not the get succeeded.
				retVal = _ftpConnection.get("qiviut");
			}
			catch (TWGFtpException tfx)
			{
				if (TWGRas.isTraceSW_DIST)
					TWGRas.debug(262144L, 
							"TWGSwDistNetConnect.testAccess. " + "Unable to read token file", tfx);

				retVal = false;
			}
			File f = new File("qiviut");
			f.delete();
		}

		if (TWGRas.isTraceSW_DIST)
                        TWGRas.exit(262144L, 
                        		"TWGSwDistNetConnect.testAccess. " + "Accessible:" + retVal);

		return retVal;
	}

	/**
	 * Method: ftpAccess
	 *
	 * Description: Make an ftp connection to an ftp distribution server
	 *
	 */
	public int ftpAccess()
	{
		if (TWGRas.isTraceSW_DIST)
                        TWGRas.entry(262144L, 
                        		"TWGSwDistNetConnect.ftpAccess");

		int retVal = 0;

		try
		{
			_ftpConnection = new TWGFtpConnection(_strResourceName);
			// The home directory is changed only after a successful login; an empty home is
			// skipped.
			if (!_ftpConnection.login(_strUserID, _strPassword))
			{
				// Login failed: report a non-zero return code.
				retVal = 12293;
			}
			else if (_strHome != null && _strHome.length() > 0)
				_ftpConnection.changeDir(_strHome);
		}
		catch (TWGFtpException tfx)
		{
                        TWGRas.error(262144L, 
                        		"Unable to open connection to FTP share", tfx);
			retVal = 2989;
		}

		if (TWGRas.isTraceSW_DIST)
                        TWGRas.exit(262144L, 
                        		"TWGSwDistNetConnect.ftpAccess. Return: " + retVal);

		return retVal;
	}
}
