package com.syrerio.twg.libs;

/** A java.io.ByteArrayOutputStream (write(int) writes one byte). */
public class ByteArrayOutputStr extends java.io.ByteArrayOutputStream
{
}
