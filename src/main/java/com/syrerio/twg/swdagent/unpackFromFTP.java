package com.syrerio.twg.swdagent;

import com.syrerio.twg.libs.LongKeyTable;
import com.syrerio.twg.libs.LongValueSet;
import com.syrerio.twg.libs.TWGFile;
import com.syrerio.twg.libs.TWGStat;
import com.syrerio.twg.libs.Vect;
import com.syrerio.twg.log.TWGRas;
import com.syrerio.twg.softwaredist.TWGFtpException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <p>This class is used to unpack install files from FTP archives to
 * the destination directory on the machine where this agent is running.
 * It is derived from the abstract class unpackFrom.</p>
 */
class unpackFromFTP extends unpackFrom
{
  /**
   * An integer's size, in bytes.
   */
  static final int SIZEOF_INT = 4;
  /**
   * A long's size, in bytes.
   */
  static final int SIZEOF_LONG = 8;

//catalog file used for package type 0
private static final String CUSTOM_PKG_CATALOG2 = "custpkg2.cat";  

private static final String NONIMPORTED_CATALOG_EXT = ".ct2";

  /** Request type for pre and post program files. */
  public static final int PRE_PROGS = 1;   // request only the pre and post
                             // programs and input files (helper)

  /** Request type for package content files. */
  public static final int PKG_FILES = 2;   // request only the files containing the package
                             // content and the directories to contain these files

  /** <p>List of pre and post program paths.</p> */
  Vect preProgList = null;

  /** <p>List of pre and post input files.</p> */
  Vect preInputList = null;
  
  /**
   * <p>Default constructor.  This constructor
   * is package-private so that it cannot be invoked from outside
   * this package.</p>
   */
  unpackFromFTP() {}
  
  /**
   * <p>Constructor for this class that will set the class
   * member variables to the supplied arguments.</p>
   * 
   * @param connect The network connection (as a TWGSwDistNetConnect
   * object reference) to use to extract files from archives stored on a
   * remote server.
   * @param keys The keywords passed into the command line including any fetched by reading the
   * spec file (as a TWGsdaParser object reference).
   * @param cmds The commands to be executed by the agent (as a TWGsdaCmds object reference.
   * @see TWGsdaParser
   * @see TWGsdaCmds
   * @see TWGSwDistNetConnect
   */
  public unpackFromFTP (TWGSwDistNetConnect connect, TWGsdaParser keys,
                        TWGsdaCmds cmds)
  {
    // Invoke the base class constructor recycling argument variables.
    super (null,0L,keys,cmds,connect);
  }
  
  /**
   * <p>Unpack the required pre and post processing
   * files (like a file of code to be executed before
   * (or after) software installation onto the target
   * machine for this agent.</p>
   * 
   * @return The completion status of this method (as a long integer value).
   */
  public long unpackPreProgFiles()
  {
    if (TWGRas.isTraceSW_DIST)
    {
        TWGRas.entryExit (
          262144L,
          "unpackFromFTP.unpackPreProgFiles. "
        );
    }
    // The network connection must already be set. This only fixes the request type.
    return unpack(PRE_PROGS);
  }

  /**
   * <p>Unpack the package content files and the directories
   * that contain them onto the target machine for this agent.</p>
   * 
   * @return The completion status of this method (as a long integer value).
   */
  public long unpackPackageFiles()
  {
    if (TWGRas.isTraceSW_DIST)
    {
        TWGRas.entryExit (
          262144L,
          "unpackFromFTP.unpackPackageFiles. "
        );
    }
    return unpack(PKG_FILES);
  }


  /**
   * <p>Unpack the install files from the archive listed for this
   * agent into the directory where it is being run.</p>
   * @param getType The type of files to request 
   *   PRE_PROGS = only the pre and post program files
   *   PKG_FILES = only the package content files
   * 
   * @return The completion status of this method (as a long integer value).
   */
  public long unpack(int getType)
  {
    if (TWGRas.isTraceSW_DIST)
    {
        TWGRas.entry (
          262144L,
          "unpackFromFTP.unpack. " + getType
        );
    }
    //
    // Test access to the FTP server.
    //
    if(networkConnection().testAccess())
    {
      if (TWGRas.isTraceSW_DIST)
      {
          TWGRas.debug (
            262144L,
            "unpackFromFTP.unpack. WORKED"
          );
      }
    }
    else
    {
      if (TWGRas.isTraceSW_DIST)
      {
          TWGRas.debug (
            262144L,
            "unpackFromFTP.unpack. FAILED"
          );
      }
    }
    

    String catFile = null;
    if(keywordsObject().getPackageType() ==  0)
    {
        catFile = CUSTOM_PKG_CATALOG2;
    }
    else
    {
       // Without a '/', lastIndexOf gives -1 and the name starts at 0. The last four characters
       // are always cut, which assumes a three-letter extension.
       int lastSlash = packageBlockFile().lastIndexOf('/');
       //the catalog file is the package block name with extension ".ct2" 
       // this keeps the catalog files for the package blocks consistent
       // with those for package files
       //    example:  /var/pkgs/pkg1/pkg1.bin -->  pkg1.ct2          
       catFile = packageBlockFile().substring(lastSlash + 1,
              packageBlockFile().length() - 4)
              + NONIMPORTED_CATALOG_EXT ;
    }
    
    if (TWGRas.isTraceSW_DIST)
    {
      TWGRas.debug(
        262144L,
        "unpackFromFTP.unpack. Catalog is " + catFile
      );
    }   
    LongKeyTable fileMap = null;
    try 
    {
        //
        // Change to the list of files for installation.
        //
        if (!networkConnection().ftpConnection().changeDir(networkConnection().packageDir())) 
        {
          int pkgType = keywordsObject().getPackageType();
          // These package types have nothing to fetch when the directory is missing.
          if ((pkgType == 5) ||
          	  (pkgType == 6) ||
          	  (pkgType == 17) ||	
         	   (pkgType == 18) ||
        	    (pkgType == 19) ||
                (pkgType == 20) ) 
          {
            return 0;
          }
          TWGSwPackageEngine3_6.reportStatus(
            -65007, null, null
          );
          return -1;
        }
        else
        {
          if (TWGRas.isTraceSW_DIST)
          {
            TWGRas.debug(
              262144L,
              "unpackFromFTP.unpack. Changed to dir " + 
              networkConnection().packageDir()
            );
          }
        }
        
        //
        // Get the catalog of files to install.
        //
        networkConnection().ftpConnection().binary();     

        // A missing catalog is not an error. An empty map unpacks nothing and the method returns
        // 0.
        if(networkConnection().ftpConnection().get(catFile,
                                      networkConnection().bandwidth())){

            if (TWGRas.isTraceSW_DIST)
            {
              TWGRas.debug(
                262144L,
                "unpackFromFTP.unpack. Got catalog file."
              );
            }
        
            //
            // Extract the file map from the catalog file.
            //
            fileMap = getFilesMap(catFile,getType);

            //
            // Delete the catalog file.
            //
            File f = new File(catFile);
            // The local catalog copy is deleted once parsed, so repeated calls fetch it again.
            f.delete();
            f = null;
         }
         else{
            fileMap = new LongKeyTable();
        }//end else
   }
   catch (TWGFtpException tfx)
   {
       TWGRas.error (262144L,
                     "unpackFromFTP.unpack. ", tfx);
       String strCatalog = networkConnection().resourceName() + File.separator +
            networkConnection().packageDir() + File.separator + catFile;

       TWGSwPackageEngine3_6.reportStatus(
                     -65008, strCatalog, null);
       return -1;
   }

   if(TWGRas.isTraceSW_DIST) {
     // fileMap is never null here, because every failure path above has already returned.
     TWGRas.debug(262144L, "unpackFromFTP.unpack. got files len = " +fileMap.Count());
   }

   try 
   {
       //
       // Extract the (key) elements and sort them ascending.
       //
       long[] keys = fileMap.GetAllKeys();
       LongValueSet fileKeys = new LongValueSet();
       fileKeys.InsertArray(keys,0,keys.length);

       //
       // Get the destination directory.
       //
       String destDir = keywordsObject().getDestDirectory();

       //Expand any macros that may exist in the directory name.                                     
       destDir = TWGSwPackageEngine3_6.expandMacros(destDir);
              
       if(TWGRas.isTraceSW_DIST) {
         TWGRas.debug(262144L, "unpackFromFTP.unpack. destination dir = " + destDir);
       }

       // Take off a trailing separator, if it exists.
       String tempDir = destDir;
       // The length check keeps a bare root separator such as "/" intact.
       if ( destDir.endsWith(File.separator) && destDir.length() > 1)
       {
           tempDir = destDir.substring(0,destDir.length() - 1);
       }
       File dirFile = new File(tempDir);

       if ( !dirFile.exists() ) 
       {
           if (TWGRas.isTraceSW_DIST)
            {
               TWGRas.debug(262144L,
               "unpackFromFTP.unpack. Processing destination dir=" + tempDir);
            }  
            
            if(!mkdirs(dirFile, keywordsObject().getDirectoryMode(),
                             keywordsObject().getDirectoryUid(),
                             keywordsObject().getDirectoryGid())) 
            {  
                TWGRas.error(262144L,"unpackFromFTP.unpack. Make destination Directory FAILED!");
                TWGSwPackageEngine3_6.reportStatus(-65136, tempDir, null);
                return -1;
            }
       }
    
       //
       // Loop through the files in the archive and unpack them in sequence
       // into the destination directory - a reserved name for us -- also
       // changing the access modes of files and directories away from the
       // defaults.
       //
       String strPath = null;

        for (int i=0; i < fileKeys.Length(); i++) 
        {
            TWGFile file = (TWGFile) fileMap.FindObject(fileKeys.GetValue(i));

            // Any ".." segment aborts the whole unpack with -1. Files fetched earlier in the loop
            // stay on disk.
            if (hasParentSegment(file.getName().replace('\\', '/')))
            {
                TWGRas.error(262144L,
                    "unpackFromFTP.unpack. Invalid catalog path " + file.getName());
                TWGSwPackageEngine3_6.reportStatus(-65008,
                    file.getName().replace('\\', '/'), null);
                return -1;
            }
            
            if(TWGRas.isTraceSW_DIST) 
            {
                TWGRas.debug (
                    262144L,
                     "unpackFromFTP.unpack. Base dir=" + destDir 
               + " file=" + file.getName().replace('\\', '/'));
            }
            if( file.isDirectory() || getType == PRE_PROGS ) 
            {
                // The name is appended with no separator added. It relies on catalog names
                // starting with '/' or destDir ending in one: "/opt/p" + "/a/b" gives
                // "/opt/p/a/b". The trailing-separator trim applies only to tempDir.
                strPath = destDir+file.getName().replace('\\', '/');
                File fDir = new File(strPath);
                
                //for pre/post programs only the parent directory of
                //the file is needed
                
                if  (getType == PRE_PROGS) 
                {
                   // For pre/post entries only the containing directory is created here. The file
                   // itself is fetched below.
                   fDir = new File(fDir.getParent());
                 }
            
                if (TWGRas.isTraceSW_DIST)
                 {
                    TWGRas.debug(
                    262144L,
                      "unpackFromFTP.unpack. Processing dir=" + fDir.getName()
                    );
                 }
                                
                 //check to see if directory exists
                  if ( !fDir.exists() )
                  {  
                    if (TWGRas.isTraceSW_DIST)
                    {
                     TWGRas.debug(
                       262144L,
                     "unpackFromFTP.unpack. Made directory=" + fDir.getName()
                      );
                    }
                    
                    // Subdirectories get default permissions from File.mkdirs. Only the
                    // destination root goes through mkdirs with the keyword mode, uid and gid.
                    if(!fDir.mkdirs())
                    {  
                                          
                        TWGRas.error(262144L,"unpackFromFTP.unpack. Make Directory FAILED!");
                        String strDir = fDir.getName();
                      
                        TWGSwPackageEngine3_6.reportStatus(-65136, strDir, null);
                        return -1;
                    }
                }//IF DIR DOES NOT EXIST
                
                // set the directory attributes only for package content,
                // not for pre and post installation program files

                if(getType != PRE_PROGS) 
                {
                        // For package directories strPath and fDir name the same path. Attributes
                        // come from the catalog entry.
                        if (!TWGSwPackageEngine3_6.setFileAttributes(keywordsObject(),
                                                                      cmdsObject(),
                                                                      strPath,
                                                                      file.getMode(),
                                                                      file.getUid(),
                                                                      file.getGid())) 
                        {
                            return -1;
                        }
                 }//IF NOT ONLY PRE PROGS

                //
                // Package content directories need no download; pre/post
                // program entries go on to fetch the file itself.
                //
                if (getType != PRE_PROGS)
                {
                    // Package directories need no download. Falling through would try to fetch a
                    // directory as a file.
                    continue;
                }
            }//if directory

            String strFile = file.getName().replace('\\', '/');
            strPath = destDir+strFile;
            long index = fileKeys.GetValue(i);

            boolean ftpRet;
            // A key of 0 or more came from a "b*=" catalog name, and the server holds that file as
            // "bm" plus the key. A negative key means the catalog path itself is the remote name.
            if (index >= 0) {      // It's a custom package file
              if (TWGRas.isTraceSW_DIST) 
              {
                  TWGRas.debugH(
                    262144L,
                    "unpackFromFTP.unpack. unpacking custom package"
                  );
              }
              ftpRet = networkConnection().ftpConnection().get("bm"+index, strPath,
                                              networkConnection().bandwidth());
            }
            else{   //it's not a custom package
              if (TWGRas.isTraceSW_DIST) 
              {
                  TWGRas.debugH(
                    262144L,
                    "unpackFromFTP.unpack. unpacking non custom package"
                  );
              }
              ftpRet = networkConnection().ftpConnection().get(strFile, strPath,
                                              networkConnection().bandwidth());
            }

            if (!ftpRet) 
            {
                TWGRas.error(262144L,
                    "unpackFromFTP.unpack. Error getting file " + strPath);
                TWGSwPackageEngine3_6.reportStatus(-65008, strFile, null);
                return -1;
            }
            else
            {
                if (TWGRas.isTraceSW_DIST) 
                {
                    TWGRas.debugH (
                      262144L,
                                   "unpackFromFTP.unpack. Got file " + strPath);
                }
            }
            
            if(getType == PRE_PROGS) {
              //These are the pre and post programs, add them to our list
              if(strPath.indexOf("before_in") != -1 || strPath.indexOf("removal_in") != -1) {
                // Both lists are created on first use and added to on every call with the same
                // object. They stay null if nothing was unpacked.
                if(preInputList == null) {
                  preInputList = new Vect();
                }
                if(TWGRas.isTraceSW_DIST) {
                  TWGRas.debug(262144L, "unpackFromFTP.unpack. Adding pre input :"+strPath);
                }
                preInputList.addElement(strPath);
              }
              else
              {
                if(preProgList == null) {
                  preProgList = new Vect();
                }
                if(TWGRas.isTraceSW_DIST) {
                  TWGRas.debug(262144L, "unpackFromFTP.unpack. Adding pre prog :"+strPath);
                }
                preProgList.addElement(strPath);
              }
            }//end if pre progs

            //set the attributes of the downloaded file
            if (!TWGSwPackageEngine3_6.setFileAttributes(keywordsObject(),
                                           cmdsObject(),
                                           strPath,
                                           file.getMode(),
                                           file.getUid(),
                                           file.getGid())) 
            {
                return -1;
            }
        }   //end FOR
        // The original directory is restored only on success. Early returns leave the connection
        // in the package directory.
        networkConnection().ftpConnection().changeDir("..");
  } 
  catch (TWGFtpException tfx)
  {
      TWGRas.error (
        262144L,
          "unpackFromFTP.unpack. ",
          tfx
      );
      // An empty name is reported because the failing step is not known here.
      TWGSwPackageEngine3_6.reportStatus(-65007, new String(), null);
       
      return -1;
  }
      
  if (TWGRas.isTraceSW_DIST)
  {
    TWGRas.exit(
      262144L,
      "unpackFromFTP.unpack."
    );
  }
  return 0;
}

//******************************************************************
  /**
   * <p>Get the list of pre and post programs that were unpacked.</p>
   * 
   * @return The list of unpacked pre and post programs (as a Vect
   * object reference).
   * @see Vect
   */
  public Vect getPreProgs() 
  {
    // Returns null when no pre/post program was unpacked.
    return preProgList;
  }

  /**
   * <p>Get the list of pre and post inputs that were unpacked.</p>
   * 
   * @return The list of unpacked pre and post inputs (as a Vect
   * object reference).
   * @see Vect
   */
  public Vect getPreInputs() 
  {    
    // Returns null when no pre/post input file was unpacked.
    return preInputList;
  }

  /**
   * <p>Tell whether a path contains a parent directory ("..") segment.</p>
   *
   * @param path The path to examine, with '/' separators.
   * @return true if any segment of the path is "..".
   */
  private static boolean hasParentSegment(String path)
  {
    // Leading "/" yields an empty first segment, which is harmless. Only an exact ".." matches, so
    // "..." or "a..b" pass.
    String[] parts = path.split("/");
    for (int i = 0; i < parts.length; i++)
    {
      if ("..".equals(parts[i]))
      {
        return true;
      }
    }
    return false;
  }

  //******************************************************************
  /**
   * <p>Read the catalog of files in the archive returning the list.</p>
   * 
   * @param catFileName The name of the catalog file to use.
   * @param getType Type of files indicator.
   *  PRE_PROGS(1) = all archives containing predefined pre and post
   *    programs and input files.
   *  PKG_FILES(2) = all archives containing the package content
   *   files.
   * 
   * @return The map of files extracted from the
   * catalog file (a LongKeyTable object reference).
   * @see LongKeyTable
   */
  public LongKeyTable getFilesMap (String catFileName,int getType)
  {
      if (TWGRas.isTraceSW_DIST)
      {
          TWGRas.entry (
            262144L,
            "unpackFromFTP.getFilesMap. " + catFileName
          );
      }
    long      fileSize  = 0;
    long      bytesRead = 0;
    boolean   done      = false;

    RandomAccessFile catFile = null;

    long key=0;
    long plainKey = Long.MIN_VALUE;
    int majorVer = 0;
    int minorVer = 0;
    int progCount = 0;
    try 
    {
      // If opening fails catFile stays null, which is why the close below checks for null.
      catFile = new RandomAccessFile(catFileName,"r");

      // Skip the leading header integer.
      catFile.seek(SIZEOF_INT);

      // Read the file size.
      fileSize = catFile.readLong();
      majorVer = catFile.readInt();
      minorVer = catFile.readInt();

      // Skip the next long value.
      catFile.seek(catFile.getFilePointer() + SIZEOF_LONG);

      bytesRead = catFile.getFilePointer();
    }
    catch (IOException iox)
    {
      done = true;
    }
    //
    // Build a table to hold temporarily the file map for the archive
    //
    LongKeyTable returnObj = new LongKeyTable();

    int eLen = 0;
    long inode = 0;
    long mode = 0;
    long uid = 0;
    long gid = 0;
    long nlink = 0;
    long modtime = 0;
    long size = 0;
    String name = null;

    if(TWGRas.isTraceSW_DIST) {
      TWGRas.debug(262144L, "unpackFromFTP.getFilesMap. Size of cat file, "+catFileName+", is " + fileSize);
      TWGRas.debug(262144L, "unpackFromFTP.getFilesMap. Major version is " + majorVer + " minor version is " + minorVer);
    }
    //
    // Loop through the rest of the catalog file reading the following in
    // sequence:
    //
    //   1.) elen    - 4 byte integer containing the length of the catalog entry.
    //   2.) inode   - 8 byte long containing inode.
    //   3.) mode    - 8 byte long containing the mode including the file type flag.
    //   4.) uid     - 8 byte long containing the owner (user) identifier.
    //   5.) gid     - 8 byte long containing the group identifier.
    //   6.) nlink   - 8 byte long containing the link count.
    //   7.) modtime - 8 byte long containing the last modified time.
    //   8.) size    - 8 byte long containing the size of the file.
    //   9.) name    - modified UTF-8 string containing the pathname for the file.
    //
    while (!done && (bytesRead < fileSize) ) 
    {
      try 
      {
            eLen = catFile.readInt();
            inode = catFile.readLong();
            mode = catFile.readLong();
            uid = catFile.readLong();
            gid = catFile.readLong();
            nlink = catFile.readLong();
            modtime = catFile.readLong();
            size = catFile.readLong();
            name = catFile.readUTF();
      }
      catch (IOException iox)
      {
        // A truncated or unreadable entry ends the loop. Entries read before it are kept.
        break;
      }

      if(TWGRas.isTraceSW_DIST) {
        TWGRas.debugH(262144L, "unpackFromFTP.getFilesMap. Path name is " + name + " and size is "+ size);
        TWGRas.debugH(262144L, "unpackFromFTP.getFilesMap. Catalog entry is " + eLen + " mode is " + Long.toHexString(mode));
      }

      // Put the file path and key (if applicable) in the file hash.
      bytesRead += eLen;

      String fileName;
      try {
        // Catalog names look like "bm12=/dir/file": the two-character prefix is dropped and the
        // digits up to '=' become the key, so this gives key 12 and name "/dir/file". With no '=',
        // indexOf gives -1 and substring throws, so the whole name is used with its own negative key.
        String keyStr = name.substring(2, name.indexOf('='));   // This name has "b*=*" on it
        try {
          key = Long.parseLong(keyStr);
        }
        catch (NumberFormatException nfx) {
          // The file name doesn't have the expected numeric key.
          // Stop reading the catalog.
          break;
        }
        fileName = name.substring(name.indexOf('=')+1);
      }
      catch (IndexOutOfBoundsException iobex) {
        fileName = name;
        key = plainKey++;
      }

      if (TWGRas.isTraceSW_DIST) {
        TWGRas.debugH(262144L, "unpackFromFTP.getFilesMap. filename is " + fileName);
      }

      // Change any &BOSSDIR's out there into the agent root directory
      if(fileName.indexOf("&BOSSDIR") != -1) { 
        String rootDirectory = null;

        try {
          rootDirectory = keywordsObject().getAgentRootDirectory();          
          // The token is taken to start the name, and one more character (the separator) is
          // dropped. "&BOSSDIR/bin/x" becomes root + "bin/x". A bare "&BOSSDIR" makes substring
          // throw, and the name becomes just the root.
          fileName = rootDirectory+fileName.substring("&BOSSDIR".length()+1);
        }
        catch (StringIndexOutOfBoundsException siobx) {
          fileName = rootDirectory;
        }
      }
      
      // Mode, inode, link count and size are narrowed to int, and modtime fills both time fields.
      TWGStat stat = new TWGStat((int)mode,(int)inode,0,0,(int)nlink,uid,
                                 gid,modtime,modtime,1,(int)size,"","","");
      TWGFile file = new TWGFile(fileName,stat);
  
      // Package content skips TivoliCntlDir entries. Pre/post requests keep only TivoliCntlDir
      // entries that contain the platform name followed by "_".
      if (getType != PRE_PROGS ) 
      {
        //skip TivoliCntlDir entries for package files
        if (fileName.indexOf("TivoliCntlDir") == -1)
        {
          returnObj.InsertObject(key,file);   // Add custom pkg files with key == keyvalue
        }
      } 
      else 
      {
        //check for TivoliCntlDir in the file name. if we find it, ensure we want that platform
        if (fileName.indexOf("TivoliCntlDir") != -1)
        {
            if (fileName.indexOf( keywordsObject().getPlatformName()+"_") != -1)
            {
                returnObj.InsertObject(key,file);   // Add custom pkg files with key == keyvalue
            }
            else
            {   
                //we want a file in the directory but not the link for a different platform
                continue;
            }
        }
        else
        {
            //stop at the first entry outside TivoliCntlDir
            break;
        }
      }
    }
    
    try 
    {
    	if (catFile != null)
    	{
    		catFile.close();
    	}
    }
    catch (IOException iox)
    {
    	// Close failures are ignored. The map is already built.
    	;
    }
    
    if(TWGRas.isTraceSW_DIST) 
    {
         TWGRas.exit(
           262144L,
           "unpackFromFTP.getFilesMap."
         );
     }
    return returnObj;
  }
}
