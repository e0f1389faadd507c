/*
 * English variant of the Sentry bundle, identical in content to the default bundle and chosen for
 * English locales.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletSentryNLS_en extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
        {"monlet.node.Sentry", "Sentry Monitors"},
        {"agentext.vendor",            "Tivoli"}}
    ;
}
