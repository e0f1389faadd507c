package com.syrerio.twg.agent;

import com.syrerio.twg.libs.ServiceNode;
import com.syrerio.twg.libs.ServiceNodeException;
import com.syrerio.twg.log.TWGRas;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Base class of the agent extensions. TWGAgentExtensionRunner creates an extension from its
 * descriptor (extensions/&lt;Name&gt;.&lt;Type&gt;), then calls initAgentExtension and
 * runAgentExtension; terminateAgentExtension is called when the agent or the type stops.
 */
public class TWGAgentExtension
{
  /**
    * Name of the extension: the descriptor file name, &lt;Name&gt;.&lt;Type&gt;
    */
  private String name=null;

  /**
    * Properties of the descriptor
    */
  private Properties properties=new Properties();

  /**
    * Service nodes registered by this extension, keyed by service name
    */
  private Hashtable services=new Hashtable();

  public TWGAgentExtension()
  {
  }

  /**
    * Set by the runner from the descriptor
    */
  void setDescriptor(String name, Properties properties)
  {
    this.name=name;
    this.properties=properties;
  }

  /**
    * @return the extension name, &lt;Name&gt;.&lt;Type&gt;
    */
  public String getName()
  {
    return name;
  }

  /**
    * @return the value of a descriptor property, or null if it is not defined
    */
  public String getProperty(String key)
  {
    return properties.getProperty(key);
  }

  /**
    * Called once after the extension is created
    */
  public void initAgentExtension() throws TWGAgentExtensionException
  {
  }

  /**
    * Called after initAgentExtension
    */
  public void runAgentExtension() throws TWGAgentExtensionException
  {
  }

  /**
    * Called when the extension is stopped
    */
  public void terminateAgentExtension() throws TWGAgentExtensionException
  {
  }

  /**
    * Create the service node of the named class; its constructor registers it under its
    * service name.
    *
    * @param serviceName name of the service node
    * @param className class of the service node, a ServiceNode with a public no-argument constructor
    * @param prestart start the service now (every caller does)
    * @return the service node
    */
  public ServiceNode registerService(String serviceName, String className, boolean prestart)
    throws TWGAgentException
  {
    try
    {
      ServiceNode node=(ServiceNode)Class.forName(className).newInstance();
      services.put(serviceName, node);
      return node;
    }
    catch (Exception e)
    {
      TWGRas.error(1L, "TWGAgentExtension.registerService(): "+serviceName+" "+className, e);
      throw new TWGAgentException("Unable to register service "+serviceName+": "+e);
    }
  }

  /**
    * Close a service node registered by registerService
    */
  public void deregisterService(String serviceName)
  {
    ServiceNode node=(ServiceNode)services.remove(serviceName);
    if (node==null)
      return;
    try
    {
      node.Close();
    }
    catch (ServiceNodeException e)
    {
      TWGRas.error(1L, "TWGAgentExtension.deregisterService(): "+serviceName, e);
    }
  }
}
