package com.syrerio.twg.swdagent;

import java.io.File;

/**
 * Common steps of a package install: init, prereqs, unpack, install, post-processing, plus abort
 * and listener registration. The static helpers convert path separators.
 */
abstract class TWGSwPackageEngine
{
	/**
	 * Adds the given listener to the list of listeners.
	 */
	abstract void addStatusListener(PkgEngListener listener);

	/**
	 * Removes the given listener from the list of listeners.
	 */
	abstract void removeStatusListener(PkgEngListener listener);

	/**
	 * Method: initPackageEngine
	 *	Used to initialize the package engine for the given resource
	 */
	abstract boolean initPackageEngine(TWGSwDistNetConnect resource);

	/**
	 * Method: initPackageEngine
	 *	Used to initialize the package engine without a resource
	 */
	abstract boolean initPackageEngine();

	/**
	 * Used to set up preprequitite's and write out pacakge properties file.
	 */
	abstract int prereqProcessingInit();

	/**
	 * Method: doPrereqProcessing
	 * Contains all pre-installing activities required by the engine
	 */
	abstract boolean doPrereqProcessing();

	/**
	 * Method: unpackFiles
	 * Unpacks the files contained in the given package
	 */
	abstract boolean unpackFiles(String pkgName);

	/**
	 * Method: installPackage
	 * Description: Installs and executes System Commands
	 */
	abstract void installPackage();

	/**
	 * Method: doPostProcessing
	 * Description: Method for clensing up after failed installation or after installation is successful
	 */
	abstract int doPostProcessing();

	/**
	 * Method: abort
	 * Description: Aborts the installation process
	 */
	abstract boolean doAbort();

	/**
	 * Method: toDisplay
	 * Description: Changes filename for proper display.
	 * @param the filename
	 * @return the toDisplay filename
	 */
	public static String toDisplay(String filename)
	{
        //check for a WIndows style package location
        int toReplace = -1;

        if(filename != null)
        {
            // A "\/" pair marks a Windows-style location; only its first occurrence becomes a
            // single separator before the general conversion.
            toReplace = filename.indexOf("\\/");
            if(toReplace != -1)
            {
                //its a windows style path
                filename=filename.substring(0, toReplace) + File.separator
                    + filename.substring(toReplace + 2);
            }

        // Convert to platform dependent filename.
        //Convert all \ to the file separator
        filename = filename.replace('\\', File.separatorChar);
        //Convert all / to the file separator
        filename = filename.replace('/', File.separatorChar);

        //Find duplicates of File.separator and replace with one File.separator
        filename = removeDuplicateChars(filename, File.separatorChar);
        }

        return filename;
    }

 	/**
 	 *	Method: toStore
 	 *  Description: Changes filename to our internal storage representation
 	 * @param the filename
 	 * @return the toStore filename
	 */
	public static String toStore(String filename)
	{
 		if (filename != null)
 		{
 			// Convert to platform-independent filename. We convert both \
 			// and platform file separators (in case someone wrote something
 			// like /opt/Tivoli\lcf\dds\param_dsitab.lst).
 			filename	= filename.replace('\\', '/');

 			// Both backslash and the platform separator become '/', so stored names look the same
 			// on every platform; null is returned unchanged.
 			filename	= filename.replace(File.separatorChar, '/');

		    //Find duplicates of / and replace with one /
		    filename = removeDuplicateChars(filename, '/');
 		}

 		return filename;
 	}

 	/**
 	 * Method: removeDuplicateChars
 	 * Description: Removes duplicate occurrences of a character from a given string
 	 * @param String containing string to strip
 	 * @param char to strip from string
 	 * @return Stripped back string in case of redundant input
	 */
 	public static String removeDuplicateChars(String str, char c)
 	{
 		char[] charArray = { c, c };
 		int i = str.indexOf(String.valueOf(charArray),0);

 		while (i != -1)
 		{
 			str = str.substring(0, i) + str.substring(i+1);
 			// The search restarts at i, not i+1, so runs longer than two keep shrinking until one
 			// c is left.
 			i = str.indexOf(String.valueOf(charArray), i);
 		}
 		return str;
 	}

 	/*
 		Keywords: Useful on the engine side.  It isn't actually the keywords
 		that are useful, but the information contained IN the keywords that
 		we parsed at the beginning (and stuffed in this static object).
 	*/
 	static TWGsdaKeywords pkgKeywords ;
 	/**
 	 * Returns the shared keyword data parsed at the start; it is null until something assigns
 	 * pkgKeywords.
 	 */
 	static TWGsdaKeywords getKeywordObj() { return pkgKeywords; }
}
