/*
 * Unchecked counterpart of BsfException and the base for many exceptions in this package; it keeps
 * a nested exception outside the standard cause chain.
 */
package com.melvirel.cpc.bsf.busobject.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This is the base RuntimeException of the BSF, optionally carrying a nested
 * exception.
 */

public class BsfRuntimeException extends WSAppServerRunTimeException
{
    private Throwable m_nestedException;

    public BsfRuntimeException()
    {
        this(null, null);
    }

    public BsfRuntimeException(String message)
    {
        this(message, null);
    }

    public BsfRuntimeException(Throwable nestedException)
    {
        this(null, nestedException);
    }

    public BsfRuntimeException(String message, Throwable nestedException)
    {
        super(message);
        // Stored only here, not as the Throwable cause, so printStackTrace on this exception shows
        // no nested part; toString appends it instead.
        m_nestedException = nestedException;
    }

    /**
     * Returns the nested exception.
     * 
     * @return Exception.
     */
    public Throwable getNestedException()
    {
        return m_nestedException;
    }

    public String toString()
    {
        String ret = super.toString();

        Throwable nested = getNestedException();

        if (nested != null)
        {
            // The nested stack trace is written into a string buffer so it can sit between the
            // marker lines of the returned text.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            nested.printStackTrace(pw);

            ret += "\nNested:" + nested.toString()
                    + "\n------ Nested stack trace\n" + sw.toString()
                    + "------\n";
        }

        return ret;
    }
}
