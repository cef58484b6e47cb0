// Stand-in for the host platform's SOAP fault exception: a fault code and fault string to be
// returned to the caller.
package com.eibus.soap;

public class SOAPFault extends Exception
{
    private static final long serialVersionUID = 1L;

    private final String m_faultCode;
    private final String m_faultString;

    public SOAPFault(String faultCode, String faultString)
    {
        super(faultCode + ": " + faultString);
        m_faultCode = faultCode;
        m_faultString = faultString;
    }

    public String getFaultCode()
    {
        return m_faultCode;
    }

    public String getFaultString()
    {
        return m_faultString;
    }
}
