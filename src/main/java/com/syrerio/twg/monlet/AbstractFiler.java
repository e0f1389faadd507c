package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.file.Files;
import com.syrerio.twg.libs.file.NotRecognizedException;
import com.syrerio.twg.libs.file.TWGIndexedFile;

import java.io.IOException;
import java.util.Enumeration;

/**
  This class manages the writing and reading of serialized objects, and the background storage
  and retrieval of string tables implemented using AnyKeyTable.
*/

public abstract class AbstractFiler
{
	/** Index table */
	protected AnyKeyTable iIndexTable = new AnyKeyTable();
    /** Indexed file */
	protected TWGIndexedFile iFile;
	/** File name */
	private String iFileName;
	/** Indexed file key counter */
	private long iIndex;
	/** Describes the type of objects in the index and element tables */
	protected boolean iKeyAddressable = true;
	
    
	/** Default constructor.  */
	protected AbstractFiler()
	{
	} //AbstractFiler
	
	/**
	   Constructor for AbstractFiler.
	   @param aFileName the name of the file to use
	*/
	public AbstractFiler(String aFileName)
	{
		iFileName = aFileName;
		getFile(); // initializes iFile
		// An empty file is closed at once and iFile becomes null. A later restore then finds
		// nothing and only resets the table and key counter.
		if (iFile != null && iFile.isEmpty())
		{
			close();
		}
	}
	
	/**
	   Creates the indexed file required to store the tables on persistent media.
	   When the file name exists then the file is opened.
	*/
	protected void getFile() { getFile(true); }
	
	private void getFile(boolean firstPass)
	{
		RasAdapter ra = RasAdapter.entry(this, "getFile", "open / create file:" + iFileName);
		// Does nothing when a file is already open.
		if (iFile == null)
		{
			boolean status;
			try
			{
				iFile = new TWGIndexedFile(iFileName, true);
			}
			catch (IOException e)
			{
				ra.error("IndexedFile exception ", e);
			}	
			catch (NotRecognizedException e)
			{
				// An unrecognized file is deleted and opened once more as a new file. firstPass
				// stops a second delete and retry.
				status = Files.delete(iFileName);
				ra.error("IndexedFile not recognized exception for file: " 
					+ iFileName + " with delete status: " + status);
				if (firstPass)
				{
					getFile(false); //Recursive retry
				}
			}	
		}
		ra.exit();
	} //getFile
	
	/**
	 * Returns an index key
	 * Currently used for names and indirection indices
	 * @return key value
	 */
	protected long getNextKey()
	{
		// Returns the current key and then advances. After restore, keys start at 1.
		return(iIndex++);
	} //getNextKey
	
	/**
	   Recreate the objects from the objects retrieved from
	   persistent storage.
	 */
	public synchronized void restore()
	{
		RasAdapter ra = RasAdapter.entry(this, "restore", "recreate objects from file");
		iIndexTable.clear();	//Initializes iIndexTable
		iIndex = 1;
		if (iFile != null)
		{
			if (ra.isReg())
			{
				ra.debug("file found: \n" + iFile);
			}
			Enumeration kEnum = iFile.keys();
			try
			{
				Object anEntry;
				while (kEnum.hasMoreElements())
				{
					Long aKey = (Long)kEnum.nextElement();
					long key = aKey.longValue();
					anEntry = restore(iFile.readBytes(key));
					if (ra.isHigh())
					{
						ra.debugH("\nindex: " + key + " element: " + anEntry);
					}
					if (anEntry != null)
					{
						put(aKey, anEntry);
						// Keeps the next key above every restored one: keys 1, 5 and 3 leave
						// iIndex at 6. Entries that restore to null are skipped and do not count.
						iIndex = Math.max(key + 1, iIndex); 
						restore(anEntry);
					}
				}
			}
			catch (IOException e)
			{
				ra.error("retrieve objects from persistent storage for: " + iFileName, e);
			}
		}
		ra.exit();
	} //restore
	
	/**
	  Put the object in the element or index table.
	*/
	protected void put(Object aKey, Object anElement)
	{
		// Maps key to element. When iKeyAddressable is false the map runs the other way, from
		// element back to key.
		if (iKeyAddressable)
		{
			iIndexTable.put(aKey, anElement);
		}
		else
		{
			iIndexTable.put(anElement, aKey);
		}
	}
	
	protected abstract byte[] serialize(Object anObject);
	
	protected abstract Object restore(byte[] aBytes);

	protected abstract void restore(Object anEntry);

	/**
	   Close the persistent storage.
	 */
	public void close()
	{
		RasAdapter ra = RasAdapter.entry(this, "close", "close the file: " + iFileName);
		if (iFile == null)
		{
			return;
		}	
		try
		{
			iFile.close();
			// Cleared only when close succeeds. After a failed close, iFile stays set.
			iFile = null;
		} 
		catch (IOException e)
		{
			ra.error("IndexedFile exception", e);
		}	
		ra.exit();
	} //close
	
	/**
	  Make a string representation of the AbstractFiler object
	*/
	public String toString()
	{
		return (GpUtil.forToString(this, " File: " + iFileName + " Index table: " + iIndexTable));
	}
}
