/*
 * Default bundle that gives the display label for the Sentry node key and a value for the vendor
 * key.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletSentryNLS extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
        {"monlet.node.Sentry", "Sentry Monitors"},
        {"agentext.vendor",            "Tivoli"}
    };
}
