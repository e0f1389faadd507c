/*
 * Supplies the os400 values of a software distribution package definition to the shared
 * TWGsdaParser logic, reading each one from fields of the inherited keys object. Path,
 * command-line, input and owner values pass through TWGPackageDefinition.prepValForDisplay and,
 * when that result is non-empty, through TWGSwPackageEngine.toDisplay. Modes, flags, action codes,
 * program user IDs, passwords and program types come back as stored. The upper and lower
 * operating-system version strings from the superclass are split into major, minor and revision
 * parts on first request and cached in inherited fields, guarded by upperParsed and lowerParsed.
 * Every public getter writes a trace line, but only when TWGRas.isTraceSW_DIST is set.
 */
package com.syrerio.twg.swdagent;

import com.syrerio.twg.SoftwarePackageEditor.pkgeditbase.TWGPackageDefinition;
import com.syrerio.twg.log.TWGRas;

import java.util.StringTokenizer;

/**
 * Package-private subclass that declares no fields of its own, so everything it reads or caches
 * lives in TWGsdaParser: the keys object, the two parsed flags and the six version values.
 */
class TWGsdaParserAS400 extends TWGsdaParser {

   /**
    * All setup is left to the superclass constructor; nothing here touches keys or the version
    * fields.
    */
   public TWGsdaParserAS400() {
      super();
   }

   public String  getDestDirectory() {
      // Each trace in this class sits behind the isTraceSW_DIST guard, so the StringBuffer is
      // built only when distribution tracing is on. With tracing off, this method only delegates.
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getDestDirectory. keys.os400_platform_prefix.length()=")
                        .append(keys.os400_platform_prefix.length())
                        .append(" is >")
                        .append(keys.os400_platform_prefix)
                        .append("<").toString());
      // Delegates to the inherited one-argument overload and passes the os400 prefix string from
      // keys. The value that comes back is returned unchanged after the second trace.
      String retDir =  getDestDirectory(keys.os400_platform_prefix);

      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getDestDirectory. returning ")
                        .append(retDir).toString());
      return (retDir);
   }

   public int getDirectoryMode() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getDirectoryMode. keys.os400_default_dir_mode=")
                        .append(keys.os400_default_dir_mode).toString());
      // The directory mode is returned exactly as stored in keys, with no conversion, default or
      // range check in this class.
      return (keys.os400_default_dir_mode);
   }

   public int getFileMode() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getFileMode. keys.os400_default_file_mode=")
                        .append(keys.os400_default_file_mode).toString());
      // The file mode is returned raw as well, so any validation of its value must happen where
      // keys is filled.
      return (keys.os400_default_file_mode);
   }

   public String getDirectoryUid() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getDirectoryUid. keys.os400_default_dir_uid=")
                        .append(keys.os400_default_dir_uid).toString());

      // The stored owner value first goes through prepValForDisplay, and that prepared result
      // decides the branch. An empty result returns a literal empty string, so toDisplay never
      // receives empty input.
      String retDirUid = TWGPackageDefinition.prepValForDisplay(keys.os400_default_dir_uid);
      if (retDirUid.length() == 0) {
         return("");
      } else {
         // Only a non-empty prepared value reaches toDisplay. The owner, program, command-line and
         // input getters below repeat this same prepare-then-convert pattern for their own keys
         // field.
         return(TWGSwPackageEngine.toDisplay(retDirUid));
      }
   }

   public String getDirectoryGid() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getDirectoryGid. keys.os400_default_dir_gid=")
                        .append(keys.os400_default_dir_gid).toString());

      // Same two-step pattern as getDirectoryUid, applied to the directory group value.
      String retDirGid = TWGPackageDefinition.prepValForDisplay(keys.os400_default_dir_gid);
      if (retDirGid.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retDirGid));
      }
   }

   public String getFileUid() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getFileUid. keys.os400_default_file_uid=")
                        .append(keys.os400_default_file_uid).toString());

      // Same two-step pattern, applied to the default owner for files rather than directories.
      String retFileUid = TWGPackageDefinition.prepValForDisplay(keys.os400_default_file_uid);
      if (retFileUid.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retFileUid));
      }
   }

   public String getFileGid() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getFileGid. keys.os400_default_file_gid=")
                        .append(keys.os400_default_file_gid).toString());
      // Same two-step pattern for the file group. Unlike the methods above, there is no blank line
      // between the trace and the preparation.
      String retFileGid = TWGPackageDefinition.prepValForDisplay(keys.os400_default_file_gid);
      if (retFileGid.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retFileGid));
      }
   }

   public String getPreDistProgram() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPreDistProgram. keys.os400_before_prog_path.length()=")
                        .append(keys.os400_before_prog_path.length())
                        .append(" is >")
                        .append(keys.os400_before_prog_path)
                        .append("<").toString());
      // The pre-distribution program path goes through prepValForDisplay and then toDisplay. An
      // empty prepared path comes back as a literal empty string.
      String retPreDistProgram = TWGPackageDefinition.prepValForDisplay(keys.os400_before_prog_path);
      if (retPreDistProgram.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retPreDistProgram));
      }
   }

   public String getPreDistCmdLine() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPreDistCmdLine. keys.os400_before_cmd_line.length()=")
                        .append(keys.os400_before_cmd_line.length())
                        .append(" is >")
                        .append(keys.os400_before_cmd_line)
                        .append("<").toString());
      // The command line uses the same prepare-then-convert steps as the program path, so both
      // reach callers in the same converted form.
      String retPreDistCmdLine = TWGPackageDefinition.prepValForDisplay(keys.os400_before_cmd_line);
      if (retPreDistCmdLine.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retPreDistCmdLine));
      }
   }

   public boolean isPreDistProgramFromSrc() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.isPreDistProgramFromSrc. keys.os400_before_prog_from_src=")
                        .append(keys.os400_before_prog_from_src).toString());
      // The flag is returned exactly as stored, without the display conversion that the matching
      // path getter applies.
      return(keys.os400_before_prog_from_src);
   }

   public String getPreDistInput() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPreDistInput. keys.os400_before_input_path.length()=")
                        .append(keys.os400_before_input_path.length())
                        .append(" is >")
                        .append(keys.os400_before_input_path)
                        .append("<").toString());
      // The input path is prepared and converted the same way as the program path. An empty
      // prepared value returns an empty string without calling toDisplay.
      String retPreDistInFile = TWGPackageDefinition.prepValForDisplay(keys.os400_before_input_path);
      if (retPreDistInFile.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retPreDistInFile));
      }
   }

   public boolean isPreDistInputFromSrc() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.isPreDistInputFromSrc. keys.os400_before_input_from_src=")
                        .append(keys.os400_before_input_from_src).toString());
      // Returned raw, like the other from-source flags in this class.
      return(keys.os400_before_input_from_src);
   }

   public String getPreDistProgUID() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPreDistProgUID. keys.os400_before_as_uid=")
                        .append(keys.os400_before_as_uid).toString());
      // Unlike the directory and file owner getters, this user ID skips both prepValForDisplay and
      // toDisplay and is returned exactly as stored.
      return(keys.os400_before_as_uid);
   }

   /**
    * The trace line writes a fixed run of asterisks in place of the value, so this method never
    * writes the password to trace output. The return value is the stored string with no display
    * conversion.
    */
   public String getPreDistProgUIDPassword() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPreDistProgUIDPassword. keys.os400_before_password=")
                        .append("********").toString());
      return(keys.os400_before_password);
   }

   public String getPostDistProgram() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostDistProgram. keys.os400_after_prog_path.length()=")
                        .append(keys.os400_after_prog_path.length())
                        .append(" is >")
                        .append(keys.os400_after_prog_path)
                        .append("<").toString());

      // The post-distribution program path follows the same prepare-then-convert steps as its
      // pre-distribution counterpart.
      String retPostDistProgram = TWGPackageDefinition.prepValForDisplay(keys.os400_after_prog_path);
      if (retPostDistProgram.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retPostDistProgram));
      }
   }

   public String getPostDistCmdLine() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostDistCmdLine. keys.os400_after_cmd_line.length()=")
                        .append(keys.os400_after_cmd_line.length())
                        .append(" is >")
                        .append(keys.os400_after_cmd_line)
                        .append("<").toString());
      // The post-distribution command line is prepared and, if non-empty, converted for display.
      String retPostDistCmdLine = TWGPackageDefinition.prepValForDisplay(keys.os400_after_cmd_line);
      if (retPostDistCmdLine.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retPostDistCmdLine));
      }
   }

   public boolean isPostDistProgramFromSrc() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.isPostDistProgramFromSrc. keys.os400_after_prog_from_src=")
                        .append(keys.os400_after_prog_from_src).toString());
      // The flag is returned raw, with no conversion.
      return(keys.os400_after_prog_from_src);
   }

   public String getPostDistInput() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostDistInput. keys.os400_after_input_path.length()=")
                        .append(keys.os400_after_input_path.length())
                        .append(" is >")
                        .append(keys.os400_after_input_path)
                        .append("<").toString());
      // Same handling as getPreDistInput, but for the input used after distribution.
      String retPostDistInFile = TWGPackageDefinition.prepValForDisplay(keys.os400_after_input_path);
      if (retPostDistInFile.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retPostDistInFile));
      }
   }

   public boolean isPostDistInputFromSrc() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.isPostDistInputFromSrc. keys.os400_after_input_from_src=")
                        .append(keys.os400_after_input_from_src).toString());
      return(keys.os400_after_input_from_src);
   }

   public int getPostDistAction() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostDistAction. keys.os400_after_option=")
                        .append(keys.os400_after_option).toString());
      // The action code is returned as a raw int. This class neither checks nor interprets it;
      // pre-distribution has no matching action getter here.
      return(keys.os400_after_option);
   }

   public String getPostDistProgUID() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostDistProgUID. keys.os400_after_as_uid=")
                        .append(keys.os400_after_as_uid).toString());
      // Returned as stored, with no display conversion, like the pre-distribution user ID.
      return(keys.os400_after_as_uid);
   }

   /**
    * The trace masks the password with asterisks, as in the pre-distribution variant, and the
    * stored value is returned unchanged.
    */
   public String getPostDistProgUIDPassword() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostDistProgUIDPassword. keys.os400_after_password=")
                        .append("********").toString());
      return(keys.os400_after_password);
   }

   public String getPreRemovalProgram() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPreRemovalProgram. keys.os400_removal_prog_path.length()=")
                        .append(keys.os400_removal_prog_path.length())
                        .append(" is >")
                        .append(keys.os400_removal_prog_path)
                        .append("<").toString());

      // The pre-removal getters read the removal-named keys fields and follow the same pattern as
      // the distribution getters. The program path is prepared and then converted when non-empty.
      String retPreRemovalProgram = TWGPackageDefinition.prepValForDisplay(keys.os400_removal_prog_path);
      if (retPreRemovalProgram.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retPreRemovalProgram));
      }
   }

   public String getPreRemovalCmdLine() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPreRemovalCmdLine. keys.os400_removal_cmd_line.length()=")
                        .append(keys.os400_removal_cmd_line.length())
                        .append(" is >")
                        .append(keys.os400_removal_cmd_line)
                        .append("<").toString());

      // The removal command line goes through the same two steps. An empty prepared value
      // short-circuits to an empty string.
      String retPreRemovalCmdLine = TWGPackageDefinition.prepValForDisplay(keys.os400_removal_cmd_line);
      if (retPreRemovalCmdLine.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retPreRemovalCmdLine));
      }
   }

   public boolean isPreRemovalProgramFromSrc() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.isPreRemovalProgramFromSrc. keys.os400_removal_prog_from_src=")
                        .append(keys.os400_removal_prog_from_src).toString());
      // The flag is returned as stored.
      return(keys.os400_removal_prog_from_src);
   }

   public String getPreRemovalInput() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPreRemovalInput. keys.os400_removal_input_path.length()=")
                        .append(keys.os400_removal_input_path.length())
                        .append(" is >")
                        .append(keys.os400_removal_input_path)
                        .append("<").toString());
      // The removal input path is prepared and then converted, with the same empty-string
      // short-circuit.
      String retPreRemovalInFile = TWGPackageDefinition.prepValForDisplay(keys.os400_removal_input_path);
      if (retPreRemovalInFile.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retPreRemovalInFile));
      }
   }

   public boolean isPreRemovalInputFromSrc() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.isPreRemovalInputFromSrc. keys.os400_removal_input_from_src=")
                        .append(keys.os400_removal_input_from_src).toString());
      // The flag is returned as stored.
      return(keys.os400_removal_input_from_src);
   }

   public int getPreRemovalAction() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPreRemovalAction. keys.os400_removal_option=")
                        .append(keys.os400_removal_option).toString());
      // Like the post-distribution action, this code is passed through as a raw int with no check.
      return(keys.os400_removal_option);
   }

   public String getPreRemovalProgUID() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPreRemovalProgUID. keys.os400_removal_as_uid=")
                        .append(keys.os400_removal_as_uid).toString());
      // Returned raw, with no display conversion.
      return(keys.os400_removal_as_uid);
   }

   /**
    * Only the trace masks the password; the return value is the stored string.
    */
   public String getPreRemovalProgUIDPassword() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPreRemovalProgUIDPassword. keys.os400_removal_password=")
                        .append("********").toString());
      return(keys.os400_removal_password);
   }

   public String getPostRemovalProgram() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostRemovalProgram. keys.os400_after_removal_prog_path.length()=")
                        .append(keys.os400_after_removal_prog_path.length())
                        .append(" is >")
                        .append(keys.os400_after_removal_prog_path)
                        .append("<").toString());

      // The post-removal getters read the after_removal keys fields. The path is prepared, and
      // converted only when non-empty.
      String retPostRemovalProgram = TWGPackageDefinition.prepValForDisplay(keys.os400_after_removal_prog_path);
      if (retPostRemovalProgram.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retPostRemovalProgram));
      }
   }

   public String getPostRemovalCmdLine() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostRemovalCmdLine. keys.os400_after_removal_cmd_line.length()=")
                        .append(keys.os400_after_removal_cmd_line.length())
                        .append(" is >")
                        .append(keys.os400_after_removal_cmd_line)
                        .append("<").toString());

      // The command line is handled the same way as the post-removal program path.
      String retPostRemovalCmdLine = TWGPackageDefinition.prepValForDisplay(keys.os400_after_removal_cmd_line);
      if (retPostRemovalCmdLine.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retPostRemovalCmdLine));
      }
   }

   public boolean isPostRemovalProgramFromSrc() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.isPostRemovalProgramFromSrc. keys.os400_after_removal_prog_from_src=")
                        .append(keys.os400_after_removal_prog_from_src).toString());
      // The flag is returned as stored.
      return(keys.os400_after_removal_prog_from_src);
   }

   public String getPostRemovalInput() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostRemovalInput. keys.os400_after_removal_input_path.length()=")
                        .append(keys.os400_after_removal_input_path.length())
                        .append(" is >")
                        .append(keys.os400_after_removal_input_path)
                        .append("<").toString());
      // The input path is prepared, then converted unless the prepared value is empty.
      String retPostRemovalInFile = TWGPackageDefinition.prepValForDisplay(keys.os400_after_removal_input_path);
      if (retPostRemovalInFile.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retPostRemovalInFile));
      }
   }

   public boolean isPostRemovalInputFromSrc() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.isPostRemovalInputFromSrc. keys.os400_after_removal_input_from_src=")
                        .append(keys.os400_after_removal_input_from_src).toString());
      // The flag is returned as stored.
      return(keys.os400_after_removal_input_from_src);
   }

   public int getPostRemovalAction() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostRemovalAction. keys.os400_after_removal_option=")
                        .append(keys.os400_after_removal_option).toString());
      // The action code is returned raw, like the other two action getters.
      return(keys.os400_after_removal_option);
   }

   public String getPostRemovalProgUID() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostRemovalProgUID. keys.os400_after_removal_as_uid=")
                        .append(keys.os400_after_removal_as_uid).toString());
      // Returned raw, with no display conversion.
      return(keys.os400_after_removal_as_uid);
   }

   /**
    * As with the other password getters, only asterisks reach the trace, and the stored value is
    * returned.
    */
   public String getPostRemovalProgUIDPassword() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostRemovalProgUIDPassoword. keys.os400_after_removal_password=")
                        .append("********").toString());
      return(keys.os400_after_removal_password);
   }

   public String getCommitProgram() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getCommitProgram. keys.os400_commit_prog_path.length()=")
                        .append(keys.os400_commit_prog_path.length())
                        .append(" is >")
                        .append(keys.os400_commit_prog_path)
                        .append("<").toString());
      // The commit phase exposes only a program path and an input path in this class, with no
      // command line, from-source flags, action, user ID or password. The path uses the usual
      // prepare-then-convert steps.
      String retCommitProgram = TWGPackageDefinition.prepValForDisplay(keys.os400_commit_prog_path);
      if (retCommitProgram.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retCommitProgram));
      }
   }

   public String getCommitInput() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getCommitInput. keys.os400_commit_input_path.length()=")
                        .append(keys.os400_commit_input_path.length())
                        .append(" is >")
                        .append(keys.os400_commit_input_path)
                        .append("<").toString());
      // The commit input is handled the same way as the commit program path.
      String retCommitInFile = TWGPackageDefinition.prepValForDisplay(keys.os400_commit_input_path);
      if (retCommitInFile.length() == 0) {
         return("");
      } else {
         return(TWGSwPackageEngine.toDisplay(retCommitInFile));
      }
   }

   public String getPlatformName() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     "TWGsdaParserAS400.getPlatformName. = os400");
      // This is a constant identifier that does not depend on keys, so it is the same for every
      // instance.
      return("os400");
   }

   // operating system version methods

   void parseUpperVersion() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.entry(262144L,
                      "TWGsdaParserAS400.parseUpperVersion. ");

      // The flag is set before any parsing, so every later getter call skips this method, even
      // when the string is empty and no version field gets assigned.
      upperParsed = true;

      // The superclass getter is called explicitly. Its result must be non-null, because equals is
      // invoked on it directly below.
      String upperOSStr = super.getUpperOSVersion();
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debug(262144L,
                      new StringBuffer("TWGsdaParserAS400.parseUpperVersion. Upper OS ")
                         .append(upperOSStr).toString());

      // On the empty branch, upperMajVal, upperMinVal and upperRevVal keep whatever values they
      // already held in the superclass. Callers then see those existing values, not -1.
      if (upperOSStr.equals("")) {
         // no upper version given, nothing to parse
      } else
      {
         // format: major,minor,revision
         StringTokenizer st = new StringTokenizer(upperOSStr, ",", false);
         // With returnDelims false, StringTokenizer drops empty tokens between commas. So "7,,1"
         // yields only "7" and "1", giving major 7, minor 1 and an empty revision.
         try {
            // nextToken runs before parseInt, so a bad token is still consumed. For "x,3,1", major
            // becomes -1 while minor still reads "3" and revision reads "1".
            upperMajVal = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : -1;
         } catch(NumberFormatException nfx) {
            upperMajVal = -1;
         }
         try {
            // A missing second token gives -1 without throwing. parseInt does not trim, so "7, 3"
            // fails on " 3" and sets minor to -1.
            upperMinVal = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : -1;
         } catch(NumberFormatException nfx) {
            upperMinVal = -1;
         }
         // The revision is kept as text and never parsed as a number. Tokens after the third are
         // ignored, so "7,3,1,9" leaves revision "1".
         upperRevVal = st.hasMoreTokens() ? st.nextToken() : "";
      }

      if (TWGRas.isTraceSW_DIST)
         TWGRas.exit(262144L,
                     "TWGsdaParserAS400.parseUpperVersion. ");
   }

   public int getUpperMajorVer() {
      // All three upper getters share upperParsed. Whichever is called first parses all three
      // values, and later calls return the cached fields.
      if (!upperParsed)
         parseUpperVersion();

      if (TWGRas.isTraceSW_DIST)
         TWGRas.exit(262144L,
                     new StringBuffer("TWGsdaParserAS400.getUpperMajorVer. ")
                        .append(upperMajVal).toString());
      return (upperMajVal);
   }

   public int getUpperMinorVer() {
      // Triggers the shared parse if none has run yet, then returns the cached minor value.
      if (!upperParsed)
         parseUpperVersion();

      if (TWGRas.isTraceSW_DIST)
         TWGRas.exit(262144L,
                     new StringBuffer("TWGsdaParserAS400.getUpperMinorVer. ")
                        .append(upperMinVal).toString());
      return (upperMinVal);
   }

   public String getUpperRevision() {
      // Triggers the shared parse if needed. The revision stays a String because it is never
      // converted to a number.
      if (!upperParsed)
         parseUpperVersion();

      if (TWGRas.isTraceSW_DIST)
         TWGRas.exit(262144L,
                     new StringBuffer("TWGsdaParserAS400.getUpperRevision. ")
                        .append(upperRevVal).toString());
      return (upperRevVal);
   }

   /**
    * Mirror of parseUpperVersion for the lower bound, with the same flag-first ordering, -1 on bad
    * numbers and -1 or an empty revision when tokens are missing.
    */
   void parseLowerVersion() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.entry(262144L,
                      "TWGsdaParserAS400.parseLowerVersion. ");

      lowerParsed = true;

      // The lower bound is read from the superclass. As with the upper bound, an empty string
      // leaves the lower fields at their previous values.
      String lowerOSStr = super.getLowerOSVersion();
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debug(262144L,
                      new StringBuffer("TWGsdaParserAS400.parseLowerVersion. Lower OS ")
                         .append(lowerOSStr).toString());

      if (lowerOSStr.equals("")) {
         // no lower version given, nothing to parse
      } else
      {
         // format: major,minor,revision
         StringTokenizer st = new StringTokenizer(lowerOSStr, ",", false);
         // Example: "6,1" gives major 6 and minor 1, and the revision stays empty because there is
         // no third token.
         try {
            lowerMajVal = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : -1;
         } catch(NumberFormatException nfx) {
            lowerMajVal = -1;
         }
         try {
            lowerMinVal = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : -1;
         } catch(NumberFormatException nfx) {
            lowerMinVal = -1;
         }
         // Any tokens after the third are ignored here too, so only the first three
         // comma-separated parts matter.
         lowerRevVal = st.hasMoreTokens() ? st.nextToken() : "";
      }

      if (TWGRas.isTraceSW_DIST)
         TWGRas.exit(262144L,
                     "TWGsdaParserAS400.parseLowerVersion. ");
   }

   public int getLowerMajorVer() {
      // The lower getters share lowerParsed, which is separate from upperParsed, so reading the
      // lower bound never triggers the upper parse.
      if (!lowerParsed)
         parseLowerVersion();

      if (TWGRas.isTraceSW_DIST)
         TWGRas.exit(262144L,
                     new StringBuffer("TWGsdaParserAS400.getLowerMajorVer. ")
                        .append(lowerMajVal).toString());
      return (lowerMajVal);
   }

   public int getLowerMinorVer() {
      // Parses on first access, then returns the cached minor value of the lower bound.
      if (!lowerParsed)
         parseLowerVersion();

      if (TWGRas.isTraceSW_DIST)
         TWGRas.exit(262144L,
                     new StringBuffer("TWGsdaParserAS400.getLowerMinorVer. ")
                        .append(lowerMinVal).toString());
      return (lowerMinVal);
   }

   public String getLowerRevision() {
      // Parses on first access, then returns the cached lower revision text.
      if (!lowerParsed)
         parseLowerVersion();

      if (TWGRas.isTraceSW_DIST)
         TWGRas.exit(262144L,
                     new StringBuffer("TWGsdaParserAS400.getLowerRevision. ")
                        .append(lowerRevVal).toString());
      return (lowerRevVal);
   }

   public String  getPreDistProgType() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPreDistProgType. keys.os400_before_prog_type=")
                        .append(keys.os400_before_prog_type).toString());

      // Unlike the path getters, program types skip prepValForDisplay and toDisplay. Both branches
      // return a string with the stored contents, the empty case as a literal.
      if (keys.os400_before_prog_type.length() == 0)
         return("");
      return (keys.os400_before_prog_type);
   }

   public String  getPostDistProgType() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostDistProgType. keys.os400_after_prog_type=")
                        .append(keys.os400_after_prog_type).toString());

      // Same raw handling for the program type used after distribution.
      if (keys.os400_after_prog_type.length() == 0)
         return("");
      return (keys.os400_after_prog_type);
   }

   public String  getPreRemovalProgType() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPreRemovalProgType. keys.os400_removal_prog_type=")
                        .append(keys.os400_removal_prog_type).toString());

      // Same raw handling for the pre-removal program type.
      if (keys.os400_removal_prog_type.length() == 0)
         return("");
      return (keys.os400_removal_prog_type);
   }

   public String  getPostRemovalProgType() {
      if (TWGRas.isTraceSW_DIST)
         TWGRas.debugH(262144L,
                     new StringBuffer("TWGsdaParserAS400.getPostRemovalProgType. keys.os400_after_removal_prog_type=")
                        .append(keys.os400_after_removal_prog_type).toString());

      // Same raw handling for the post-removal program type. Like the other three type getters, it
      // has no display conversion.
      if (keys.os400_after_removal_prog_type.length() == 0)
         return("");
      return (keys.os400_after_removal_prog_type);
   }
}
