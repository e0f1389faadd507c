/*
 * German variant of the message bundle, with German labels for the same four keys; ResourceBundle
 * selects it for German locales.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletNls_de extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
	  {"Interval",     "Intervall"},
	  {"Normalized",   "Normalisiert"},
	  {"Unknown",      "Unbekannt"},
	  {"Cumulative",   "Kumulativ"}

    };
}
