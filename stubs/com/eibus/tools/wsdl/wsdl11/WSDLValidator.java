// Stand-in for the host platform's WSDL 1.1 validator. It checks the structure a WSDL 1.1 or
// XML Schema document needs to be published: the root element and its namespace, a targetNamespace,
// names on the top-level definitions, and that the messages, port types and bindings referred to
// (by their local names) are defined in the same document.
package com.eibus.tools.wsdl.wsdl11;

import com.eibus.tools.wsdl.WSDLValidationExceptionGroup;
import com.eibus.xml.nom.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

    /** Validates a WSDL or schema document; every problem found is reported in one exception. */
    public void validate(String documentName, int node) throws WSDLValidationExceptionGroup
    {
        List<String> problems = new ArrayList<>();
        if (isSchema(node))
        {
            checkNames(node, XSD_NS, problems, "element", "complexType", "simpleType", "group", "attributeGroup", "attribute");
        }
        else if (isWSDL(node))
        {
            validateWSDL(node, problems);
        }
        else
        {
            problems.add("root element <" + (node == 0 ? "" : Node.getName(node))
                + "> is neither wsdl:definitions nor xsd:schema");
        }
        if (!problems.isEmpty())
        {
            throw new WSDLValidationExceptionGroup(documentName, problems);
        }
    }

    private static void validateWSDL(int definitions, List<String> problems)
    {
        if (Node.getAttribute(definitions, "targetNamespace") == null)
        {
            problems.add("wsdl:definitions has no targetNamespace");
        }
        checkNames(definitions, WSDL_NS, problems, "message", "portType", "binding", "service");
        Set<String> messages = names(definitions, "message");
        Set<String> portTypes = names(definitions, "portType");
        Set<String> bindings = names(definitions, "binding");
        for (int c = Node.getFirstElement(definitions); c != 0; c = Node.getNextElement(c))
        {
            if (!inNamespace(c, WSDL_NS))
            {
                continue;
            }
            String kind = Node.getLocalName(c);
            if ("portType".equals(kind))
            {
                for (int op = Node.getFirstElement(c); op != 0; op = Node.getNextElement(op))
                {
                    for (int io = Node.getFirstElement(op); io != 0; io = Node.getNextElement(io))
                    {
                        checkReference(io, "message", messages, problems);
                    }
                }
            }
            else if ("binding".equals(kind))
            {
                checkReference(c, "type", portTypes, problems);
            }
            else if ("service".equals(kind))
            {
                for (int port = Node.getFirstElement(c); port != 0; port = Node.getNextElement(port))
                {
                    checkReference(port, "binding", bindings, problems);
                }
            }
        }
    }

    private static void checkNames(int root, String ns, List<String> problems, String... kinds)
    {
        for (int c = Node.getFirstElement(root); c != 0; c = Node.getNextElement(c))
        {
            String kind = Node.getLocalName(c);
            if (inNamespace(c, ns) && List.of(kinds).contains(kind)
                && Node.getAttribute(c, "name") == null && Node.getAttribute(c, "ref") == null)
            {
                problems.add("<" + Node.getName(c) + "> without a name");
            }
        }
    }

    private static Set<String> names(int definitions, String kind)
    {
        Set<String> result = new HashSet<>();
        for (int c = Node.getFirstElement(definitions); c != 0; c = Node.getNextElement(c))
        {
            if (kind.equals(Node.getLocalName(c)) && inNamespace(c, WSDL_NS)
                && Node.getAttribute(c, "name") != null)
            {
                result.add(Node.getAttribute(c, "name"));
            }
        }
        return result;
    }

    private static void checkReference(int node, String attribute, Set<String> defined, List<String> problems)
    {
        String ref = Node.getAttribute(node, attribute);
        if (ref == null)
        {
            return;
        }
        String local = ref.substring(ref.indexOf(':') + 1);
        if (!defined.contains(local))
        {
            problems.add("<" + Node.getName(node) + " " + attribute + "=\"" + ref + "\"> refers to an undefined "
                + attribute);
        }
    }
}
