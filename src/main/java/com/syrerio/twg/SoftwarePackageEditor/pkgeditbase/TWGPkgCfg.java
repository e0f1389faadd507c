package com.syrerio.twg.SoftwarePackageEditor.pkgeditbase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * A package definition: UTF-8 text, one "key=value" a line. The key ends at the first '=', the
 * value is the rest of the line as it stands (several values are parted by U+0006). Blank lines
 * and lines that start with '#' are skipped.
 */
public class TWGPkgCfg
{
  private final HashMap _values = new HashMap();

  public TWGPkgCfg(InputStream in) throws IOException
  {
    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    String line;
    while ((line = r.readLine()) != null) {
      int eq = line.indexOf('=');
      if (line.trim().length() == 0 || line.trim().startsWith("#") || eq < 0)
        continue;
      _values.put(line.substring(0, eq).trim(), line.substring(eq + 1));
    }
  }

  /** @return the value, or null when the definition has no such key */
  public String getStringValue(String key)
  {
    return (String) _values.get(key);
  }

  /** true, yes, on and 1 (any case) are true; anything else is false. */
  public static boolean stringToT_BOOL(String s)
  {
    s = s.trim().toLowerCase();
    return s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1");
  }

  /** An octal permission mode ("0755"); -1 when the text is not one. */
  public static int str_to_mode(String s)
  {
    try {
      int mode = Integer.parseInt(s.trim(), 8);
      return (mode >= 0 && mode <= 07777) ? mode : -1;
    }
    catch (NumberFormatException e) {
      return -1;
    }
  }

  /** no_reboot (0), reboot (1) or restart (2), by name or number; 0 when absent or unknown. */
  public static int stringToT_DOS_OPT(String s)
  {
    if (s == null)
      return 0;
    s = s.trim().toLowerCase();
    if (s.equals("reboot") || s.equals("1"))
      return 1;
    if (s.equals("restart") || s.equals("2"))
      return 2;
    return 0;
  }

  /** As stringToT_DOS_OPT. */
  public static int stringToT_WIN_OPT(String s)
  {
    return stringToT_DOS_OPT(s);
  }
}
