/*
 * Japanese variant of the Sentry bundle, with a Japanese node label and the same vendor value as
 * the others.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletSentryNLS_ja extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
        {"monlet.node.Sentry", "分散モニター"},
        {"agentext.vendor",            "Tivoli"}}
    ;
}
