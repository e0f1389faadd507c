package com.syrerio.twg.libs;

/**
 * A source that refreshes its Refresher whenever it changes.
 */
public interface RefreshSource {

  void setRefresher(Refresher aRefresher);
}
