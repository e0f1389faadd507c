package com.syrerio.twg.libs.container;

import com.syrerio.twg.libs.Refresher;

/**
 * A holder whose value is refreshed each time that value changes.
 */
public interface ValueRefresher extends Refresher {

  Object getValue();

  void setValue(Object anObj);
}
