// Stand-in for the rules engine's configuration error: the engine cannot be created from the configuration given.
package com.melvirel.bre.exceptions;

public class ConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message)
    {
        super(message);
    }
}
