package example.evtsub;

// STAND-IN: an example event provider for runs and tests. Event providers are plug-ins that
// other products supply; none is part of the agent. Named in a descriptor
// extensions/<Name>.EventProviderExt by event.provider.classname=example.evtsub.FileEventProvider.

import com.syrerio.twg.alertmgr.TWGBaseEvent;
import com.syrerio.twg.evtsub.TWGEventDescriptor;
import com.syrerio.twg.evtsub.TWGEventSourceDescriptor;
import com.syrerio.twg.evtsub.agent.EventProvider;
import com.syrerio.twg.evtsub.agent.SendEvent;
import com.syrerio.twg.libs.TWGEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Turns each file put in &lt;data&gt;/ExampleEvents into an event of family "Example" whose
 * qualifiers are the parts of the file name before ".event" (Disk.Full.event: Example.Disk.Full)
 * and whose text is the file's content. An event is sent to the subscribers only if one of the
 * subscriptions given to the provider covers it; the file is removed either way.
 */
public class FileEventProvider implements EventProvider, Runnable
{
  public static final String FAMILY = "Example";
  public static final String DIRECTORY = "ExampleEvents";

  private File dir;
  private volatile TWGEventDescriptor[] subscriptions = new TWGEventDescriptor[0];
  private volatile Thread poller;

  public boolean initialize()
  {
    dir = new File(TWGEnvironment.getDataDirectory(), DIRECTORY);
    return dir.isDirectory() || dir.mkdirs();
  }

  public TWGEventSourceDescriptor[] getEventSourceDescriptors()
  {
    return new TWGEventSourceDescriptor[] { new TWGEventSourceDescriptor(FAMILY, null) };
  }

  public void activate()
  {
    poller = new Thread(this, "FileEventProvider");
    poller.setDaemon(true);
    poller.start();
  }

  public void terminate()
  {
    Thread t = poller;
    poller = null;
    if (t != null)
    {
      t.interrupt();
      try
      {
        t.join();
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  public void updateSubscription(TWGEventDescriptor[] mySubscriptions)
  {
    subscriptions = mySubscriptions;
  }

  public void run()
  {
    while (poller == Thread.currentThread())
    {
      File[] files = dir.listFiles();
      for (int i = 0; files != null && i < files.length; i++)
      {
        String name = files[i].getName();
        if (!name.endsWith(".event"))
          continue;
        try
        {
          String text = new String(Files.readAllBytes(files[i].toPath()), "UTF-8").trim();
          files[i].delete();
          String[] quals = name.substring(0, name.length() - 6).split("\\.");
          TWGBaseEvent event = new TWGBaseEvent(FAMILY, quals, text);
          TWGEventDescriptor type = new TWGEventDescriptor(FAMILY, quals);
          TWGEventDescriptor[] subs = subscriptions;
          for (int j = 0; j < subs.length; j++)
          {
            if (type.contains(subs[j]))
            {
              SendEvent.toSubscribers(event);
              break;
            }
          }
        }
        catch (java.io.IOException e)
        {
          // not readable now: tried again on the next pass
        }
      }
      try
      {
        Thread.sleep(500);
      }
      catch (InterruptedException e)
      {
        return;
      }
    }
  }
}
