/*
 * Unchecked BSF exception; the no-argument constructor leaves both message and nested exception
 * null.
 */
package com.melvirel.cpc.bsf.busobject.exception;

public class BsfTransactionAlreadyStartedException extends BsfRuntimeException
{
    public BsfTransactionAlreadyStartedException()
    {
    }

    public BsfTransactionAlreadyStartedException(String message)
    {
        super(message);
    }
}
