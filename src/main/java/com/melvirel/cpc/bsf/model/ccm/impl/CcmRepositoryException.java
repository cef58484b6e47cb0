package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;

/**
 * Base implementation for exceptions thrown by the CCM Repository.
 */
public class CcmRepositoryException extends WSAppServerRunTimeException
{
    /**
     * Constructor for CcmRepositoryException.
     */
    public CcmRepositoryException()
    {
        // All constructors pass their arguments to the superclass unchanged and add no state.
        super();
    }

    /**
     * Constructor for CcmRepositoryException.
     * @param message
     */
    public CcmRepositoryException(String message)
    {
        super(message);
    }

    /**
     * Constructor for CcmRepositoryException.
     * @param cause
     */
    public CcmRepositoryException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Constructor for CcmRepositoryException.
     * @param message
     * @param cause
     */
    public CcmRepositoryException(String message, Throwable cause)
    {
        super(message, cause);
    }

} // class CcmRepositoryException
