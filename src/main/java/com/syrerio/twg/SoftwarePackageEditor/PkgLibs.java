package com.syrerio.twg.SoftwarePackageEditor;

import com.syrerio.twg.libs.TWGEnvironment;
import com.syrerio.twg.procman.ProcManCrypt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Helpers shared with the package editor: the text form of encrypted passwords (Base64 of the
 * ProcManCrypt bytes of the UTF-8 password) and the agent's temporary directory.
 */
public class PkgLibs
{
  /** @return the password, or "" when the text is not an encrypted password */
  public static String decrypt(String text)
  {
    try {
      return new String(ProcManCrypt.decrypt(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e) {
      return "";
    }
  }

  /** The directory where installer packages leave their temporary files. */
  public static String getAgentTempDirectory()
  {
    return new File(TWGEnvironment.getTempDataDirectory(), "swdtemp").getPath();
  }
}
