package com.syrerio.twg.monlet;

import java.util.Locale;
import java.util.Vector;

/**
 * General methods for monitor client lets to implement in order to search their monitors
 * and access monitor data.
 */
public interface Monlet {
  /**
   * Key of a property giving the monlet root name.
   */
  String MONLET_ROOT_NAME_PROPERTY = "twg.monlet.root.name";

  /**
   * return an array of available attributes for this monitor path.<br>
   * @param anAttr is the monitor path.
   * @param requestedLocale is the locale the user wants the monitor metadata displayed in.
   */
  MonletAttributeNode [] MonletGetNodes(Vector anAttr, Locale requestedLocale)
      throws MonletException;
  /**
   * make a vector of the paths that should have default thresholds.<br>
   * @param aDPA is the group of value thresholds for a monitor path.
   * @param aDDA is the group of attribute threshold nodes.
   * @param requestedLocale is the locale the user wants the monitor metadata displayed in.
   */
  void GetDefaultThresholdPaths(Vector aDPA, Vector aDDA, Locale requestedLocale);

  /**
   * return meta data for this attribute.<br>
   * @param aHandle is attributeNode handle.
   */
  MonletAttrMetaData MonletGetMetaData(int aHandle)
     throws MonletException, MonletInvalidHandleException;

  /**
   * get the data for this attribute.
   * @param aHandle is the attributeNode handle.
   */
  Object MonletGetData(int aHandle)
      throws MonletException, MonletInvalidHandleException;


  /**
   * assign the handle to the attributes.<br>
   * @param anAttrVec is the attribute path.
   * @param aHandle is the handle to assign.
   */
  void MonletAssignHandle(Vector anAttrVec, int aHandle)
    throws MonletException, MonletInvalidHandleException;

  /**
   * release monitor handles.
   * @param aHandle is an attributeNode handle.
   */
  void MonletReleaseHandle(int aHandle)
    throws MonletException, MonletInvalidHandleException;


  /**
   * execute independent command.
   * This command allows this adapter to perform actions that are unassociated
   *   with a specific node or a specific recursion level.
   * This command has a unique command code that is monitoring adapter-specific.
   */
  MonletIndepCmd MonletIndepCmd(TWGMonPath aPath, MonletIndepCmd aCmd);
}
