package com.syrerio.twg.libs;

/**
 * Told when a thread ends with an uncaught throwable.
 */
public interface UncaughtExceptionListener {

  void uncaughtException(Thread aThread, Throwable anException);
}
