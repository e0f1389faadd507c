package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.container.Hashtable;

import java.util.Enumeration;

/**
   AnyKeyTable enables you to search a hashtable using a long key.  It's searches are limited as it will only search the 
   key but you can call it with a long, a primitive type.
*/
public class AnyKeyTable extends Hashtable {
  
	// Basically adding a few methods for doing stuff with a long key
  public synchronized boolean containsKey( final long key ) {
    // Each call wraps the long in a Long so it matches keys stored as Long objects.
    return super.containsKey( new Long( key ) );
  }
  
  public synchronized Object get( final long key ) {
    return super.get( new Long( key ) );
  }
  
  public synchronized Object put( final long key, final Object anElement ) {
    return super.put( new Long( key ), anElement );
  }
  
  public synchronized Object remove( final long key ) {
    return super.remove( new Long( key ) );
  }
  
  // Returns the key of the given element, or null if it is not in the table
	public synchronized Object find( final Object element )	{
		Object aKey;
		for ( Enumeration keyEnum = keys(); keyEnum.hasMoreElements(); ) {
			aKey = keyEnum.nextElement();
			// A null value stored in the table would throw here.
			if ( get( aKey ).equals( element ) ) {
				return aKey;
			}
		}
		return null;      
  }
}
