/*
 * Spanish variant of the Sentry bundle, with a Spanish node label and the same vendor value as the
 * others.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletSentryNLS_es extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
        {"monlet.node.Sentry", "Supervisores de centinela"},
        {"agentext.vendor",            "Tivoli"}}
    ;
}
