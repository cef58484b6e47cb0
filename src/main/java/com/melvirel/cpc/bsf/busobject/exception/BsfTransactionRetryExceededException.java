package com.melvirel.cpc.bsf.busobject.exception;

/**
 * Exceptions of this type are thrown by the runtime, if the number of retries for a BsfRetriableException has been 
 * exceeded.
 */

public class BsfTransactionRetryExceededException extends BsfTransactionAbortedException
{
    public BsfTransactionRetryExceededException()
    {
    }

    public BsfTransactionRetryExceededException(String msg)
    {
        super(msg);
    }

    /**
     * Constructor
     * @param msg the message for the exception
     * @param t the original exception which is thrown here.
     */
    public BsfTransactionRetryExceededException(String msg, BsfRetriableException t)
    {
        // The cast is needed because BsfRetriableException is an interface. Every retriable type
        // shown here is also a Throwable.
        super(msg, (Throwable) t);
    }
}
