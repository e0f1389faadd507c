package com.syrerio.twg.libs.container;

/** A java.util.Hashtable. */
public class Hashtable extends java.util.Hashtable
{
}
