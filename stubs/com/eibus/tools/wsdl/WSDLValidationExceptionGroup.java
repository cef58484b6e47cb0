// Stand-in for the host platform's WSDL validation failure: one exception whose message lists every problem found.
package com.eibus.tools.wsdl;

import com.eibus.exception.ExceptionGroup;

public class WSDLValidationExceptionGroup extends ExceptionGroup
{
    private static final long serialVersionUID = 1L;

    public WSDLValidationExceptionGroup(String message)
    {
        super(message);
    }
}
