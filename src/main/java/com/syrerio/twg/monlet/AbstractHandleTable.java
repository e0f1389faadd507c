package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.NoSuchKeyException;
import com.syrerio.twg.libs.ProgramErrorException;
import com.syrerio.twg.libs.ProgramLimitException;
import com.syrerio.twg.libs.RcHashtable;
import com.syrerio.twg.libs.adapter.EnumerationAdapter;
import com.syrerio.twg.libs.container.RefreshingValue;

import java.util.Enumeration;

/**
   This class maintains an association between a string representing the
   handle and the resulting object, be it string, number, last or accumulated
   result or a reference to an open channel. 

   Each handle in the table has a reference counter so that it is deleted only when
   the count is zero. It is possible to set the value of the object retrieved or to
   remove the reference, all returns give back a result code.
 */
public abstract class AbstractHandleTable
implements CommonConstants
{
	/**
	 * Keeps a reference count per handle alongside the stored value.
	 */
	private RcHashtable iRct;	//internal Reference Counting Hash Table
	
	/**
	   Sole constructor.
	 */
	public AbstractHandleTable()
	{
		iRct = new RcHashtable();
	} //constructor
	/** Puts the value in the table.
		This is used to set the value of a variable in the case of a simple string or to
		initialize the reference to an open channel in the case of a monlet string.
		@param handle String representing a handle in the Handle Table.
		@param data Value to be stored for that handle.
		@param isNumber Describes whether the variable is numeric.
	*/
	public abstract void forwardSet(String handle, Object data, boolean isNumber);	
	/** Removes the reference stored under the handle.
		If the reference count has dropped to 0 this is called so that the formula table can be
		updated.
		@param anHandle String representing a handle in the Handle Table.
		@param anElement An Object, either Formula or Channel (monlet String).
	*/
	public abstract void forwardRemove(String anHandle, Object anElement);
	
	/**
		This is called to establish a channel to the monitor (elwd) for
		monlet data or other services.
		@return true on connect attempt success 
	*/
	public abstract boolean connect();
	/**
	  Verifies that the handle meets the necessary criteria for further use.
	  @param handle the string repesenting this Handle.
	  @return true for a valid handle.
	*/
	public abstract boolean tryHandle(String handle);
	
	/**
		For monlet strings this returns the path portion or false if not present.
		This is precautionary to avoid trouble later.
		@param handle the handle string to parse.
		@return true for NRC use and other cases where a path is not needed.
	*/
	public abstract boolean tryPath(String handle);
	
	/**
		This optionally returns the element type.
		@param handle String representing a handle in the Handle Table.
	*/
	public abstract  Object getType(String handle);
	
	/**
	  This retrieves an object by referencing the handle.
	  The result code is 0 when retrieved, 3 when only referenced and 4 when not found.
	 */
	public Result get(String handle)
	{
		RasAdapter ra = RasAdapter.entryH(this, "get", "retrieve an object by specifying a handle");
		Object obj = iRct.get(handle);
		int rc = 0;
		// A null value with the key present means referenced but not yet set (3). No key at all
		// gives 4.
		if (obj == null)
		{
			rc = (iRct.containsKey(handle) ? 3 : 4);
		}
		if (ra.isHigh())
		{
			ra.debugH("rc=" + rc + " obj=" + obj);
		}
		ra.exitH();
		return (new Result(obj, rc));
	}
    
	/**
	 * Gets the objects associated with the specified handles and returns an
	 * array of results.
	 * 
	 * @param handle the handles for getting objects.
	 * @return an array of results, in order of the handles arrayed.
	 */
	public Result[] get(String[] handle)
	{
		// Results keep the order of the handles. An empty array gives an empty result.
		Result[] result = new Result[handle.length];
		int i;
		for (i = 0; i < handle.length; i++)
		{
			result[i] = get(handle[i]);
		}
		return (result);
	} //get
	
	 /**
	   Returns true when the handle is the key for a reference.
	 */
	public boolean containsHandle(String handle)
	{
		return (iRct.containsKey(handle));
	} //containsHandle

	/**
	   A result consists of the Value and a result code.
	 */
	public class Result
	{
		private Object iObject;
		private int iRc;
		
		Result(Object obj, int rc)
		{
			iObject = obj;
			iRc = rc;
		} //Result
		
		public Object getValue() { return (iObject); }
		
		public int getRc() { return (iRc); }
	} //class Result
	
	/**
		Returns the reference count for a handle.
	*/
	public long getCount(String handle)
	{
		return(iRct.getCount(handle));
	}
	/**
	  This adds a reference to a handle to the Handle Table.
	*/
	public int add(String handle) { return(add(handle, false)); }
	
	public int add(String handle, boolean addType)
	{
		
		  int rc;
		  RasAdapter ra = RasAdapter.entry(this, "add", "add the handle: " + handle + " to the table");
		  
		  // Checks run in order: connect, handle, path. The first failure gives 7, 5 or 6 and adds
		  // no reference. Success adds one reference. ProgramLimitException gives 1 and
		  // NoSuchKeyException gives 4.
		  if (!connect()) { rc = 7; }
		  else
		  {
			  ra.debug("connected");
			  if (!tryHandle(handle)) { rc = 5; }
			  else
			  {
				  ra.debug("handle ok");
				  if (!tryPath(handle)) { rc = 6; }
				  else
				  {
					  ra.debug("path ok");
					  rc = 0;
					  try
					  {	
						  iRct.rcPut(handle);
						  if (addType)
						  {	
							  // With addType, the value stored under the handle becomes the type
							  // from getType.
							  iRct.rcPut(handle, getType(handle));
						  }
					  }	
					  catch (ProgramLimitException e) { rc = 1; }
					  catch (NoSuchKeyException e) { rc = 4; }
				  }
			  }
		  }
		  ra.debug("Return code: " + rc);
		  if (ra.isReg())
		  {
			  ra.debug("result after " + handle + " =" 
				  + ((null == iRct.getRco(handle)) ? "null" : iRct.getRco(handle) + ""));
		  }
		  ra.exit();
		  
		  return (rc);
	}
	/**
	   This deletes references with a handle to the Handle Table.
	   The return codes are returned in the array of int.
	 */
	public int[] delete(String[] handles)
	{
		// Each handle is deleted on its own. Codes keep the order of the handles.
		int[] rc = new int[handles.length];
		for (int i = 0; i < handles.length; i++)
		{
			rc[i] = delete(handles[i]);
		}
		return (rc);
	} //delete

	/**
	   This deletes a reference with a handle to the Handle Table.
	 */
	public int delete(String handle)
	{
		RasAdapter ra = RasAdapter.entry(this, "delete", "remove a reference to an object by specifying a handle");
		// Drops one reference. forwardRemove runs with the removed element once no value is left
		// under the handle.
		Object anElement = iRct.rcRemove(handle);
		if (null == iRct.get(handle))
		{
			forwardRemove(handle, anElement);
		}
		if (ra.isReg())
		{
			ra.debug("remains for " + handle + " ="
				+ ((null == iRct.getRco(handle)) ? "null" : iRct.getRco(handle) + ""));
		}
		ra.exit();		
		// Always 0, whatever was removed.
		return(0);
	} //delete
	
	/**
	   This removes an object from the Handle Table by specifying a handle.
	   Where a reference exists for the same handle these are also removed.
	 */
	public int remove(String handle)
	{
		RasAdapter ra = RasAdapter.entry(this, "remove", "remove an object by specifying a handle");
		// Removes the entry whatever its reference count. forwardRemove is always called, even
		// when nothing was stored.
		forwardRemove(handle, iRct.remove(handle));
		if (ra.isReg())
		{
			ra.debug("remains for " + handle + " ="
				+ ((null == iRct.getRco(handle)) ? "null" : iRct.getRco(handle) + ""));
		}
		ra.exit();		
		return(0);
	} // remove
	
	/**
	   This stores a data element associated with a handle.
	   The type is established from the handle.
	 */
	public void set(String handle, Object data)
			throws NoSuchKeyException
	{
		// The type decides how forwardSet treats the data.
		boolean isNum = isNumber(handle);
		set(handle, data, isNum);
	} // set
	
	/**
	   This stores a data element associated with a handle.
	 */
	public void set(String handle, Object data, boolean isNumber) 
	      throws NoSuchKeyException
	{
		RasAdapter ra = RasAdapter.entryH(this, "set", "store a data element associated with a handle");
		Object anElement = iRct.get(handle);
		// A RefreshingValue is never overwritten here. forwardSet runs only when a value was
		// stored.
		if (!(anElement instanceof RefreshingValue))
		{
			iRct.rcPut(handle, data);
			forwardSet(handle, data, isNumber);
		}
		if (ra.isHigh())
		{
			ra.debugH("current handle table " + iRct);
		}
		ra.exitH();
	} //set
	
	/**
	   This tests the type of the value associated with a handle.
	   @return true when the handle describes a number
	 */
	private boolean isNumber(String handle)
	{
			try
			{
				// Looks up the type entry derived from this handle. A handle that cannot be
				// converted counts as not numeric.
				handle = Handle.setType(handle, 23);
			}
			catch (ProgramErrorException e)
			{
				RasAdapter.errorAlone(this, "isNumber", "Invalid handle" + handle, e);
				return (false);
			}
			StatType statType = (StatType)get(handle).getValue();
			return (statType.isNumber());
	} //isNumber
    
    
	/**
	   For an enumeration of handles strings.
	 */
	public synchronized Enumeration keys()
	{
		// The adapter wraps the table's own key and element enumerations.
		return (new EnumerationAdapter(iRct.keys()));
	} //keys

	/**
	   For an enumeration of element objects.
	 */
	public synchronized Enumeration elements()
	{
		return (new EnumerationAdapter(iRct.elements()));
	}

	/**
	   Make a string representation of the AbstractHandleTable object
	 */
	public String toString()
	{
		return (GpUtil.forToString(this, iRct.toString()));
	}
}
