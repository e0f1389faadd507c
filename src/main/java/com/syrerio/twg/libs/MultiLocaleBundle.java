package com.syrerio.twg.libs;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A resource bundle family read in any locale asked for; a locale without its own bundle falls
 * back to its language, then to the base bundle.
 */
public class MultiLocaleBundle {

  private static final ResourceBundle.Control NO_FALLBACK =
      ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

  private String iBaseName;

  /**
   * @throws MissingResourceException when the base bundle does not exist
   */
  public MultiLocaleBundle(String aBaseName) {
    iBaseName = aBaseName;
    GetBundleForLocale(Locale.ROOT);
  }

  public ResourceBundle GetBundleForLocale(Locale aLocale) {
    return ResourceBundle.getBundle(iBaseName, aLocale == null ? Locale.ROOT : aLocale, NO_FALLBACK);
  }

  /**
   * @throws MissingResourceException when the key is missing
   */
  public String getString(Locale aLocale, String aKey) {
    return GetBundleForLocale(aLocale).getString(aKey);
  }

  public String getString(Locale aLocale, String aKey, String aDefault) {
    try {
      return getString(aLocale, aKey);
    }
    catch (MissingResourceException e) {
      return aDefault;
    }
  }
}
