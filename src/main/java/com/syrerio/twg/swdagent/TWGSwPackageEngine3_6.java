package com.syrerio.twg.swdagent;

import com.syrerio.twg.SoftwarePackageEditor.PkgLibs;
import com.syrerio.twg.SoftwarePackageEditor.pkg.Tokenizer;
import com.syrerio.twg.SoftwarePackageEditor.pkgeditbase.TWGPkgCfg;
import com.syrerio.twg.libs.StringValueSet;
import com.syrerio.twg.libs.TWGFile;
import com.syrerio.twg.libs.TWGFileException;
import com.syrerio.twg.libs.TWGUtils;
import com.syrerio.twg.libs.Vect;
import com.syrerio.twg.log.TWGRas;
import com.syrerio.twg.util.Registry;
import com.syrerio.twg.util.RegistryException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.Vector;

public class TWGSwPackageEngine3_6 extends TWGSwPackageEngine {
   // Directory used for the temporary restore of an AS/400 package...
   private static final String OS400_RSTLIB_TEMP_DIR = TWGSwDistAgent.WORKDIR_PATH;

   private TWGSwDistAgent swdAgent = null;
   private RandomAccessFile pkgBlk = null;
   private RandomAccessFile aFile  = null;
   private boolean existsFlag = false;
   private boolean canWriteFlag = false;
   private boolean connectedFlag = false;
   private boolean pkgDirExistsFlag = false;
   private boolean pkgDirMakeFlag = false;
   private long logCorr;
   private String packageFile;
   private long packageSize;
   private int pkgReadCount = 0;
   private int pkgType;
   private String platform;
   private int platformMask;
   private Class platformClass = null;
   private TWGsdaParser platKeys = null;
   private TWGsdaCmds platCmds = null;
   private static Vector statListeners = null;
   private long currentBlkOffset = 0;
   private long currentFilePtr = 0;
   private boolean firstTimeThru = true;
   private Class _unpackFromClass = null;
   private unpackFrom _unpackFrom = null;
   private int delimiter = 0;
   private int counter = 100;
   private int     hdrLen;
   private int     nameLen;
   private int     remainingBytes;
   private int     minBytes;
   private int     fileMode;
   private int     lastModTime;
   private long msTimePerPacket;
   private long t1;
   private long t2;
   private long fileSize;
   private boolean testShareAccessAndCreateDirs = true;

   private String tempKey;
   private String pathName;
   private String finalPath;
   private String accessPath;
   private String tempFile = null;
   private String tempPath;
   private String catEntry;

   private boolean abortFlag = true;

   private TWGSwDistNetConnect _netConnect = null;

   private Vector sysDisk;
   private SwDAgentVolProps volumeInfo;

   private static StringValueSet pkgFiles;

   private boolean ftpRedirector = false;

   // Constructor
   public TWGSwPackageEngine3_6() {
      if (TWGRas.isTraceSW_DIST) {
	  TWGRas.entryExit(262144L, "TWGSwPackageEngine3_6.TWGSwPackageEngine3_6 (default).");
	  }
   }


   public TWGSwPackageEngine3_6(TWGSwDistAgent swdAgent, String packagePath, long size) {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.TWGSwPackageEngine3_6.");
	  }
      this.swdAgent = swdAgent;
      packageFile = packagePath;
      packageSize = size;
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.debug(262144L, "TWGSwPackageEngine3_6.TWGSwPackageEngine3_6 Package file = " + packageFile);
	  }
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.debug(262144L, "TWGSwPackageEngine3_6.TWGSwPackageEngine3_6 Package size = " + packageSize);
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.TWGSwPackageEngine3_6.");
	 }
   }


   public void setPackageFile(String packagePath) {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.setPackageFile.");
	  }

      packageFile = packagePath;

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.setPackageFile.");
	  }
   }


   public void addStatusListener(PkgEngListener l) {
      if (statListeners == null) {
         statListeners = new Vector();
	  }
      statListeners.addElement(l);
   }


   public void removeStatusListener(PkgEngListener l) {
      statListeners.removeElement(l);
   }


   public boolean initPackageEngine(TWGSwDistNetConnect netConnect) {
      _netConnect = netConnect;
      return this.initPackageEngine();
   }


   public boolean initPackageEngine() {

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.initPackageEngine.");
	  }

      try {

         pkgBlk = new RandomAccessFile(packageFile, "r");

         TWGcpioHeader cpio = new TWGcpioHeader();

         pkgBlk.read(cpio.hdrKey);
         tempKey = new String(cpio.hdrKey, "UTF8");
         hdrLen = Integer.valueOf(tempKey.trim()).intValue();
         if (TWGRas.isTraceSW_DIST) {
            TWGRas.debug(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Block Header length is " + hdrLen);
	     }
         if (hdrLen > 256) {
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Header is garbage!");
            }
            cleanUp();
            reportStatus(-65260, new String(), null);
            return false;
         }

         // Catch the control file entry so we can read in the keywords....
         // Skip the rest of the header
         pkgBlk.skipBytes(hdrLen - 6);
         pkgBlk.read(cpio.hdrKey);

         if (!new String(cpio.hdrKey, "UTF8").equals("070702")) {
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Control header is garbage!");
            }
            cleanUp();
            reportStatus(-65260, new String(), null);
            return false;
         }

         pkgBlk.skipBytes(8);
         pkgBlk.read(cpio.E_mode);
         fileMode = Integer.valueOf(new String(cpio.E_mode, "UTF8"),16).intValue();
         pkgBlk.skipBytes(24);
         pkgBlk.read(cpio.E_mtime);
         lastModTime = Integer.valueOf(new String(cpio.E_mtime, "UTF8"),16).intValue();
         pkgBlk.read(cpio.E_filesize);
         fileSize = Long.valueOf(new String(cpio.E_filesize, "UTF8"),16).longValue();
         pkgBlk.skipBytes(32);
         pkgBlk.read(cpio.E_namesize);
         nameLen = Integer.valueOf(new String(cpio.E_namesize, "UTF8"),16).intValue();
         pkgBlk.skipBytes(8);
         pkgBlk.skipBytes(nameLen);

         if (fileSize < 0 || fileSize > pkgBlk.length() - pkgBlk.getFilePointer()) {
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Control file size is garbage!");
            }
            cleanUp();
            reportStatus(-65260, new String(), null);
            return false;
         }

         byte[] controlFileBB = new byte[(int)fileSize];
         pkgBlk.read(controlFileBB);

         currentBlkOffset = pkgBlk.getFilePointer();

         // Open an input stream on the control file contents so we can parse the keywords...
         ByteArrayInputStream is = new ByteArrayInputStream(controlFileBB);

         // Read the keywords from the control file...
         TWGPkgCfg controlInfo = new TWGPkgCfg(is);

         pkgKeywords = new TWGsdaKeywords(controlInfo);
      }
      catch (IOException iox) {
         TWGRas.error(262144L, "TWGSwPackageEngine3_6.initPackageEngine. IO error ", iox);
         cleanUp();
         reportStatus(-65272, new String(), null);
         return false;
      }

      String name = System.getProperty("os.name").trim().toUpperCase();
      String arch = System.getProperty("os.arch");
      String version = System.getProperty("os.version");
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.debug(262144L, "TWGSwPackageEngine3_6.initPackageEngine.\n" +
                         "                               OS Name: " + name + "\n" +
                         "                               OS Arch: " + arch + "\n" +
                         "                               OS Version: " + version);
      }

      if (name.startsWith("AIX")) {
         platform = "AIX";
         platformMask = 64;
      }
      else if (name.startsWith("HP-UX")) {
         platform = "HPUX";
         platformMask = 128;
      }
      else if (name.startsWith("LINUX")) {
         platform = "Linux";
         platformMask = 256;
      }
      else if (name.startsWith("OS/400")) {
         platform = "AS400";
         platformMask = 32;
      }
      else if (name.startsWith("SOLARIS") || name.startsWith("SUNOS")) {
         platform = "Solaris";
         platformMask = 512;
      }
      else if (name.startsWith("WIND")) {
         platform = "Wind";
      }
      else {
         platform = "";
      }

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.debug(262144L, "TWGSwPackageEngine3_6.initPackageEngine.  Using " + platform + " for the OS " + name);
	  }

      boolean gotError = false;

      // We could have to reinstantiate the keyword parser if we
      // have a pkg built for "Unix" (by the AMP) but the os.name for this JVM is AIX or
      // HPUX or some other flavor!...

      try {
         platformClass = Class.forName("com.syrerio.twg.swdagent.TWGsdaParser" + platform);
      }
      catch (ClassNotFoundException cnfx) {
         TWGRas.error(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Got class not found exception", cnfx);
         gotError = true;
      }

      if (!gotError) {
         try {
            platKeys = (TWGsdaParser) platformClass.newInstance();
         }
         catch (InstantiationException ix) {
            TWGRas.error(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Got instantiation exception", ix);
            gotError = true;
         }
         catch (IllegalAccessException iax) {
            TWGRas.error(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Got illegal access exception", iax);
            gotError = true;
         }
      }

      if (!gotError) {

         if (TWGRas.isTraceSW_DIST) {
            TWGRas.debug(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Destination for " + name + " is " + platKeys.getDestDirectory());
	     }

         pkgType = platKeys.getPackageType();
         swdAgent.setPackageType(pkgType);

         // Reinstantiate the platform-specific parser class if this:
         // Platform is type "generic unix" AND this package was built with AMP
         if (((platKeys.getPlatformType() & 0x10) != 0) &&
              platKeys.isCreatedFromAMP()) {
            platKeys = null;
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "Reinstantiating keyword parser class to Unix");
            }
            platform = "Unix";
            platformMask = 16;
            try {
               platformClass = Class.forName("com.syrerio.twg.swdagent.TWGsdaParser" + platform);
            }
            catch (ClassNotFoundException cnfx) {
               TWGRas.error(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Got class not found exception", cnfx);
               gotError = true;
            }

            if (!gotError) {
               try {
                  platKeys = (TWGsdaParser) platformClass.newInstance();
               }
               catch (InstantiationException ix) {
                  TWGRas.error(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Got instantiation exception", ix);
                  gotError = true;
               }
               catch (IllegalAccessException iax) {
                  TWGRas.error(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Got illegal access exception", iax);
                  gotError = true;
               }
            }
         }
      }

      if (!gotError) {
         try {
            platformClass = Class.forName("com.syrerio.twg.swdagent.TWGsdaCmds" + platform);
         }
         catch (ClassNotFoundException cnfx) {
            TWGRas.error(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Got class not found exception");
            gotError = true;
         }
      }

      if (!gotError) {
         try {
            platCmds = (TWGsdaCmds) platformClass.newInstance();
         }
         catch (InstantiationException ix) {
            TWGRas.error(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Got instantiation exception");
            gotError = true;
         }
         catch (IllegalAccessException iax) {
            TWGRas.error(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Got illegal access exception");
            gotError = true;
         }
      }

      if (gotError) {
         this.cleanUp();
         reportStatus(-65273, new String(), null);
         return false;
      }

      sysDisk = platCmds.getSysDisk();
      volumeInfo = new SwDAgentVolProps(platCmds);

      // Set the maximum number of lines to store in the standard error log file...
      TWGsdaCmds.setStdErrOutputLen(volumeInfo.stdErrOutputLines());

      // More checking for vol space in staging and dest dirs.
      // But, if this is os400, we don't deal with staging dirs!

      if (platformMask != 32) {

         // Where are we staging our files to?
         String stagingDir = TWGSwDistAgent.WORKDIR_PATH;
         File stagingDirFile = new File(stagingDir);

         // Where would our files end up?
         String destinationDir = platKeys.getDestDirectory();
         File destinationDirFile = new File(destinationDir);

         // Get the volume info for both those directories...
         TWGsdaCmds.diskSpace stagingVol   = directoryVolInfo(stagingDirFile.getAbsolutePath(), sysDisk);
         TWGsdaCmds.diskSpace destinationVol = directoryVolInfo(destinationDirFile.getAbsolutePath(), sysDisk);

         // Now that we know the volume info, what's the volume reservation for the staging dir?
         long stagingVolResKb = volumeInfo.reserveOnVol(stagingVol.getMountPoint()) * 1024L;

         // Find out the size of the package we're going to process (in kilobytes)...
         long pkgSizeKb = packageSize / 1024;

         // And, finally, find out the unreserved free space on the staging volume...
         long stagingFreeKb = stagingVol.getFreeMbytes() * 1024L;

         String errVolume = null;

         int [] errSize = new int[1];

         if (stagingVol.equals(destinationVol)) {
            if ((stagingFreeKb - (pkgSizeKb * 2)) <= stagingVolResKb) {
               gotError = true;
               errVolume = stagingVol.getMountPoint();
               errSize[0] = (int) volumeInfo.reserveOnVol(errVolume);
               if (TWGRas.isTraceSW_DIST) {
                  TWGRas.debug(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Not enough space; staging == dest.");
			   }
            }
         }
         else {

            // Is there enough room on the staging volume for this package?
            if ((stagingFreeKb - pkgSizeKb) <= stagingVolResKb) {
               gotError = true;
               errVolume = stagingVol.getMountPoint();
               errSize[0] = (int) volumeInfo.reserveOnVol(errVolume);
               if (TWGRas.isTraceSW_DIST) {
                  TWGRas.debug(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Not enough space; staging.");
               }
            }

            // If there was enough space on the staging vol, check the destination...
            if (!gotError && (destinationDir.length() > 0)) {
               long destFreeKb = destinationVol.getFreeMbytes() * 1024L;
               long destVolResKb = volumeInfo.reserveOnVol(destinationVol.getMountPoint()) * 1024L;
               if ((destFreeKb - pkgSizeKb) <= destVolResKb) {
                  gotError = true;
                  errVolume = destinationVol.getMountPoint();
                  errSize[0] = (int) volumeInfo.reserveOnVol(errVolume);
                  if (TWGRas.isTraceSW_DIST) {
                     TWGRas.debug(262144L, "TWGSwPackageEngine3_6.initPackageEngine. Not enough space; dest.");
			      }
               }
            }
         }

         // If any of our space calculations failed, fail the package now...
         if (gotError) {
            this.cleanUp();
            reportStatus(-65006, errVolume, errSize);
            return false;
         }
      }

      pkgFiles = new StringValueSet();

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.initPackageEngine.");
      }

      return true;

   }


   TWGsdaCmds.diskSpace directoryVolInfo(String dir, Vector vols) {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.directoryVolInfo. Checking:" + dir);
	  }
      TWGsdaCmds.diskSpace d;
      TWGsdaCmds.diskSpace returnVal = null;
      String volume;
      int maxMatch = -1;

      for (int z=0; z < vols.size(); z++) {
         d = (TWGsdaCmds.diskSpace) vols.elementAt(z);
         volume = d.getMountPoint();
         if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGSwPackageEngine3_6.directoryVolInfo. Processing " + volume);
         }

         if (dir.equals(volume)) {
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debugH(262144L, "TWGSwPackageEngine3_6.directoryVolInfo. Exact match on volume " + volume);
            }
            returnVal = d;
            z = sysDisk.size();
         }
         else if (dir.indexOf(volume) != -1) {
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debugH(262144L, "TWGSwPackageEngine3_6.directoryVolInfo. Match on volume " + volume);
            }
            if (volume.length() > maxMatch) {
               maxMatch = volume.length();
               if (TWGRas.isTraceSW_DIST) {
                  TWGRas.debug(262144L, "TWGSwPackageEngine3_6.directoryVolInfo. New maximum match of " + maxMatch);
		       }
               returnVal = d;
            }
         }
      }

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.directoryVolInfo. ");
      }

      return returnVal;
   }


   public void setFTPDistribution() {
      ftpRedirector = true;
   }


   public int prereqProcessingInit() {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.prereqProcessingInit.");
	  }

      if (firstTimeThru) {
         currentFilePtr = currentBlkOffset;
         firstTimeThru = false;
      }

      int blocksNeeded = 0;
      long sizeOfBlkData = 0;
      long[] preProgSize = {0, 0};
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.debug(262144L, "TWGSwPackageEngine3_6.prereqProcessingInit. Size of data to process = " + sizeOfBlkData);
	  }

      boolean needMoreData = false;
      if (platKeys.isPreDistProgramFromSrc() && !ftpRedirector) {
         try {
            sizeOfBlkData = pkgBlk.length() - currentFilePtr;
         }
         catch(IOException iox) {
            TWGRas.error(262144L, "TWGSwPackageEngine3_6.prereqProcessingInit. IO Exception", iox);
            cleanUp();
            reportStatus(-65247, new String(), null);
            return -1;
         }
         while (!needMoreData) {
            preProgSize = getPreProgSize(currentFilePtr);
            if (preProgSize[1] <= 0) {
               break;
            }
            else if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "TWGSwPackageEngine3_6.prereqProcessingInit. cpio header size is " + preProgSize[0] +
                        " preprog size is " + preProgSize[1]);
	        }
            if (preProgSize[1] > sizeOfBlkData) {
               needMoreData = true;
               blocksNeeded = (int)((preProgSize[1] - sizeOfBlkData)/ (1024 * 48)) + 1;
            }
            else {
               sizeOfBlkData -= preProgSize[1];
            }
            currentFilePtr += preProgSize[0] + preProgSize[1];
         }
      }

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.prereqProcessingInit. Need blocks..." + blocksNeeded);
	  }

      return blocksNeeded;
   }

   // returns an array of size 2 with the space taken by the cpio header and the program size
   private long[] getPreProgSize(long loc) {
      long[] size = {0, 0};
      int nameLen;
      String path;
      long progSize = 0;
      long cpioSize = 0;

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.getPreProgSize. Seek to file location " + loc );
	  }

      TWGcpioHeader cpiohdr = new TWGcpioHeader();

      try {
         RandomAccessFile file = new RandomAccessFile(packageFile, "r");
         file.seek(loc);

         file.read(cpiohdr.hdrKey);

         if (!new String(cpiohdr.hdrKey, "UTF8").equals("070702")) {
            TWGRas.error(262144L, "TWGSwPackageEngine3_6.getPreProgSize. Control header is garbage!");
            cleanUp();
            reportStatus(-65260, new String(), null);
            return size;
         }

         file.skipBytes(8);
         file.read(cpiohdr.E_mode);
         file.skipBytes(24);
         file.read(cpiohdr.E_mtime);
         file.read(cpiohdr.E_filesize);
         progSize = Long.valueOf(new String(cpiohdr.E_filesize, "UTF8"),16).longValue();
         file.skipBytes(32);
         file.read(cpiohdr.E_namesize);
         nameLen = Integer.valueOf(new String(cpiohdr.E_namesize, "UTF8"),16).intValue();
         file.skipBytes(8);
         if (nameLen < 0 || nameLen > file.length() - file.getFilePointer()) {
            TWGRas.error(262144L, "TWGSwPackageEngine3_6.getPreProgSize. Name size is garbage!");
            file.close();
            cleanUp();
            reportStatus(-65260, new String(), null);
            return size;
         }
         cpiohdr.E_name = new byte [nameLen];
         file.read(cpiohdr.E_name);
         cpioSize = file.getFilePointer() - loc;
         file.close();
      }
      catch(IOException iox) {
         TWGRas.error(262144L, "TWGSwPackageEngine3_6.getPreProgSize. IO Exception", iox);
         cleanUp();
         reportStatus(-65247, new String(), null);
         return size;
      }

      try {
         path = new String(cpiohdr.E_name, "UTF8").trim();
         if (TWGRas.isTraceSW_DIST) {
            TWGRas.debug(262144L, "TWGSwPackageEngine3_6.getPreProgSize. The path is determined to be = " + path);
	     }

         // If the path (1) contains TivoliCntlDir/ (2) does not contain _after
         if (path.indexOf("TivoliCntlDir/") != -1 &&
               path.indexOf("_after") == -1) {
            size[0] = cpioSize;
            size[1] = progSize;
         }
      }
      catch(UnsupportedEncodingException uex) {
         TWGRas.error(262144L, "TWGSwPackageEngine3_6.getPreProgSize. Encoding Exception", uex);
         cleanUp();
         reportStatus(-65237, new String(), null);
         return size;
      }
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.getPreProgSize. Size of pre program = " + size[1]);
	  }
      return size;
   }


   public boolean doPrereqProcessing() {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing.");
      }

      if ((platKeys.getPlatformType() & platformMask) == 0) {
         if (TWGRas.isTraceSW_DIST) {
	        TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Platform type failed");
		      }
         int[] v = { platformMask };
         reportStatus(-65200, platform, v);
         return false;
      }

      int reqMem = platKeys.getRequiredMemory();

      if (reqMem > 0) {
         int sysMem = platCmds.getSysMemory();
         if (TWGRas.isTraceSW_DIST) {
	        TWGRas.debugH(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Memory prereq test...requires: " +
			      reqMem + " has: " + sysMem);
		    }

         if (reqMem > sysMem) {
            int[] v = { sysMem, reqMem };
            reportStatus(-65199, new String(), v);
            return false;
         }
      }

      String reqDiskStr = platKeys.getRequiredDiskSpace();
      int reqDisk = 0;

      try {
         reqDisk = Integer.parseInt(reqDiskStr.substring(reqDiskStr.indexOf(",") + 1));
      }
      catch (NumberFormatException nfx) {
         reqDisk = 0;
      }

      if (reqDisk > 0) {
         // Find the volume holding the destination directory
         String path = platKeys.getDestDirectory();
         String volume;
         TWGsdaCmds.diskSpace d;
         int maxMatch = 0;
         String volumeDir = "";
         int volumeSize = 0;

         for (int z=0; z < sysDisk.size(); z++) {
            d = (TWGsdaCmds.diskSpace) sysDisk.elementAt(z);
            volume = d.getMountPoint();

            if (path.equals(volume)) {
               if (TWGRas.isTraceSW_DIST) {
                  TWGRas.debugH(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Exact match on volume " + volume);
               }
               volumeSize = d.getFreeMbytes();
               volumeDir = volume;
               z = sysDisk.size();
            }
            else if (path.indexOf(volume) != -1) {
               if (TWGRas.isTraceSW_DIST) {
                  TWGRas.debugH(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Match on volume " + volume);
               }

               if (volume.length() > maxMatch) {
                  maxMatch = volume.length();
                  volumeSize = d.getFreeMbytes();
                  volumeDir = volume;
               }
            }
         }

         if (TWGRas.isTraceSW_DIST) {
            TWGRas.debugH(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Disk prereq test...requires: " + reqDisk + " has: " + volumeSize);
         }

         int volReserve = (int) volumeInfo.reserveOnVol(volumeDir);

         if ((volumeSize - reqDisk) <= volReserve) {
            int[] v = { (volumeSize - volReserve), reqDisk };
            if ((volumeSize - volReserve) == reqDisk) {
               // Decrement the free space by one because the error message looks dumb...
               // "Not enough free space...instead of 0 bytes...we found 0..."
               v[0] = v[0] - 1;
            }
            reportStatus(-65198, new String(), v);
            return false;
         }
      }

      int upperMajorVer = platKeys.getUpperMajorVer();
      int upperMinorVer = platKeys.getUpperMinorVer();
      String upperRevision = platKeys.getUpperRevision();

      int lowerMajorVer = platKeys.getLowerMajorVer();
      int lowerMinorVer = platKeys.getLowerMinorVer();
      String lowerRevision = platKeys.getLowerRevision();

      int agentMajorVer = platCmds.getMajorOSVer();
      int agentMinorVer = platCmds.getMinorOSVer();
      String agentRevision = platCmds.getOSRevision();

      // Only perform the following OS Version check if Upper and Lower Major are specified...
      if (upperMajorVer != -1 && lowerMajorVer != -1) {
         String s = new String();
         int[] v = {};

         if (upperMajorVer < lowerMajorVer && upperMajorVer != 0) {
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. OS Ver bogus info.");
			   }
            reportStatus(-65197, s, v);
            return false;
         }

         if (agentMajorVer < lowerMajorVer || (agentMajorVer > upperMajorVer && upperMajorVer >= lowerMajorVer)) {
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. OS Ver major outside bounds.");
			   }
            reportStatus(-65197, s, v);
            return false;
         }

         if (agentMajorVer == lowerMajorVer &&
             (agentMinorVer < lowerMinorVer ||
             (agentMinorVer == lowerMinorVer && agentRevision.compareTo(lowerRevision) < 0))) {
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. OS Ver minor or rev too low.");
			   }
            reportStatus(-65197, s, v);
            return false;
         }

         if (agentMajorVer == upperMajorVer &&
             (agentMinorVer > upperMinorVer ||
             (agentMinorVer == upperMinorVer && agentRevision.compareTo(upperRevision) > 0))) {
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. OS Ver minor or rev too high.");
			   }
            reportStatus(-65197, s, v);
            return false;
         }
      }

      String existList = platKeys.getFileExistanceList();

      if (existList.length() > 0) {
         StringTokenizer st = new StringTokenizer(existList, ",");
         String file;
         File f;
         String path;
         while (st.hasMoreElements()) {
            file = (String) st.nextElement();
            // Must be case where we have a full path...
            if (file.startsWith(File.separator)) {
               f = new File (file);
               if (!f.exists()) {
                  reportStatus(-65196, new String(), null);
                  return false;
               }
            }
            else {
               // If we don't have a full path, then we'll append the dest dir
               path = platKeys.getDestDirectory();
               f = new File(path + file);
               if (!f.exists()) {
                  reportStatus(-65196, new String(), null);
                  return false;
               }
            }
         }
      }

      String excludeList = platKeys.getFileExclusionList();

      if (excludeList.length() > 0) {
         StringTokenizer st = new StringTokenizer(excludeList, ",");
         String file;
         File f;
         String path;
         while (st.hasMoreElements()) {
            file = (String) st.nextElement();
            // Must be case where we have a full path...
            if (file.startsWith(File.separator)) {
               f = new File (file);
               if (f.exists()) {
                  reportStatus(-65194, new String(), null);
                  return false;
               }
            }
            else {
               // If we don't have a full path, then we'll append the dest dir
               path = platKeys.getDestDirectory();
               f = new File(path + file);
               if (f.exists()) {
                  reportStatus(-65194, new String(), null);
                  return false;
               }
            }
         }
      }

      // Time to start looping and executing the preinstall programs...
      String strPreDistPgm = new String();
      String strCmdParms = new String();
      String strUID = new String();
      String strPassword = new String();
      boolean pgmFromSrc = false;
      boolean inputFromSrc = false;
      Integer [] os400NativePgm = new Integer [0];
      int execRC = 0;
      boolean gotError = false;
      int progRC;

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Package type is " + pkgType);
      }

      switch (pkgType) {
         case 0:
            strPreDistPgm = platKeys.getPreDistProgram();
            if (platKeys.isCreatedFromAMP()) {
               strCmdParms = platKeys.getPreDistInput();
            }
            else {
               strCmdParms = platKeys.getPreDistCmdLine();
            }
            pgmFromSrc = platKeys.isPreDistProgramFromSrc();
            inputFromSrc = platKeys.isPreDistInputFromSrc();
            if (platformMask == 32) {
               os400NativePgm = parseProgramTypes(((TWGsdaParserAS400)platKeys).getPreDistProgType());
            }
            strUID = platKeys.getPreDistProgUID();
            strPassword = platKeys.getPreDistProgUIDPassword();
            break;
         case 5:
            strPreDistPgm = platKeys.getPreRemovalProgram();
            if (platKeys.isCreatedFromAMP()) {
               strCmdParms = platKeys.getPreRemovalInput();
            }
            else {
               strCmdParms = platKeys.getPreRemovalCmdLine();
            }
            pgmFromSrc = platKeys.isPreRemovalProgramFromSrc();
            inputFromSrc = platKeys.isPreRemovalInputFromSrc();
            if (platformMask == 32) {
               os400NativePgm = parseProgramTypes(((TWGsdaParserAS400)platKeys).getPreRemovalProgType());
            }
            strUID = platKeys.getPreRemovalProgUID();
            strPassword = platKeys.getPreRemovalProgUIDPassword();
            break;
         case 4:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 17:
         case 18:
         case 19:
         case 20:
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Package type " + pkgType + " does not support a prereq program.");
            }
            break;
         default:
            TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Unknown package type:" + pkgType);
            cleanUp();
            reportStatus(-65243, new String(), null);
            return false;
      }

      if (strPreDistPgm.length() > 0) {
         if (strUID.length() == 0) {
            strUID = "SWDIST";
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Setting the user context to TWGUserContext.UC_SWD");
            }
         }
         else if (strPassword.length() > 0) {
            strPassword = PkgLibs.decrypt(strPassword);
         }
         else {
            strPassword = null;
         }

         String strCurWrkDir = null;
         try {
            strCurWrkDir = Registry.getString("CurrentVersion", "SwPkInst");
         }
         catch (RegistryException rx) {
            TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Error reading registry...using default path...", rx);
            strCurWrkDir = ".";
         }

         if (pgmFromSrc || inputFromSrc) {
            Vect vPreDistPgms = null;
            Vect vPreCmdParms = null;
            String program = null;
            String input = null;
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Before Prog is from source");
		    }

            String[] tempPgm = parsePrograms(strPreDistPgm, "");
            String[] tempInput = parseInputs(strCmdParms, tempPgm.length);

            unpackFrom unpacker = null;

            if (ftpRedirector) {
               unpacker = (unpackFrom) new unpackFromFTP(_netConnect, platKeys, platCmds);
               if (TWGRas.isTraceSW_DIST) {
                  TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. FTP: Files to get: " + tempPgm.length);
			      }
            }
            else {
               unpacker = (unpackFrom) new unpackFromStream(packageFile, currentBlkOffset, platKeys, platCmds);
               if (TWGRas.isTraceSW_DIST) {
                  TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. STREAM: File pointer is : " + currentBlkOffset);
			      }
            }

            currentBlkOffset = unpacker.unpackPreProgFiles();
            if (currentBlkOffset == -1) {
               TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. could not read pre-distribution program from the package");
               cleanUp();
               reportStatus(-65247, new String(), null);
               return false;
            }
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Now, file pointer is : " + currentBlkOffset);
	        }

	         vPreDistPgms = unpacker.getPreProgs();
	         vPreCmdParms = unpacker.getPreInputs();

            for (int i=0; i < tempPgm.length; i++) {

               if (TWGRas.isTraceSW_DIST) {
                  TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Accessing preprogram " + i);
               }

               if (pgmFromSrc) {
                  program = (String) vPreDistPgms.elementAt(i);
               }
               else {
                  program = tempPgm[i];
               }

               if (inputFromSrc) {
                  try {
                     input = (String) vPreCmdParms.elementAt(i);
                  }
                  catch(NullPointerException npx) {
                     TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. NULL input vector, using nothing input");
                     input = "";
                  }
               }
               else {
                  input = tempInput[i];
               }

               // Need to write this bit of code in here to support memu items...

               String theProg = null;
               if (platKeys.isCreatedFromAMP() && tempPgm[i].toUpperCase().indexOf("CONFGLOC") != -1) {
                  File f = new File(program);
                  theProg = f.getAbsolutePath();
                  input = "before " + input;
               }
               // Must be an OS/400-type
               else if (os400NativePgm.length > 0 && os400NativePgm[i].intValue() == 0) {
                  String strTemp;
                  int strip = program.lastIndexOf('/');
                  if (strip == -1) {
                     strTemp = program;
                  }
                  else {
                     try {
                        strTemp = program.substring(strip+1);
                     }
                     catch(StringIndexOutOfBoundsException siobX) {
                        strTemp = "";
                     }
                  }
                  theProg = "export -s QIBM_MULTI_THREADED=N;system \"" + strTemp;
                  input = input + "\"";
               }
               else {
                  File f = new File(program);
                  theProg = f.getAbsolutePath();
                  setProgramExecute(program);
               }

               execRC = platCmds.execProgram(theProg, input, strUID, strPassword, strCurWrkDir, true);

               switch (execRC) {
                  case -637530367:
                     TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. change to current working directory " + strCurWrkDir + " failed!");
                     reportStatus(-65238, strCurWrkDir, null);
                     gotError = true;
                     break;
                  case -637530352:
                     TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. set user context failed");
                     reportStatus(-65147, strUID, null);
                     gotError = true;
                     break;
                  case 0:
                     progRC = platCmds.getProgramReturnCode();
                     if (progRC != 0) {
                        int[] rc = { progRC };
                        reportStatus(4096, null, null);
                        reportStatus(-65256, program, rc);
                        gotError = true;
                     }
                     break;
                  default: break;
               }
               if (pgmFromSrc) {
                  if (TWGRas.isTraceSW_DIST) {
                     TWGRas.debugH(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Deleting preprog " + program);  
                  }
                  deleteDownPath(program);
               }
               if (inputFromSrc) {
                  if (TWGRas.isTraceSW_DIST) {
                     TWGRas.debugH(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Deleting preinput " + input);
                  }
                  deleteDownPath(input);
               }
               if (gotError) {
                  break;  // Executed on first error, no need to do further execs
               }
            }
         }
         else {
            String destDir = new String();

            if (pkgType == 0 || pkgType == 5) {
               destDir = platKeys.getDestDirectory();
            }

            String[] program = parsePrograms(strPreDistPgm, destDir);
            String[] input = parseInputs(strCmdParms, program.length);

            for (int i=0; i < program.length; i++) {
               // Need to write this bit of code in here to support memu items...
               String theProgram = program[i];
               String theParms = input[i];

               if (platKeys.isCreatedFromAMP() && program[i].toUpperCase().indexOf("CONFGLOC") != -1) {
                  theParms = "before " + input[i];
               }
               // Must be an OS/400-type
               else if (os400NativePgm.length > 0 && os400NativePgm[i].intValue() == 0) {
                  String strTemp;
                  int strip = program[i].lastIndexOf('/');
                  if (strip == -1) {
                     strTemp = program[i];
                  }
                  else {
                     try {
                        strTemp = program[i].substring(strip+1);
                     }
                     catch(StringIndexOutOfBoundsException siobX) {
                        strTemp = "";
                     }
                  }
                  theProgram = "export -s QIBM_MULTI_THREADED=N;system \"" + strTemp;
                  theParms = input[i] + "\"";
               }
               else {
                  setProgramExecute(theProgram);
               }

               execRC = platCmds.execProgram(theProgram, theParms, strUID, strPassword, strCurWrkDir, true);
               switch (execRC) {
                  case -637530367:
                     TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. change to current working directory " + strCurWrkDir + " failed!");
                     reportStatus(-65238, strCurWrkDir, null);
                     gotError = true;
                     break;
                  case -637530352:
                     TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. set user context failed");
                     reportStatus(-65147, strUID, null);
                     gotError = true;
                     break;
                  case 0:
                     progRC = platCmds.getProgramReturnCode();
                     if (progRC != 0) {
                        int[] rc = { progRC };
                        reportStatus(4096, null, null);
                        reportStatus(-65256, theProgram, rc);
                        gotError = true;
                     }
                     break;
                  default: break;
               }
               if (gotError) {
                  break;  // Executed on first error, no need to do further execs
               }
            }
         }
      }
      else {
         if (TWGRas.isTraceSW_DIST) {
            TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing. Nothing to execute, exiting...");
         }
      }
      if (gotError) {
         this.cleanUp();
         return false;
      }
      else {
         if (TWGRas.isTraceSW_DIST) {
            TWGRas.exit(262144L, "TWGSwPackageEngine3_6.doPrereqProcessing.");
         }
         return true;
      }
   }


   public boolean unpackFiles(String type) {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.unpackFiles. Unpack type: " + type);
	  }

      boolean success = true;

      try {
         _unpackFromClass = Class.forName("com.syrerio.twg.swdagent.unpackFrom" + type);
      }
      catch (ClassNotFoundException cnfx) {
         TWGRas.error(262144L, "TWGSwPackageEngine3_6.unpackFiles. Got class not found exception", cnfx);
         success = false;
      }

      if (success) {
         try {
            _unpackFrom = (unpackFrom) _unpackFromClass.newInstance();
         }
         catch (InstantiationException ix) {
            TWGRas.error(262144L, "TWGSwPackageEngine3_6.unpackFiles. Got instantiation exception", ix);
            success = false;
         }
         catch (IllegalAccessException iax) {
            TWGRas.error(262144L, "TWGSwPackageEngine3_6.unpackFiles. Got illegal access exception", iax);
            success = false;
         }
      }

      if (success) {
         _unpackFrom.setPackageBlockFile(packageFile);
         _unpackFrom.setCurrentBlockOffset(currentBlkOffset);
         _unpackFrom.setKeywordsObject(platKeys);
         _unpackFrom.setCmdsObject(platCmds);
         _unpackFrom.setNetworkConnection(_netConnect);
         currentBlkOffset = _unpackFrom.unpackPackageFiles();
         if (currentBlkOffset == -1) {
            this.cleanUp();
            success = false;
         }
      }

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.unpackFiles.");
	  }

      return success;
   }


   void installPackage() {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.installPackage.");
	  }
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.installPackage.");
	  }
   }


   public int doPostProcessing() {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.doPostProcessing.");
	  }

      int iRc = 0;
      abortFlag = false;
      String strPostDistPgm;
      String[] straTempProgs;
      String[] straTempParms;
      boolean progFromSrc = platKeys.isPostDistProgramFromSrc();
      boolean inputFromSrc = platKeys.isPostDistInputFromSrc();
      Integer [] os400NativePgm = new Integer [0];

      // Set the current working directory...
      String strCurWrkDir = expandMacros(platKeys.getDestDirectory());

      int execRC = 0;
      boolean gotError = false;
      String strTmp;
      int progRC;

      switch (pkgType) {
         case 0:
            strPostDistPgm = platKeys.getPostDistProgram();
            if (strPostDistPgm.length() != 0) {
               // Prepend the destination directory to the post program(s)...
               straTempProgs = parsePrograms(strPostDistPgm, strCurWrkDir);

               if (platKeys.isCreatedFromAMP()) {
                  strTmp = platKeys.getPostDistInput();
               }
               else {
                  strTmp = platKeys.getPostDistCmdLine();
               }

               straTempParms = parseInputs(strTmp, straTempProgs.length);

               Vect vPostProgs = _unpackFrom.getPostProgs();
               Vect vPostParms = _unpackFrom.getPostInputs();

               if (platformMask == 32) {
                  os400NativePgm = parseProgramTypes(((TWGsdaParserAS400)platKeys).getPostDistProgType());
               }

               String strUID = platKeys.getPostDistProgUID();
               String strPassword = platKeys.getPostDistProgUIDPassword();
               if (strUID.length() == 0) {
                  strUID = "SWDIST";
                  if (TWGRas.isTraceSW_DIST) {
                     TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Setting the user context to TWGUserContext.UC_SWD");
				  }
               }
               else if (strPassword.length() > 0) {
                  strPassword = PkgLibs.decrypt(strPassword);
               }
               else {
                  strPassword = null;
               }

               for (int i=0; i < straTempProgs.length; i++) {
                  if (TWGRas.isTraceSW_DIST) {
                     TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Accessing postprogram " + straTempProgs[i]);
				  }
                  if (TWGRas.isTraceSW_DIST) {
                     TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Accessing param " + straTempParms[i]);
				  }

                  String postProgram = null;
                  if (progFromSrc) {
                     postProgram = (String) vPostProgs.elementAt(i);
                  }
                  else {
                     postProgram = straTempProgs[i];
                  }

                  String postParms = null;
                  if (inputFromSrc) {
                     try {
                        postParms = (String) vPostParms.elementAt(i);
                     }
                     catch(NullPointerException npx) {
                        TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. NULL input vector, using nothing input");
                        postParms = "";
                     }
                  }
                  else {
                     postParms = straTempParms[i];
                  }

                  if (os400NativePgm.length > 0 && os400NativePgm[i].intValue() == 0) {
                     String strTemp;
                     int strip = postProgram.lastIndexOf('/');
                     if (strip == -1) {
                        strTemp = postProgram;
                     }
                     else {
                        try {
                           strTemp = postProgram.substring(strip+1);
                        }
                        catch(StringIndexOutOfBoundsException siobX) {
                           strTemp = "";
                        }
                     }
                     postProgram = "export -s QIBM_MULTI_THREADED=N;system \"" + strTemp;
                     postParms = postParms + "\"";
                  }
                  else {
                     // Add +x to the <CUSTOMBINARY> type files...
                     if (progFromSrc) {
                        File f = new File(postProgram);
                        postProgram = f.getAbsolutePath();
                     }
                     setProgramExecute(postProgram);
                  }
                  execRC = platCmds.execProgram(postProgram, postParms, strUID, strPassword, strCurWrkDir, true);
                  switch (execRC) {
                     case -637530367:
                        TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. change to current working directory " + strCurWrkDir + " failed!");
                        reportStatus(-65238, strCurWrkDir, null);
                        gotError = true;
                        break;
                     case -637530352:
                        TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. set user context failed");
                        reportStatus(-65147, strUID, null);
                        iRc = -65147;
                        gotError = true;
                        break;
                     case 0:
                        progRC = platCmds.getProgramReturnCode();
                        if (progRC != 0) {
                           TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Custom program, " + postProgram + ", failed with rc=" + progRC);
                           int[] rc = { progRC };
                           reportStatus(4096, null, null);
                           reportStatus(-65250, postProgram, rc);
                           iRc = -65250;
                           gotError = true;
                        }
                        break;
                     default: break;
                  }
                  // Delete the post-dist program if it was extracted from the pck file.
                  if (progFromSrc) {
                     if (TWGRas.isTraceSW_DIST) {
                        TWGRas.debugH(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Deleting postprog " + postProgram);
                     }
                     deleteDownPath(postProgram);
                  }
                  if (inputFromSrc) {
                     if (TWGRas.isTraceSW_DIST) {
                        TWGRas.debugH(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Deleting postinput " + postParms);
                     }
                     deleteDownPath(postParms);
                  }
                  if (gotError) {
                     break;
                  }
               }
            }
            else {
               if (TWGRas.isTraceSW_DIST) {
                  TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Nothing to execute, exiting...");
			      }
            }
            break;
         case 5:
            progFromSrc = platKeys.isPostRemovalProgramFromSrc();
            strPostDistPgm = platKeys.getPostRemovalProgram();
            if (strPostDistPgm.length() != 0) {
               Vect vPostProgs = _unpackFrom.getPostProgs();
               String[] straProgram = parsePrograms(strPostDistPgm, platKeys.getDestDirectory());
               String[] straParms;
               if (platKeys.isCreatedFromAMP()) {
                  straParms = parseInputs(platKeys.getPostRemovalInput(), straProgram.length);
               }
               else {
                  straParms = parseInputs(platKeys.getPostRemovalCmdLine(), straProgram.length);
               }
               if (platformMask == 32) {
                  os400NativePgm = parseProgramTypes(((TWGsdaParserAS400)platKeys).getPostRemovalProgType());
               }
               String strUID = platKeys.getPostRemovalProgUID();
               String strPassword = platKeys.getPostRemovalProgUIDPassword();
               if (strUID.length() == 0) {
                  strUID = "SWDIST";
                  if (TWGRas.isTraceSW_DIST) {
                     TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Setting the user context to TWGUserContext.UC_SWD");
				  }
               }
               else if (strPassword.length() > 0) {
                  strPassword = PkgLibs.decrypt(strPassword);
               }
               else {
                  strPassword = null;
               }
               for (int i=0; i < straProgram.length; i++) {
                  String theProgram = straProgram[i];
                  String theParms = straParms[i];

                  if (progFromSrc) {
                     theProgram = (String) vPostProgs.elementAt(i);
                  }

                  if (os400NativePgm.length > 0 && os400NativePgm[i].intValue() == 0) {
                     String strTemp;
                     int strip = theProgram.lastIndexOf('/');
                     if (strip == -1) {
                        strTemp = theProgram;
                     }
                     else {
                        try {
                           strTemp = theProgram.substring(strip+1);
                        }
                        catch(StringIndexOutOfBoundsException siobX) {
                           strTemp = "";
                        }
                     }
                     theProgram = "export -s QIBM_MULTI_THREADED=N;system \"" + strTemp;
                     theParms = theParms + "\"";
                  }
                  else {
                     setProgramExecute(theProgram);
                  }

                  execRC = platCmds.execProgram(theProgram, theParms, strUID, strPassword, ".", true);
                  switch (execRC) {
                     case -637530367:
                        TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. change to current working directory " + strCurWrkDir + " failed!");
                        reportStatus(-65238, strCurWrkDir, null);
                        gotError = true;
                        break;
                     case -637530352:
                        TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. set user context failed");
                        reportStatus(-65147, strUID, null);
                        iRc = -65147;
                        gotError = true;
                        break;
                     case 0:
                        progRC = platCmds.getProgramReturnCode();
                        if (progRC != 0) {
                           TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Custom uninstall program, " + theProgram + ", failed with rc=" + progRC);
                           int[] rc = { progRC };
                           reportStatus(4096, null, null);
                           reportStatus(-65251, theProgram, rc);
                           iRc = -65251;
                           gotError = true;
                        }
                        break;
                     default: break;
                  }
               }
            }
            else {
               if (TWGRas.isTraceSW_DIST) {
                  TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Nothing to execute, exiting...");
			      }
            }
            break;
         case 7:
         case 8:
            iRc = -2004353023;
            break;
         case 9:
         case 13:
         case 14:
         case 15:
         case 17:
         case 18:
         case 19:
         case 20:
            strPostDistPgm = platKeys.getPostDistProgram();
            if (strPostDistPgm.length() != 0) {
               String[] straProgram = parsePrograms(strPostDistPgm, "");
               String[] straParms;
               if (platKeys.isCreatedFromAMP()) {
                  straParms = parseInputs(platKeys.getPostDistInput(), straProgram.length);
               }
               else {
                  straParms = parseInputs(platKeys.getPostDistCmdLine(), straProgram.length);
               }
               String strUID = platKeys.getPostDistProgUID();
               String strPassword = platKeys.getPostDistProgUIDPassword();
               if (strUID.length() == 0) {
                  strUID = "SWDIST";
                  if (TWGRas.isTraceSW_DIST) {
                     TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Setting the user context to TWGUserContext.UC_SWD");
				     }
               }
               else if (strPassword.length() > 0) {
                  strPassword = PkgLibs.decrypt(strPassword);
               }
               else {
                  strPassword = null;
               }
               for (int i=0; i < straProgram.length; i++) {
                  execRC = platCmds.execProgram(straProgram[i], straParms[i], strUID, strPassword, strCurWrkDir, true);
                  switch (execRC) {
                     case -637530367:
                        TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. change to current working directory " + strCurWrkDir + " failed!");
                        reportStatus(-65238, strCurWrkDir, null);
                        gotError = true;
                        break;
                     case -637530352:
                        TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. set user context failed");
                        reportStatus(-65147, strUID, null);
                        iRc = -65147;
                        gotError = true;
                        break;
                     case 0:
                        progRC = platCmds.getProgramReturnCode();
                        if (progRC != 0) {
                           TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Program, " + straProgram[i] + ", failed with rc=" + progRC );
                           int[] rc = { progRC };
                           reportStatus(4096, null, null);
                           reportStatus(-65250, straProgram[i], rc);
                           iRc = -65250;
                           gotError = true;
                        }
                        break;
                     default: break;
                  }
                  File f = new File(straParms[i]);
                  f.delete();
               }
               delete(new File(PkgLibs.getAgentTempDirectory()));
            }
            else {
               if (TWGRas.isTraceSW_DIST) {
                  TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Nothing to execute, exiting...");
			      }
            }
            break;
         case 10:
         case 11:
         case 12:
            strPostDistPgm = platKeys.getPostDistProgram();
            if (strPostDistPgm.length() != 0) {
               String[] straProgram = parsePrograms(strPostDistPgm, "");
               String[] straParms;
               if (platKeys.isCreatedFromAMP()) {
                  straParms = parseInputs(platKeys.getPostDistInput(), straProgram.length);
               }
               else {
                  straParms = parseInputs(platKeys.getPostDistCmdLine(), straProgram.length);
               }
               String strUID = platKeys.getPostDistProgUID();
               String strPassword = platKeys.getPostDistProgUIDPassword();
               if (strUID.length() == 0) {
                  strUID = "SWDIST";
                  if (TWGRas.isTraceSW_DIST) {
                     TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Setting the user context to TWGUserContext.UC_SWD");
				     }
               }
               else if (strPassword.length() > 0) {
                  strPassword = PkgLibs.decrypt(strPassword);
               }
               else {
                  strPassword = null;
               }
               for (int i=0; i < straProgram.length; i++) {
                  execRC = platCmds.execProgram(straProgram[i], straParms[i], strUID, strPassword, ".", true);
                  switch (execRC) {
                     case -637530367:
                        TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. change to current working directory " + strCurWrkDir + " failed!");
                        reportStatus(-65238, strCurWrkDir, null);
                        gotError = true;
                        break;
                     case -637530352:
                        TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. set user context failed");
                        reportStatus(-65147, strUID, null);
                        iRc = -65147;
                        gotError = true;
                        break;
                     case 0:
                        progRC = platCmds.getProgramReturnCode();
                        if (progRC != 0) {
                           int[] rc = { progRC };
                           // The quoted part of the parameters names what failed
                           strTmp = straParms[i].substring(1, straParms[i].lastIndexOf("\""));
                           TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Program, " + strTmp + ", failed with rc=" + progRC);
                           reportStatus(4096, null, null);
                           reportStatus(-65227, strTmp, rc);
                           iRc = -65227;
                           gotError = true;
                        }
                        break;
                     default: break;
                  }
               }
               delete(new File(OS400_RSTLIB_TEMP_DIR));
            }
            else {
               if (TWGRas.isTraceSW_DIST) {
                  TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Nothing to execute, exiting...");
			     }
            }
            break;
         default:
            TWGRas.error(262144L, "TWGSwPackageEngine3_6.doPostProcessing. Unknown package type" + pkgType);
            reportStatus(-65243, new String(), null);
            iRc = -65243;
            gotError = true;
            break;
      }
      if (gotError) {
         this.cleanUp();
      }
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.doPostProcessing. rc = " + iRc);
	  }
      return iRc;
   }


   /*
    *  Special method for CORE_AGENT_UPGRADE...
    *  Do not post any status, successfully or unsuccessfully, unless something
    *  drastic happens.
    */

   public void doAgentUpgrade() {

      String strInstallPgm = platKeys.getInstallerExeName();
      if (strInstallPgm.length() == 0) {
         if (TWGRas.isTraceSW_DIST) {
            TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doAgentUpgrade. Nothing to execute, exiting...");
	     }
         return;
      }
      String strParms = platKeys.getCommandLineParms();
      String strUID = platKeys.getInstallerUID();
      String strPassword = platKeys.getInstallerUIDPassword();
      if (strUID.length() == 0) {
         strUID = "SWDIST";
         if (TWGRas.isTraceSW_DIST) {
            TWGRas.debug(262144L, "TWGSwPackageEngine3_6.doAgentUpgrade. Setting the user context to TWGUserContext.UC_SWD");
      }
      }
      else if (strPassword.length() > 0) {
         strPassword = PkgLibs.decrypt(strPassword);
      }
      else {
         strPassword = null;
      }
      String strCurWrkDir = null;
      try {
         strCurWrkDir = Registry.getString("CurrentVersion", "SwPkInst");
      }
      catch (RegistryException rx) {
         TWGRas.error(262144L, "TWGSwPackageEngine3_6.doAgentUpgrade. Error reading registry...using default path...", rx);
         strCurWrkDir = ".";
      }

      // Clear LD_ASSUME_KERNEL for the installer.
      strInstallPgm = "export LD_ASSUME_KERNEL=;" + strInstallPgm;

      platCmds.execProgram(strInstallPgm, strParms, strUID, strPassword, strCurWrkDir, false);
   }


   boolean doAbort() {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.doAbort.");
	  }
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.doAbort.");
	  }
      return abortFlag;
   }


   private int UTF8Length(String str) {
      int strlen = str.length();
      int utflen = 0;
      for (int i = 0; i < strlen; i++) {
         int c = str.charAt(i);
         if ((c >= 0x0001) && (c <= 0x007F)) {
            utflen++;
         } else if (c > 0x07FF) {
            utflen += 3;
         } else {
            utflen += 2;
         }
      }
      return utflen;
   }


   private void cleanUp() {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.cleanUp.");
      }

      try {
         if (pkgBlk != null) {
	        pkgBlk.close();
		  }
         if (aFile != null) {
	        aFile.close();
		  }
      }
      catch(IOException iox) {
         TWGRas.error(262144L, "TWGSwPackageEngine3_6.cleanUp. IO Exception", iox);
      }
      platformClass = null;
      if (pkgType != 7 && pkgType != 8) {
         platKeys = null;
      }
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.cleanUp.");
	  }

      pkgFiles = null;
   }


   public void destroy() {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.debug(262144L, "TWGSwPackageEngine3_6.destroy.");
      }
      cleanUp();
   }


   static String[] parsePrograms(String pgm, String destDir) {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.parsePrograms. " + pgm);
	  }

      String[] aPgm = new String[0];
      StringTokenizer st = new StringTokenizer(pgm, "\u0006", false);
      int count = st.countTokens();
      if (count != 0) {
         aPgm = new String[count];
         for (int i=0; i < count; i++) {
            aPgm[i] = st.nextToken().trim();
            aPgm[i] = expandMacros(aPgm[i]);

            if (!aPgm[i].startsWith("/") && !aPgm[i].startsWith(".") && !aPgm[i].startsWith("$") && !aPgm[i].startsWith("\"")) {
               if (destDir.length() > 0 && !aPgm[i].startsWith("export LD_ASSUME_KERNEL=")) {
                  aPgm[i] = destDir + aPgm[i];
			   }
            }
         }
      }

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.parsePrograms. programs found " + count);
      }

      return aPgm;
   }


   static String[] parseInputs(String p, int l) {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.parseInputs. " + p + " Minimum length " + l);
	  }

      Tokenizer st = new Tokenizer(p, '\u0006');
      String[] a = new String[l];
      String token = null;
      for (int i=0; i < l; i++) {
         token = st.nextToken();
         a[i] = ((token != null) ? token.trim() : "");
         if (token != null) {
            a[i] = expandMacros(a[i]);
         }
      }

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.parseInputs. inputs found " + l);
	  }

      return a;
   }


   static String expandMacros(String str) {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.expandMacros. before " + str);
	  }

      String strRet = new String(str);
      String strRootDir = null;
      int iIndex = -1;

      if (str.indexOf("&BOSSDIR") != -1) {
         iIndex = str.indexOf("&BOSSDIR");
         if (iIndex != -1) {
            try {
               strRootDir = TWGsdaParser.getAgentRootDirectory();
               strRet = strRootDir + str.substring("&BOSSDIR".length() + 1) + File.separator;
            }
            catch(StringIndexOutOfBoundsException siobX) {
               strRet = strRootDir + File.separator;
            }
         }
      }
      else if (str.indexOf("$(WORKDIR_PATH)") != -1) {
         iIndex = str.indexOf("$(WORKDIR_PATH)");
         if (iIndex != -1) {
            try {
               strRet = str.substring(0,iIndex) + TWGSwDistAgent.WORKDIR_PATH;
            }
            catch(StringIndexOutOfBoundsException siobX) {
               strRet = TWGSwDistAgent.WORKDIR_PATH;
            }
            if (iIndex + "$(WORKDIR_PATH)".length() < str.length()) {
               try {
                  strRet = strRet + str.substring(iIndex + "$(WORKDIR_PATH)".length());
               }
               catch(StringIndexOutOfBoundsException siobX) {
                  TWGRas.error(262144L, "TWGSwPackageEngine3_6.expandMacros. failed to expand " + str);
               }
            }
         }
      }
      else if (str.indexOf("$(") >= 0) {
         // We must have a generic Javacall-type to macro
         StringTokenizer tokens = new StringTokenizer(str, "$(");
         StringBuffer strBuf = new StringBuffer();
         String nextToken = null;
         String strng = null;
         int indx = 0;
         String envVal = null;
         tokens.countTokens();
         for (int i=0; tokens.hasMoreTokens(); i++) {
            nextToken = tokens.nextToken();
            if ((i==0 && str.startsWith("$")) || i > 0) {
               if ((indx = nextToken.indexOf(")")) >= 0) {
                  strng = nextToken.substring(0,indx);
                  try {
                     envVal = Registry.getString("CurrentVersion",strng);
                     if (TWGRas.isTraceSW_DIST) {
                        TWGRas.debug(262144L, "TWGSwPackageEngine3_6.expandMacros. value of " +
                                  strng + " from Registry is " + envVal);
                     }
                  } catch (RegistryException rexc) {
                        envVal = TWGUtils.getEnvVarValue(strng);
                        if (TWGRas.isTraceSW_DIST && (envVal != null)) {
                        TWGRas.debug(262144L, "TWGSwPackageEngine3_6.expandMacros. value of " +
                                     strng + " from native call is " + envVal);
                     }
                     if ( envVal == null ) {
                        // we could not get any info from the envvar. Hence leave the macro name as is.
                     envVal = strng;
                     }
                  }
                  strBuf.append(envVal).append(nextToken.substring(indx+1));
               }
               else {
                  strBuf.append(nextToken);
               }
            }
            else {
               strBuf.append(nextToken);
            }
         }
         strRet = new String(strBuf);
      }

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.expandMacros. after " + strRet);
      }
      return strRet;
   }


   static boolean setFileAttributes(TWGsdaParser keywords, TWGsdaCmds cmds, String file, int mode, long uid, long gid) {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.setFileAttributes.");
	  }

      if (keywords.getPackageType() == 5) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.setFileAttributes. Uninstall exit.");
	  return true;
      }

      boolean bGotError = false;
      boolean workingOnDir = false;
      int[] rcData = new int[0];
      int destMode = -1;
      String destUid = "";
      String destGid = "";

      if ((mode & TWGcpioHeader.S_IFDIR) != 0L) {
         workingOnDir = true;
         destMode = keywords.getDirectoryMode();
         if (destMode == -1) {
            destMode = mode & 0xfff;
         }
         destUid = keywords.getDirectoryUid();
         if (destUid.equals("")) {
           destUid = Long.toString(uid);
         }
         destGid = keywords.getDirectoryGid();
         if (destGid.equals("")) {
            destGid = Long.toString(gid);
         }
      }
      else {
         pkgFiles.InsertValue(file);
         destMode = keywords.getFileMode();
         if (destMode == -1) {
            destMode = mode & 0xfff;
         }
         destUid = keywords.getFileUid();
         if (destUid.equals("")) {
           destUid = Long.toString(uid);
         }
         destGid = keywords.getFileGid();
         if (destGid.equals("")) {
            destGid = Long.toString(gid);
         }
      }

      int rc = cmds.setFileAttributes(file, destMode, destUid, destGid);

      switch (rc) {
         case 1:
            TWGRas.error(262144L, "Unable to change mode of " + file);
            reportStatus(workingOnDir ? -65021 : -65024, file, rcData);
            bGotError = true;
            break;
         case 2:
            TWGRas.error(262144L, "Unable to change owner or group of " + file);
            reportStatus(workingOnDir ? -65020 : -65023, file, rcData);
            bGotError = true;
            break;
         case 3:
         case 6:
            TWGRas.error(262144L, "Unable to stat " + file);
            reportStatus(workingOnDir ? -65000 : -65003, file, rcData);
            bGotError = true;
            break;
         case 4:
            TWGRas.error(262144L, "Unable to read value of symbolic link " + file);
            reportStatus(workingOnDir ? -65002 : -65005, file, rcData);
            bGotError = true;
            break;
         case 5:
            TWGRas.error(262144L, "Unable to set the time of " + file);
            reportStatus(workingOnDir ? -65001 : -65004, file, rcData);
            bGotError = true;
            break;
         default: break;
      }
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.setFileAttributes.");
	  }

      if (bGotError) {
         return false;
      }
      else {
         return true;
      }
   }


   private static void deleteDownPath(String p) {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entryH(262144L, "TWGSwPackageEngine3_6.deleteDownPath. ");
	  }
      int tp = 1;
      if (p.length() > 0) {
         while (tp > 0) {
            TWGRas.debugH(262144L, "TWGSwPackageEngine3_6.deleteDownPath. " + p);
            File fp = new File(p);
            fp.delete();
            tp = p.lastIndexOf(File.separator);
            if (tp > 0) {
               p = p.substring(0, tp);
            }
         }
      }
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exitH(262144L, "TWGSwPackageEngine3_6.deleteDownPath. ");
	  }
   }


   static void reportStatus(int c, String d, int[] v) {

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.reportStatus.");
	  }

      PkgEngListener l;
      for (int i=0; i < statListeners.size(); i++) {
         l = (PkgEngListener) statListeners.elementAt(i);
         l.statusUpdate(c, d, v);
      }

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.reportStatus.");
	  }
   }


   private void delete(File file) {
      if (file.isDirectory()) {
         File f = null;
         String[] files = file.list();
         for (int i=0; i < files.length; i++) {
            f = new File(file.getAbsolutePath() + File.separator + files[i]);
            if (f.isFile()) {
               f.delete();
            }
            else {
               delete(f);
            }
         }
      }
      if (file.exists()) {
         file.delete();
      }
   }


   private Integer [] parseProgramTypes(String progType) {
      if (TWGRas.isTraceSW_DIST) {
         TWGRas.entry(262144L, "TWGSwPackageEngine3_6.parseProgramTypes. " + progType);
	  }

      Integer[] aType = new Integer[0];
      StringTokenizer st = new StringTokenizer(progType, ",");
      int count = st.countTokens();
      if (count != 0) {
         aType = new Integer[count];
         for (int i=0; i < count; i++) {
            try {
               aType[i] = new Integer(st.nextToken().trim());
            }
            catch (NumberFormatException nbrX) {
               aType[i] = new Integer(-1);
            }
         }
      }

      if (TWGRas.isTraceSW_DIST) {
         TWGRas.exit(262144L, "TWGSwPackageEngine3_6.parseProgramTypes. count = " + count);
	  }

      return aType;
   }


   private static void setProgramExecute(String prog) {
      try {
         // First, let's see if its something created by a memu...
         if (prog.indexOf("TivoliCntlDir") != -1) {
            if (TWGRas.isTraceSW_DIST) {
               TWGRas.debug(262144L, "Setting execute bit on " + prog);
			}
            TWGFile f = new TWGFile(prog);
            f.setMode(f.getMode() | 0x40);
            f.flush();
         }
         // Otherwise, its something from a package. We'll check to see if
         // we really unpacked it and then set the execute bit...
         else {
            String file = null;
            for (int i=pkgFiles.Length()-1; i >= 0; i--) {
               file = pkgFiles.GetValue(i);

               if (file.equals(prog)) {
                  if (TWGRas.isTraceSW_DIST) {
                     TWGRas.debug(262144L, "Setting execute bit on " + prog);
			      }
                  TWGFile f = new TWGFile(prog);
                  f.setMode(f.getMode() | 0x40);
                  f.flush();
               }
            }
         }
      }
      catch(TWGFileException e) {
         if (TWGRas.isTraceSW_DIST) {
            TWGRas.debug(262144L, "Cannot set owner execute bit on " + prog, e);
	     }
      }
   }
}
