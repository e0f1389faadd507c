/*
 * French display strings for the process-monitor nodes, which ResourceBundle.getBundle picks for
 * French locales; any key missing here is taken from the base MonletProcMonNLS bundle.
 */
package com.syrerio.twg.procman.agent;

import java.util.ListResourceBundle;

public class MonletProcMonNLS_fr extends ListResourceBundle
{

    public Object[][] getContents()
    {
        return contents;
    }
    
    /**
     * Accented letters are written as Unicode escapes decoded at compile time, so the file reads
     * the same in any source encoding. The keys must stay identical to the base bundle's.
     */
    static private final Object[][] contents =  
    {
            { "monlet.node.ProcMonSystemRoot", "Contr\u00f4leurs de processus" },
            { "agentext.vendor", "Tivoli" },
            { "NODE_TIMES_STARTED", "Nombre de lancements" },
            { "NODE_TIMES_STOPPED", "Nombre d'arr\u00eats" },
            { "NODE_TIMES_FAILED_TO_START", "Nombre d'\u00e9checs de lancement" },
            { "NODE_TOTAL_EXEC_TIME", "Dur\u00e9e totale d'ex\u00e9cution" },
            { "NODE_PREV_TOTAL_EXEC_TIME", "Dur\u00e9e d'ex\u00e9cution d'hier" },
            { "NODE_NEW_EXECS", "Nombre de nouvelles ex\u00e9cutions" },
            { "NODE_PREV_NEW_EXECS", "Nouvelles ex\u00e9cutions d'hier" },
            { "NODE_ACTIVE_COUNT", "Processus actifs en cours" },
            { "NODE_MAX_CONCURRENT", "Nombre maximal d'ex\u00e9cutions simultan\u00e9es" },
            { "NODE_PREV_MAX_CONCURRENT", "Nombre maximal d'ex\u00e9cutions d'hier "},
    };
}
