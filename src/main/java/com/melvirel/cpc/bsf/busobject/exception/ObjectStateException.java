package com.melvirel.cpc.bsf.busobject.exception;

/**
 * The purpose of this exception is to be thrown if an invoked operation on a BusObject is 
 * not applicable.
 */

public class ObjectStateException extends BsfRuntimeException
{
    public ObjectStateException(String message)
    {
        super(message);
    }
}
