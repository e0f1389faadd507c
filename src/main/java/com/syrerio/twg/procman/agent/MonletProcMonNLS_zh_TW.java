/*
 * Supplies traditional-Chinese values for the same twelve Process Monitor keys, and
 * ResourceBundle.getBundle chooses it for the zh_TW locale.
 */
package com.syrerio.twg.procman.agent;

import java.util.ListResourceBundle;

/**
 * This class defines all the traditional-Chinese strings for the Process Monitor
 */

public class MonletProcMonNLS_zh_TW extends ListResourceBundle 
{
    /**
     * Returns the static table unchanged; ListResourceBundle reads it to fill its key map.
     */
    public Object[][] getContents() 
    {
        return contents;
    }
    
    /**
     * Row order carries no meaning because lookup is by key, and the trailing comma after the last
     * row is legal array-initializer syntax; the vendor entry keeps the same untranslated value as
     * the simplified bundle.
     */
    private static final Object[][] contents = 
    {
        {"NODE_PREV_NEW_EXECS",           "\u6628\u5929\u7684\u65b0\u57F7\u884C"},
	    {"NODE_TIMES_STOPPED",            "\u5DF2\u505C\u6B62\u6B21\u6578"},
		{"agentext.vendor",               "Tivoli"},
		{"NODE_TOTAL_EXEC_TIME",          "\u7E3D\u57F7\u884C\u6642\u9593"},
		{"NODE_NEW_EXECS",                "\u8A08\u7B97\u7684\u65B0\u57F7\u884C"},
		{"monlet.node.ProcMonSystemRoot", "\u7A0B\u5E8F\u76E3\u8996\u5668"},
		{"NODE_ACTIVE_COUNT",             "\u73FE\u884C\u4F5C\u7528\u4E2D\u7A0B\u5E8F"},
		{"NODE_TIMES_STARTED",            "\u5DF2\u555F\u52D5\u6B21\u6578"},
		{"NODE_TIMES_FAILED_TO_START",    "\u7121\u6CD5\u555F\u52D5\u7684\u6B21\u6578"},
		{"NODE_PREV_MAX_CONCURRENT",      "\u6628\u5929\u57F7\u884C\u4E0A\u9650"},
		{"NODE_MAX_CONCURRENT",           "\u540C\u6642\u57F7\u884C\u4E0A\u9650"},
		{"NODE_PREV_TOTAL_EXEC_TIME",     "\u6628\u65E5\u57F7\u884C\u6642\u9593"},
    };
}
