/*
 * German variant of the Sentry bundle; only the node label differs, and the vendor value matches
 * every other variant.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletSentryNLS_de extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
        {"monlet.node.Sentry", "Sentry-Monitore"},
        {"agentext.vendor",            "Tivoli"}}
    ;
}
