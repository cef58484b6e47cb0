// Stand-in for the host platform's WSDL updater: publishes WSDL and schema documents into a method set.
package com.eibus.tools.wsdl;

public interface IUpdater
{
    /** The organization (DN) whose method sets are updated, and the user who updates them. */
    void setContext(String organization, String user);

    /**
     * Publishes a WSDL (wsdl:definitions) or schema (xsd:schema) document as the entry with this name
     * in the method set whose namespace (labeleduri) is the given one.
     */
    void update(String namespace, String name, int contentNode, boolean validate)
        throws WSDLManagerException;
}
