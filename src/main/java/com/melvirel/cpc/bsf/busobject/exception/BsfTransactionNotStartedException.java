/*
 * Unchecked BSF exception whose sole constructor leaves its message null.
 */
package com.melvirel.cpc.bsf.busobject.exception;

public class BsfTransactionNotStartedException extends BsfRuntimeException
{
    public BsfTransactionNotStartedException()
    {
    }
}
