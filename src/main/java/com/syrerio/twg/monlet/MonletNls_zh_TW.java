/*
 * Chinese variant of the message bundle for locale zh_TW, picked only when both language zh and
 * country TW match.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletNls_zh_TW extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
	  {"Interval",     "間隔"},
	  {"Normalized",   "正常化"},
	  {"Unknown",      "不明"},
	  {"Cumulative",   "累積"}


    };
}
