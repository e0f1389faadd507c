/*
 * Adds the extension name to the constants inherited from CommonConstants.
 */
package com.syrerio.twg.monlet;

public interface MonletConstants extends CommonConstants {
    
    public static final String EXTENSION_NAME = "TWGMonlet"; 
    
}
