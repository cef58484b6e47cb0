// Stand-in for the host platform's ACL exception: access control data could not be evaluated.
package com.eibus.security.ac;

public class ACLException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ACLException(String message)
    {
        super(message);
    }
}
