/*
 * German display strings for the process-monitor nodes, which ResourceBundle.getBundle picks for
 * German locales; any key missing here is taken from the base MonletProcMonNLS bundle.
 */
package com.syrerio.twg.procman.agent;

import java.util.ListResourceBundle;

public class MonletProcMonNLS_de extends ListResourceBundle
{

    public Object[][] getContents()
    {
        return contents;
    }
    
    /**
     * The keys match the base bundle row for row. Umlauts are written as Unicode escapes, which
     * the compiler turns into characters, so the source stays ASCII.
     */
    static private final Object[][] contents =
    {
            { "monlet.node.ProcMonSystemRoot", "Prozessmonitore" },
            { "agentext.vendor", "Tivoli" },
            { "NODE_TIMES_STARTED", "Anzahl der Starts" },
            { "NODE_TIMES_STOPPED", "Anzahl der Stopps" },
            { "NODE_TIMES_FAILED_TO_START", "Anzahl der fehlgeschlagenen Starts" },
            { "NODE_TOTAL_EXEC_TIME", "Gesamtausf\u00fchrungszeit" },
            { "NODE_PREV_TOTAL_EXEC_TIME", "Gestrige Ausf\u00fchrungszeit" },
            { "NODE_NEW_EXECS", "Anzahl neuer Ausf\u00fchrungen" },
            { "NODE_PREV_NEW_EXECS", "Gestrige neue Ausf\u00fchrungen" },
            { "NODE_ACTIVE_COUNT", "Zur Zeit aktive Prozesse" },
            { "NODE_MAX_CONCURRENT", "Maximal gleichzeitig aktiv" },
            { "NODE_PREV_MAX_CONCURRENT", "Gestrige maximale Ausf\u00fchrungen"},
    };
}
