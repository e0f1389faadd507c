/*
 * French variant of the Sentry bundle, with a French node label and the same vendor value as the
 * others.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletSentryNLS_fr extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
        {"monlet.node.Sentry", "Contr\u00b6leurs Sentry"},
        {"agentext.vendor",            "Tivoli"}}
    ;
}
