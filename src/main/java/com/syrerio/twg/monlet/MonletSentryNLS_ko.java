/*
 * Korean variant of the Sentry bundle, with a Korean node label and the same vendor value as the
 * others.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletSentryNLS_ko extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
        {"monlet.node.Sentry", "감시 모니터"},
        {"agentext.vendor",            "Tivoli"}}
    ;
}
