/*
 * Contract for attribute providers that serve single values by attribute name, with separate open
 * and close calls for each named attribute.
 */
package com.syrerio.twg.monlet;

public interface MonletScalarProvider extends MonletAttributeProvider
{
    /**
     * A bad name is reported by the invalid-attribute subclass; other provider failures use
     * MonletProviderException itself.
     */
    public Object getData(String aName) throws MonletProviderInvalidAttributeException,
                                               MonletProviderException;
    public void openAttribute(String aName) throws MonletProviderInvalidAttributeException,
                                                   MonletProviderException;
    public void closeAttribute(String aName)
                  throws MonletProviderInvalidAttributeException,
                         MonletProviderException;
}
