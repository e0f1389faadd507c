/*
 * Maps a transfer name to a TransferInfo. Every lookup or delete succeeds only for the requester
 * recorded when the entry was built. Other requesters get null, false or nothing.
 */
package com.syrerio.twg.filetransfer.agent;

import java.util.Hashtable;

class TransferInfoPool
{
	Hashtable infos;

	public TransferInfoPool()
	{
		infos = new Hashtable();
	}

	public boolean buildInfoFor(String name, String requester,
							 long fileOffset, long fileSize, int returnCode)
	{
		boolean rc = false;
		TransferInfo ti = (TransferInfo) infos.get(name);

		if(ti == null)
		{
			ti = new TransferInfo(name, requester, fileOffset, fileSize, returnCode);
			infos.put(name, ti);
			rc = true;
		}
		//allow update if already exists
		else
		{
			// An existing entry keeps its stored values; the owner just gets true.
			if(ti.infoHolder.equals(requester))
				rc = true;
		}
		return rc;
	}

	public TransferInfo getInfoFor(String name, String requester)
	{
		TransferInfo temp = (TransferInfo) infos.get(name);
		if(temp != null)
		{
			if(temp.infoHolder.equals(requester))
				return temp;
		}
		return null;
	}

	public void deleteInfoFor(String path, String requester)
	{
		TransferInfo temp = (TransferInfo) infos.get(path);
		if(temp != null)
		{
			if(temp.infoHolder.equals(requester))
				infos.remove(temp.name);
		}
	}
} //TransferInfoPool
