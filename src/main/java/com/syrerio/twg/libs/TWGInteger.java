package com.syrerio.twg.libs;

/** A mutable int, used as an out parameter. */
public class TWGInteger
{
  private int _value;

  public TWGInteger() { }

  public TWGInteger(int value) { _value = value; }

  public int getValue() { return _value; }

  public void setValue(int value) { _value = value; }
}
