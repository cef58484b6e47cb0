// Stand-in for the rules engine's execution failure. An abort action is a rule that deliberately
// stops the operation, as opposed to a rule that failed; the stand-in runs no rules, so none aborts.
package com.melvirel.bre.engine.exception;

public class RuleExecutionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RuleExecutionException(String message)
    {
        super(message);
    }

    public boolean isAbortAction()
    {
        return false;
    }
}
