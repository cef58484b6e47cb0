// Stand-in for the host platform's WSDL tools entry point: the manager for a WSDL version ("1.1" only).
package com.eibus.tools.wsdl;

public class WSDLFactory
{
    private static final IWSDLManager WSDL11 = new IWSDLManager()
    {
        @Override
        public IUpdater getUpdater() throws WSDLManagerException
        {
            return new DirectoryUpdater();
        }
    };

    private WSDLFactory()
    {
    }

    public static IWSDLManager getFactory(String version)
    {
        if (version == null || "1.1".equals(version.trim()))
        {
            return WSDL11;
        }
        throw new IllegalArgumentException("Unsupported WSDL version: " + version);
    }
}
