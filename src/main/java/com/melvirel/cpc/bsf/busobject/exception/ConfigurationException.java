package com.melvirel.cpc.bsf.busobject.exception;

/**
 * This class represents an exception which is returned when something
 * goes wrong on configuration structures during runtime.
 */

public class ConfigurationException extends BsfRuntimeException
{
    public ConfigurationException(String message)
    {
        // The nested exception is null, so toString shows no nested section.
        this(message, null);
    }

    public ConfigurationException(String message, Throwable nested)
    {
        super(message, nested);
    }
}
