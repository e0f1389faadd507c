package com.syrerio.twg.libs.container;

/**
 * A first-in first-out buffer of fixed capacity; pushing onto a full buffer drops the oldest.
 */
public class CircularBuffer {

  private Object[] iItems;
  private int iOldest;
  private int iSize;

  public CircularBuffer(int aCapacity) {
    iItems = new Object[Math.max(0, aCapacity)];
  }

  /**
   * Appends an element.
   * @return the element dropped to make room, or null
   */
  public synchronized Object push(Object anObj) {
    if (isNull())
      return anObj;
    Object aDropped = null;
    if (iSize == iItems.length) {
      aDropped = remove();
    }
    iItems[(iOldest + iSize) % iItems.length] = anObj;
    iSize++;
    return aDropped;
  }

  /**
   * @return the elements, oldest first
   */
  public synchronized Object[] get() {
    Object[] aResult = new Object[iSize];
    for (int i = 0; i < iSize; i++)
      aResult[i] = iItems[(iOldest + i) % iItems.length];
    return aResult;
  }

  public synchronized Object oldest() {
    return iSize == 0 ? null : iItems[iOldest];
  }

  /**
   * Removes and returns the oldest element, or null when empty.
   */
  public synchronized Object remove() {
    if (iSize == 0)
      return null;
    Object anObj = iItems[iOldest];
    iItems[iOldest] = null;
    iOldest = (iOldest + 1) % iItems.length;
    iSize--;
    return anObj;
  }

  public synchronized int size() {
    return iSize;
  }

  public int capacity() {
    return iItems.length;
  }

  public synchronized boolean isEmpty() {
    return iSize == 0;
  }

  /**
   * @return true when the buffer can hold nothing
   */
  public boolean isNull() {
    return iItems.length == 0;
  }

  public synchronized void clear() {
    while (remove() != null)
      ;
  }

  public synchronized String toString() {
    return "CircularBuffer[capacity=" + iItems.length + " size=" + iSize + "]";
  }
}
