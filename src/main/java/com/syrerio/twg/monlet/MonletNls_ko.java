/*
 * Korean variant of the message bundle, with Korean labels for the same four keys, selected for
 * Korean locales.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletNls_ko extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents = {
    {"Interval", "\uac04\uaca9"},
    {"Normalized", "정상화"},
    {"Unknown", "알 수 없음"},
    {"Cumulative", "누적"}
  };
}
