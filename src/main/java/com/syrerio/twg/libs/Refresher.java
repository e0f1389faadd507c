package com.syrerio.twg.libs;

/**
 * Something that brings itself up to date on request.
 */
public interface Refresher {

  void refresh();
}
