// Stand-in for the host platform's SOAP message helper: finds the Body of a SOAP 1.1 envelope
// (and, for the other stand-ins, builds an empty envelope).
package com.eibus.connector.nom;

import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

public class SOAPMessage
{
    public static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private SOAPMessage()
    {
    }

    /** The SOAP Body of the envelope that the node belongs to, or 0. */
    public static int getBodyNode(int envelope)
    {
        return getEnvelopeChild(envelope, "Body");
    }

    /** The SOAP Header of the envelope that the node belongs to, or 0. */
    public static int getHeaderNode(int envelope)
    {
        return getEnvelopeChild(envelope, "Header");
    }

    private static int getEnvelopeChild(int node, String localName)
    {
        int root = Node.getRoot(node);
        for (int child = Node.getFirstElement(root); child != 0; child = Node.getNextElement(child))
        {
            if (localName.equals(Node.getLocalName(child)) && ENVELOPE_NS.equals(Node.getNamespaceURI(child)))
            {
                return child;
            }
        }
        return 0;
    }

    /** A new SOAP:Envelope with an empty SOAP:Body; returns the envelope. */
    public static int createEnvelope(Document document)
    {
        int envelope = document.createElementNS("Envelope", null, "SOAP", ENVELOPE_NS, 0);
        document.createElementNS("Body", null, "SOAP", ENVELOPE_NS, envelope);
        return envelope;
    }

    /** Appends a SOAP:Fault with the code (e.g. SOAP:Server), the text and an empty detail; returns the fault. */
    public static int createFault(int parent, String faultCode, String faultString)
    {
        Document document = Node.getDocument(parent);
        int fault = document.createElementNS("Fault", null, "SOAP", ENVELOPE_NS, parent);
        document.createTextElement("faultcode", faultCode, fault);
        document.createTextElement("faultstring", faultString, fault);
        document.createElement("detail", fault);
        return fault;
    }
}
