package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.model.ccm.impl.CcmRepositoryException;

/**
 * Exception thrown when the repository (packages, classes, types and the LDAP/XMLStore content
 * generated from them) cannot be read, validated or written. It is unchecked.
 */
public class RepositoryException extends CcmRepositoryException
{
    /**
     * Constructor for RepositoryException.
     */
    public RepositoryException()
    {
        super();
    }

    /**
     * Constructor for RepositoryException.
     * @param message
     */
    public RepositoryException(String message)
    {
        super(message);
    }

    /**
     * Constructor for RepositoryException.
     * @param cause
     */
    public RepositoryException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Constructor for RepositoryException.
     * @param message
     * @param cause
     */
    public RepositoryException(String message, Throwable cause)
    {
        super(message, cause);
    }

} // class RepositoryException
