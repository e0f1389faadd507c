/*
 * Contract for providers that expose a tree whose nodes are addressed by Vector paths, answering
 * child existence, child paths and child attributes.
 */
package com.syrerio.twg.monlet;

import java.util.Enumeration;
import java.util.Vector;

public interface MonletNodeProvider extends MonletProvider
{
    public Enumeration getChildAttributes(Vector pPath) throws MonletProviderException;
    public Vector getChildPaths(Vector pPath) throws MonletProviderException;
    public boolean hasChildNodes(Vector pPath) throws MonletProviderException;
}
