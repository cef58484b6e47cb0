// Stand-in for the host platform's exception group: a checked exception that can carry further
// exceptions besides its cause.
package com.eibus.exception;

import java.util.ArrayList;
import java.util.List;

public class ExceptionGroup extends Exception
{
    private static final long serialVersionUID = 1L;

    private final List<Throwable> m_exceptions = new ArrayList<>();

    public ExceptionGroup()
    {
        super();
    }

    public ExceptionGroup(String message)
    {
        super(message);
    }

    public ExceptionGroup(String message, Throwable cause)
    {
        super(message, cause);
        if (cause != null)
        {
            m_exceptions.add(cause);
        }
    }

    public void addException(Throwable t)
    {
        if (t != null)
        {
            m_exceptions.add(t);
            addSuppressed(t);
        }
    }

    public Throwable[] getExceptions()
    {
        return m_exceptions.toArray(new Throwable[0]);
    }
}
