// Stand-in for the rules engine's execution failure. An abort action is a rule that deliberately
// stops the operation, as opposed to a rule that failed.
package com.melvirel.bre.engine.exception;

public class RuleExecutionException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final boolean m_abortAction;

    public RuleExecutionException(String message)
    {
        this(message, null, false);
    }

    public RuleExecutionException(String message, Throwable cause, boolean abortAction)
    {
        super(message, cause);
        m_abortAction = abortAction;
    }

    public boolean isAbortAction()
    {
        return m_abortAction;
    }
}
