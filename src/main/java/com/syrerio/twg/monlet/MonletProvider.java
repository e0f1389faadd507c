package com.syrerio.twg.monlet;

/**
 * Interface implemented by data provider beans.
 */
public interface MonletProvider
{
}
