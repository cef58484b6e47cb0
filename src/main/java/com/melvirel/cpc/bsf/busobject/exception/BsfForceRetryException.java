package com.melvirel.cpc.bsf.busobject.exception;

/**
 * This exception is thrown if an application forces a retry for a transaction.
 */

public class BsfForceRetryException extends BsfRuntimeException implements BsfRetriableException
{
    /**
     * Being a BsfRetriableException, this lets the runtime retry the transaction.
     */
    public BsfForceRetryException(String msg)
    {
        super(msg);
    }
}
