package com.syrerio.twg.monitor;

import java.util.Locale;

/**
 * Converts between a Locale and the "ll" or "ll_CC" form that monitor records carry.
 */
public class TWGMonLocale {

  /**
   * @return the locale of "en" or "en_US"; "en" for null or an empty string
   */
  public static Locale getLocaleFromString(String aLocale) {
    if (aLocale == null || aLocale.length() == 0)
      return new Locale("en");
    int i = aLocale.indexOf('_');
    return i < 0 ? new Locale(aLocale) : new Locale(aLocale.substring(0, i), aLocale.substring(i + 1));
  }

  /**
   * @return "ll" or "ll_CC" for the locale; "en" for null or a locale without a 2-letter language
   */
  public static String getStringFromLocale(Locale aLocale) {
    if (aLocale == null || aLocale.getLanguage().length() != 2)
      return "en";
    String aResult = aLocale.getLanguage();
    if (aLocale.getCountry().length() == 2)
      aResult += "_" + aLocale.getCountry();
    return aResult;
  }
}
