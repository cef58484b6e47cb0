// Stand-in for the host platform's trace facility. Tracing is on when the system property
// "eib.spy" is true (or when a test sets Spy.active); traces go to the debug log.
package com.eibus.util.spy;

import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;

public class Spy
{
    public static boolean active = Boolean.getBoolean("eib.spy");

    private static final MelvirelLogger LOG = MelvirelLogger.getMelvirelLogger(Spy.class);

    private Spy()
    {
    }

    public static void send(String category, String message)
    {
        if (active && LOG.isEnabled(Severity.DEBUG))
        {
            LOG.log(Severity.DEBUG, "[" + category + "] " + message);
        }
    }

    public static void send(String category, Throwable t)
    {
        if (active && LOG.isEnabled(Severity.DEBUG))
        {
            LOG.log(Severity.DEBUG, "[" + category + "] " + t, t);
        }
    }
}
