/*
 * English variant of the message bundle, with labels identical to the default bundle;
 * ResourceBundle finds it for English locales before it would fall back to the default.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletNls_en extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
	                 {"Interval",     "Interval"},
					         {"Normalized",   "Normalized"},
					         {"Unknown",      "Unknown"},
					         {"Cumulative",   "Cumulative"}
    };
}
