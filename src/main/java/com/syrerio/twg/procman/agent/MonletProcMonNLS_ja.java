/*
 * Japanese display strings for the process-monitor nodes, which ResourceBundle.getBundle picks for
 * Japanese locales; any key missing here is taken from the base MonletProcMonNLS bundle.
 */
package com.syrerio.twg.procman.agent;

import java.util.ListResourceBundle;

/**
 * Japanese language pack
 */
public class MonletProcMonNLS_ja extends ListResourceBundle
{

    public Object[][] getContents()
    {
        return contents;
    }
    
    /**
     * The texts are given entirely as Unicode escapes, which the compiler turns into characters.
     * The keys must stay the same as in the base bundle, because getBundle falls back to it one
     * key at a time.
     */
    static private final Object[][] contents =
    {
            { "monlet.node.ProcMonSystemRoot", "\u30d7\u30ed\u30bb\u30b9\u30fb\u30e2\u30cb\u30bf\u30fc" },
            { "agentext.vendor", "Tivoli" },
            { "NODE_TIMES_STARTED", "\u958b\u59cb\u56de\u6570" },
            { "NODE_TIMES_STOPPED", "\u505c\u6b62\u56de\u6570" },
            { "NODE_TIMES_FAILED_TO_START", "\u958b\u59cb\u5931\u6557\u56de\u6570" },
            { "NODE_TOTAL_EXEC_TIME", "\u5408\u8a08\u5b9f\u884c\u6642\u9593" },
            { "NODE_PREV_TOTAL_EXEC_TIME", "\u6628\u65e5\u306e\u5b9f\u884c\u6642\u9593" },
            { "NODE_NEW_EXECS", "\u30ab\u30a6\u30f3\u30c8\u3055\u308c\u305f\u65b0\u898f\u5b9f\u884c\u6570" },
            { "NODE_PREV_NEW_EXECS", "\u6628\u65e5\u306e\u65b0\u898f\u5b9f\u884c\u6570" },
            { "NODE_ACTIVE_COUNT", "\u73fe\u884c\u30a2\u30af\u30c6\u30a3\u30d6\u30fb\u30d7\u30ed\u30bb\u30b9" },
            { "NODE_MAX_CONCURRENT", "\u6700\u5927\u540c\u6642\u5b9f\u884c\u6570" },
            { "NODE_PREV_MAX_CONCURRENT", "\u6628\u65e5\u306e\u6700\u5927\u5b9f\u884c\u6570"},
    };
}
