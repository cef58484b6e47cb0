// Stand-in for the host platform's per-class logger. It writes through java.util.logging
// (one plain line per record on stderr). Records below the threshold are dropped; the threshold is
// the system property "eib.log.level" (DEBUG, INFO, WARN, ERROR or FATAL; default WARN).
package com.eibus.util.logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class MelvirelLogger
{
    private static final ConcurrentHashMap<String, MelvirelLogger> LOGGERS = new ConcurrentHashMap<>();
    private static final Handler HANDLER = new ConsoleHandler();
    static
    {
        HANDLER.setLevel(Level.ALL);
        HANDLER.setFormatter(new Formatter()
        {
            @Override
            public String format(LogRecord r)
            {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("%1$tF %1$tT.%1$tL", r.getMillis())).append(' ')
                  .append(r.getParameters() != null && r.getParameters().length > 0 ? r.getParameters()[0] : r.getLevel())
                  .append(" [").append(r.getLoggerName()).append("] ").append(r.getMessage())
                  .append(System.lineSeparator());
                if (r.getThrown() != null)
                {
                    java.io.StringWriter sw = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
                    sb.append(sw);
                }
                return sb.toString();
            }
        });
    }

    private final Logger m_logger;

    private MelvirelLogger(String name)
    {
        m_logger = Logger.getLogger(name);
        m_logger.setUseParentHandlers(false);
        m_logger.addHandler(HANDLER);
        m_logger.setLevel(Level.ALL);
    }

    public static MelvirelLogger getMelvirelLogger(Class<?> clazz)
    {
        String name = clazz == null ? "root" : clazz.getName();
        return LOGGERS.computeIfAbsent(name, MelvirelLogger::new);
    }

    /** The current threshold, read from the system property each time so that it can be changed at run time. */
    private static Severity threshold()
    {
        String level = System.getProperty("eib.log.level");
        if (level != null)
        {
            try
            {
                return Severity.valueOf(level.trim().toUpperCase());
            }
            catch (IllegalArgumentException e)
            {
                // fall through to the default
            }
        }
        return Severity.WARN;
    }

    public boolean isEnabled(Severity severity)
    {
        return severity != null && severity.compareTo(threshold()) >= 0;
    }

    public boolean isInfoEnabled()
    {
        return isEnabled(Severity.INFO);
    }

    public boolean isWarningEnabled()
    {
        return isEnabled(Severity.WARN);
    }

    public boolean isErrorEnabled()
    {
        return isEnabled(Severity.ERROR);
    }

    /** Logs a message; when the message is a Throwable its stack trace is written too. */
    public void log(Severity severity, Object message)
    {
        log(severity, message, message instanceof Throwable ? (Throwable) message : null);
    }

    public void log(Severity severity, Object message, Throwable t)
    {
        if (!isEnabled(severity))
        {
            return;
        }
        LogRecord record = new LogRecord(toLevel(severity), String.valueOf(message));
        record.setLoggerName(m_logger.getName());
        record.setParameters(new Object[] { severity });
        record.setThrown(t);
        m_logger.log(record);
    }

    public void info(String message)
    {
        log(Severity.INFO, message);
    }

    public void error(String message)
    {
        log(Severity.ERROR, message);
    }

    public void error(String message, Throwable t)
    {
        log(Severity.ERROR, message, t);
    }

    private static Level toLevel(Severity severity)
    {
        switch (severity)
        {
            case DEBUG: return Level.FINE;
            case INFO: return Level.INFO;
            case WARN: return Level.WARNING;
            default: return Level.SEVERE;
        }
    }
}
