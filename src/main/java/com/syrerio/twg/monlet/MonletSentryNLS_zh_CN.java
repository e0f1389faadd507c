/*
 * Chinese variant of the Sentry bundle for locale zh_CN, with its own node label and the shared
 * vendor value.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletSentryNLS_zh_CN extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
        {"monlet.node.Sentry", "Sentry 监视器"},
        {"agentext.vendor",            "Tivoli"}}
    ;

}
