package com.syrerio.twg.monlet;

import com.syrerio.twg.log.TWGRas;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class that represents a Monlet Server Extension that provides tabular data,
 * but not exactly through the MonletTableProvider interface.
 * <p>The two interfaces differ in how the row names/identifiers are passed to
 * the data retrieval methods (the <code>getData()</code> and 
 * <code>openAttribute()</code> and <code>closeAttribute()</code> methods).  
 * In <code>TabularDataProbe2</code> the row name argument is a Vector of 
 * Strings, where in <code>TabularDataProbe</code> the row name argument
 * is a Java Object - the type of Object depends upon the implementation of the
 * subclass. 
 **/


public abstract class TabularDataProbe2  extends DataProbe  
    implements MonletTableProvider2 {

    /**
     * Set to true if the MonletTableProvider.getData method should call the
     * row index based attribute handler methods.
     */
    boolean row_id_by_index;


    /**
     * <code>rowNames</code> method returns an Enumeration of table rows 
     * represented as Vectors of Strings. 
     **/
    abstract public Enumeration rowNames()
    throws MonletProviderException;

    /**
     * If the row name component of a row is already translated to the current 
     * locale. Table row names are not translated.
     * @see com.syrerio.twg.monlet.MonletTableProvider2#rowNamesAreTranslated()
     */
    public boolean rowNamesAreTranslated() {
        // Always false, so callers must translate row names themselves.
        return false;
    }

    /**
     * Intercept an attribute value request for a table attribute and delegate to
     * the appropriate DataProbe attribute handler method.
     */
    public Object getData(String tname, Vector rval) 
        throws MonletProviderInvalidAttributeException,
               MonletProviderException, 
               MonletTableInvalidRowException 
    {

        /* 
            I am the server for this attribute - find method for rendering 
            attribute value for a row: 
         */
        DataProbeAttribute a = (DataProbeAttribute)getAttributeDef(tname);
        // Only an unregistered name falls back to "dynamicInstanceDataFor"; a definition that
        // exists but has no handler method is rejected just below.
        Method meth = a.getMethod();

        if (meth == null)
        {
            throw new MonletProviderInvalidAttributeException(
                "Invalid tabular attribute name: "+tname);
        }
        // Refresh before invoking so the handler reads current table data for this row.
        refreshIfNeeded();

        /* create parameters array for method call
         * 
         * The first element is the row identifer, which may or may not be the
         * row name.  
         */
        Object[] args = new Object[meth.getParameterTypes().length];
        // The argument array is sized from the handler's own signature, so a handler taking no
        // parameters would fail here; every row handler must take the row identifier first.
        args[0] = getArgForRowName(rval);

        /* method may have a second parameter which is the attribute name if 
         * it is handling multiple tabular attributes 
         */
        if (args.length > 1) 
        {
            // A two-parameter handler serves several attributes and is told which one through the
            // name.
            args[1] = tname;
        }
        try  { 
            TWGRas.debug(512L, 
              "TabularDataProbe.getData row="+args[0]+" attribute="+
              tname+" method="+meth);
            // Handler failures surface as an invalid-attribute error carrying the target
            // exception's text, not as the original exception type.
            return meth.invoke(this, args);
        } 
        catch(InvocationTargetException e) {
            throw new MonletProviderInvalidAttributeException(
                e.getTargetException().toString());
        } 
        catch(IllegalAccessException e) {
            throw new MonletProviderInvalidAttributeException(e.toString());
        }	
    }

    /**
     * Get the DataProbeAttribute for the requested attribute.
     * 
     * If there is no defined handler for the attribute the default 
     * "dynamicInstanceDataFor" handler is used.
     * 
     * @return the DataProbeAttribute for the requested attribute.
     */
    public MonletAttributeDef getAttributeDef(String name)
    throws MonletProviderInvalidAttributeException {

        // An unknown name maps to the generic "dynamicInstanceDataFor" definition if one is
        // registered; only when both lookups miss is the name rejected.
        MonletAttributeDef attrib = 
            (MonletAttributeDef)attribDefs.get(name);
        if(attrib == null) {
            attrib = 
                (MonletAttributeDef)attribDefs.get("dynamicInstanceDataFor");
            if (attrib == null) {
                throw new MonletProviderInvalidAttributeException(
                    "TabularDataProbe.getAttributeDef() - Invalid attribute "+
                    "name: "+name);
            }
        }
        return attrib;
    }

    /**
     * Map the row name specified by the Monlet agent into an object that is a
     * valid argument to one of the row identifier DataProbe methods.
     *
     * This mapping is necessary for any row name/ref that has Vector type 
     * instead of being simply a String
     *
     * TabularDataProbe2 does not need to implement this, because the row name
     * supplied by the Monlet agent will be coming in as a Vector.  So the
     * default implementation of this method is an identity method.
     *
     * @param rname the row name as specified by the monlet agent.
     */
    protected Object getArgForRowName(Vector rname)
    throws MonletProviderException {
        // The Vector is passed through unchanged, so handler methods receive the same Vector the
        // agent sent.
        return rname;
    }

    public void openAttribute(java.lang.String name, Vector row)				
        throws MonletProviderInvalidAttributeException, 
               MonletProviderException, 
               MonletTableInvalidRowException    	
    {
    }

    public void closeAttribute(java.lang.String name, Vector row)				
        throws MonletProviderInvalidAttributeException, 
               MonletProviderException, 
               MonletTableInvalidRowException    	
    {
    }


}
