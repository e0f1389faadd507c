/*
 * Keeps Monlet settings in static fields that the class's static initializer fills from a
 * properties file in the environment's data directory. setProperties loads the file and passes it
 * to getProperties. getProperties reads the Language key with its default and passes each numeric
 * and boolean key, with its default, through the inherited decode, then derives the three file
 * paths. The getters return those fields unchanged, so calling setProperties again overwrites
 * every value for all callers.
 */
package com.syrerio.twg.monlet;

import com.syrerio.twg.libs.TWGEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 Bean for handling Monlet properties
 */
public class MonletProperties extends AbstractProperties
{

	// Current values
	private static int cSampleRate;
	private static int cSamples;
	private static boolean cRasEnable;
	private static boolean cExcludeTables;
	private static boolean cExtraCounters;
	private static boolean cContainCounters;
	private static String cLanguage;
	private static String cThresholdFile;
	private static String cDestinationFile;
	private static String cEventFile;

	private static int SAMPLE_RATE_MS = 5000;
	private static int HISTORY_ENTRIES = 60;
	private static boolean RAS_ENABLE = false;
	private static boolean EXCLUDE_TABLES = false;
	private static boolean EXTRA_COUNTERS = true;
	private static boolean CONTAIN_COUNTERS = false;
	private static String LANGUAGE = "en";
	private static String THRESHOLD_FILE = "athresh.ini";
	private static String DESTINATION_FILE = "adest.ini";
	private static String EVENT_FILE = "aevent.ini";
	/**
	 * PROPERTY_FILE and the defaults above must stay declared before the static initializer,
	 * because static initializers run in textual order; otherwise setProperties would see null and
	 * zero instead of these values.
	 */
	protected static String PROPERTY_FILE = "Monlet.properties";

	// set properties
	static { setProperties(PROPERTY_FILE); }

	public static void setProperties(String fileName)
	{
		RasAdapter ra = RasAdapter.entry("RmonProperties","setProperties","");
		Properties aPty = new Properties();
		String propertyFileName = TWGEnvironment.getDataDirectory() + File.separator + fileName;
		try
		{
		   FileInputStream fis = new FileInputStream(new File(propertyFileName));
		   aPty.load(fis);
		   fis.close();
		}
		catch (IOException e)
		{
			// On a missing or unreadable file the error is logged and loading continues with an
			// empty Properties, so Language takes its default and decode receives null for each
			// other key.
			ra.error("Error loading file " + propertyFileName, e);
		}

		getProperties(aPty);
		// showAll reads through the getters, so this debug line reflects exactly the values
		// getProperties has just stored.
		ra.debug(showAll());
		ra.exit();
	}

	/**
	 Set properties - initialize only
	 @param aPty  Properties
	 */
	protected static void getProperties(Properties aPty)
	{

		// init properties
		cLanguage = aPty.getProperty("Language", LANGUAGE);
		cSampleRate = decode(aPty.getProperty("SampleRate"), SAMPLE_RATE_MS);
		cSamples = decode(aPty.getProperty("Samples"), HISTORY_ENTRIES);
		cRasEnable = decode(aPty.getProperty("RasEnable"), RAS_ENABLE);
		cExcludeTables = decode(aPty.getProperty("ExcludeTables"), EXCLUDE_TABLES);
		cExtraCounters = decode(aPty.getProperty("ExtraCounters"), EXTRA_COUNTERS);
		cContainCounters = decode(aPty.getProperty("ContainCounters"), CONTAIN_COUNTERS);

		// The three file paths ignore the properties file: each is the data directory, a separator
		// and a fixed name, for example the data directory followed by athresh.ini for the
		// threshold file.
		String aDataDir = TWGEnvironment.getDataDirectory() + File.separator;
		cThresholdFile = aDataDir + THRESHOLD_FILE;
		cDestinationFile = aDataDir + DESTINATION_FILE;
		cEventFile = aDataDir + EVENT_FILE;

	}


	public final static int getSampleRate() { return cSampleRate; }
	public final static int getSamples() { return cSamples; }
	public final static boolean getRasEnable() { return cRasEnable; }
	public final static boolean getExcludeTables() { return cExcludeTables; }
	public final static boolean getExtraCounters() { return cExtraCounters; }
	public final static boolean getContainCounters() { return cContainCounters; }
	public final static String getLanguage() { return cLanguage; }
	public final static String getThresholdFile() { return cThresholdFile; }
	public final static String getDestinationFile() { return cDestinationFile; }
	public final static String getEventFile() { return cEventFile; }

	public static String showAll()
	{
	  return "SampleRate=" + getSampleRate() +
	      " Samples=" + getSamples() +
	      " RasEnable=" + getRasEnable() +
	      " ExcludeTables=" + getExcludeTables() +
	      " ExtraCounters=" + getExtraCounters() +
	      " ContainCounters=" + getContainCounters() +
	      " Language=" + getLanguage() +
	      " ThresholdFile=" + getThresholdFile() +
	      " DestinationFile=" + getDestinationFile() +
	      " EventFile=" + getEventFile();
	}
}
