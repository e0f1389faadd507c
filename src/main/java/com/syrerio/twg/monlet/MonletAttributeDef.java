/*
 * Describes one attribute by its name and the Java class of its value.
 */
package com.syrerio.twg.monlet;

public interface MonletAttributeDef {
    
    public String getName();
    
    public Class getReturnType();
    
}
