// Stand-in for the host platform's exception group: a checked exception with a message.
package com.eibus.exception;

public class ExceptionGroup extends Exception
{
    private static final long serialVersionUID = 1L;

    public ExceptionGroup(String message)
    {
        super(message);
    }
}
