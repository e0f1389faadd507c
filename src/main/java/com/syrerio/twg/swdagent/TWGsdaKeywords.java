/*
 * Builds a flat, typed snapshot of a package configuration: the constructor reads each setting
 * from a TWGPkgCfg by a key spelled like the field it fills, and stores it in that public field.
 * Plain text is stored as returned. On/off settings go through stringToBool with a per-key
 * default, modes through stringToMode, script option codes through TWGPkgCfg's DOS or WIN
 * converter, and a few counts through Integer.parseInt with 0 as the fallback. All work happens in
 * that one constructor pass; afterwards callers read or overwrite the fields directly. A few
 * option fields are never assigned by the constructor and keep their Java defaults.
 */
package com.syrerio.twg.swdagent;

import com.syrerio.twg.SoftwarePackageEditor.pkgeditbase.TWGPkgCfg;

/**
 * Every field is public and non-final, and there are no accessors, so any holder of an instance
 * can change a value after construction. The only checks applied to input are the conversions in
 * the constructor; strings such as paths, user ids and versions are kept exactly as getStringValue
 * hands them back, with no trimming or validation.
 */
public class TWGsdaKeywords
{
    /**
     * The constructor never assigns this field, so it is 0 after construction. It is the only long
     * field; all other numeric fields are int.
     */
    public long modifiers;			// package modifiers

    /* Source selection modifiers. */
    public String		postproc;	// postproc for file selection
    public String		preproc;	// preproc for file selection
    /**
     * Read through stringToBool with a default of false, so a key for which getStringValue returns
     * null leaves checksums off.
     */
    public boolean		do_checksum;	// exclude altered files?
    public boolean		do_compress;	// compress files in package (UNIX)?

    /* Destination site modifiers. */
    public String		default_dest;	// default intstall desntation (UNIX)
    /**
     * Kept as raw text; nothing in this class parses it into a time value, so any format the
     * configuration holds is passed through unchanged.
     */
    public String		default_mtime;	// default last mod time if not preserved
    public boolean		rm_empty_dirs;	// remove empty directories?
    /**
     * One of only five boolean keys whose default is true, together with follow_links,
     * create_dirs, post_notice and nw_broadcast_mode; a null lookup therefore turns stopping on
     * errors on rather than off.
     */
    public boolean		stop_on_errors;	// stop on errors?
    public boolean		descent_dirs;	// decend into directories
    public boolean		keep_paths;	// keep full paths
    public boolean		rm_extraneous;	// remove files that aren't in the package
    /**
     * Defaults to true when the lookup is null, unlike most flags in this block.
     */
    public boolean		follow_links;	// install through links or install links?
    /**
     * Also defaults to true, so directory creation is on unless the configuration says otherwise.
     */
    public boolean		create_dirs;	// create dirs or fail?
    public boolean		skip_older_src;	// skip files if source is older
    public boolean		no_overwrites;	// no overwrite -- error if file present
    public String		backup_fmt;	// backup format (or NULL if no backups)
    /**
     * Copied verbatim from "list_path"; whether the text is null is the only distinction this
     * class preserves, since no other checking happens.
     */
    public String		list_path;	// path to file list or NULL if no file list
    public boolean		nested_first;	// do nested installs before file descent

    /* Notification modifiers (common). */
    public String		src_relpath;	// relative path
    /**
     * Defaults to false through stringToBool when the key yields null.
     */
    public boolean		file_cksums;	// file checksums flag
    public boolean		post_notice;	// post notice on distribution?
    /**
     * The three destination fields mail_id, log_host and log_file are plain text copies with no
     * format checks.
     */
    public String		mail_id;	// send mail to id
    public String		log_host;	// log to given host 
    public String		log_file;	// log to given file
    /**
     * False by default, so a missing key means the log is overwritten rather than appended, per
     * the field's own description.
     */
    public boolean		append_log;	// append or overwrite log file?
    
    /* Platform specific prefixes. */ 
    public String		unix_platform_prefix;
    
    /* UNIX default destination site modifiers */

    public String	unix_default_file_uid;
    public String	unix_default_dir_uid;
    public String	unix_default_file_gid;
    public String	unix_default_dir_gid;
    /**
     * Filled by stringToMode, so a null lookup gives -1, while any text is passed to
     * TWGPkgCfg.str_to_mode. For example, a configuration without "unix_default_file_mode" leaves
     * this at -1.
     */
    public int	unix_default_file_mode;
    public int	unix_default_dir_mode;
    /**
     * Declared among the unix defaults but unrelated to them; the constructor reads it alongside
     * unix_platform_prefix.
     */
    public String	os400_platform_prefix; 
    public String	nw_platform_prefix;  
    public String	dos_platform_prefix;  
    public String	aix_platform_prefix;  
    public String	hpux_platform_prefix;  
    public String	linux_platform_prefix;  
    public String	solaris_platform_prefix; 

    /* AIX default destination site modifiers */

    public String	aix_default_file_uid;
    public String	aix_default_dir_uid;
    public String	aix_default_file_gid;
    public String	aix_default_dir_gid;
    public int	aix_default_file_mode;
    public int	aix_default_dir_mode;

    /* HPUX default destination site modifiers */

    public String	hpux_default_file_uid;
    public String	hpux_default_dir_uid;
    public String	hpux_default_file_gid;
    public String	hpux_default_dir_gid;
    public int	hpux_default_file_mode;
    public int	hpux_default_dir_mode;

    /* LINUX default destination site modifiers */

    public String	linux_default_file_uid;
    public String	linux_default_dir_uid;
    public String	linux_default_file_gid;
    public String	linux_default_dir_gid;
    public int	linux_default_file_mode;
    public int	linux_default_dir_mode;

    /* SOLARIS default destination site modifiers */

    public String	solaris_default_file_uid;
    public String	solaris_default_dir_uid;
    public String	solaris_default_file_gid;
    public String	solaris_default_dir_gid;
    public int	solaris_default_file_mode;
    public int	solaris_default_dir_mode;

    /* OS400 specific fields */

    public String	os400_default_file_uid;
    public String	os400_default_dir_uid;
    public String	os400_default_file_gid;
    public String	os400_default_dir_gid;
    public int	os400_default_file_mode;
    public int	os400_default_dir_mode;

    /* Source agent script support modifiers */
    public String    src_before_prog_path;
    public String    src_before_input_path;
    /**
     * Unlike the boolean skip_non_zero fields of the platform groups, this one is kept as raw
     * text, so a caller testing it must do its own conversion.
     */
    public String    src_before_skip_non_zero; 
    public String    src_before_as_uid;
    public String    src_after_prog_path;
    public String    src_after_input_path; 
    public String    src_after_as_uid;     

    /* before distribution, UNIX */

    public String	unix_before_prog_path;
    public String	unix_before_cmd_line;
    /**
     * Both from_src flags in each group come from stringToBool with default false.
     */
    public boolean	unix_before_prog_from_src;
    public String	unix_before_input_path;
    public boolean	unix_before_input_from_src;
    /**
     * Default false when the lookup returns null.
     */
    public boolean	unix_before_skip_non_zero;      
    public String      unix_before_as_uid;
    /**
     * Copied exactly as read, like every password field in this class.
     */
    public String      unix_before_password;     

    /* before distribution, AIX */

    public String	aix_before_prog_path;
    public String	aix_before_cmd_line;
    public boolean	aix_before_prog_from_src;
    public String	aix_before_input_path;
    public boolean	aix_before_input_from_src;
    public String      aix_before_as_uid;
    public String      aix_before_password;     

    /* before distribution, HPUX */

    public String	hpux_before_prog_path;
    public String	hpux_before_cmd_line;
    public boolean	hpux_before_prog_from_src;
    public String	hpux_before_input_path;
    public boolean	hpux_before_input_from_src;
    public String      hpux_before_as_uid;
    public String      hpux_before_password;     

    /* before distribution, LINUX */

    public String	linux_before_prog_path;
    public String	linux_before_cmd_line;
    public boolean	linux_before_prog_from_src;
    public String	linux_before_input_path;
    public boolean	linux_before_input_from_src;
    public String  linux_before_as_uid;
    public String  linux_before_password;     

    /* before distribution, SOLARIS */

    public String	solaris_before_prog_path;
    public String	solaris_before_cmd_line;
    public boolean	solaris_before_prog_from_src;
    public String	solaris_before_input_path;
    public boolean	solaris_before_input_from_src;
    public String  solaris_before_as_uid;
    public String  solaris_before_password;     

    /* after distribution, UNIX */

    public String	unix_after_prog_path;
    public String	unix_after_cmd_line;
    public boolean	unix_after_prog_from_src;
    public String	unix_after_input_path;
    public boolean	unix_after_input_from_src;
    public String  unix_after_as_uid;
    public String  unix_after_password;     

    /* after distribution, AIX */

    public String	aix_after_prog_path;
    public String	aix_after_cmd_line;
    public boolean	aix_after_prog_from_src;
    public String	aix_after_input_path;
    public boolean	aix_after_input_from_src;
    public String  aix_after_as_uid;
    public String  aix_after_password;     

    /* after distribution, HPUX */

    public String	hpux_after_prog_path;
    public String	hpux_after_cmd_line;
    public boolean	hpux_after_prog_from_src;
    public String	hpux_after_input_path;
    public boolean	hpux_after_input_from_src;
    public String  hpux_after_as_uid;
    public String  hpux_after_password;     

    /* after distribution, LINUX */

    public String	linux_after_prog_path;
    public String	linux_after_cmd_line;
    public boolean	linux_after_prog_from_src;
    public String	linux_after_input_path;
    public boolean	linux_after_input_from_src;
    public String  linux_after_as_uid;
    public String  linux_after_password;     

    /* after distribution, SOLARIS */

    public String	solaris_after_prog_path;
    public String    solaris_after_cmd_line;
    public boolean	solaris_after_prog_from_src;
    public String	solaris_after_input_path;
    public boolean	solaris_after_input_from_src;
    public String  solaris_after_as_uid;
    public String  solaris_after_password;     

    /* removal, UNIX */

    public String	unix_removal_prog_path;
    public String	unix_removal_cmd_line;
    public boolean	unix_removal_prog_from_src;
    public String	unix_removal_input_path;
    public boolean	unix_removal_input_from_src;
    public String  unix_removal_as_uid;
    public String  unix_removal_password;     

    /* removal, AIX */

    public String	aix_removal_prog_path;
    public String	aix_removal_cmd_line;
    public boolean	aix_removal_prog_from_src;
    public String	aix_removal_input_path;
    public boolean	aix_removal_input_from_src;
    public String  aix_removal_as_uid;
    public String  aix_removal_password;     

    /* removal, HPUX */

    public String	hpux_removal_prog_path;
    public String	hpux_removal_cmd_line;
    public boolean	hpux_removal_prog_from_src;
    public String	hpux_removal_input_path;
    public boolean	hpux_removal_input_from_src;
    public String  hpux_removal_as_uid;
    public String  hpux_removal_password;     

    /* removal, LINUX */

    public String	linux_removal_prog_path;
    public String	linux_removal_cmd_line;
    public boolean	linux_removal_prog_from_src;
    public String	linux_removal_input_path;
    public boolean	linux_removal_input_from_src;
    public String  linux_removal_as_uid;
    public String  linux_removal_password;     

    /* removal, SOLARIS */

    public String	solaris_removal_prog_path;
    public String	solaris_removal_cmd_line;
    public boolean	solaris_removal_prog_from_src;
    public String	solaris_removal_input_path;
    public boolean	solaris_removal_input_from_src;
    public String  solaris_removal_as_uid;
    public String  solaris_removal_password;     

    /* Script options, not read from the package configuration */
    public int       aix_after_option;
    public int       hpux_after_option;
    public int       linux_after_option;
    public int       solaris_after_option;
    public int       unix_after_option;
    public int       aix_removal_option;
    public int       hpux_removal_option;
    public int       linux_removal_option;
    public int       solaris_removal_option;
    public int       unix_removal_option;
    
    /**
     * Also left at 0 by the constructor, like the block above.
     */
    public int       aix_after_removal_option;
    public int       hpux_after_removal_option;
    public int       linux_after_removal_option;
    public int       solaris_after_removal_option;
    public int       unix_after_removal_option;

    /* commit, UNIX */

    public String	unix_commit_prog_path;
    public boolean	unix_commit_prog_from_src;
    public String	unix_commit_input_path;
    public boolean	unix_commit_input_from_src;
    public String  unix_commit_as_uid;
    /* commit, AIX */

    public String	aix_commit_prog_path;
    /**
     * Read verbatim from "aix_commit_input_path".
     */
    public String	aix_commit_input_path;

    /* commit, HPUX */

    public String	hpux_commit_prog_path;
    public String	hpux_commit_input_path;

    /* commit, LINUX */

    public String	linux_commit_prog_path;
    public String	linux_commit_input_path;

    /* commit, SOLARIS */

    public String	solaris_commit_prog_path;
    public String	solaris_commit_input_path;

    /* OS400 specific script related fields */

    /* before distribution, OS400 */

    public String	os400_before_prog_path;
    public String	os400_before_cmd_line;
    public boolean	os400_before_prog_from_src;
    public String	os400_before_input_path;
    public boolean	os400_before_input_from_src;
    public boolean	os400_before_skip_non_zero;
    /**
     * Read through stringToBool with default false; it is declared in the before group but is a
     * single flag for the whole os400 configuration.
     */
    public boolean	os400_translate_to_ebcdic;
    public String  os400_before_as_uid;
    public String  os400_before_password;
    /**
     * Kept as raw text; no converter is applied to any of the os400 prog_type fields.
     */
    public String  os400_before_prog_type;
    
    /* after distribution, OS400 */

    public String	os400_after_prog_path;
    public String	os400_after_cmd_line;
    public boolean	os400_after_prog_from_src;
    public String	os400_after_input_path;
    public boolean	os400_after_input_from_src;
    /**
     * Not assigned by the constructor, so it is 0 after construction, like the unix-like script
     * option ints.
     */
    public int	os400_after_option;
    public String  os400_after_as_uid;
    public String  os400_after_password;
    public String  os400_after_prog_type;

    /* removal, OS400 */

    public String	os400_removal_prog_path;
    public String	os400_removal_cmd_line;
    public boolean	os400_removal_prog_from_src;
    public String	os400_removal_input_path;
    public boolean	os400_removal_input_from_src;
    /**
     * Also never assigned by the constructor and therefore 0.
     */
    public int	os400_removal_option;
    public String  os400_removal_as_uid;
    public String  os400_removal_password;
    public String  os400_removal_prog_type;
    
    /* commit, OS400 */

    public String	os400_commit_prog_path;
    public boolean	os400_commit_prog_from_src;
    public String	os400_commit_input_path;
    public boolean	os400_commit_input_from_src;
    /**
     * A String rather than an int: the constructor copies "os400_commit_option" as text, while the
     * dos_, nt_ and win95_ commit options go through an int converter.
     */
    public String	os400_commit_option;

    /*
     * NetWare specific keywords
     */

    /* These options are for Trustee Rights */
    public String	nw_trustee_rights;

    /* These options are for NetWare login script */
    public boolean	nw_login_replace;
    public boolean	nw_login_get_from_src;
    public String	nw_login_prog_path;

    /* before distribution, Netware */
  
    public String	nw_before_prog_path;
    public boolean	nw_before_prog_from_src;
    public String	nw_before_input_path;
    public boolean	nw_before_input_from_src;
    /**
     * Default false through stringToBool.
     */
    public boolean	nw_before_skip_non_zero;

    /* after distribution, Netware */

    public String	nw_after_prog_path;
    public boolean	nw_after_prog_from_src;
    public String	nw_after_input_path;
    public boolean	nw_after_input_from_src;

    /* removal, Netware */

    public String	nw_removal_prog_path;
    public boolean	nw_removal_prog_from_src;
    public String	nw_removal_input_path;
    public boolean	nw_removal_input_from_src;

    /* commit, Netware */

    public String	nw_commit_prog_path;
    public boolean	nw_commit_prog_from_src;
    public String	nw_commit_input_path;
    public boolean	nw_commit_input_from_src;

    /* before distribution, DOS */

    public String	dos_before_prog_path;
    public boolean	dos_before_prog_from_src;
    public String	dos_before_input_path;
    public boolean	dos_before_input_from_src;
    public boolean	dos_before_skip_non_zero;

    /* after distribution, DOS */

    public String	dos_after_prog_path;
    public boolean	dos_after_prog_from_src;
    public String	dos_after_input_path;
    public boolean	dos_after_input_from_src;
    /**
     * Filled by TWGPkgCfg.stringToT_DOS_OPT with the raw text, without a null check in this class,
     * so what a missing key produces is up to that converter.
     */
    public int	dos_after_option;

    /* removal, DOS */

    public String	dos_removal_prog_path;
    public boolean	dos_removal_prog_from_src;
    public String	dos_removal_input_path;
    public boolean	dos_removal_input_from_src;
    /**
     * Converted the same way as dos_after_option.
     */
    public int	dos_removal_option;

    /* commit, DOS */

    public String	dos_commit_prog_path;
    public boolean	dos_commit_prog_from_src;
    public String	dos_commit_input_path;
    public boolean	dos_commit_input_from_src;
    /**
     * Converted with the DOS converter like the other dos_ option fields.
     */
    public int	dos_commit_option;

    /* And finally the boolean to enable the installation of the
     * scripts on the endpoint
     */
    public boolean	install_progs;

    /* Windows NT and Windows 95 specific */

    /* host specific modifiers - common to both OSs */

    public String	nt_platform_prefix;
    /**
     * Copied verbatim from "prog_env".
     */
    public String	prog_env;

    /* before distribution, Windows NT */

    public String	nt_before_prog_path;
    public boolean	nt_before_prog_from_src;
    public String	nt_before_input_path;
    public boolean	nt_before_input_from_src;
    public boolean	nt_before_skip_non_zero;

    /* after distribution, Windows NT */

    public String	nt_after_prog_path;
    public boolean	nt_after_prog_from_src;
    public String	nt_after_input_path;
    public boolean	nt_after_input_from_src;
    /**
     * Filled by TWGPkgCfg.stringToT_WIN_OPT; every nt_ and win95_ option int uses this converter,
     * every dos_ one the DOS converter.
     */
    public int	nt_after_option;

    /* removal, Windows NT */

    public String	nt_removal_prog_path;
    public boolean	nt_removal_prog_from_src;
    public String	nt_removal_input_path;
    public boolean	nt_removal_input_from_src;
    /**
     * Converted with stringToT_WIN_OPT, like nt_after_option.
     */
    public int	nt_removal_option;

    /* commit, Windows NT */

    public String	nt_commit_prog_path;
    public boolean	nt_commit_prog_from_src;
    public String	nt_commit_input_path;
    public boolean	nt_commit_input_from_src;
    /**
     * Same converter as the other nt_ option fields.
     */
    public int	nt_commit_option;

    /* after removal, UNIX */

    public String	unix_after_removal_prog_path;
    public String	unix_after_removal_cmd_line;
    public boolean	unix_after_removal_prog_from_src;
    public String	unix_after_removal_input_path;
    public boolean	unix_after_removal_input_from_src;
    public String  unix_after_removal_as_uid;
    public String  unix_after_removal_password;
    
    /* after removal, AIX */

    public String	aix_after_removal_prog_path;
    public String	aix_after_removal_cmd_line;
    public boolean	aix_after_removal_prog_from_src;
    public String	aix_after_removal_input_path;
    public boolean	aix_after_removal_input_from_src;
    public String  aix_after_removal_as_uid;
    public String  aix_after_removal_password;
    
    /* after removal, HPUX */

    public String	hpux_after_removal_prog_path;
    public String	hpux_after_removal_cmd_line;
    public boolean	hpux_after_removal_prog_from_src;
    public String	hpux_after_removal_input_path;
    public boolean	hpux_after_removal_input_from_src;
    public String  hpux_after_removal_as_uid;
    public String  hpux_after_removal_password;

    /* after removal, LINUX */

    public String	linux_after_removal_prog_path;
    public String	linux_after_removal_cmd_line;
    public boolean	linux_after_removal_prog_from_src;
    public String	linux_after_removal_input_path;
    public boolean	linux_after_removal_input_from_src;
    public String  linux_after_removal_as_uid;
    public String  linux_after_removal_password;

    /* after removal, Solaris */

    public String	solaris_after_removal_prog_path;
    public String	solaris_after_removal_cmd_line;
    public boolean	solaris_after_removal_prog_from_src;
    public String	solaris_after_removal_input_path;
    public boolean	solaris_after_removal_input_from_src;
    public String  solaris_after_removal_as_uid;
    public String  solaris_after_removal_password;

    /* on error, UNIX */

    public String      unix_on_error_prog_path;
    public boolean     unix_on_error_prog_from_src;
    public String      unix_on_error_input_path;
    public boolean     unix_on_error_input_from_src;
    public String      unix_on_error_as_uid;
 
    /* after removal, OS400 keywords */

    public String	os400_after_removal_prog_path;
    public String	os400_after_removal_cmd_line;
    public boolean	os400_after_removal_prog_from_src;
    public String	os400_after_removal_input_path;
    public boolean	os400_after_removal_input_from_src;
    /**
     * Left at 0 by the constructor; no key is read for it.
     */
    public int        os400_after_removal_option;
    public String  os400_after_removal_as_uid;
    public String  os400_after_removal_password;
    /**
     * Copied as text, like the other os400 prog_type fields.
     */
    public String  os400_after_removal_prog_type;

    /* on error, OS400 */

    public String      os400_on_error_prog_path;
    public boolean     os400_on_error_prog_from_src;
    public String      os400_on_error_input_path;
    public boolean     os400_on_error_input_from_src;
    /**
     * Stored as raw text, like os400_commit_option, not as an int code.
     */
    public String      os400_on_error_option;
    
    /* NetWare specific fields */

    public String nw_context;

    /**
     * nw_tree and nw_broadcast_message are plain text copies.
     */
    public String nw_tree;
    /**
     * nw_bindery and nw_force_disconnect default to false.
     */
    public boolean nw_bindery;
    public boolean	nw_force_disconnect;
    /**
     * Defaults to true when the key yields null.
     */
    public boolean	nw_broadcast_mode;
    public String	nw_broadcast_message;

    /* after removal, NetWare keywords */

    public String	nw_after_removal_prog_path;
    public boolean	nw_after_removal_prog_from_src;
    public String	nw_after_removal_input_path;
    public boolean	nw_after_removal_input_from_src;

    /* on error, NetWare keywords */

    public String	nw_on_error_prog_path;
    public boolean	nw_on_error_prog_from_src;
    public String	nw_on_error_input_path;
    public boolean	nw_on_error_input_from_src;

    /* after removal, DOS */

    public String	dos_after_removal_prog_path;
    public boolean	dos_after_removal_prog_from_src;
    public String	dos_after_removal_input_path;
    public boolean	dos_after_removal_input_from_src;
    public int	dos_after_removal_option;

    /* on error, DOS */

    public String	dos_on_error_prog_path;
    public boolean	dos_on_error_prog_from_src;
    public String	dos_on_error_input_path;
    public boolean	dos_on_error_input_from_src;
    public int	dos_on_error_option;

    /* after removal, Windows NT */

    public String	nt_after_removal_prog_path;
    public boolean	nt_after_removal_prog_from_src;
    public String	nt_after_removal_input_path;
    public boolean	nt_after_removal_input_from_src;
    public int	nt_after_removal_option;

    /* on error, Windows NT */

    public String	nt_on_error_prog_path;
    public boolean	nt_on_error_prog_from_src;
    public String	nt_on_error_input_path;
    public boolean	nt_on_error_input_from_src;
    public int	nt_on_error_option;

    /* Win95 specific section */

    public String	win95_platform_prefix;
    /**
     * Defaults to false through stringToBool.
     */
    public boolean	win95_optional_dist;
    /**
     * Parsed with Integer.parseInt; the constructor turns any parse failure into 0.
     */
    public int	win95_optional_dist_timeout;

    /* before distribution, Windows 95 */

    public String	win95_before_prog_path;
    public boolean	win95_before_prog_from_src;
    public String	win95_before_input_path;
    public boolean	win95_before_input_from_src;
    public boolean	win95_before_skip_non_zero;

    /* after distribution, Windows 95 */

    public String	win95_after_prog_path;
    public boolean	win95_after_prog_from_src;
    public String	win95_after_input_path;
    public boolean	win95_after_input_from_src;
    /**
     * Converted by stringToT_WIN_OPT, like the nt_ option fields.
     */
    public int	win95_after_option;

    /* removal, Windows 95 */

    public String	win95_removal_prog_path;
    public boolean	win95_removal_prog_from_src;
    public String	win95_removal_input_path;
    public boolean	win95_removal_input_from_src;
    /**
     * Same WIN converter as win95_after_option.
     */
    public int	win95_removal_option;

    /* commit, Windows 95 */

    public String	win95_commit_prog_path;
    public boolean	win95_commit_prog_from_src;
    public String	win95_commit_input_path;
    public boolean	win95_commit_input_from_src;
    /**
     * Same WIN converter.
     */
    public int	win95_commit_option;

    /* after removal, Windows 95 */

    public String	win95_after_removal_prog_path;
    public boolean	win95_after_removal_prog_from_src;
    public String	win95_after_removal_input_path;
    public boolean	win95_after_removal_input_from_src;
    /**
     * Same WIN converter as the other win95_ option fields.
     */
    public int	win95_after_removal_option;

    /* on error, Windows 95 */

    public String	win95_on_error_prog_path;
    public boolean	win95_on_error_prog_from_src;
    public String	win95_on_error_input_path;
    public boolean	win95_on_error_input_from_src;
    /**
     * Read last among the win95_ script fields, again through stringToT_WIN_OPT.
     */
    public int	win95_on_error_option;

    /* log file owner, group and mode */

    public String  log_file_ui;
    public String  log_file_gi;
    /**
     * Filled by stringToMode, so -1 when the lookup is null.
     */
    public int    log_file_mode;

    /**
     * web_requestable, forced_streaming and created_from_amp all default to false.
     */
    public boolean	web_requestable;
    public boolean	forced_streaming;
    public boolean	created_from_amp;
    /**
     * Parsed with Integer.parseInt, falling back to 0 on any NumberFormatException.
     */
    public int	platform_type;			// platform types

    public String	package_title;
    public String	package_description;
    /**
     * Parsed like platform_type, with 0 as the fallback.
     */
    public int	package_type;			// package types list

    public String	imported_exe_name;
    public String	imported_resp_file;
    public String	imported_as_uid;
    /**
     * Copied exactly as read from "imported_password".
     */
    public String	imported_password;

    /**
     * Copied verbatim; any list structure within the text is not split here.
     */
    public String	file_dist_servers;
    /**
     * server_created and read_only default to false.
     */
    public boolean	server_created;
    public String	command_line_parms;
    public String	amp_name;
    public String	amp_component_name;
    public boolean	read_only;
    /**
     * Parsed as an int with 0 on failure, while required_disk_space just below is kept as text.
     */
    public int     required_memory;
    /**
     * A String, so any text, including units or decimals, is kept as read and never parsed.
     */
    public String	required_disk_space;
    /**
     * Parsed as an int with 0 on failure, like required_memory.
     */
    public int	required_swap_space;

    /**
     * file_exists, file_version and file_excluded are plain text copies with no parsing.
     */
    public String	file_exists;
    public String	file_version;
    public String	file_excluded;
    /* OS range checking */

    public String	lower_os_version;		// min os version
    public String	upper_os_version;		// max os version

    /* common fields */

    public String	ini_entry_exists;
    public String	ini_entry_excluded;
    public String	registry_entry_exists;
    public String	registry_entry_excluded;

    /* win 95 specific */

    public String	win95_registry_entry;
    public String	win95_ini_entry;
    public String	win95_system_file;

    /* Windows NT-specific fields */
    public String	nt_registry_entry;
    public String	nt_ini_entry;
    public String	nt_system_file;
    /**
     * Read last by the constructor, from the "version" key, and kept as text.
     */
    public String	version;

    /**
     * Guards the shared converter against null: a null string yields defValue, anything else is
     * handed to TWGPkgCfg.stringToT_BOOL. For example, stringToBool(null, true) returns true,
     * which is how stop_on_errors ends up true when its key is absent.
     */
    private boolean stringToBool(String boolString, boolean defValue)
    {
	// The per-key default only matters on this branch; for non-null text the converter alone
	// decides, and defValue is ignored.
	if (boolString == null)
	    return defValue;
	return TWGPkgCfg.stringToT_BOOL(boolString);
    }

    /**
     * Turns mode text into an int, giving -1 for null and otherwise whatever TWGPkgCfg.str_to_mode
     * returns.
     */
    private int stringToMode(String modeString)
    {
      // Every int mode field in the class, the eight default modes and log_file_mode, is filled
      // through here, so each reads -1 when its lookup is null.
      if (modeString == null)
	return -1;

      return TWGPkgCfg.str_to_mode(modeString);

    }
    
  /**
   * Fills every configured field in one pass from cfg. A null cfg throws NullPointerException at
   * the first getStringValue call. No assignment reads another field, so the order of steps
   * carries no dependency. Only the parseInt calls are wrapped in try blocks; an exception from
   * getStringValue or from any converter escapes and aborts construction.
   */
  public TWGsdaKeywords(TWGPkgCfg cfg)
  {
    // String fields receive exactly what getStringValue returns, with no default substituted when
    // that is null.
    postproc = cfg.getStringValue("postproc");
    preproc = cfg.getStringValue("preproc");
    do_checksum = stringToBool(cfg.getStringValue("do_checksum"), false);
    do_compress = stringToBool(cfg.getStringValue("do_compress"), false);
    default_dest = cfg.getStringValue("default_dest");
    default_mtime = cfg.getStringValue("default_mtime");
    rm_empty_dirs = stringToBool(cfg.getStringValue("rm_empty_dirs"), false);
    // Default true here, so a missing key makes stop_on_errors true, unlike rm_empty_dirs above
    // with default false.
    stop_on_errors = stringToBool(cfg.getStringValue("stop_on_errors"), true);
    descent_dirs = stringToBool(cfg.getStringValue("descent_dirs"), false);
    keep_paths = stringToBool(cfg.getStringValue("keep_paths"), false);
    rm_extraneous = stringToBool(cfg.getStringValue("rm_extraneous"), false);
    // follow_links and create_dirs below both default to true.
    follow_links = stringToBool(cfg.getStringValue("follow_links"), true);
    create_dirs = stringToBool(cfg.getStringValue("create_dirs"), true);
    skip_older_src = stringToBool(cfg.getStringValue("skip_older_src"), false);
    no_overwrites = stringToBool(cfg.getStringValue("no_overwrites"), false);
    backup_fmt = cfg.getStringValue("backup_fmt");
    list_path = cfg.getStringValue("list_path");
    nested_first = stringToBool(cfg.getStringValue("nested_first"), false);
    src_relpath = cfg.getStringValue("src_relpath");
    file_cksums = stringToBool(cfg.getStringValue("file_cksums"), false);
    
    // All eight platform prefixes are read together here, though their declarations are split
    // between two places in the class.
    unix_platform_prefix = cfg.getStringValue("unix_platform_prefix");
    os400_platform_prefix = cfg.getStringValue("os400_platform_prefix");
    nw_platform_prefix = cfg.getStringValue("nw_platform_prefix");
    dos_platform_prefix = cfg.getStringValue("dos_platform_prefix");
    aix_platform_prefix = cfg.getStringValue("aix_platform_prefix");
    hpux_platform_prefix = cfg.getStringValue("hpux_platform_prefix");
    linux_platform_prefix = cfg.getStringValue("linux_platform_prefix");
    solaris_platform_prefix = cfg.getStringValue("solaris_platform_prefix");

    // Default true: post_notice is on unless the configuration supplies text that converts to
    // false.
    post_notice = stringToBool(cfg.getStringValue("post_notice"), true);
    mail_id = cfg.getStringValue("mail_id");
    log_host = cfg.getStringValue("log_host");
    log_file = cfg.getStringValue("log_file");
    append_log = stringToBool(cfg.getStringValue("append_log"), false);
    /* unix defaults */
    unix_default_file_uid = cfg.getStringValue("unix_default_file_uid");
    unix_default_dir_uid = cfg.getStringValue("unix_default_dir_uid");
    unix_default_file_gid = cfg.getStringValue("unix_default_file_gid");
    unix_default_dir_gid = cfg.getStringValue("unix_default_dir_gid");
    // Modes go through stringToMode; ids in the lines above are stored as text.
    unix_default_file_mode = stringToMode(cfg.getStringValue("unix_default_file_mode"));
    unix_default_dir_mode  = stringToMode(cfg.getStringValue("unix_default_dir_mode"));
    /* supported architectures */
    aix_default_file_uid = cfg.getStringValue("aix_default_file_uid");
    aix_default_dir_uid = cfg.getStringValue("aix_default_dir_uid");
    aix_default_file_gid = cfg.getStringValue("aix_default_file_gid");
    aix_default_dir_gid = cfg.getStringValue("aix_default_dir_gid");
    aix_default_file_mode = stringToMode(cfg.getStringValue("aix_default_file_mode"));
    aix_default_dir_mode  = stringToMode(cfg.getStringValue("aix_default_dir_mode"));
    hpux_default_file_uid = cfg.getStringValue("hpux_default_file_uid");
    hpux_default_dir_uid = cfg.getStringValue("hpux_default_dir_uid");
    hpux_default_file_gid = cfg.getStringValue("hpux_default_file_gid");
    hpux_default_dir_gid = cfg.getStringValue("hpux_default_dir_gid");
    hpux_default_file_mode = stringToMode(cfg.getStringValue("hpux_default_file_mode"));
    hpux_default_dir_mode  = stringToMode(cfg.getStringValue("hpux_default_dir_mode"));
    linux_default_file_uid = cfg.getStringValue("linux_default_file_uid");
    linux_default_dir_uid = cfg.getStringValue("linux_default_dir_uid");
    linux_default_file_gid = cfg.getStringValue("linux_default_file_gid");
    linux_default_dir_gid = cfg.getStringValue("linux_default_dir_gid");
    linux_default_file_mode = stringToMode(cfg.getStringValue("linux_default_file_mode"));
    linux_default_dir_mode  = stringToMode(cfg.getStringValue("linux_default_dir_mode"));
    solaris_default_file_uid = cfg.getStringValue("solaris_default_file_uid");
    solaris_default_dir_uid = cfg.getStringValue("solaris_default_dir_uid");
    solaris_default_file_gid = cfg.getStringValue("solaris_default_file_gid");
    solaris_default_dir_gid = cfg.getStringValue("solaris_default_dir_gid");
    solaris_default_file_mode = stringToMode(cfg.getStringValue("solaris_default_file_mode"));
    solaris_default_dir_mode  = stringToMode(cfg.getStringValue("solaris_default_dir_mode"));
    os400_default_file_uid = cfg.getStringValue("os400_default_file_uid");
    os400_default_dir_uid = cfg.getStringValue("os400_default_dir_uid");
    os400_default_file_gid = cfg.getStringValue("os400_default_file_gid");
    os400_default_dir_gid = cfg.getStringValue("os400_default_dir_gid");
    os400_default_file_mode = stringToMode(cfg.getStringValue("os400_default_file_mode"));
    os400_default_dir_mode  = stringToMode(cfg.getStringValue("os400_default_dir_mode"));
    /* source agent script support */
    src_before_prog_path = cfg.getStringValue("src_before_prog_path");
    src_before_input_path = cfg.getStringValue("src_before_input_path");
    // Stored as raw text, not converted through stringToBool like the other skip_non_zero fields.
    src_before_skip_non_zero = cfg.getStringValue("src_before_skip_non_zero");
    src_before_as_uid = cfg.getStringValue("src_before_as_uid");
    src_after_prog_path = cfg.getStringValue("src_after_prog_path");
    src_after_input_path = cfg.getStringValue("src_after_input_path");
    src_after_as_uid = cfg.getStringValue("src_after_as_uid");
    /* unix specific fields; missing values stay null */

    unix_before_prog_path = cfg.getStringValue("unix_before_prog_path");
    unix_before_cmd_line = cfg.getStringValue("unix_before_cmd_line");
    // From here on the from_src and skip_non_zero flags all default to false.
    unix_before_prog_from_src = stringToBool(cfg.getStringValue("unix_before_prog_from_src"), false);
    unix_before_input_path = cfg.getStringValue("unix_before_input_path");
    unix_before_input_from_src = stringToBool(cfg.getStringValue("unix_before_input_from_src"), false);
    unix_before_skip_non_zero = stringToBool(cfg.getStringValue("unix_before_skip_non_zero"), false);
    unix_before_as_uid = cfg.getStringValue("unix_before_as_uid");
    unix_before_password = cfg.getStringValue("unix_before_password");
    aix_before_prog_path = cfg.getStringValue("aix_before_prog_path");
    aix_before_cmd_line = cfg.getStringValue("aix_before_cmd_line");
    aix_before_prog_from_src = stringToBool(cfg.getStringValue("aix_before_prog_from_src"), false);
    aix_before_input_path = cfg.getStringValue("aix_before_input_path");
    aix_before_input_from_src = stringToBool(cfg.getStringValue("aix_before_input_from_src"), false);
    aix_before_as_uid = cfg.getStringValue("aix_before_as_uid");
    aix_before_password = cfg.getStringValue("aix_before_password");
    hpux_before_prog_path = cfg.getStringValue("hpux_before_prog_path");
    hpux_before_cmd_line = cfg.getStringValue("hpux_before_cmd_line");
    hpux_before_prog_from_src = stringToBool(cfg.getStringValue("hpux_before_prog_from_src"), false);
    hpux_before_input_path = cfg.getStringValue("hpux_before_input_path");
    hpux_before_input_from_src = stringToBool(cfg.getStringValue("hpux_before_input_from_src"), false);
    hpux_before_as_uid = cfg.getStringValue("hpux_before_as_uid");
    hpux_before_password = cfg.getStringValue("hpux_before_password");
    linux_before_prog_path = cfg.getStringValue("linux_before_prog_path");
    linux_before_cmd_line = cfg.getStringValue("linux_before_cmd_line");
    linux_before_prog_from_src = stringToBool(cfg.getStringValue("linux_before_prog_from_src"), false);
    linux_before_input_path = cfg.getStringValue("linux_before_input_path");
    linux_before_input_from_src = stringToBool(cfg.getStringValue("linux_before_input_from_src"), false);
    linux_before_as_uid = cfg.getStringValue("linux_before_as_uid");
    linux_before_password = cfg.getStringValue("linux_before_password");
    solaris_before_prog_path = cfg.getStringValue("solaris_before_prog_path");
    solaris_before_cmd_line = cfg.getStringValue("solaris_before_cmd_line");
    solaris_before_prog_from_src = stringToBool(cfg.getStringValue("solaris_before_prog_from_src"), false);
    solaris_before_input_path = cfg.getStringValue("solaris_before_input_path");
    solaris_before_input_from_src = stringToBool(cfg.getStringValue("solaris_before_input_from_src"), false);
    solaris_before_as_uid = cfg.getStringValue("solaris_before_as_uid");
    solaris_before_password = cfg.getStringValue("solaris_before_password");
    unix_after_prog_path = cfg.getStringValue("unix_after_prog_path");
    unix_after_cmd_line = cfg.getStringValue("unix_after_cmd_line");
    unix_after_prog_from_src = stringToBool(cfg.getStringValue("unix_after_prog_from_src"), false);
    unix_after_input_path = cfg.getStringValue("unix_after_input_path");
    unix_after_input_from_src = stringToBool(cfg.getStringValue("unix_after_input_from_src"), false);
    unix_after_as_uid = cfg.getStringValue("unix_after_as_uid");
    unix_after_password = cfg.getStringValue("unix_after_password");
    aix_after_prog_path = cfg.getStringValue("aix_after_prog_path");
    aix_after_cmd_line = cfg.getStringValue("aix_after_cmd_line");
    aix_after_prog_from_src = stringToBool(cfg.getStringValue("aix_after_prog_from_src"), false);
    aix_after_input_path = cfg.getStringValue("aix_after_input_path");
    aix_after_input_from_src = stringToBool(cfg.getStringValue("aix_after_input_from_src"), false);
    aix_after_as_uid = cfg.getStringValue("aix_after_as_uid");
    aix_after_password = cfg.getStringValue("aix_after_password");
    hpux_after_prog_path = cfg.getStringValue("hpux_after_prog_path");
    hpux_after_cmd_line = cfg.getStringValue("hpux_after_cmd_line");
    hpux_after_prog_from_src = stringToBool(cfg.getStringValue("hpux_after_prog_from_src"), false);
    hpux_after_input_path = cfg.getStringValue("hpux_after_input_path");
    hpux_after_input_from_src = stringToBool(cfg.getStringValue("hpux_after_input_from_src"), false);
    hpux_after_as_uid = cfg.getStringValue("hpux_after_as_uid");
    hpux_after_password = cfg.getStringValue("hpux_after_password");
    linux_after_prog_path = cfg.getStringValue("linux_after_prog_path");
    linux_after_cmd_line = cfg.getStringValue("linux_after_cmd_line");
    linux_after_prog_from_src = stringToBool(cfg.getStringValue("linux_after_prog_from_src"), false);
    linux_after_input_path = cfg.getStringValue("linux_after_input_path");
    linux_after_input_from_src = stringToBool(cfg.getStringValue("linux_after_input_from_src"), false);
    linux_after_as_uid = cfg.getStringValue("linux_after_as_uid");
    linux_after_password = cfg.getStringValue("linux_after_password");
    solaris_after_prog_path = cfg.getStringValue("solaris_after_prog_path");
    solaris_after_cmd_line = cfg.getStringValue("solaris_after_cmd_line");
    solaris_after_prog_from_src = stringToBool(cfg.getStringValue("solaris_after_prog_from_src"), false);
    solaris_after_input_path = cfg.getStringValue("solaris_after_input_path");
    solaris_after_input_from_src = stringToBool(cfg.getStringValue("solaris_after_input_from_src"), false);
    solaris_after_as_uid = cfg.getStringValue("solaris_after_as_uid");
    solaris_after_password = cfg.getStringValue("solaris_after_password");
    unix_removal_prog_path = cfg.getStringValue("unix_removal_prog_path");
    unix_removal_cmd_line = cfg.getStringValue("unix_removal_cmd_line");
    unix_removal_prog_from_src = stringToBool(cfg.getStringValue("unix_removal_prog_from_src"), false);
    unix_removal_input_path = cfg.getStringValue("unix_removal_input_path");
    unix_removal_input_from_src = stringToBool(cfg.getStringValue("unix_removal_input_from_src"), false);
    unix_removal_as_uid = cfg.getStringValue("unix_removal_as_uid");
    unix_removal_password = cfg.getStringValue("unix_removal_password");
    aix_removal_prog_path = cfg.getStringValue("aix_removal_prog_path");
    aix_removal_cmd_line = cfg.getStringValue("aix_removal_cmd_line");
    aix_removal_prog_from_src = stringToBool(cfg.getStringValue("aix_removal_prog_from_src"), false);
    aix_removal_input_path = cfg.getStringValue("aix_removal_input_path");
    aix_removal_input_from_src = stringToBool(cfg.getStringValue("aix_removal_input_from_src"), false);
    aix_removal_as_uid = cfg.getStringValue("aix_removal_as_uid");
    aix_removal_password = cfg.getStringValue("aix_removal_password");
    hpux_removal_prog_path = cfg.getStringValue("hpux_removal_prog_path");
    hpux_removal_cmd_line = cfg.getStringValue("hpux_removal_cmd_line");
    hpux_removal_prog_from_src = stringToBool(cfg.getStringValue("hpux_removal_prog_from_src"), false);
    hpux_removal_input_path = cfg.getStringValue("hpux_removal_input_path");
    hpux_removal_input_from_src = stringToBool(cfg.getStringValue("hpux_removal_input_from_src"), false);
    hpux_removal_as_uid = cfg.getStringValue("hpux_removal_as_uid");
    hpux_removal_password = cfg.getStringValue("hpux_removal_password");
    linux_removal_prog_path = cfg.getStringValue("linux_removal_prog_path");
    linux_removal_cmd_line = cfg.getStringValue("linux_removal_cmd_line");
    linux_removal_prog_from_src = stringToBool(cfg.getStringValue("linux_removal_prog_from_src"), false);
    linux_removal_input_path = cfg.getStringValue("linux_removal_input_path");
    linux_removal_input_from_src = stringToBool(cfg.getStringValue("linux_removal_input_from_src"), false);
    linux_removal_as_uid = cfg.getStringValue("linux_removal_as_uid");
    linux_removal_password = cfg.getStringValue("linux_removal_password");
    solaris_removal_prog_path = cfg.getStringValue("solaris_removal_prog_path");
    solaris_removal_cmd_line = cfg.getStringValue("solaris_removal_cmd_line");
    solaris_removal_prog_from_src = stringToBool(cfg.getStringValue("solaris_removal_prog_from_src"), false);
    solaris_removal_input_path = cfg.getStringValue("solaris_removal_input_path");
    solaris_removal_input_from_src = stringToBool(cfg.getStringValue("solaris_removal_input_from_src"), false);
    solaris_removal_as_uid = cfg.getStringValue("solaris_removal_as_uid");
    solaris_removal_password = cfg.getStringValue("solaris_removal_password");
    // The unix commit group is read in full, including its uid; the other four unix-like commit
    // groups below read only two keys each.
    unix_commit_prog_path = cfg.getStringValue("unix_commit_prog_path");
    unix_commit_prog_from_src = stringToBool(cfg.getStringValue("unix_commit_prog_from_src"), false);
    unix_commit_input_path = cfg.getStringValue("unix_commit_input_path");
    unix_commit_input_from_src = stringToBool(cfg.getStringValue("unix_commit_input_from_src"), false);
    unix_commit_as_uid = cfg.getStringValue("unix_commit_as_uid");
    // Only prog and input paths exist for the aix, hpux, linux and solaris commit groups.
    aix_commit_prog_path = cfg.getStringValue("aix_commit_prog_path");
    aix_commit_input_path = cfg.getStringValue("aix_commit_input_path");
    hpux_commit_prog_path = cfg.getStringValue("hpux_commit_prog_path");
    hpux_commit_input_path = cfg.getStringValue("hpux_commit_input_path");
    linux_commit_prog_path = cfg.getStringValue("linux_commit_prog_path");
    linux_commit_input_path = cfg.getStringValue("linux_commit_input_path");
    solaris_commit_prog_path = cfg.getStringValue("solaris_commit_prog_path");
    solaris_commit_input_path = cfg.getStringValue("solaris_commit_input_path");


    /* os400 specific fields */

    os400_before_prog_path = cfg.getStringValue("os400_before_prog_path");
    os400_before_cmd_line = cfg.getStringValue("os400_before_cmd_line");
    // Defaults to false when the key yields null.
    os400_before_prog_from_src = stringToBool(cfg.getStringValue("os400_before_prog_from_src"), false);
    os400_before_input_path = cfg.getStringValue("os400_before_input_path");
    os400_before_input_from_src = stringToBool(cfg.getStringValue("os400_before_input_from_src"), false);
    os400_before_skip_non_zero = stringToBool(cfg.getStringValue("os400_before_skip_non_zero"), false);
    // Defaults to false; read once between the before group's skip flag and its uid.
    os400_translate_to_ebcdic = stringToBool(cfg.getStringValue("os400_translate_to_ebcdic"), false);
    os400_before_as_uid = cfg.getStringValue("os400_before_as_uid");
    os400_before_password = cfg.getStringValue("os400_before_password");
    os400_before_prog_type = cfg.getStringValue("os400_before_prog_type");
    os400_after_prog_path = cfg.getStringValue("os400_after_prog_path");
    os400_after_cmd_line = cfg.getStringValue("os400_after_cmd_line");
    os400_after_prog_from_src = stringToBool(cfg.getStringValue("os400_after_prog_from_src"), false);
    os400_after_input_path = cfg.getStringValue("os400_after_input_path");
    os400_after_input_from_src = stringToBool(cfg.getStringValue("os400_after_input_from_src"), false);
    os400_after_as_uid = cfg.getStringValue("os400_after_as_uid");
    os400_after_password = cfg.getStringValue("os400_after_password");
    os400_after_prog_type = cfg.getStringValue("os400_after_prog_type");
    os400_removal_prog_path = cfg.getStringValue("os400_removal_prog_path");
    os400_removal_cmd_line = cfg.getStringValue("os400_removal_cmd_line");
    os400_removal_prog_from_src = stringToBool(cfg.getStringValue("os400_removal_prog_from_src"), false);
    os400_removal_input_path = cfg.getStringValue("os400_removal_input_path");
    os400_removal_input_from_src = stringToBool(cfg.getStringValue("os400_removal_input_from_src"), false);
    os400_removal_as_uid = cfg.getStringValue("os400_removal_as_uid");
    os400_removal_password = cfg.getStringValue("os400_removal_password");
    os400_removal_prog_type = cfg.getStringValue("os400_removal_prog_type");
    os400_commit_prog_path = cfg.getStringValue("os400_commit_prog_path");
    os400_commit_prog_from_src = stringToBool(cfg.getStringValue("os400_commit_prog_from_src"), false);
    os400_commit_input_path = cfg.getStringValue("os400_commit_input_path");
    os400_commit_input_from_src = stringToBool(cfg.getStringValue("os400_commit_input_from_src"), false);
    // Copied as text, unlike the dos_, nt_ and win95_ commit options that go through an int
    // converter.
    os400_commit_option = cfg.getStringValue("os400_commit_option");

    /* netware specific fields */

    nw_trustee_rights = cfg.getStringValue("nw_trustee_rights");
    // Both nw_login flags default to false.
    nw_login_replace = stringToBool(cfg.getStringValue("nw_login_replace"), false);
    nw_login_get_from_src = stringToBool(cfg.getStringValue("nw_login_get_from_src"), false);
    nw_login_prog_path = cfg.getStringValue("nw_login_prog_path");
    nw_before_prog_path = cfg.getStringValue("nw_before_prog_path");
    nw_before_prog_from_src = stringToBool(cfg.getStringValue("nw_before_prog_from_src"), false);
    nw_before_input_path = cfg.getStringValue("nw_before_input_path");
    nw_before_input_from_src = stringToBool(cfg.getStringValue("nw_before_input_from_src"), false);
    nw_before_skip_non_zero = stringToBool(cfg.getStringValue("nw_before_skip_non_zero"), false);
    nw_after_prog_path = cfg.getStringValue("nw_after_prog_path");
    nw_after_prog_from_src = stringToBool(cfg.getStringValue("nw_after_prog_from_src"), false);
    nw_after_input_path = cfg.getStringValue("nw_after_input_path");
    nw_after_input_from_src = stringToBool(cfg.getStringValue("nw_after_input_from_src"), false);
    nw_removal_prog_path = cfg.getStringValue("nw_removal_prog_path");
    nw_removal_prog_from_src = stringToBool(cfg.getStringValue("nw_removal_prog_from_src"), false);
    nw_removal_input_path = cfg.getStringValue("nw_removal_input_path");
    nw_removal_input_from_src = stringToBool(cfg.getStringValue("nw_removal_input_from_src"), false);
    nw_commit_prog_path = cfg.getStringValue("nw_commit_prog_path");
    nw_commit_prog_from_src = stringToBool(cfg.getStringValue("nw_commit_prog_from_src"), false);
    nw_commit_input_path = cfg.getStringValue("nw_commit_input_path");
    nw_commit_input_from_src = stringToBool(cfg.getStringValue("nw_commit_input_from_src"), false);

    /* DOS specific fields */

    dos_before_prog_path = cfg.getStringValue("dos_before_prog_path");
    dos_before_prog_from_src = stringToBool(cfg.getStringValue("dos_before_prog_from_src"), false);
    dos_before_input_path = cfg.getStringValue("dos_before_input_path");
    dos_before_input_from_src = stringToBool(cfg.getStringValue("dos_before_input_from_src"), false);
    dos_before_skip_non_zero = stringToBool(cfg.getStringValue("dos_before_skip_non_zero"), false);
    dos_after_prog_path = cfg.getStringValue("dos_after_prog_path");
    dos_after_prog_from_src = stringToBool(cfg.getStringValue("dos_after_prog_from_src"), false);
    dos_after_input_path = cfg.getStringValue("dos_after_input_path");
    dos_after_input_from_src = stringToBool(cfg.getStringValue("dos_after_input_from_src"), false);
    // The raw lookup goes to stringToT_DOS_OPT with no null guard here, unlike the stringToBool
    // and stringToMode paths.
    dos_after_option = TWGPkgCfg.stringToT_DOS_OPT(cfg.getStringValue("dos_after_option"));
    dos_removal_prog_path = cfg.getStringValue("dos_removal_prog_path");
    dos_removal_prog_from_src = stringToBool(cfg.getStringValue("dos_removal_prog_from_src"), false);
    dos_removal_input_path = cfg.getStringValue("dos_removal_input_path");
    dos_removal_input_from_src = stringToBool(cfg.getStringValue("dos_removal_input_from_src"), false);
    dos_removal_option = TWGPkgCfg.stringToT_DOS_OPT(cfg.getStringValue("dos_removal_option"));
    dos_commit_prog_path = cfg.getStringValue("dos_commit_prog_path");
    dos_commit_prog_from_src = stringToBool(cfg.getStringValue("dos_commit_prog_from_src"), false);
    dos_commit_input_path = cfg.getStringValue("dos_commit_input_path");
    dos_commit_input_from_src = stringToBool(cfg.getStringValue("dos_commit_input_from_src"), false);
    dos_commit_option = TWGPkgCfg.stringToT_DOS_OPT(cfg.getStringValue("dos_commit_option"));
    // Read with default false, after the last dos_ commit field.
    install_progs = stringToBool(cfg.getStringValue("install_progs"), false);

    /* NT or win95 specific fields */

    nt_platform_prefix = cfg.getStringValue("nt_platform_prefix");
    prog_env = cfg.getStringValue("prog_env");

    /* win nt distribution sequence scripts */

    nt_before_prog_path = cfg.getStringValue("nt_before_prog_path");
    nt_before_prog_from_src = stringToBool(cfg.getStringValue("nt_before_prog_from_src"), false);
    nt_before_input_path = cfg.getStringValue("nt_before_input_path");
    nt_before_input_from_src = stringToBool(cfg.getStringValue("nt_before_input_from_src"), false);
    nt_before_skip_non_zero = stringToBool(cfg.getStringValue("nt_before_skip_non_zero"), false);
    nt_after_prog_path = cfg.getStringValue("nt_after_prog_path");
    nt_after_prog_from_src = stringToBool(cfg.getStringValue("nt_after_prog_from_src"), false);
    nt_after_input_path = cfg.getStringValue("nt_after_input_path");
    nt_after_input_from_src = stringToBool(cfg.getStringValue("nt_after_input_from_src"), false);
    // The WIN converter receives the raw lookup, as with every nt_ and win95_ option field.
    nt_after_option = TWGPkgCfg.stringToT_WIN_OPT(cfg.getStringValue("nt_after_option"));
    nt_removal_prog_path = cfg.getStringValue("nt_removal_prog_path");
    nt_removal_prog_from_src = stringToBool(cfg.getStringValue("nt_removal_prog_from_src"), false);
    nt_removal_input_path = cfg.getStringValue("nt_removal_input_path");
    nt_removal_input_from_src = stringToBool(cfg.getStringValue("nt_removal_input_from_src"), false);
    nt_removal_option = TWGPkgCfg.stringToT_WIN_OPT(cfg.getStringValue("nt_removal_option"));
    nt_commit_prog_path = cfg.getStringValue("nt_commit_prog_path");
    nt_commit_prog_from_src = stringToBool(cfg.getStringValue("nt_commit_prog_from_src"), false);
    nt_commit_input_path = cfg.getStringValue("nt_commit_input_path");
    nt_commit_input_from_src = stringToBool(cfg.getStringValue("nt_commit_input_from_src"), false);
    nt_commit_option = TWGPkgCfg.stringToT_WIN_OPT(cfg.getStringValue("nt_commit_option"));


    // After removal groups are read here, after the nt_ commit group, although they are declared
    // far below the commit groups.
    unix_after_removal_prog_path = cfg.getStringValue("unix_after_removal_prog_path");
    unix_after_removal_cmd_line = cfg.getStringValue("unix_after_removal_cmd_line");
    unix_after_removal_prog_from_src = stringToBool(cfg.getStringValue("unix_after_removal_prog_from_src"), false);
    unix_after_removal_input_path = cfg.getStringValue("unix_after_removal_input_path");
    unix_after_removal_input_from_src = stringToBool(cfg.getStringValue("unix_after_removal_input_from_src"), false);
    unix_after_removal_as_uid = cfg.getStringValue("unix_after_removal_as_uid");
    unix_after_removal_password = cfg.getStringValue("unix_after_removal_password");
    aix_after_removal_prog_path = cfg.getStringValue("aix_after_removal_prog_path");
    aix_after_removal_cmd_line = cfg.getStringValue("aix_after_removal_cmd_line");
    aix_after_removal_prog_from_src = stringToBool(cfg.getStringValue("aix_after_removal_prog_from_src"), false);
    aix_after_removal_input_path = cfg.getStringValue("aix_after_removal_input_path");
    aix_after_removal_input_from_src = stringToBool(cfg.getStringValue("aix_after_removal_input_from_src"), false);
    aix_after_removal_as_uid = cfg.getStringValue("aix_after_removal_as_uid");
    aix_after_removal_password = cfg.getStringValue("aix_after_removal_password");
    hpux_after_removal_prog_path = cfg.getStringValue("hpux_after_removal_prog_path");
    hpux_after_removal_cmd_line = cfg.getStringValue("hpux_after_removal_cmd_line");
    hpux_after_removal_prog_from_src = stringToBool(cfg.getStringValue("hpux_after_removal_prog_from_src"), false);
    hpux_after_removal_input_path = cfg.getStringValue("hpux_after_removal_input_path");
    hpux_after_removal_input_from_src = stringToBool(cfg.getStringValue("hpux_after_removal_input_from_src"), false);
    hpux_after_removal_as_uid = cfg.getStringValue("hpux_after_removal_as_uid");
    hpux_after_removal_password = cfg.getStringValue("hpux_after_removal_password");
    linux_after_removal_prog_path = cfg.getStringValue("linux_after_removal_prog_path");
    linux_after_removal_cmd_line = cfg.getStringValue("linux_after_removal_cmd_line");
    linux_after_removal_prog_from_src = stringToBool(cfg.getStringValue("linux_after_removal_prog_from_src"), false);
    linux_after_removal_input_path = cfg.getStringValue("linux_after_removal_input_path");
    linux_after_removal_input_from_src = stringToBool(cfg.getStringValue("linux_after_removal_input_from_src"), false);
    linux_after_removal_as_uid = cfg.getStringValue("linux_after_removal_as_uid");
    linux_after_removal_password = cfg.getStringValue("linux_after_removal_password");
    solaris_after_removal_prog_path = cfg.getStringValue("solaris_after_removal_prog_path");
    solaris_after_removal_cmd_line = cfg.getStringValue("solaris_after_removal_cmd_line");
    solaris_after_removal_prog_from_src = stringToBool(cfg.getStringValue("solaris_after_removal_prog_from_src"), false);
    solaris_after_removal_input_path = cfg.getStringValue("solaris_after_removal_input_path");
    solaris_after_removal_input_from_src = stringToBool(cfg.getStringValue("solaris_after_removal_input_from_src"), false);
    solaris_after_removal_as_uid = cfg.getStringValue("solaris_after_removal_as_uid");
    solaris_after_removal_password = cfg.getStringValue("solaris_after_removal_password");
    // The unix on_error group reads five keys and, unlike the after removal groups, has no command
    // line or password.
    unix_on_error_prog_path = cfg.getStringValue("unix_on_error_prog_path");
    unix_on_error_prog_from_src = stringToBool(cfg.getStringValue("unix_on_error_prog_from_src"), false);
    unix_on_error_input_path = cfg.getStringValue("unix_on_error_input_path");
    unix_on_error_input_from_src = stringToBool(cfg.getStringValue("unix_on_error_input_from_src"), false);
    unix_on_error_as_uid = cfg.getStringValue("unix_on_error_as_uid");
    os400_after_removal_prog_path = cfg.getStringValue("os400_after_removal_prog_path");
    os400_after_removal_cmd_line = cfg.getStringValue("os400_after_removal_cmd_line");
    os400_after_removal_prog_from_src = stringToBool(cfg.getStringValue("os400_after_removal_prog_from_src"), false);
    os400_after_removal_input_path = cfg.getStringValue("os400_after_removal_input_path");
    os400_after_removal_input_from_src = stringToBool(cfg.getStringValue("os400_after_removal_input_from_src"), false);
    os400_after_removal_as_uid = cfg.getStringValue("os400_after_removal_as_uid");
    os400_after_removal_password = cfg.getStringValue("os400_after_removal_password");
    os400_after_removal_prog_type = cfg.getStringValue("os400_after_removal_prog_type");
    os400_on_error_prog_path = cfg.getStringValue("os400_on_error_prog_path");
    os400_on_error_prog_from_src = stringToBool(cfg.getStringValue("os400_on_error_prog_from_src"), false);
    os400_on_error_input_path = cfg.getStringValue("os400_on_error_input_path");
    os400_on_error_input_from_src = stringToBool(cfg.getStringValue("os400_on_error_input_from_src"), false);
    // Stored as text, like os400_commit_option.
    os400_on_error_option = cfg.getStringValue("os400_on_error_option");

    /* netware specific section */

    nw_context = cfg.getStringValue("nw_context");
    nw_tree = cfg.getStringValue("nw_tree");
    nw_bindery = stringToBool(cfg.getStringValue("nw_bindery"), false);
    nw_force_disconnect = stringToBool(cfg.getStringValue("nw_force_disconnect"), false);
    // Defaults to true, the last of the five true-default flags.
    nw_broadcast_mode = stringToBool(cfg.getStringValue("nw_broadcast_mode"), true);
    nw_broadcast_message = cfg.getStringValue("nw_broadcast_message");


    nw_after_removal_prog_path = cfg.getStringValue("nw_after_removal_prog_path");
    nw_after_removal_prog_from_src = stringToBool(cfg.getStringValue("nw_after_removal_prog_from_src"), false);
    nw_after_removal_input_path = cfg.getStringValue("nw_after_removal_input_path");
    nw_after_removal_input_from_src = stringToBool(cfg.getStringValue("nw_after_removal_input_from_src"), false);
    nw_on_error_prog_path = cfg.getStringValue("nw_on_error_prog_path");
    nw_on_error_prog_from_src = stringToBool(cfg.getStringValue("nw_on_error_prog_from_src"), false);
    nw_on_error_input_path = cfg.getStringValue("nw_on_error_input_path");
    nw_on_error_input_from_src = stringToBool(cfg.getStringValue("nw_on_error_input_from_src"), false);

    /* DOS specific section */

    dos_after_removal_prog_path = cfg.getStringValue("dos_after_removal_prog_path");
    dos_after_removal_prog_from_src = stringToBool(cfg.getStringValue("dos_after_removal_prog_from_src"), false);
    dos_after_removal_input_path = cfg.getStringValue("dos_after_removal_input_path");
    dos_after_removal_input_from_src = stringToBool(cfg.getStringValue("dos_after_removal_input_from_src"), false);
    // Converted with stringToT_DOS_OPT, like the earlier dos_ option fields.
    dos_after_removal_option = TWGPkgCfg.stringToT_DOS_OPT(cfg.getStringValue("dos_after_removal_option"));

    dos_on_error_prog_path = cfg.getStringValue("dos_on_error_prog_path");
    dos_on_error_prog_from_src = stringToBool(cfg.getStringValue("dos_on_error_prog_from_src"), false);
    dos_on_error_input_path = cfg.getStringValue("dos_on_error_input_path");
    dos_on_error_input_from_src = stringToBool(cfg.getStringValue("dos_on_error_input_from_src"), false);
    // Same DOS converter for the on_error option.
    dos_on_error_option = TWGPkgCfg.stringToT_DOS_OPT(cfg.getStringValue("dos_on_error_option"));

    /* Windows NT specific */

    nt_after_removal_prog_path = cfg.getStringValue("nt_after_removal_prog_path");
    nt_after_removal_prog_from_src = stringToBool(cfg.getStringValue("nt_after_removal_prog_from_src"), false);
    nt_after_removal_input_path = cfg.getStringValue("nt_after_removal_input_path");
    nt_after_removal_input_from_src = stringToBool(cfg.getStringValue("nt_after_removal_input_from_src"), false);
    // Converted with stringToT_WIN_OPT.
    nt_after_removal_option = TWGPkgCfg.stringToT_WIN_OPT(cfg.getStringValue("nt_after_removal_option"));

    nt_on_error_prog_path = cfg.getStringValue("nt_on_error_prog_path");
    nt_on_error_prog_from_src = stringToBool(cfg.getStringValue("nt_on_error_prog_from_src"), false);
    nt_on_error_input_path = cfg.getStringValue("nt_on_error_input_path");
    nt_on_error_input_from_src = stringToBool(cfg.getStringValue("nt_on_error_input_from_src"), false);
    // Same WIN converter for the on_error option.
    nt_on_error_option = TWGPkgCfg.stringToT_WIN_OPT(cfg.getStringValue("nt_on_error_option"));

    /* Windows 95 specific */

    win95_platform_prefix = cfg.getStringValue("win95_platform_prefix");
    // Defaults to false when the lookup is null.
    win95_optional_dist = stringToBool(cfg.getStringValue("win95_optional_dist"), false);

    // missing or non-numeric values fall back to 0
    try {
	// Integer.parseInt throws NumberFormatException for null, empty text, surrounding spaces,
	// decimals or values outside the int range, so " 30", "1.5" and "3000000000" all end up as 0,
	// while "30" gives 30 and "-5" gives -5.
	win95_optional_dist_timeout = Integer.parseInt(cfg.getStringValue("win95_optional_dist_timeout"));
    }
    catch (NumberFormatException nfx) {
	win95_optional_dist_timeout = 0;
    }
    win95_before_prog_path = cfg.getStringValue("win95_before_prog_path");
    win95_before_prog_from_src = stringToBool(cfg.getStringValue("win95_before_prog_from_src"), false);
    win95_before_input_path = cfg.getStringValue("win95_before_input_path");
    win95_before_input_from_src = stringToBool(cfg.getStringValue("win95_before_input_from_src"), false);
    win95_before_skip_non_zero = stringToBool(cfg.getStringValue("win95_before_skip_non_zero"), false);
    win95_after_prog_path = cfg.getStringValue("win95_after_prog_path");
    win95_after_prog_from_src = stringToBool(cfg.getStringValue("win95_after_prog_from_src"), false);
    win95_after_input_path = cfg.getStringValue("win95_after_input_path");
    win95_after_input_from_src = stringToBool(cfg.getStringValue("win95_after_input_from_src"), false);
    // The win95_ option ints all use the WIN converter.
    win95_after_option = TWGPkgCfg.stringToT_WIN_OPT(cfg.getStringValue("win95_after_option"));
    win95_removal_prog_path = cfg.getStringValue("win95_removal_prog_path");
    win95_removal_prog_from_src = stringToBool(cfg.getStringValue("win95_removal_prog_from_src"), false);
    win95_removal_input_path = cfg.getStringValue("win95_removal_input_path");
    win95_removal_input_from_src = stringToBool(cfg.getStringValue("win95_removal_input_from_src"), false);
    win95_removal_option = TWGPkgCfg.stringToT_WIN_OPT(cfg.getStringValue("win95_removal_option"));
    win95_commit_prog_path = cfg.getStringValue("win95_commit_prog_path");
    win95_commit_prog_from_src = stringToBool(cfg.getStringValue("win95_commit_prog_from_src"), false);
    win95_commit_input_path = cfg.getStringValue("win95_commit_input_path");
    win95_commit_input_from_src = stringToBool(cfg.getStringValue("win95_commit_input_from_src"), false);
    win95_commit_option = TWGPkgCfg.stringToT_WIN_OPT(cfg.getStringValue("win95_commit_option"));
    win95_after_removal_prog_path = cfg.getStringValue("win95_after_removal_prog_path");
    win95_after_removal_prog_from_src = stringToBool(cfg.getStringValue("win95_after_removal_prog_from_src"), false);
    win95_after_removal_input_path = cfg.getStringValue("win95_after_removal_input_path");
    win95_after_removal_input_from_src = stringToBool(cfg.getStringValue("win95_after_removal_input_from_src"), false);
    win95_after_removal_option = TWGPkgCfg.stringToT_WIN_OPT(cfg.getStringValue("win95_after_removal_option"));
    win95_on_error_prog_path = cfg.getStringValue("win95_on_error_prog_path");
    win95_on_error_prog_from_src = stringToBool(cfg.getStringValue("win95_on_error_prog_from_src"), false);
    win95_on_error_input_path = cfg.getStringValue("win95_on_error_input_path");
    win95_on_error_input_from_src = stringToBool(cfg.getStringValue("win95_on_error_input_from_src"), false);
    // Last of the win95_ script fields; converted like the others.
    win95_on_error_option = TWGPkgCfg.stringToT_WIN_OPT(cfg.getStringValue("win95_on_error_option"));

    log_file_ui = cfg.getStringValue("log_file_ui");
    log_file_gi = cfg.getStringValue("log_file_gi");
    // Filled through stringToMode, so -1 when the lookup is null.
    log_file_mode = stringToMode(cfg.getStringValue("log_file_mode"));

    web_requestable = stringToBool(cfg.getStringValue("web_requestable"), false);
    forced_streaming = stringToBool(cfg.getStringValue("forced_streaming"), false);
    created_from_amp = stringToBool(cfg.getStringValue("created_from_amp"), false);
    try {
	// Parsed the same way as the win95 timeout; for example "2" gives 2, and a missing key, where
	// parseInt sees null, gives 0 in the catch below.
	platform_type = Integer.parseInt(cfg.getStringValue("platform_type"));
    }
    catch (NumberFormatException nfx) {
	platform_type = 0;
    }
    package_title = cfg.getStringValue("package_title");
    package_description = cfg.getStringValue("package_description");
    try {
	// Parsed with Integer.parseInt; failure of any kind that parseInt reports sets 0 below.
	package_type = Integer.parseInt(cfg.getStringValue("package_type"));
    }
    catch (NumberFormatException nfx) {
	package_type = 0;
    }
    imported_exe_name = cfg.getStringValue("imported_exe_name");
    imported_resp_file = cfg.getStringValue("imported_resp_file");
    imported_as_uid = cfg.getStringValue("imported_as_uid");
    imported_password = cfg.getStringValue("imported_password");
    file_dist_servers = cfg.getStringValue("file_dist_servers");
    server_created = stringToBool(cfg.getStringValue("server_created"), false);
    command_line_parms = cfg.getStringValue("command_line_parms");
    amp_name = cfg.getStringValue("amp_name");
    amp_component_name = cfg.getStringValue("amp_component_name");
    // Defaults to false like server_created.
    read_only = stringToBool(cfg.getStringValue("read_only"), false);
    try {
	// Only NumberFormatException is caught; for example "64MB" or an empty value both yield 0.
	required_memory = Integer.parseInt(cfg.getStringValue("required_memory"));
    }
    catch (NumberFormatException nfx) {
	required_memory = 0;
    }
    // Kept as text; unlike the memory and swap fields, it never goes through parseInt.
    required_disk_space = cfg.getStringValue("required_disk_space");
    try {
	// Same parse and 0 fallback as required_memory.
	required_swap_space = Integer.parseInt(cfg.getStringValue("required_swap_space"));
    }
    catch (NumberFormatException nfx) {
	required_swap_space = 0;
    }
    file_exists = cfg.getStringValue("file_exists");
    file_version = cfg.getStringValue("file_version");
    file_excluded = cfg.getStringValue("file_excluded");
    // Both OS version bounds are copied as text without comparison.
    lower_os_version = cfg.getStringValue("lower_os_version");
    upper_os_version = cfg.getStringValue("upper_os_version");
    ini_entry_exists = cfg.getStringValue("ini_entry_exists");
    ini_entry_excluded = cfg.getStringValue("ini_entry_excluded");
    registry_entry_exists = cfg.getStringValue("registry_entry_exists");
    registry_entry_excluded = cfg.getStringValue("registry_entry_excluded");
    win95_registry_entry = cfg.getStringValue("win95_registry_entry");
    win95_ini_entry = cfg.getStringValue("win95_ini_entry");
    win95_system_file = cfg.getStringValue("win95_system_file");
    nt_registry_entry = cfg.getStringValue("nt_registry_entry");
    nt_ini_entry = cfg.getStringValue("nt_ini_entry");
    nt_system_file = cfg.getStringValue("nt_system_file");
    // The last assignment; after it every configured field is set and the object needs no further
    // setup.
    version = cfg.getStringValue("version");
  }
}
