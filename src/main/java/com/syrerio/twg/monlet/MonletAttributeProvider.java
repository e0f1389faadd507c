/*
 * Looks up attribute definitions by name or enumerates them, with init and term that can throw
 * provider exceptions.
 */
package com.syrerio.twg.monlet;

import java.util.Enumeration;

public interface MonletAttributeProvider extends MonletProvider {
    
   void init () throws MonletProviderException;
    
   void term () throws MonletProviderException;
    
   MonletAttributeDef getAttributeDef (String name) throws MonletProviderInvalidAttributeException;
   
   Enumeration attributeDefs ();

}
