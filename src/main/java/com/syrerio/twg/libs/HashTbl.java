package com.syrerio.twg.libs;

/** A java.util.Hashtable. */
public class HashTbl extends java.util.Hashtable
{
}
