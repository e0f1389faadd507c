package com.syrerio.twg.swdagent;

import com.syrerio.twg.SoftwarePackageEditor.pkgeditbase.TWGPackageDefinition;

/**
 * Generic UNIX flavour of TWGsdaParser, used for packages built for any UNIX (platform type 0x10)
 * by the AMP: every getter reads the matching unix_* field; control programs are named
 * TivoliCntlDir/unix_*.
 * Paths, command lines and ids are prepared as TWGsdaParserAS400 prepares them (an absent value
 * gives ""); modes, flags and actions are returned as stored.
 */
class TWGsdaParserUnix extends TWGsdaParser {

   public TWGsdaParserUnix() {
      super();
   }

   private static String disp(String raw) {
      String val = TWGPackageDefinition.prepValForDisplay(raw);
      return (val.length() == 0) ? "" : TWGSwPackageEngine.toDisplay(val);
   }

   public String getDestDirectory() { return getDestDirectory(keys.unix_platform_prefix); }
   public int getDirectoryMode() { return keys.unix_default_dir_mode; }
   public int getFileMode() { return keys.unix_default_file_mode; }
   public String getDirectoryUid() { return disp(keys.unix_default_dir_uid); }
   public String getDirectoryGid() { return disp(keys.unix_default_dir_gid); }
   public String getFileUid() { return disp(keys.unix_default_file_uid); }
   public String getFileGid() { return disp(keys.unix_default_file_gid); }

   public String getPreDistProgram() { return disp(keys.unix_before_prog_path); }
   public String getPreDistCmdLine() { return disp(keys.unix_before_cmd_line); }
   public boolean isPreDistProgramFromSrc() { return keys.unix_before_prog_from_src; }
   public String getPreDistInput() { return disp(keys.unix_before_input_path); }
   public boolean isPreDistInputFromSrc() { return keys.unix_before_input_from_src; }
   public String getPreDistProgUID() { return TWGPackageDefinition.prepValForDisplay(keys.unix_before_as_uid); }
   public String getPreDistProgUIDPassword() { return TWGPackageDefinition.prepValForDisplay(keys.unix_before_password); }

   public String getPostDistProgram() { return disp(keys.unix_after_prog_path); }
   public String getPostDistCmdLine() { return disp(keys.unix_after_cmd_line); }
   public boolean isPostDistProgramFromSrc() { return keys.unix_after_prog_from_src; }
   public String getPostDistInput() { return disp(keys.unix_after_input_path); }
   public boolean isPostDistInputFromSrc() { return keys.unix_after_input_from_src; }
   public String getPostDistProgUID() { return TWGPackageDefinition.prepValForDisplay(keys.unix_after_as_uid); }
   public String getPostDistProgUIDPassword() { return TWGPackageDefinition.prepValForDisplay(keys.unix_after_password); }
   public int getPostDistAction() { return keys.unix_after_option; }

   public String getPreRemovalProgram() { return disp(keys.unix_removal_prog_path); }
   public String getPreRemovalCmdLine() { return disp(keys.unix_removal_cmd_line); }
   public boolean isPreRemovalProgramFromSrc() { return keys.unix_removal_prog_from_src; }
   public String getPreRemovalInput() { return disp(keys.unix_removal_input_path); }
   public boolean isPreRemovalInputFromSrc() { return keys.unix_removal_input_from_src; }
   public String getPreRemovalProgUID() { return TWGPackageDefinition.prepValForDisplay(keys.unix_removal_as_uid); }
   public String getPreRemovalProgUIDPassword() { return TWGPackageDefinition.prepValForDisplay(keys.unix_removal_password); }
   public int getPreRemovalAction() { return keys.unix_removal_option; }

   public String getPostRemovalProgram() { return disp(keys.unix_after_removal_prog_path); }
   public String getPostRemovalCmdLine() { return disp(keys.unix_after_removal_cmd_line); }
   public boolean isPostRemovalProgramFromSrc() { return keys.unix_after_removal_prog_from_src; }
   public String getPostRemovalInput() { return disp(keys.unix_after_removal_input_path); }
   public boolean isPostRemovalInputFromSrc() { return keys.unix_after_removal_input_from_src; }
   public String getPostRemovalProgUID() { return TWGPackageDefinition.prepValForDisplay(keys.unix_after_removal_as_uid); }
   public String getPostRemovalProgUIDPassword() { return TWGPackageDefinition.prepValForDisplay(keys.unix_after_removal_password); }
   public int getPostRemovalAction() { return keys.unix_after_removal_option; }

   public String getCommitProgram() { return disp(keys.unix_commit_prog_path); }
   public String getCommitInput() { return disp(keys.unix_commit_input_path); }
   public String getPlatformName() { return "unix"; }
}
