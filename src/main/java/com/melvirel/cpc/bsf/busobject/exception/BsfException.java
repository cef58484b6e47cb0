/*
 * Checked BSF exception that carries an optional nested exception in its own field and appends it
 * in toString; localizable message support comes from WSAppServerException.
 */
package com.melvirel.cpc.bsf.busobject.exception;

public class BsfException extends WSAppServerException
{
    private Throwable m_nestedException;

    public BsfException()
    {
        this(null, null);
    }

    public BsfException(String message)
    {
        this(message, null);
    }

    public BsfException(Throwable nestedException)
    {
        this(null, nestedException);
    }

    public BsfException(String message, Throwable nestedException)
    {
        super(message);
        // The nested exception is not passed to super, so getCause stays null; callers must read
        // it through getNestedException.
        m_nestedException = nestedException;
    }

    /**
     * Returns the nested exception.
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
            ret += "\nNested: " + nested.toString();
        }

        return ret;
    }
}
