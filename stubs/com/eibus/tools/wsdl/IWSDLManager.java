// Stand-in for the host platform's WSDL manager of one WSDL version.
package com.eibus.tools.wsdl;

public interface IWSDLManager
{
    IUpdater getUpdater() throws WSDLManagerException;
}
