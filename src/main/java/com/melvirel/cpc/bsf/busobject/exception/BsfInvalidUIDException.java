package com.melvirel.cpc.bsf.busobject.exception;

/**
 * This exception tells that the UID used for the invocation is not valid.
 */

public class BsfInvalidUIDException extends BsfRuntimeException
{
    /**
     * The message and the nested exception both stay null here.
     */
    public BsfInvalidUIDException()
    {
    }

    public BsfInvalidUIDException(String msg)
    {
        super(msg);
    }
}
