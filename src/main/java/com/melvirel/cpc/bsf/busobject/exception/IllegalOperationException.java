package com.melvirel.cpc.bsf.busobject.exception;

/**
 * This exception is similar to ObjectStateException and reports an illegal operation.
 */

public class IllegalOperationException extends ObjectStateException
{
    public IllegalOperationException(String message)
    {
        super(message);
    }
}
