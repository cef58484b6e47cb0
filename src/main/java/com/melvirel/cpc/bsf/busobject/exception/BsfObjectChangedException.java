/*
 * An update failure that also carries the BsfRetriableException marker interface.
 */
package com.melvirel.cpc.bsf.busobject.exception;

public class BsfObjectChangedException extends BsfUpdateException implements BsfRetriableException
{
    public BsfObjectChangedException(String msg)
    {
        super(msg);
    }
}
