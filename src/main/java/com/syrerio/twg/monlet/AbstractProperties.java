package com.syrerio.twg.monlet;

/**
 * Base of the property beans: decodes property values, falling back to defaults.
 */
public abstract class AbstractProperties
{
	/**
	 * @return the value as an int, or the default when it is missing or not a number
	 */
	protected static int decode(String aValue, int aDefault)
	{
		try
		{
			return aValue == null ? aDefault : Integer.parseInt(aValue.trim());
		}
		catch (NumberFormatException e)
		{
			return aDefault;
		}
	}

	/**
	 * @return true for "true", false for "false" (any case), else the default
	 */
	protected static boolean decode(String aValue, boolean aDefault)
	{
		if (aValue != null && aValue.trim().equalsIgnoreCase("true"))
			return true;
		if (aValue != null && aValue.trim().equalsIgnoreCase("false"))
			return false;
		return aDefault;
	}
}
