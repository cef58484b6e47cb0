// Stand-in for the host platform's WSDL tools failure (no method set, directory not writable, ...).
package com.eibus.tools.wsdl;

public class WSDLManagerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WSDLManagerException(String message)
    {
        super(message);
    }

    public WSDLManagerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
