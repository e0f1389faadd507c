/*
 * Korean display strings for the process-monitor nodes, which ResourceBundle.getBundle picks for
 * Korean locales; any key missing here is taken from the base MonletProcMonNLS bundle.
 */
package com.syrerio.twg.procman.agent;

import java.util.ListResourceBundle;

public class MonletProcMonNLS_ko extends ListResourceBundle
{

    public Object[][] getContents()
    {
        return contents;
    }
    
    /**
     * The texts are written as Unicode escapes decoded at compile time. As in every bundle shown,
     * the vendor row keeps the same untranslated text, and the keys match the base bundle's.
     */
    static private final Object[][] contents =
    {
            { "monlet.node.ProcMonSystemRoot", "\ud504\ub85c\uc138\uc2a4 \ubaa8\ub2c8\ud130" },
            { "agentext.vendor", "Tivoli" },
            { "NODE_TIMES_STARTED", "\uc2dc\uc791\ub41c \uc2dc\uac04" },
            { "NODE_TIMES_STOPPED", "\uc815\uc9c0\ub41c \uc2dc\uac04" },
            { "NODE_TIMES_FAILED_TO_START", "\uc2dc\uc791\uc5d0 \uc2e4\ud328\ud55c \uc2dc\uac04" },
            { "NODE_TOTAL_EXEC_TIME", "\ucd1d \uc2e4\ud589 \uc2dc\uac04" },
            { "NODE_PREV_TOTAL_EXEC_TIME", "\uc5b4\uc81c\uc758 \uc2e4\ud589 \uc2dc\uac04" },
            { "NODE_NEW_EXECS", "\uacc4\uc0b0\ub41c \uc0c8 \uc2e4\ud589" },
            { "NODE_PREV_NEW_EXECS", "\uc5b4\uc81c\uc758 \uc0c8 \uc2e4\ud589" },
            { "NODE_ACTIVE_COUNT", "\ud604\uc7ac \ud65c\uc131 \ud504\ub85c\uc138\uc2a4" },
            { "NODE_MAX_CONCURRENT", "\ud55c \ubc88\uc5d0 \uac00\ub2a5\ud55c \ucd5c\ub300 \uc2e4\ud589" },
            { "NODE_PREV_MAX_CONCURRENT", "\uc5b4\uc81c\uc758 \ucd5c\ub300 \uc2e4\ud589"},
    };
}
