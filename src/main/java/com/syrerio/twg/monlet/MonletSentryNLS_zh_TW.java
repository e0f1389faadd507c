/*
 * Chinese variant of the Sentry bundle for locale zh_TW, with its own node label and the shared
 * vendor value.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletSentryNLS_zh_TW extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
        {"monlet.node.Sentry", "Sentry 監視器"},
        {"agentext.vendor",            "Tivoli"}}
    ;
}
