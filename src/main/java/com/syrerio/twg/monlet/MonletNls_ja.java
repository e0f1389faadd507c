/*
 * Japanese variant of the message bundle, with Japanese labels for the same four keys, selected
 * for Japanese locales.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletNls_ja extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
	  {"Interval",     "間隔"},
	  {"Normalized",   "正規化"},
	  {"Unknown",      "不明"},
	  {"Cumulative",   "累積"}


    };
}
