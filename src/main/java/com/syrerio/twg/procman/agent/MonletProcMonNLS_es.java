/*
 * Spanish display strings for the process-monitor nodes, which ResourceBundle.getBundle picks for
 * Spanish locales; any key missing here is taken from the base MonletProcMonNLS bundle.
 */
package com.syrerio.twg.procman.agent;

import java.util.ListResourceBundle;

public class MonletProcMonNLS_es extends ListResourceBundle
{

    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Unlike the German and French bundles, this one writes accented letters literally, so the
     * compiler must read the file in the encoding it was saved in.
     */
    static private final Object[][] contents =
    {
            { "monlet.node.ProcMonSystemRoot", "Supervisores de procesos" },
            { "agentext.vendor", "Tivoli" },
            { "NODE_TIMES_STARTED", "Veces que se ha iniciado" },
            { "NODE_TIMES_STOPPED", "Veces que se ha detenido" },
            { "NODE_TIMES_FAILED_TO_START", "Veces que no ha podido iniciarse" },
            { "NODE_TOTAL_EXEC_TIME", "Hora de ejecución total" },
            { "NODE_PREV_TOTAL_EXEC_TIME", "Hora de ejecución de ayer" },
            { "NODE_NEW_EXECS", "Se han contado nuevas ejecuciones" },
            { "NODE_PREV_NEW_EXECS", "Nuevas ejecuciones de ayer" },
            { "NODE_ACTIVE_COUNT", "Procesos actuales activos" },
            { "NODE_MAX_CONCURRENT", "Número máximo que se ejecuta a la vez" },
            { "NODE_PREV_MAX_CONCURRENT", "Número máximo que se ejecutó ayer "},
    };
}
