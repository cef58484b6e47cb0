package com.melvirel.cpc.bsf.event.access;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;

/**
 * When a operation is denied on the object, this exception will be thrown that shows the denial message.
 */
public class NoAccessException extends WSAppServerRunTimeException
{
    /**
     * Creates a new NoAccessException object.
     */
    public NoAccessException()
    {
        super();
    }

    /**
     * Creates a new NoAccessException object.
     */
    public NoAccessException(String message)
    {
        // Carries only the plain text. AccessHandler adds the localizable message separately
        // through setLocalizableMessage before throwing.
        super(message);
    }

    /**
     * Creates a new NoAccessException object.
     */
    public NoAccessException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Creates a new NoAccessException object.
     */
    public NoAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
