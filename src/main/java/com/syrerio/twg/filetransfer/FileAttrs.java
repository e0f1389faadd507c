package com.syrerio.twg.filetransfer;

/**
 * The date and attribute record of a transferred file: GMT time fields, attribute flags
 * (0x01 read-only, 0x10 directory) and the UNIX mode, -1 when none was sent.
 */
public class FileAttrs
{
   public byte hours;
   public byte minutes;
   public byte seconds;
   public byte hundredths;
   public byte day;
   public byte month;
   public byte weekday;
   public int year;
   public int timezone;
   public long flags;
   public int mode = -1;
}
