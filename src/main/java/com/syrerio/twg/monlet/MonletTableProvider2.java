/*
 * Same table contract as MonletTableProvider, except that a row is addressed by a Vector rather
 * than a single String, so implementations of one do not satisfy the other.
 */
package com.syrerio.twg.monlet;

import java.util.Enumeration;
import java.util.Vector;

public interface MonletTableProvider2 extends MonletAttributeProvider
{
    public Enumeration rowNames() throws MonletProviderException;

    public boolean rowNamesAreTranslated();

    /**
     * Because MonletTableInvalidRowException extends MonletProviderException, catching the parent
     * alone satisfies this throws list, but listing the subclass lets callers handle bad rows
     * separately.
     */
    public Object getData(String aName, Vector aRow) throws MonletProviderInvalidAttributeException,
                                                            MonletProviderException,
                                                            MonletTableInvalidRowException;

    public void openAttribute(String aName, Vector aRowPath) throws MonletProviderInvalidAttributeException,
                                                                    MonletProviderException,
                                                                    MonletTableInvalidRowException;

    public void closeAttribute(String aName, Vector aRow)
                  throws MonletProviderInvalidAttributeException,
                         MonletProviderException,
                         MonletTableInvalidRowException;
}
