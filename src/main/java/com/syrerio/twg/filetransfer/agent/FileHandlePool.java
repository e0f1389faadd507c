/*
 * Keeps at most one open RandomAccessFile per path, owned by the requester that first opened it,
 * and opened in "r" or "rw" mode as fixed at construction. getHandleFor opens the file or hands
 * back the owner's existing handle and resets its age. closeHandleFor closes and drops it for the
 * owner only. Each timeOut call ages every handle and closes the ones left idle too long.
 */
package com.syrerio.twg.filetransfer.agent;

import com.syrerio.twg.log.TWGRas;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

class FileHandlePool
{
	Hashtable theHandles;
	boolean readOnlyMode;

	public static final int READ_FILE = 0;
	public static final int WRITE_FILE = 1;

	/**
	 * Number of timeOut ticks a handle may stay unused: age goes 1, 2, 3, 4 over four calls, and
	 * since 4 > 3 the fourth call closes it.
	 */
	private static final int FILE_HANDLE_RETENTION_TIME = 3;

	public FileHandlePool(boolean readOnlyMode)
	{
		this.readOnlyMode = readOnlyMode;
		theHandles = new Hashtable();
	}

	public RandomAccessFile getHandleFor(String path, String requester)
	{
		FileHandleInfo fhi;

		fhi = (FileHandleInfo) theHandles.get(path);
		if(fhi == null)
		{
			try
			{
				// An open failure is printed and yields null, the same result a caller gets when
				// another requester owns the path.
				RandomAccessFile fhandle = new RandomAccessFile(path, readOnlyMode ? "r" : "rw");
				fhi = new FileHandleInfo(path, requester, fhandle);
				theHandles.put(path, fhi);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		else
		{
			// the handle belongs to another requester
			if(!fhi.handleHolder.equals(requester))
				return null;
		}
		// Resetting the age on every successful lookup keeps busy handles from being closed by
		// timeOut.
		fhi.age = 0;
		return fhi.fhandle;
	}

	public void closeHandleFor(String path, String requester)
	{
		FileHandleInfo temp = (FileHandleInfo) theHandles.get(path);
		if(temp != null)
		{
			if(temp.handleHolder.equals(requester))
			{
				try
				{
					temp.fhandle.close();
				}
				catch (IOException e)
				{
					TWGRas.debug(256, "Exception closing file... " + e);
				}
				theHandles.remove(temp.name);
			}
		}
	}

	public void timeOut()
	{
		Enumeration e = theHandles.elements();
		while(e.hasMoreElements())
		{
			FileHandleInfo temp = (FileHandleInfo) e.nextElement();
			temp.age++;
			if(temp.age > FILE_HANDLE_RETENTION_TIME) // each call ages every handle by one tick
			{
				try
				{
					temp.fhandle.close();
				}
				catch (IOException ex)
				{
					TWGRas.error(256, "Exception closing file... " + ex);
				}

				theHandles.remove(temp.name);
			}
		} //while more
	}



	class FileHandleInfo
	{
		String name;
		String handleHolder;
		RandomAccessFile fhandle;
		int age;

		public FileHandleInfo(String name, String handleHolder, RandomAccessFile fhandle)
		{
			this.name = name;
			this.fhandle = fhandle;
			this.handleHolder = handleHolder;
			this.age = 0;
		}
	} //FileHandleInfo

} //FileHandlePool
