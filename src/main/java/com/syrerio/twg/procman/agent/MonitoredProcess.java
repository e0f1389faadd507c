/*
 * Represents one process as an integer-keyed attribute table, mirroring attributes 1 or 18 into
 * pid and attribute 2 into command as they are set. Callers use tag and untag as a mark flag, and
 * use mtime with updated to tell whether the item was stamped after a given time. update replaces
 * this table with a copy built by clone, which replays every attribute through setAttr.
 */
package com.syrerio.twg.procman.agent;

import com.syrerio.twg.libs.IntKeyTable;
import com.syrerio.twg.log.TWGRas;

   /**
    * The MonitoredProcess class is a generic container for any process. Each instance of this
    * class will represent a process in the system.
    */
public class MonitoredProcess implements ProcessListItem, ProcMonItem
{
    public boolean _tag;
    public long mtime;
    
    long pid;
    Object identifier;
    String command;
    IntKeyTable attributes = null;

    public Object getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(Object value)
    {
        identifier = value;
    }

    public long getPid()
    {
        return pid;
    }

    public String getCommand()
    {
        return command;
    }

    /**
     * Keys 1 and 18 also set pid, either from a Long or by parsing toString; a non-numeric value
     * is only logged and leaves pid unchanged. Key 2 also sets command, and its value must be a
     * String or the cast throws ClassCastException.
     */
    public void setAttr(int id, Object value)
    {
        if (attributes == null) attributes = new IntKeyTable();
        attributes.InsertObject(id, value);
        
        if (id == 1 || id == 18)
        {
            if (value instanceof Long)
            	pid = ((Long)value).longValue();
            else
            {
            	try
            	{
            		pid = Long.parseLong(value.toString());
            	}
            	catch (NumberFormatException e)
            	{
            		TWGRas.error(32L, 
						"MonitoredProcess: cannot convert " + 
						value.toString() + " into a long");
            	}
            }
        }
        else if (id == 2)
        	command = (String)value;
    }
    
    public void setAttr(int id, long value)
    {
    	setAttr(id, new Long(value));
    }
    
    public void setAttr(int id, double value)
    {
    	setAttr(id, new Double(value));
    }

    /**
     * Key 16 always yields 0 without a lookup. Any other key needs setAttr to have run at least
     * once, because attributes is null until then.
     */
    public Object getAttr(int id)
    {
        if(id==16)
            return new Long(0);
        Object value = attributes.FindObject(id);
        if (value == null) TWGRas.error(32L, "MonitoredProcess.getAttr(): Unsupported Field ID " + id);

        return value;
    }
   
    public void tag()
    {
        _tag = true;
    }
    
    public void untag()
    {
        _tag = false;
    }
    
    public boolean tagged()
    {
        return _tag;
    }
    
    public void setMTime(long timeStamp)
    {
        mtime = timeStamp;
    }

    /**
     * True when the item was stamped after timeStamp; equal times count as not updated.
     */
    public boolean updated(long timeStamp)
    {
        if (timeStamp < mtime) return true;
        return false;
    }

    /**
     * Two processes are equal when both tables have the same size and each key maps to equal
     * values; a key missing from the other table gives a null that throws, and the exception turns
     * into false.
     */
    public boolean equals(Object obj)
    {
      if (! (obj instanceof MonitoredProcess)) return false;

      MonitoredProcess other_proc = (MonitoredProcess)obj;

        if(attributes.Count() != other_proc.attributes.Count()) return false;
        
        int[] fields = attributes.GetAllKeys();
        for  (int i=0; i < fields.length; i ++)
        	try
			{
        		if (! other_proc.attributes.FindObject(fields[i]).equals(attributes.FindObject(fields[i])) )
        			return false;
        	}
			catch (Exception e)
			{
			    return false;
			}
        
        return true;
    }
    
    public Object clone()
    {
        MonitoredProcess cloned_obj;
        
        try
        {
            // Needs an accessible no-argument constructor on the runtime class; otherwise it logs
            // and returns null.
            cloned_obj = (MonitoredProcess)this.getClass().newInstance();
        } 
        catch (Exception e)
        {
            TWGRas.error(32L, "Unable to Clone MonitoredProcess"     , e);
            return null;
        }
        
        int[] fields = attributes.GetAllKeys();
        int i = 0;

        try
		{
        	// The loop ends when fields[i] runs past the last key and throws, which the empty
        	// catch absorbs.
        	while (true)
        	{
        		cloned_obj.setAttr(fields[i], attributes.FindObject(fields[i]));
        		i++;
        	}
		}
		catch (Exception e)
		{
		}
        
        // get the runtime identifier from the source
        cloned_obj.identifier = this.identifier;
        
        return cloned_obj;
    }
    
    public void update(long mtime, ProcessListItem proc)
    {
        // Only the attribute table is taken over, so pid, command and identifier of this object
        // keep their values; proc must be a MonitoredProcess.
        attributes = ((MonitoredProcess)proc.clone()).attributes;
        this.setMTime(mtime);
    }
}
