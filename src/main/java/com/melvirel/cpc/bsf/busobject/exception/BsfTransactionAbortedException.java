package com.melvirel.cpc.bsf.busobject.exception;

/**
 * This exception tells that the transaction has been aborted.
 */

public class BsfTransactionAbortedException extends BsfRuntimeException
{
    public BsfTransactionAbortedException()
    {
    }

    public BsfTransactionAbortedException(String msg)
    {
        super(msg);
    }

    /**
     * The cause is stored as the nested exception and printed with its trace by toString.
     */
    public BsfTransactionAbortedException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
