package com.syrerio.twg.log;

import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.util.Registry;
import com.syrerio.twg.util.RegistryException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The audit log, TWGAudit.log in the data directory: one line per record,
 * "time TAB id TAB user TAB host TAB parms...". Which categories are written is the registry
 * value CurrentVersion\AuditCategories, a bit mask (16 file changes, 32 files sent); without it
 * every category is written.
 */
public class TWGAuditLog
{
   public static final String FILE_NAME = "TWGAudit.log";

   public boolean auditingEnabled(long category)
   {
      long categories = -1L;
      try
      {
         Registry.initialize();
         categories = Registry.getInt("CurrentVersion", "AuditCategories");
      }
      catch (RegistryException rx) {}
      catch (NumberFormatException nfx) {}
      return (categories & category) != 0;
   }

   public synchronized void audit(int msgId, String user, String host, Object ref, String[] parms)
   {
      StringBuffer line = new StringBuffer();
      line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
      line.append('\t').append(msgId).append('\t').append(user).append('\t').append(host);
      for (int i = 0; parms != null && i < parms.length; i++)
         line.append('\t').append(parms[i]);
      line.append(System.getProperty("line.separator"));
      try
      {
         File f = new File(TWGEnvironment.getDataDirectory(), FILE_NAME);
         Writer w = new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8");
         try
         {
            w.write(line.toString());
         }
         finally
         {
            w.close();
         }
      }
      catch (IOException iox)
      {
         TWGRas.error(256L, "Unable to write audit record " + msgId + ": " + iox);
      }
   }
}
