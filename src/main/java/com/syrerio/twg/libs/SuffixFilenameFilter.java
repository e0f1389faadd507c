package com.syrerio.twg.libs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

/** Accepts the file names that end with a suffix. */
public class SuffixFilenameFilter implements FilenameFilter
{
  private final String suffix;

  public SuffixFilenameFilter(String suffix)
  {
    this.suffix = suffix;
  }

  public boolean accept(File dir, String name)
  {
    return name.endsWith(suffix);
  }

  /** The names (sorted) of the files in dir that end with suffix; null if dir cannot be read. */
  public static String[] findFilenamesWithSuffix(String dir, String suffix)
  {
    String[] names = new File(dir).list(new SuffixFilenameFilter(suffix));
    if (names != null)
      Arrays.sort(names);
    return names;
  }
}
