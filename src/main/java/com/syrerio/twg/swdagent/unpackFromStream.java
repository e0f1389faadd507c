/*
 * Reads a cpio-style package block from a given offset and handles it entry by entry. For each
 * entry it parses the ASCII-hex header and resolves a destination path. It then creates a
 * directory, makes a symbolic link or writes a regular file, or for package type 5 deletes what
 * the entry names. unpack does all of this: unpackPreProgFiles runs it to take only the leading
 * before-programs and returns the offset where they end, and unpackPackageFiles runs it from
 * currentBlockOffset() to the trailer. Program paths and input values found on the way stay in
 * fields read by the four getters, and skipBlkEntry steps over entries meant for another platform.
 */
package com.syrerio.twg.swdagent;

import com.syrerio.twg.libs.StringValueSet;
import com.syrerio.twg.libs.Vect;
import com.syrerio.twg.log.TWGRas;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class unpackFromStream extends unpackFrom
{
	/**
	 * Open package block being read; it is reopened during long copies and closed by cleanUp or
	 * before several error returns.
	 */
	private RandomAccessFile pkgBlk;
	/**
	 * Destination file of the regular-file entry being written; cleanUp closes it if it is still
	 * set.
	 */
	private RandomAccessFile aFile;
	private int unpackInst;

	public static final int UNPACK_PKG = 1;
	public static final int UNPACK_PREPROGS = 2;

	/**
	 * Program paths parsed from the before or pre-removal keyword, indexed by the count of before
	 * program entries met so far in this call.
	 */
	String[] preProgs;
	String[] preInputs;
	/**
	 * Created on first use, so it stays null until a matching entry is met; as a field it keeps
	 * growing if unpack runs again on this object.
	 */
	private Vect preProgList = null;
	private Vect preInputList = null;

	String[] postProgs;
	String[] postInputs;
	private Vect postProgList = null;
	private Vect postInputList = null;
	
	private String theDirectory;
	private String rootDirectory;
	/**
	 * Parent directories gathered for package type 5 and deleted at the trailer; each unpack call
	 * starts a new set.
	 */
	private StringValueSet dirList;
	private int hdrLen, nameLen, remainingBytes, minBytes;
    private int fileMode;
    private long uid;
    private long gid;

	private int nlink;
	private int lastModTime;

	private long fileSize;
	private boolean testShareAccessAndCreateDirs = true;

	private String tempKey;
	private String pathName;
	private String finalPath;
	private String tempPath;

	private int delimiter = 0;
	/**
	 * Counts chunk reads since the block file was last opened; it is kept across entries and
	 * calls, so the reopen happens every 240 reads overall.
	 */
	private int pkgReadCount = 0;
	
	/**
	* Empty constructor
	*/
	unpackFromStream(){
		
	}

	/**
	 * Hands the package file, block offset, keyword parser and command object to the unpackFrom
	 * constructor.
	 */
	unpackFromStream(   String packageFile, 
						long blockOffset, 
						TWGsdaParser keywords,
						TWGsdaCmds cmds)
	{
		super(packageFile,blockOffset,keywords,cmds);
	}

	unpackFromStream(	String packageFile, 
						long blockOffset, 
						TWGsdaParser keywords,
						TWGsdaCmds cmds,
						int unpackInst)
	{
		this(packageFile,blockOffset,keywords,cmds);
		this.unpackInst = unpackInst;
	}
	

	/**
	 * Returns the offset just past the last entry handled or skipped before the first eligible
	 * non-before entry, or -1 on error or when no entry came before that one.
	 */
	public long unpackPreProgFiles()
	{
		return unpack(UNPACK_PREPROGS);
	}

	/**
	 * Returns 0 once the trailer is reached and -1 on any failure.
	 */
	public long unpackPackageFiles()
	{
		return unpack(UNPACK_PKG);
	}

	/**
	 * UNPACK_PREPROGS stops at the first platform-eligible entry that is not a before-program; any
	 * other flag processes every entry up to the trailer. The counters below are local, so
	 * programs and inputs are matched to entries only within one call.
	 */
	public long unpack(int iFlag) 
	{
		boolean gotPreProgList = false;
		int preProgTotal = 0;
		int preProgCount = 0;
		int preInputTotal = 0;
		int preInputCount = 0;

		boolean gotPostProgList = false;
		int postProgTotal = 0;
		int postProgCount = 0;
		int postInputTotal = 0;
		int postInputCount = 0;

		boolean processPreProgs = false;
		// Offset after the last entry handled or skipped; it stays -1 until the first such entry.
		long fileLocation = -1;
		if(iFlag == UNPACK_PREPROGS)
		{
			processPreProgs = true;
		}
		else
		{
			processPreProgs = false;
		}
		
		if(TWGRas.isTraceSW_DIST)
		{
			TWGRas.entry(262144L,"unpackFromStream.unpack. Preprog processing is : " + processPreProgs);
		}

		dirList = new StringValueSet();
		
		try
		{
			//open the blk file for input
			//to point to the first file
			pkgBlk = new RandomAccessFile(packageBlockFile(), "r");
			// Header parsing starts right here, so currentBlockOffset() must point at an entry
			// header.
			pkgBlk.seek(currentBlockOffset());
			// Reusable copy buffer; each read fills at most PACKET_SIZE bytes of it.
			byte[] b = new byte[TWGcpioHeader.PACKET_SIZE];
			boolean moreEntries = true;
			// The loop ends only through a return: at the trailer, at the end of the
			// before-program run, or on an error.
			while(moreEntries)
			{
				boolean isPreProg = false;
				boolean isPostProg = false;
				TWGcpioHeader cpio = new TWGcpioHeader();
				
				//Check to see if the file is a cpio header
				pkgBlk.read(cpio.hdrKey);
				// Only these two keys are accepted; anything else is reported with status -65237
				// and ends the call with -1. The key also decides later whether package type 5
				// deletes an entry.
				String cpioHeaderStr = new String(cpio.hdrKey, "UTF8");
				if( !cpioHeaderStr.equals("070702") && !cpioHeaderStr.equals("030308")){
					if(TWGRas.isTraceSW_DIST)
					{
						TWGRas.debug(262144L, "unpackFromStream.unpack. File header is garbage!");
					}
					cleanUp();
					TWGSwPackageEngine3_6.reportStatus(-65237, new String(),null);
					return -1;
				}
				// The header fields are fixed-width ASCII hex read in this order, and the skipped
				// spans are not used. Each one is parsed with radix 16, so size text 0000001A
				// gives 26 bytes.
				pkgBlk.skipBytes(8); //skip past unused info
				pkgBlk.read(cpio.E_mode);
				fileMode = (Integer.valueOf(new String(cpio.E_mode, "UTF8"), 16)).intValue();
				pkgBlk.read(cpio.E_uid);
				uid = (Long.valueOf(new String(cpio.E_uid, "UTF8"), 16)).longValue();
				pkgBlk.read(cpio.E_gid);
				gid = (Long.valueOf(new String(cpio.E_gid, "UTF8"), 16)).longValue();
				pkgBlk.read(cpio.E_nlink);
				nlink = (Integer.valueOf(new String(cpio.E_nlink, "UTF8"), 16)).intValue();
				pkgBlk.read(cpio.E_mtime);
				lastModTime = (Integer.valueOf(new String(cpio.E_mtime, "UTF8"), 16)).intValue();
				pkgBlk.read(cpio.E_filesize);
				fileSize = (Long.valueOf(new String(cpio.E_filesize, "UTF8"), 16)).longValue();
				pkgBlk.skipBytes(32);
				pkgBlk.read(cpio.E_namesize);
				nameLen = (Integer.valueOf(new String(cpio.E_namesize, "UTF8"), 16)).intValue();
				pkgBlk.skipBytes(8);
				// The name takes exactly nameLen bytes and is trimmed, which drops a trailing NUL
				// or spaces; the entry data is read straight after it.
				cpio.E_name = new byte[nameLen];
				pkgBlk.read(cpio.E_name);
				pathName = (new String(cpio.E_name, "UTF8")).trim();
				pathName = TWGSwPackageEngine.toDisplay(pathName);

				// Entries under the control directory are programs or their inputs. A name
				// containing _after is taken as an after program, and any other as a before
				// program.
				if(pathName.indexOf("TivoliCntlDir/") != -1)
				{
					//Maybe its a program
					if(pathName.indexOf("_after") != -1)
					{
						if(TWGRas.isTraceSW_DIST)
						{
							TWGRas.debug(262144L, "unpackFromStream.unpack. Assuming after (control) program");
						}
						isPostProg = true;
						
					}
					else
					{
						if(TWGRas.isTraceSW_DIST)
						{
							TWGRas.debug(262144L, "unpackFromStream.unpack. Assuming before (control) program");
						}
						isPreProg = true;
					}
				}
				if(TWGRas.isTraceSW_DIST)
				{
					TWGRas.debug(262144L,"unpackFromStream.unpack.      Processing file " + pathName);
					TWGRas.debug(262144L,"unpackFromStream.unpack.      isPreProg = " + isPreProg + " processPreProgs = " + processPreProgs);
				}

				//If this is not a pre program or a post program, or if the program is for this platform
				if(!(isPreProg || isPostProg) || (pathName.indexOf(keywordsObject().getPlatformName()+"_") != -1))
				{
					//If we are not processing a pre program, but we are looking for them
					if(!isPreProg && processPreProgs)
					{
						if(TWGRas.isTraceSW_DIST)
						{
							TWGRas.debug(262144L, "unpackFromStream.unpack. Finished looking for preprograms.");
						}
						return fileLocation;
					}
					
					//If this is a package we are going to process, continue
					else
					{
						if(TWGRas.isTraceSW_DIST)
						{
							TWGRas.debug(262144L,"unpackFromStream.unpack. Filename = " + pathName + "    Size = " + fileSize);
						}
						//This is the trailer....time to wrap up
						if(pathName.equals("TRAILER!!!"))
						{
							if(TWGRas.isTraceSW_DIST)
							{
								TWGRas.debug(262144L,"unpackFromStream.unpack. Trailer detected ... exiting ...");
							}
							if(keywordsObject().getPackageType() == 5)
							{
								if(TWGRas.isTraceSW_DIST)
								{
									TWGRas.debug(262144L,"Directories to delete:\n" + dirList.toString());
								}
								// Walks the list from the last inserted value back to the first,
								// so deeper directories, which are added after their parents, are
								// tried first. File.delete fails on a directory that still has
								// content, and such a directory is only logged and kept.
								for(int idx = dirList.Length(); idx > 0; idx--)
								{
									boolean doit = true;
									String dirName = "";
									try
									{
										dirName = dirList.GetValue(idx - 1);
									}
									catch(ArrayIndexOutOfBoundsException aioobx)
									{
										doit = false;
										TWGRas.error(262144L, "unable to get value " + (idx - 1));
									}
									if(doit)
									{
										File file = new File(dirName);
										boolean isDeleted = file.delete();
										if(isDeleted)
										{
											if(TWGRas.isTraceSW_DIST)
											{
												TWGRas.debugH(262144L,"Deleted " + dirName);
											}
										}
										else
										{
											if(TWGRas.isTraceSW_DIST)
											{
												TWGRas.debugH(262144L, "Could not delete" + dirName);
											}
										}
									}
								}
							}
							cleanUp();
							return 0;
						}
						
						//Determine the directory for the package
						String destDir = "";
						if(keywordsObject().getPackageType() == 0 ||
							keywordsObject().getPackageType() == 5)
						{
							destDir = keywordsObject().getDestDirectory();
						}
					
						// Absolute names are used as they are and tested ahead of the program
						// branches, so an absolute control entry is never counted or added to the
						// program lists.
						if(pathName.charAt(0) == File.separatorChar)
						{
							finalPath = pathName;
							theDirectory = pathName.substring(0,
												pathName.lastIndexOf(File.separator));
							//still have to set rootDirectory
							rootDirectory = "";
						}
						else if(processPreProgs == true)
						{
							// The keyword program and input strings are parsed once per call, on
							// the first before entry; type 5 uses the removal keywords and other
							// types the distribution ones.
							if( gotPreProgList == false)
							{
								String progPath = null;
								String progInput = null;
								if( keywordsObject().getPackageType()==5)
								{
									progPath = keywordsObject().getPreRemovalProgram();
									progInput = keywordsObject().getPreRemovalInput();
								}
								else
								{
									progPath = keywordsObject().getPreDistProgram();
									progInput = keywordsObject().getPreDistInput();
								}
								preProgs = TWGSwPackageEngine3_6.parsePrograms( progPath, destDir );
								preInputs = TWGSwPackageEngine3_6.parseInputs( progInput, preProgs.length );
								
								preProgTotal = preProgs.length;
								preInputTotal = preInputs.length;
								gotPreProgList = true;
								if(TWGRas.isTraceSW_DIST)
								{
									TWGRas.debug(262144L,"unpackFromStream.unpack. PreProgs to process = " + preProgTotal + ". Inputs to process = " + preInputTotal);
								}
							}
							// An input entry stores the matching keyword input value, not its
							// path. When the inputs run out, an empty string keeps the input list
							// in step and an error is logged.
							if(pathName.indexOf("before_in") != -1 || 
								pathName.indexOf("removal_in") != -1)
							{
								//This is a pre-installation input file
								finalPath = pathName;
								if(preInputList == null)
								{
									preInputList = new Vect();
								}
								try
								{
									if(TWGRas.isTraceSW_DIST)
									{
										TWGRas.debug(262144L, "unpackFromStream.unpack. Adding pre input to list = " + finalPath);
									}
									preInputList.addElement(preInputs[preInputCount]);
								}
								catch(ArrayIndexOutOfBoundsException aiobx)
								{
									TWGRas.error(262144L, "unpackFromStream.unpack. No input value for preprog " + preInputCount);
									preInputList.addElement("");
								}
								preInputCount++;
							}
							else
							{
								// A program entry is written under its block name plus the
								// extension of the matching keyword program, so a program
								// /opt/x/setup.sh adds .sh; a dot only at index 0 adds nothing.
								// The regular-file branch below then writes the data to that path.
								String fExtension = "";
								int dotIdx;
								if((dotIdx = preProgs[preProgCount].lastIndexOf(".")) > 0)
								{
									fExtension = preProgs[preProgCount].substring(dotIdx);
								}
								finalPath = pathName + fExtension;
								if(preProgList == null)
								{
									preProgList = new Vect();
								}
								if(TWGRas.isTraceSW_DIST)
								{
									TWGRas.debug(262144L, "unpackFromStream.unpack. Adding pre program to list = " + finalPath);
								}
								preProgList.addElement(finalPath);
								preProgCount++;
							}
						}
						else if(isPostProg == true)
						{
							// Same pairing as for before programs, but using the after or
							// post-removal keywords.
							if( gotPostProgList == false)
							{
								String progPath = null;
								String progInput = null;
								if( keywordsObject().getPackageType() == 5)
								{
									progPath = keywordsObject().getPostRemovalProgram();
									progInput = keywordsObject().getPostRemovalInput();
								}
								else
								{
									progPath = keywordsObject().getPostDistProgram();
									progInput = keywordsObject().getPostDistInput();
								}
								postProgs = TWGSwPackageEngine3_6.parsePrograms( progPath, destDir );
								postInputs = TWGSwPackageEngine3_6.parseInputs( progInput, postProgs.length );
								
								postProgTotal = postProgs.length;
								postInputTotal = postInputs.length;
								gotPostProgList = true;
								if(TWGRas.isTraceSW_DIST)
								{
									TWGRas.debug(262144L,"unpackFromStream.unpack. PostProgs to process = " + postProgTotal + ". Inputs to process = " + postInputTotal);

								}
							}
							if(pathName.indexOf("after_in") != -1 || pathName.indexOf("after_removal_in") != -1)
							{
								finalPath = pathName;
								if(postInputList == null)
								{
									postInputList = new Vect();
								}
								try
								{
									postInputList.addElement(postInputs[postInputCount]);
								
								}
								catch(ArrayIndexOutOfBoundsException aiobx)
								{
									TWGRas.error(262144L, "unpackFromStream.unpack. No input value for postprog " + postInputCount);
									postInputList.addElement("");
								}
								postInputCount++;
							}
							else
							{
								// The after program path is its block name plus the matching
								// program's extension, and it is added to postProgList.
								String fExtension = "";
								int dotIdx;
								if((dotIdx = postProgs[postProgCount].lastIndexOf(".")) > 0)
								{
									fExtension = postProgs[postProgCount].substring(dotIdx);
								}
								finalPath = pathName + fExtension;
								if(postProgList == null)
								{
									postProgList = new Vect();
								}
								postProgList.addElement(finalPath);
								postProgCount++;
							}
						}
						else
						{
							

							// Remaining entries are ordinary package files, and the destination
							// directory is read again here for every package type.
							int tokenOffset = pathName.indexOf("&BOSSDIR");
							destDir = keywordsObject().getDestDirectory();
							//Find out if the file has a &BOSSDIR token
							if(tokenOffset != -1)
							{
								rootDirectory = keywordsObject().getAgentRootDirectory();
								try
								{
									finalPath = rootDirectory + pathName.substring("&BOSSDIR".length()+1);
								}
								catch(StringIndexOutOfBoundsException siobx)
								{
									finalPath = rootDirectory;
									TWGRas.error(262144L, "unpackFromStream.unpack. Set root to " + finalPath, siobx);
								}
								try
								{
									theDirectory = pathName.substring("&BOSSDIR".length(), 
														pathName.lastIndexOf(File.separator));
								}
								catch(StringIndexOutOfBoundsException siobx)
								{
									theDirectory = "";
									TWGRas.error(262144L, "unpackFromStream.unpack. Set directory to nothing.", siobx);
								}
							}
							else
							{
							    // Other names are appended to the expanded destination as they
							    // stand, so one of the two must carry the separator: /opt/app/
							    // plus lib/x.so gives /opt/app/lib/x.so and theDirectory
							    // /opt/app/lib.
							    destDir = TWGSwPackageEngine3_6.expandMacros(destDir);
							    finalPath = destDir + pathName;
							    theDirectory = finalPath.substring(0, finalPath.lastIndexOf(File.separator));
							    rootDirectory = "";
							}
						}

						if(TWGRas.isTraceSW_DIST)
						{
							TWGRas.debug(262144L,"ANOUAONTHUNAOTHEUNTAHOEUNTHAONEUH");
							TWGRas.debug(262144L,"unpackFromStream.unpack. Final path = " + finalPath);
							TWGRas.debug(262144L,"unpackFromStream.unpack.       root = " + rootDirectory);
							TWGRas.debug(262144L,"unpackFromStream.unpack.       dir  = " + theDirectory);
						}
						//IF IT IS  DIRECTORY...
						if( (fileMode&TWGcpioHeader.S_IFDIR) != 0)
						{
							if(TWGRas.isTraceSW_DIST)
							{
								TWGRas.debug(262144L,"unpackFromStream.unpack. It is a directory");
							}
							// One trailing separator is trimmed while a bare root is kept. root
							// and directory get a trailing separator, so the later prefix building
							// joins them correctly.
							if(finalPath.endsWith(File.separator) && finalPath.length() > 1)
				        	{
				        		finalPath = finalPath.substring(0, finalPath.length()-1);
				        	}
				        	if(rootDirectory.length() > 0&& !rootDirectory.endsWith(File.separator))
				        	{
				        		rootDirectory = rootDirectory + File.separator;
				        	}
				        	if(theDirectory.length() > 0 && !theDirectory.endsWith(File.separator))
				        	{
				        		theDirectory = theDirectory + File.separator;
				        	}

							File dirFile = new File(finalPath);

							if(!dirFile.exists())
							{
								// A missing directory is created with the keyword mode and owner;
								// failure reports -65261 and returns -1. Header attributes are
								// applied whether or not the directory already existed.
								if(mkdirs(dirFile, keywordsObject().getDirectoryMode(), keywordsObject().getDirectoryUid(), keywordsObject().getDirectoryGid()) == false)
								{
									TWGRas.error(262144L,"unpackFromStream.unpack. Directory creation failed for "+finalPath);
									pkgBlk.close();
									TWGSwPackageEngine3_6.reportStatus(-65261, new String(),null);
									return -1;
								}
							}
							if(!TWGSwPackageEngine3_6.setFileAttributes(keywordsObject(), cmdsObject(), finalPath, fileMode, uid, gid))
							{
								pkgBlk.close();
								return -1;
							} 
						}
						//IF IT IS A LINK...
						else if( (fileMode & TWGcpioHeader.S_IFLNK) == TWGcpioHeader.S_IFLNK)
						{
							if(TWGRas.isTraceSW_DIST)
							{
								TWGRas.debug(262144L,"unpackFromStream.unpack. Processing Link");
							}
							// For type 5 a link is deleted only under the first header key; under
							// the other key it is left in place.
							if(keywordsObject().getPackageType() == 5)
							{
								//just delete the file - a link to uninstall
								if(cpioHeaderStr.equals("070702"))
								{
									if(TWGRas.isTraceSW_DIST)
									{
										TWGRas.debugH(262144L,"unpackFromStream.unpack. Uninstall deleting file " + finalPath);
									}
									File toDelete = new File(finalPath);
									toDelete.delete();
								}
								else
								{
									if(TWGRas.isTraceSW_DIST)
									{
										TWGRas.debugH(262144L,"unpackFromStream.unpack. Uninstall skipping file " + finalPath);
									}
								}

							}
							else
							{
								// Otherwise the entry data, fileSize bytes, is the link target; it
								// is read and trimmed before the link is made at finalPath.
								byte[] linkTarget = new byte[(int) fileSize];
								pkgBlk.read(linkTarget);
								String linkName = (new String(linkTarget, "UTF8")).trim();
                				linkName = TWGSwPackageEngine.toDisplay(linkName);

								int lnRC = cmdsObject().makeSymLink(linkName, finalPath);
								if(lnRC < 0 )
								{
									pkgBlk.close();
									TWGSwPackageEngine3_6.reportStatus(-65018, linkName,null);
									return -1;
								}
							}
						}
						//IT IT IS A FILE...
						else if( (fileMode & TWGcpioHeader.S_IFREG) != 0)
						{
							if(TWGRas.isTraceSW_DIST)
							{
								TWGRas.debug(262144L,"unpackFromStream.unpack. It is a file");
							}
							// Finds the parent of the file: a separator at index 0 is moved to 1,
							// so /a yields /, and a name with no separator needs no directory.
							delimiter = finalPath.lastIndexOf(File.separator);

							if(delimiter != -1)
							{
								if(delimiter == 0)
								{
									delimiter = 1; //root
								}
								tempPath = finalPath.substring(0, delimiter);
								File dirFile = new File(tempPath);
								//If the directory does not exist, create it
								if(!dirFile.exists())
								{
									if(mkdirs(dirFile, keywordsObject().getDirectoryMode(), keywordsObject().getDirectoryUid(), keywordsObject().getDirectoryGid()) == false)
									{
										TWGRas.error(262144L,"unpackFromStream.unpack. Directory creation failed for "+tempPath);
										pkgBlk.close();
										TWGSwPackageEngine3_6.reportStatus(-65238, tempPath,null);
										return -1;
									}
								}
							}
							
							//An uninstall removes files outside the control directory
							if(finalPath.indexOf("TivoliCntlDir") == -1 && keywordsObject().getPackageType() == 5)
							{
								if(cpioHeaderStr.equals("070702"))
								{
									if(TWGRas.isTraceSW_DIST)
									{
										TWGRas.debugH(262144L,"unpackFromStream.unpack. Uninstall deleting file " + finalPath);
									}
									File toDelete = new File(finalPath);
									toDelete.delete();
								}
								else
								{
									if(TWGRas.isTraceSW_DIST)
									{
										TWGRas.debugH(262144L,"unpackFromStream.unpack. Uninstall skipping file " + finalPath);
									}
								}

							}
					   		else
							{
					    		// The file is truncated to zero first, so a longer existing file
					    		// leaves no tail after the copy.
					    		aFile = new RandomAccessFile(finalPath, "rw");
					    		aFile.setLength(0);

					    		if(TWGRas.isTraceSW_DIST)
								{
									TWGRas.debug(262144L,"unpackFromStream.unpack. Writing file..." + finalPath);
								}
								//while there are still bytes to be written
								remainingBytes = (int) fileSize;

								// Copies in PACKET_SIZE chunks with the last one partial, so a
								// file of two and a half packets takes three reads.
								while(remainingBytes != 0)
								{
									//Reopen the package file after a number of reads
									if(pkgReadCount >= 240)
									{
										long cfp = pkgBlk.getFilePointer();
										pkgBlk.close();
										pkgBlk=null;
										pkgBlk = new RandomAccessFile(packageBlockFile(), "r");
										pkgBlk.seek(cfp);
										pkgReadCount = 0;
									}
									//Write file to destination location
									minBytes = remainingBytes < TWGcpioHeader.PACKET_SIZE ? remainingBytes : TWGcpioHeader.PACKET_SIZE;
									pkgBlk.read(b,0,minBytes);
									pkgReadCount++;
									aFile.write(b,0,minBytes);
									remainingBytes -= minBytes;
								}
								aFile.close();
							}
							// Header mode and owner are applied to both written and deleted files,
							// and the result is not checked here.
							TWGSwPackageEngine3_6.setFileAttributes(keywordsObject(), cmdsObject(), finalPath, fileMode, uid, gid);
							
						}
						else
						{
							// An entry that is neither a directory, a link nor a regular file
							// stops the unpack with -1.
							TWGRas.error(262144L,"unpackFromStream.unpack. "+pathName+" has unknown file mode!");
				
							cleanUp();
							return -1;
						}
						//Cache the directories to be removed later by the uninstall
						if(keywordsObject().getPackageType() == 5
							&& cpioHeaderStr.equals("070702"))
						{
							String root = rootDirectory;
							try
							{
								if( theDirectory != null )
								{
									if(theDirectory.charAt(0) != File.separatorChar &&
										!rootDirectory.endsWith(File.separator) )
									{
										root = root + File.separator;
									}
									if(!theDirectory.endsWith(File.separator))
									{
										theDirectory = theDirectory + File.separator;
									}
									//Collect each parent directory of the entry
									int sep = -1;
									int from = 1; //skip leading /
									//Find all file separators after the leading one
									while((sep = theDirectory.indexOf(File.separator, from)) != -1)
									{
										String subDir = theDirectory.substring(0, sep);
										from = sep + 1;
										dirList.InsertValue(root + subDir);
									}
								}
							}
							catch(StringIndexOutOfBoundsException sioobx)
							{
								TWGRas.error(262144L, "unpackFromStream.unpack. No directory to process", sioobx);
							}
						}
						
						// The end of this entry's data becomes the resume point.
						fileLocation = pkgBlk.getFilePointer();
					}
				}
				else 
				{
					//skip file and get next offset
					skipBlkEntry(pkgBlk, fileSize, fileMode);
					fileLocation = pkgBlk.getFilePointer();
				}
			}
			
		}
		catch(IOException iox)
		{
			TWGRas.error(262144L,"unpackFromStream.unpack. Got an IO Exception \n");
			iox.printStackTrace();
			cleanUp();
			return -1;
		}
		if(TWGRas.isTraceSW_DIST)
		{
			TWGRas.exit(262144L,"unpackFromStream.unpack.");
		}
		return 0;
	}
	/**
	 * Written paths of before programs in block order; null until unpack has met one on this
	 * object.
	 */
	public Vect getPreProgs()
	{
		return preProgList;
	}
	/**
	 * Keyword input values, one per before input entry in block order, with an empty string where
	 * none was given; null until one is met.
	 */
	public Vect getPreInputs()
	{
		return preInputList;
	}
	/**
	 * Written paths of after programs in block order; null until one is met.
	 */
	public Vect getPostProgs()
	{
		return postProgList;
	}
	/**
	 * Keyword input values for after input entries in block order; null until one is met.
	 */
	public Vect getPostInputs()
	{
		return postInputList;
	}
	/**
	 * Moves rafBlk past an entry's data and returns the bytes skipped: 0 for a directory, fileSize
	 * for a link or regular file, and -1 for an unknown mode, where nothing is skipped. An
	 * IOException is logged and the count is still returned.
	 */
	public int skipBlkEntry(RandomAccessFile rafBlk, long lFileSize, int iFileMode)
	{
		int iBytesToSkip=0;
		
		if( (iFileMode&TWGcpioHeader.S_IFDIR) != 0 )
		{
			if(TWGRas.isTraceSW_DIST)
			{
				TWGRas.debugH(262144L,"unpackFromStream.skipBlkEntry. Entry is a directory - nothing to skip");
			}
		}
		else if( (iFileMode&TWGcpioHeader.S_IFLNK) == TWGcpioHeader.S_IFLNK)
		{
			iBytesToSkip = (int)lFileSize;
			if(TWGRas.isTraceSW_DIST)
			{
				TWGRas.debugH(262144L,"unpackFromStream.skipBlkEntry. Entry is a symbolic link");
			}
		}
		else if( (iFileMode&TWGcpioHeader.S_IFREG) != 0)
		{
			iBytesToSkip = (int)lFileSize;
			if(TWGRas.isTraceSW_DIST)
			{
				TWGRas.debugH(262144L,"unpackFromStream.skipBlkEntry. Entry is a file");
			}
		}
		else
		{
			iBytesToSkip = -1;
			TWGRas.error(262144L,"unpackFromStream.skipBlkEntry. Entry has unknown file mode!");
		}
		if(iBytesToSkip > 0)
		{
			try
			{
				rafBlk.skipBytes(iBytesToSkip);
			}
			catch(IOException iox)
			{
				TWGRas.error(262144L,"unpackFromStream.skipBlkEntry. Got an IO Exception \n");
				iox.printStackTrace();
			}
			
			if(TWGRas.isTraceSW_DIST)
			{
				TWGRas.debugH(262144L,"unpackFromStream.skipBlkEntry. Skipped "+iBytesToSkip+" bytes.");
			}
		}
		return iBytesToSkip;
	}
	/**
	* Perform some clean up
	*/
	private void cleanUp()
	{
		if(TWGRas.isTraceSW_DIST)
		{
			TWGRas.entry(262144L, "unpackFromStream.cleanup.");
		}
		try{
			if(pkgBlk != null)
			{
				pkgBlk.close();
			}
			if(aFile != null)
			{
				aFile.close();
			}
		}catch(IOException iox){
			TWGRas.error(262144L, "unpackFromStream.cleanup. IO Exception cleaning up.", iox);
		}
		if(TWGRas.isTraceSW_DIST)
		{
			TWGRas.exit(262144L, "unpackFromStream.cleanup.");
		}
	}
}
