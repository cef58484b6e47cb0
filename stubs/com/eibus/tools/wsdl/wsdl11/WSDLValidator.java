// Stand-in for the host platform's WSDL 1.1 validator: tells a WSDL 1.1 document from an XML Schema
// document by the root element and its namespace.
package com.eibus.tools.wsdl.wsdl11;

import com.eibus.xml.nom.Node;

public class WSDLValidator
{
    public static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    public WSDLValidator()
    {
    }

    public static boolean isWSDL(int node)
    {
        return node != 0 && "definitions".equals(Node.getLocalName(node)) && inNamespace(node, WSDL_NS);
    }

    public static boolean isSchema(int node)
    {
        return node != 0 && "schema".equals(Node.getLocalName(node)) && inNamespace(node, XSD_NS);
    }

    /** In the namespace, or in none (a document written without namespace declarations). */
    private static boolean inNamespace(int node, String ns)
    {
        String uri = Node.getNamespaceURI(node);
        return uri == null || uri.isEmpty() || ns.equals(uri);
    }
}
