package com.syrerio.twg.libs;

import java.util.ArrayList;
import java.util.Collections;

/** A set of strings, kept in ascending order. */
public class StringValueSet
{
  private final ArrayList values = new ArrayList();

  public synchronized void InsertValue(String s)
  {
    int i = Collections.binarySearch(values, s);
    if (i < 0)
      values.add(-i - 1, s);
  }

  public synchronized int Length()
  {
    return values.size();
  }

  public synchronized String GetValue(int i)
  {
    if (i < 0 || i >= values.size())
      throw new ArrayIndexOutOfBoundsException(i);
    return (String) values.get(i);
  }

  /** The index of s, or -1. */
  public synchronized int Find(String s)
  {
    int i = Collections.binarySearch(values, s);
    return (i < 0) ? -1 : i;
  }

  public synchronized String toString()
  {
    return values.toString();
  }
}
