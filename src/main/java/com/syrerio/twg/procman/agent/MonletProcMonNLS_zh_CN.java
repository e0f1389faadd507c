/*
 * Supplies the simplified-Chinese text for the Process Monitor's resource bundle.
 * ResourceBundle.getBundle selects it for the zh_CN locale and reads the table through
 * getContents, and any key missing here falls back to the parent bundle.
 */
package com.syrerio.twg.procman.agent;

import java.util.ListResourceBundle;

/**
 * This class defines all the simplified-Chinese strings for the Process Monitor
 */

public class MonletProcMonNLS_zh_CN extends ListResourceBundle 
{
    /**
     * ListResourceBundle calls this to build its key lookup map, so returning the shared static
     * array is enough.
     */
    public Object[][] getContents() 
    {
        return contents;
    }
    
    /**
     * Each row is a String key and its display value, and keys must match those used by the other
     * locale bundles; a null key or value makes loading fail with NullPointerException.
     */
    private static final Object[][] contents = 
    {
     	{"NODE_PREV_NEW_EXECS",           "\u6628\u5929\u7684\u65b0\u5efa\u6267\u884c\u6570"},
	 	{"NODE_TIMES_STOPPED",            "\u505c\u6b62\u6b21\u6570"},
		{"agentext.vendor",               "Tivoli"},
		{"NODE_TOTAL_EXEC_TIME",          "\u603b\u8ba1\u6267\u884c\u65f6\u95f4"},
		{"NODE_NEW_EXECS",                "\u65b0\u6267\u884c\u8ba1\u6570"},
		{"monlet.node.ProcMonSystemRoot", "\u8fdb\u7a0b\u76d1\u89c6\u5668"},
		{"NODE_ACTIVE_COUNT",             "\u5f53\u524d\u6d3b\u52a8\u8fdb\u7a0b\u6570"},
		{"NODE_TIMES_STARTED",            "\u542f\u52a8\u6b21\u6570"},
		{"NODE_TIMES_FAILED_TO_START",    "\u672a\u80fd\u542f\u52a8\u7684\u6b21\u6570"},
		{"NODE_PREV_MAX_CONCURRENT",      "\u6628\u5929\u8fd0\u884c\u7684\u6700\u5927\u6570"},
		{"NODE_MAX_CONCURRENT",           "\u7acb\u5373\u8fd0\u884c\u7684\u6700\u5927\u6570"},
	 	{"NODE_PREV_TOTAL_EXEC_TIME",     "\u6628\u5929\u7684\u6267\u884c\u65f6\u95f4"}
    };
}
