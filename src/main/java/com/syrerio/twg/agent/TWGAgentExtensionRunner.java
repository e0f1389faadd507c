package com.syrerio.twg.agent;

import com.syrerio.twg.libs.GpUtil;
import com.syrerio.twg.libs.SuffixFilenameFilter;
import com.syrerio.twg.log.TWGRas;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Starts and stops the agent extensions of a type. Each extension is described by a properties
 * file extensions/&lt;Name&gt;.&lt;Type&gt; whose property twg.extension.classname names its class.
 */
public class TWGAgentExtensionRunner
{
  /**
    * Directory of the extension descriptors, relative to the working directory
    */
  public static final String EXTENSIONS_DIRECTORY="extensions"; //$NON-NLS-1$

  /**
    * Descriptor property that names the extension class
    */
  public static final String EXTENSION_CLASS="twg.extension.classname"; //$NON-NLS-1$

  /**
    * Started types: type -&gt; Starter
    */
  private static Hashtable types=new Hashtable();

  private TWGAgentExtensionRunner()
  {
  }

  /**
    * Create, initialize and run every extension of the type, on a thread of its own, telling the
    * listener (may be null) of each one initialized.
    */
  public static void initAllType(String type, TWGAgentExtensionLifecycleListener l)
    throws TWGAgentExtensionException
  {
    Starter starter=new Starter(type, l);
    synchronized (types)
    {
      if (types.get(type)!=null)
        throw new TWGAgentExtensionException("Extensions of type "+type+" already started");
      types.put(type, starter);
    }
    starter.start();
  }

  /**
    * Wait until every extension of the type is initialized and run, at most timeout ms
    */
  public static void waitAllType(String type, long timeout) throws TWGAgentExtensionException
  {
    Starter starter=(Starter)types.get(type);
    if (starter==null)
      throw new TWGAgentExtensionException("Extensions of type "+type+" not started");
    try
    {
      starter.join(timeout);
    }
    catch (InterruptedException e)
    {
      throw new TWGAgentExtensionException(e.toString());
    }
    if (starter.isAlive())
      throw new TWGAgentExtensionException("Extensions of type "+type+" not initialized in "+timeout+" ms");
  }

  /**
    * Terminate every extension of the type, the last started first
    */
  public static void termAllType(String type) throws TWGAgentExtensionException
  {
    Starter starter=null;
    synchronized (types)
    {
      starter=(Starter)types.remove(type);
    }
    if (starter==null)
      return;
    try
    {
      starter.join();
    }
    catch (InterruptedException e)
    {
      throw new TWGAgentExtensionException(e.toString());
    }
    for (int i=starter.extensions.size()-1; i>=0; i--)
    {
      TWGAgentExtension ext=(TWGAgentExtension)starter.extensions.elementAt(i);
      try
      {
        ext.terminateAgentExtension();
      }
      catch (Exception e)
      {
        TWGRas.error(1L, "TWGAgentExtensionRunner.termAllType(): "+ext.getName(), e);
      }
      if (starter.listener!=null)
        starter.listener.AgentExtensionTerminated(new TWGAgentExtensionEvent(ext));
    }
  }

  /**
    * Create an extension from its descriptor file
    */
  static TWGAgentExtension load(String fileName) throws Exception
  {
    Properties props=new Properties();
    GpUtil.loadProperties(props, new File(EXTENSIONS_DIRECTORY, fileName));
    String className=props.getProperty(EXTENSION_CLASS);
    if (className==null)
      throw new TWGAgentExtensionException("Property "+EXTENSION_CLASS+" not found in "+fileName);
    TWGAgentExtension ext=(TWGAgentExtension)Class.forName(className.trim()).newInstance();
    ext.setDescriptor(fileName, props);
    return ext;
  }

  /**
    * Starts the extensions of one type
    */
  private static class Starter extends Thread
  {
    private String type;
    private TWGAgentExtensionLifecycleListener listener;
    private Vector extensions=new Vector();

    Starter(String type, TWGAgentExtensionLifecycleListener listener)
    {
      super("TWGAgentExtensionRunner "+type);
      this.type=type;
      this.listener=listener;
    }

    public void run()
    {
      String [] files=SuffixFilenameFilter.findFilenamesWithSuffix(EXTENSIONS_DIRECTORY, "."+type);
      if (files==null)
        return;
      for (int i=0; i<files.length; i++)
      {
        TWGAgentExtension ext=null;
        try
        {
          ext=load(files[i]);
          ext.initAgentExtension();
        }
        catch (Throwable e)
        {
          TWGRas.error(1L, "TWGAgentExtensionRunner: extension "+files[i]+" not started", e);
          continue;
        }
        extensions.addElement(ext);
        if (listener!=null)
          listener.AgentExtensionInitialized(new TWGAgentExtensionEvent(ext));
        try
        {
          ext.runAgentExtension();
        }
        catch (Throwable e)
        {
          TWGRas.error(1L, "TWGAgentExtensionRunner: extension "+files[i]+" failed to run", e);
        }
      }
    }
  }
}
