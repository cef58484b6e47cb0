// Stand-in for the host platform's SOAP fault: a SOAP:Fault element written into a response Body.
package com.eibus.soap.fault;

import javax.xml.namespace.QName;

public class Fault
{
    public static final String SOAP_ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The SOAP 1.1 fault code in use. */
    public static class Codes
    {
        public static final QName SERVER = new QName(SOAP_ENVELOPE_NS, "Server");
    }

    private final FaultDetail m_detail;

    public Fault(int detail)
    {
        m_detail = new FaultDetail(detail);
    }

    public FaultDetail getDetail()
    {
        return m_detail;
    }
}
