package com.melvirel.cpc.bsf.busobject.exception;

/**
 * This exception tells that the transaction handle used for the invocation is not valid.
 */

public class BsfInvalidTransactionException extends BsfRuntimeException
{
    /**
     * The message and the nested exception both stay null here.
     */
    public BsfInvalidTransactionException()
    {
    }

    public BsfInvalidTransactionException(String msg)
    {
        super(msg);
    }
}
