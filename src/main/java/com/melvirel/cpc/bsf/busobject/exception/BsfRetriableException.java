package com.melvirel.cpc.bsf.busobject.exception;

/**
 * This interface tells that the event causing the exception can be retried by the BSF runtime.
 */

public interface BsfRetriableException
{
}
