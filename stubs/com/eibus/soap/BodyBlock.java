// Stand-in for the host platform's body block: one method element of a SOAP Body. A request block
// knows its method definition and its response block; a response block owns a Body of its own
// (the processor merges the Bodies after commit or abort) and can replace that Body's content by a
// SOAP:Fault.
package com.eibus.soap;

import com.eibus.connector.nom.SOAPMessage;
import com.eibus.localization.IStringResource;
import com.eibus.localization.StringFormatter;
import com.eibus.soap.fault.Fault;
import com.eibus.xml.nom.Node;

import javax.xml.namespace.QName;

public class BodyBlock
{
    private int m_node;
    private final int m_body;
    private final MethodDefinition m_definition;
    private final SOAPTransaction m_transaction;
    private final BodyBlock m_response;

    /** A request block: the method element, its definition and its response block. */
    BodyBlock(int node, MethodDefinition definition, SOAPTransaction transaction, BodyBlock response)
    {
        m_node = node;
        m_body = Node.getParent(node);
        m_definition = definition;
        m_transaction = transaction;
        m_response = response;
    }

    /** A response block: the pre-created response element, first child of its own Body. */
    BodyBlock(int node, SOAPTransaction transaction)
    {
        this(node, null, transaction, null);
    }

    public int getXMLNode()
    {
        return m_node;
    }

    public MethodDefinition getMethodDefinition()
    {
        return m_definition;
    }

    /** The response block of a request block; a response block returns itself. */
    public BodyBlock getResponseBodyBlock()
    {
        return m_response == null ? this : m_response;
    }

    public SOAPTransaction getSOAPTransaction()
    {
        return m_transaction;
    }

    /** Replaces the response by a fault and returns the fault's detail element. */
    public int createSOAPFault(String faultCode, String faultString)
    {
        String code = faultCode == null ? "SOAP:Server" : faultCode.indexOf(':') < 0 ? "SOAP:" + faultCode : faultCode;
        return Node.getLastChildElement(getResponseBodyBlock().writeFault(code, faultString, null));
    }

    public Fault createSOAPFault(QName code, IStringResource message, Object... params)
    {
        return createSOAPFault(code, null, message, params);
    }

    /**
     * Replaces the response by a fault whose faultstring is the formatted message, and whose detail
     * holds FaultDetails/LocalizableMessage with the message code and the insertions.
     */
    @SuppressWarnings("deprecation")
    public Fault createSOAPFault(QName code, String actor, IStringResource message, Object... params)
    {
        if (code == null)
        {
            code = Fault.Codes.SERVER;
        }
        String codeText = Fault.SOAP_ENVELOPE_NS.equals(code.getNamespaceURI()) ? "SOAP:" + code.getLocalPart()
            : code.getPrefix().isEmpty() ? code.getLocalPart() : code.getPrefix() + ":" + code.getLocalPart();
        String text = StringFormatter.format(m_transaction == null ? null : m_transaction.getLocale(), message, params);
        int fault = getResponseBodyBlock().writeFault(codeText, text, actor);
        int detail = Node.getLastChildElement(fault);
        int localizable = Node.createElement("LocalizableMessage", Node.createElement("FaultDetails", detail));
        Node.createTextElement("MessageCode", message == null ? null : message.getResourceID(), localizable);
        if (params != null)
        {
            for (Object p : params)
            {
                Node.createTextElement("Insertion", String.valueOf(p), localizable);
            }
        }
        return new Fault(detail);
    }

    /** Deletes the content of this block's Body and writes a SOAP:Fault there; returns the fault. */
    private int writeFault(String code, String text, String actor)
    {
        Node.delete(Node.getFirstChild(m_body), 0);
        int fault = SOAPMessage.createFault(m_body, code, text);
        if (actor != null)
        {
            Node.insert(Node.getDocument(fault).createTextElement("faultactor", actor), Node.getLastChildElement(fault));
        }
        m_node = fault;
        return fault;
    }
}
