/*
 * Looks up localized strings from a resource bundle, falling back to the key itself and printing a
 * diagnostic when the bundle is null or lacks the key. It also derives fonts and an HTML character
 * encoding name from the default locale's language and country. For zh, ja and ko, the font
 * helpers raise sizes below 12 to 12, and the bold helper returns a plain face instead of a bold
 * one.
 */
package com.syrerio.twg.console;

import java.awt.Font;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.plaf.FontUIResource;

/**
 * A class of utility methods.
 */
public class NLSUtilities
{
     public static String getNLSString(ResourceBundle resources, String key)
     {
    	  // With a null bundle name, the diagnostics name the bundle's class instead.
    	  return getNLSString(null, resources, key);
     }

     public static String getNLSString(String bundleName, ResourceBundle resources, String key)
     {
	  String resourceString = null;

	  if (resources != null)
	  {
               try
	       {
		    resourceString = resources.getString(key);
	       }
	       catch (MissingResourceException e)
	       {
		    if (bundleName != null)
		    {
	        	System.out.println("NLSUtilities.getNLSString: unable to get string for key " 
                                                 + key + " from resource bundle " + bundleName);
		    }
		    else
		    {
	        	System.out.println("NLSUtilities.getNLSString: unable to get string for key " + key + " from resource bundle " + resources.getClass().getName());
		    }

		    e.printStackTrace();
		    // Returning the key means a missing entry shows the raw key text rather than failing
		    // the caller.
		    resourceString = key;
	       }
          }
	  else
	  {
	       
	        if (bundleName != null)
		{
	             System.out.println("NLSUtilities.getNLSString: unable to get string for key " 
			                + key + " from null resource bundle " + bundleName);
		}
		else
		{
	             System.out.println("NLSUtilities.getNLSString: unable to get string for key " 
			                + key + " from null resource bundle");
		}

		// No exception exists in this branch, so dumpStack prints the current call stack to show
		// which caller passed the null bundle.
		Thread.dumpStack();
		resourceString = key;
	  }

          return resourceString;
     }

     // Get a bold font in the current locale
     public static Font getBoldFont()
     {
          // A new JLabel supplies the look-and-feel's default label font as the base.
          return getBoldFont(new JLabel().getFont());
     }

     // This method sets the bold font dependent on the current locale, if the
     // language of the locale is ja, ko or zh, the font is set to PLAIN in at least
     // 12 point, otherwise the font is set to bold with the current size
     //
     public static Font getBoldFont(Font currentFont)
     {
          FontUIResource boldFont = null;
          int fontsize = currentFont.getSize();

          String lang = Locale.getDefault().getLanguage();
          // Example: with a default locale of ja and a 10-point font, the result is a 12-point
          // plain font; with en, the result is a 10-point bold font.
          if (lang.equals("zh") || lang.equals("ja") || lang.equals("ko"))
          {
               if (fontsize < 12)
                    fontsize = 12;
               boldFont = new FontUIResource(currentFont.getName(), Font.PLAIN, fontsize);
          }
          else
          {
               boldFont = new FontUIResource(currentFont.getName(), Font.BOLD, fontsize);
          }

          return boldFont;
     }

     // This method sets the font to be PLAIN based on the current locale
     public static Font getPlainFont()
     {
          return getPlainFont(new JLabel().getFont());
     }

     public static Font getPlainFont(Font currentFont)
     {
          FontUIResource plainFont = null;
          int fontsize = currentFont.getSize();

          String lang = Locale.getDefault().getLanguage();
          if (lang.equals("zh") || lang.equals("ja") || lang.equals("ko"))
          {
               if (fontsize < 12)
                    fontsize = 12;
          }

          // Outside zh, ja and ko the size is kept, so only the style is forced to plain.
          plainFont = new FontUIResource(currentFont.getName(), Font.PLAIN, fontsize);

          return plainFont;
     }

     public static String getHTMLEncodingString()
     {
          String lang = Locale.getDefault().getLanguage();
          String ctry = Locale.getDefault().getCountry();

          String contentString = null;
          if ( lang.equals("ja"))
          {
               contentString = "SJIS";
          }
          else if ( lang.equals("ko") )
          {
               contentString = "euc-kr";
          }
          else if ( lang.equals( "zh" )  && ctry.equals( "CN") )
          {
               contentString = "GB2312";
          }
          else if ( lang.equals( "zh" )  && ctry.equals( "TW") )
          {
               contentString = "Big5";
          }

          if ( contentString == null )
          {
               contentString = "ISO-8859-1";
          }
          return contentString;
     }
}
