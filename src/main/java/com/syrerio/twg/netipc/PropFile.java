package com.syrerio.twg.netipc;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.log.TWGRas;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * A Java properties file of the agent, named relative to the data directory. A file that is not
 * there gives no properties.
 */
public class PropFile
{
  private final File _file;
  private final Properties _props = new Properties();

  public PropFile(String fileName)
  {
    File f = new File(fileName);
    _file = f.isAbsolute() ? f : new File(TWGEnvironment.getDataDirectory(), fileName);
  }

  /** @return false when the file could not be read */
  public boolean load()
  {
    _props.clear();
    if (!_file.exists())
      return false;
    try {
      GpUtil.loadProperties(_props, _file);
      return true;
    }
    catch (IOException e) {
      TWGRas.error(64L, "PropFile.load: cannot read " + _file, e);
      return false;
    }
  }

  public Properties getProperties()
  {
    return _props;
  }
}
