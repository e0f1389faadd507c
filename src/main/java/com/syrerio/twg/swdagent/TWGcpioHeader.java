package com.syrerio.twg.swdagent;

	class TWGcpioHeader {
		static final String TIVOLICNTLDIR = "TivoliCntlDir/";
		static final String H_TRAILER = "TRAILER!!!";
		/**
		 * The magic value is checked against the first HDR_KEY_SIZ (6) bytes of each header.
		 */
		static final String CMS_CRC = "070702";
		static final String IGNORE_CMS_CRC = "030308";
		static final int HDR_MAX_SIZ=256;
		static final int HDR_KEY_SIZ=6;
		/**
		 * Not final, so the value can be changed at run time for every header.
		 */
		static int PACKET_SIZE=2048;


		/**
		 * Leading zeros make these Java octal literals, matching the Unix st_mode file type bits.
		 */
		static final long S_IFDIR    =	   0040000 ; /* directory          */
		static final long S_IFREG    =	   0100000 ; /* regular file       */
		static final long S_IFLNK    = 0120000;		/* Symbolic link   */


		/* Fields in CPIO structure */
			/* Header key *.hdrKey is 6 bytes */
		/* magic */
		byte[] hdrKey = new byte[HDR_KEY_SIZ];
		/* inode def */
		byte[] E_mode =new byte[8];
		/* owner */
		byte[] E_uid =new byte[8];
		/* group */
		byte[] E_gid =new byte[8];
		/* num of links */
		byte[] E_nlink =new byte[8];
		/* modified date */
		byte[] E_mtime =new byte[8];
		/* size of the file */
		byte[] E_filesize =new byte[8];
		/* name size */
		byte[] E_namesize =new byte[8];
		/* file name */
		byte[] E_name;

		static final int skipCpio1=8;
		static final int skipCpio2=24;
		static final int skipCpio3=32;
		static final int skipCpio4=8;
	}
