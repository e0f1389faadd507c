package com.syrerio.twg.libs.container;

/**
 * A value holder that is read on demand: a refresh has nothing more to do.
 */
public class RefreshingValue extends Value implements ValueRefresher {

  public RefreshingValue() {
  }

  public void refresh() {
  }
}
