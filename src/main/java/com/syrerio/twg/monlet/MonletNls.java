/*
 * Default bundle that maps the four value-kind keys to English labels; ResourceBundle falls back
 * to it when no locale-specific variant matches.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletNls extends ListResourceBundle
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
