package com.syrerio.twg.util;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.TWGEnvironment;

/**
 * The product registry: the properties file <code>Registry.properties</code> in the data
 * directory. A value <code>name</code> under the key <code>key</code> is the property
 * <code>key.name</code> (for example <code>CurrentVersion.SwPkInst</code>). The file is read on
 * each call, so changes to it are seen at once.
 */
public class Registry
{
  public static final String FILE_NAME = "Registry.properties";

  /** Nothing to prepare: each call reads the file. */
  public static void initialize()
  {
  }

  public static String getString(String key, String name) throws RegistryException
  {
    File f = new File(TWGEnvironment.getDataDirectory(), FILE_NAME);
    Properties p = new Properties();
    try
    {
      GpUtil.loadProperties(p, f);
    }
    catch (IOException e)
    {
      throw new RegistryException("Cannot read the registry " + f + ": " + e);
    }
    String v = p.getProperty(key + "." + name);
    if (v == null)
      throw new RegistryException("No registry value " + key + "." + name + " in " + f);
    return v;
  }

  public static int getInt(String key, String name) throws RegistryException
  {
    return Integer.parseInt(getString(key, name).trim());
  }
}
