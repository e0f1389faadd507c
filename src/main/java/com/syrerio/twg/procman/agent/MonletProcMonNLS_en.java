/*
 * English display strings for the process-monitor nodes, which ResourceBundle.getBundle picks for
 * English locales ahead of the base bundle.
 */
package com.syrerio.twg.procman.agent;

import java.util.ListResourceBundle;

public class MonletProcMonNLS_en extends ListResourceBundle
{

    public Object[][] getContents()
    {
        return contents;
    }
    
    /**
     * The keys and texts are the same as in the base MonletProcMonNLS bundle, so English lookups
     * give the same result whichever of the two bundles answers.
     */
    static private final Object[][] contents =
    {
        { "monlet.node.ProcMonSystemRoot", "Process Monitors" },
        { "agentext.vendor", "Tivoli" },
                                             
        {"NODE_TIMES_STARTED", "Times started"},
        {"NODE_TIMES_STOPPED", "Times stopped"},
        {"NODE_TIMES_FAILED_TO_START", "Times failed to start"},
        {"NODE_TOTAL_EXEC_TIME", "Total execution time"},
        {"NODE_PREV_TOTAL_EXEC_TIME", "Yesterday's execution time"},
        {"NODE_NEW_EXECS", "New executions counted"},
        {"NODE_PREV_NEW_EXECS", "Yesterday's new executions"},
        {"NODE_ACTIVE_COUNT", "Current Active Processes"},
        {"NODE_MAX_CONCURRENT","Maximum running at once"},
        {"NODE_PREV_MAX_CONCURRENT","Maximum running yesterday "},
    };
}
