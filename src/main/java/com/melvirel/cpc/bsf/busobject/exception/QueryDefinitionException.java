package com.melvirel.cpc.bsf.busobject.exception;

/**
 * This subclass of QueryException reports an error in the Query definition
 */

public class QueryDefinitionException extends QueryException
{
    public QueryDefinitionException(String message, Throwable nested)
    {
        super(message, nested);
    }

}
