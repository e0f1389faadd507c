/*
 * Contract for attribute providers whose values form a table. Each value is addressed by an
 * attribute name plus a String row name, rows are listed by rowNames, and openAttribute, getData
 * and closeAttribute each take both. Row problems are reported by MonletTableInvalidRowException,
 * a subclass of MonletProviderException.
 */
package com.syrerio.twg.monlet;

import java.util.Enumeration;

public interface MonletTableProvider extends MonletAttributeProvider
{
    public Enumeration rowNames() throws MonletProviderException;

    public boolean rowNamesAreTranslated();

    public Object getData(String aName, String aRow) throws MonletProviderInvalidAttributeException,
                                                            MonletProviderException,
                                                            MonletTableInvalidRowException;

    public void openAttribute(String aName, String aRow) throws MonletProviderInvalidAttributeException,
                                                                MonletProviderException,
                                                                MonletTableInvalidRowException;

    public void closeAttribute(String aName, String aRow)
                  throws MonletProviderInvalidAttributeException,
                         MonletProviderException,
                         MonletTableInvalidRowException;
}
