package com.syrerio.twg.libs;

/** A set of long values, kept in ascending order. */
public class LongValueSet
{
  private long[] values = new long[8];
  private int count;

  public synchronized void InsertValue(long v)
  {
    int i = java.util.Arrays.binarySearch(values, 0, count, v);
    if (i >= 0)
      return;
    i = -i - 1;
    if (count == values.length)
      values = java.util.Arrays.copyOf(values, count * 2);
    System.arraycopy(values, i, values, i + 1, count - i);
    values[i] = v;
    count++;
  }

  /** Inserts v[off..off+n). */
  public synchronized void InsertArray(long[] v, int off, int n)
  {
    for (int i = off; i < off + n; i++)
      InsertValue(v[i]);
  }

  public synchronized boolean containsValue(long v)
  {
    return java.util.Arrays.binarySearch(values, 0, count, v) >= 0;
  }

  public synchronized int Length()
  {
    return count;
  }

  public synchronized long GetValue(int i)
  {
    if (i < 0 || i >= count)
      throw new ArrayIndexOutOfBoundsException(i);
    return values[i];
  }

  /** A copy of the values, exactly as many as there are. */
  public synchronized long[] AccessValues()
  {
    return java.util.Arrays.copyOf(values, count);
  }

  /** Empties the set. */
  public synchronized void reset()
  {
    count = 0;
  }
}
