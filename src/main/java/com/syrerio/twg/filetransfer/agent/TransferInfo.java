/*
 * Holds one transfer's offset, size, return code and cancel flag, tagged with the requester that
 * owns it.
 */
package com.syrerio.twg.filetransfer.agent;

class TransferInfo
{
	long fileOffset;
	long fileSize;
	long returnCode;
	String name;
	String infoHolder;

	boolean cancelFlag;

	TransferInfo(String name, String requester, long fileOffset,
				 long fileSize, long returnCode)
	{
		this.name = name;
		this.infoHolder = requester;
		this.fileOffset = fileOffset;
		this.fileSize = fileSize;
		this.returnCode = returnCode;
		this.cancelFlag = false;
	}
}
