/*
 * French variant of the message bundle, with French labels for the same four keys; ResourceBundle
 * selects it for French locales.
 */
package com.syrerio.twg.monlet;

import java.util.ListResourceBundle;

public class MonletNls_fr extends ListResourceBundle
{

  public Object[][] getContents()
  {
    return contents;
  }

  private static final Object[][] contents =
    {
	  {"Interval",     "Intervalle"},
	  {"Normalized",   "Normalisé"},
	  {"Unknown",      "Inconnu"},
	  {"Cumulative",   "Cumulé"}

    };
}
