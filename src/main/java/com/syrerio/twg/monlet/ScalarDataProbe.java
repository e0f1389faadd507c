/*
 * Serves scalar attributes by reflection. getData looks the attribute up in attribDefs, refreshes
 * the probe if needed, and invokes the mapped no-argument method on this object. openAttribute and
 * closeAttribute keep a use count, so term runs when the last open attribute closes. init and term
 * are empty here and can be overridden.
 */
package com.syrerio.twg.monlet;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class ScalarDataProbe extends DataProbe implements MonletScalarProvider
{
    public void term()
        throws MonletProviderException
    {
    }

    public void init()
        throws MonletProviderException
    {
    }

    /**
     * Counts the open attributes; closeAttribute never lowers it below zero.
     */
    private int useCount;

    public Object getData(String attribute)
        throws MonletProviderInvalidAttributeException, MonletProviderException
    {
        // An unknown attribute makes get return null, which is reported as an invalid attribute.
        DataProbeAttribute attribDef = (DataProbeAttribute)attribDefs.get(attribute);
        Method method = attribDef == null ? null : attribDef.getMethod();
        if(method == null)
            throw new MonletProviderInvalidAttributeException("Invalid scalar attribute name: " + attribute);
        // The refresh runs before the invocation, so the getter reads current data.
        refreshIfNeeded();
        try
        {
            return method.invoke(this, ((Object []) (null)));
        }
        catch(InvocationTargetException e)
        {
                // An exception thrown by the getter surfaces as an invalid attribute, with the
                // wrapper's text as its message.
                throw new MonletProviderInvalidAttributeException(e.toString());
        }
        catch(IllegalAccessException e)
        {
            throw new MonletProviderInvalidAttributeException(e.toString());
        }
    }

    public void openAttribute(String name)
        throws MonletProviderInvalidAttributeException, MonletProviderException
    {
        useCount++;
        if(useCount > 0)
            init();
    }

    public void closeAttribute(String name)
        throws MonletProviderInvalidAttributeException, MonletProviderException
    {
        // A close with nothing open is ignored, so the count cannot go negative.
        if(useCount > 0)
        {
            useCount--;
            if(useCount < 1)
                term();
        }
    }

    public ScalarDataProbe()
    {
    }
}
