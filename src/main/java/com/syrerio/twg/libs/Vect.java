package com.syrerio.twg.libs;

/** A java.util.Vector. */
public class Vect extends java.util.Vector
{
  public Vect()
  {
  }

  public Vect(int capacity)
  {
    super(capacity);
  }
}
