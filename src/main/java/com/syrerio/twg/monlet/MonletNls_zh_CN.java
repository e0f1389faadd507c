/*
 * Chinese variant of the message bundle for locale zh_CN; ResourceBundle picks it only when both
 * language zh and country CN match.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletNls_zh_CN extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
	  {"Interval",     "时间间隔"},
	  {"Normalized",   "规范化"},
	  {"Unknown",      "未知"},
	  {"Cumulative",   "累积"}


    };
}
