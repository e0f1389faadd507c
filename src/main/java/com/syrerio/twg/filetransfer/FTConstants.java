package com.syrerio.twg.filetransfer;

/**
 * The constants of the file transfer service "FileBase" (FTBase). FTBase and its commands write
 * their codes as literals, so no member is named here.
 */
public interface FTConstants
{
}
