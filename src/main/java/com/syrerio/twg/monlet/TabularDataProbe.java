package com.syrerio.twg.monlet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

/**
 * Data probe providing attribute values for named table rows.
 */
public abstract class TabularDataProbe extends DataProbe implements MonletTableProvider
{
    boolean row_id_by_index = false;   
    
    /**Return an enumeration of row name strings. Throw
     * MonletProviderException on error                  
     */
    public abstract Enumeration rowNames() throws MonletProviderException;                 

    /**Whether the row names are already translated.
     */
    public  boolean rowNamesAreTranslated()
    {
         return false; // names are not translated by default
    }

    /**Default getData() implementation for tabular probes.  Use default
     * subjects and attributes, unless overridden by subclass.      
     */
    public Object getData(String attributeName, String rowName)
         throws MonletProviderInvalidAttributeException, MonletProviderException,
                MonletTableInvalidRowException
    {
        // An unknown attribute, or one defined without a method, is rejected before any refresh or
        // invocation takes place.
        DataProbeAttribute attrDef = (DataProbeAttribute)attribDefs.get(attributeName);
        Method attrMethod = (attrDef == null) ? null : attrDef.method;
        if (attrMethod == null)
             throw new MonletProviderInvalidAttributeException("Invalid tabular attribute name: " + attributeName );            
        // Data is refreshed before each read so that the invoked method sees current values.
        refreshIfNeeded();
        Object[] args = new Object[1];
        // Each attribute method takes one argument, the object for the row; by default that is the
        // row name itself.
        args[0] = getArgForRowName(rowName);
        try
        {                // invoke the method
             // Exceptions thrown inside the attribute method arrive wrapped, and they are rethrown
             // as an invalid-attribute error that carries the cause's text.
             return attrMethod.invoke(this, args);
        }                // if the invoked method threw an exception
        catch (InvocationTargetException me)
             {throw new  MonletProviderInvalidAttributeException(me.getTargetException().toString());}
        // for all other errors
        catch (IllegalAccessException ie)
        {
             throw new  MonletProviderInvalidAttributeException(ie.toString());
        }
    }

    /** In most cases, the row name is the object of the method invoke */
    protected Object getArgForRowName(String rowName) throws MonletProviderException
    {
        
        return rowName;        
    }         
                
    /**Default definitions for attribute open and close.
     * Subclasses may override these to modify subscription processing.      
     */
    public void openAttribute(String attributeName, String rowName)
        throws MonletProviderInvalidAttributeException,MonletProviderException,
               MonletTableInvalidRowException
    {}

    public void closeAttribute(String attributeName, String rowName)
         throws MonletProviderInvalidAttributeException, MonletProviderException,
                MonletTableInvalidRowException 
    {}
    
}
