package com.syrerio.twg.filetransfer;

import java.util.Date;
import java.util.TimeZone;

/**
 * Time conversions for the date record of a transfer. The record carries GMT clock fields, which
 * FTBase reads and writes through a Calendar in the local zone; these shift a time by the local
 * zone's offset so that those fields show GMT, and back.
 */
public class FileTransferAgentUtilities
{
   public static Date getGMTTimeFromLocalTime(Date localTime)
   {
      if (localTime == null)
         return null;
      long t = localTime.getTime();
      return new Date(t - TimeZone.getDefault().getOffset(t));
   }

   public static Date getLocalTimeFromGMTTime(Date gmtTime)
   {
      long t = gmtTime.getTime();
      TimeZone tz = TimeZone.getDefault();
      return new Date(t + tz.getOffset(t + tz.getOffset(t)));
   }
}
