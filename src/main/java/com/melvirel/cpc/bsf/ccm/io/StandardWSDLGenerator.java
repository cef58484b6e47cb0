/*
 * Builds the WSDL definitions for one modelled operation inside a NOM document, and makeWSDL
 * returns the root node handle. makeWSDL first records schema dependencies in htDependentModels,
 * either through the persistence branch or includeSchemaForBusObjects. Only then does it write the
 * request and response elements, because the class-reference helpers look up their prefixes in
 * that table. The request and response writers build nested element, complexType and sequence
 * chains through shared helpers: tuple/old wrappers (old/new for persistence methods), anyType for
 * BusObject values, item wrappers for unbounded multiplicity, and either inline or referenced
 * class schemas. Messages, a port type, a document-literal SOAP binding and a service follow, all
 * named from the operation's SOAP name.
 */
package com.melvirel.cpc.bsf.ccm.io;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.ccm.Helper;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmFeature;
import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmParameter;
import com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmClass;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.util.Hashtable;

/**
 * Generator class for making WSDLs for the BSF operations.
 */
public class StandardWSDLGenerator
{
    /**
     * Cursor attributes.
     */
    private static final String s_cursorAttributes[] =
                                                            { "id", "position",
                                                            "numRows",
                                                            "maxRows",
                                                            "sameConnection"
                                                            };
    /**
     * Cursor attribute types.
     */
    private static final String s_cursorAttribute_types[] =
                                                                    {
                                                                    "xsd:string",
                                                                    "xsd:integer",
                                                                    "xsd:integer",
                                                                    "xsd:integer",
                                                                    "xsd:boolean"
                                                                    };
    /**
     * Method for which the WSDL should be created.
     */
    private ICcmOperation m_method;

    /**
     * Namespace value, in which the WSDL will be created.
     */
    private String m_namespace;

    /**
     * Document in which the WSDL will be added.
     */
    private Document m_document;

    /**
     * Hastable to hold the prefixes for the include
     */
    private Hashtable<String, String> htDependentModels = new Hashtable<String, String>();

    /**
     * Data model package in which the BSF package is defined.
     */
    private String packageName = null;

    /**
     * Turns on/off debugging output.
     */
    static final boolean DEBUG = false;

    /**
     * Tells whether the schema is inline or referenced.
     */
    private boolean _schemaInline = false;

    /**
     * m_isPersistenceMethod is true for persistence service methods else false.
     */
    private boolean m_isPersistenceMethod = false;

    /**
     * The WSDL namespace.
     */
    private final static String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

    /**
     * WSDL namespace prefix.
     */
    private final static String WSDL_NS_PREFIX = "wsdl:";

    /**
     * Prefix to be used for target namespace.
     */
    private final static String TNS_PREFIX = "tns:";

    /**
     * Schema prefix.
     */
    private final static String WSDL_PREFIX = "wsdl";

    /**
     * Schema prefix.
     */
    private final static String XSD_PREFIX = "xsd";

    /**
     * SOAP prefix.
     */
    private final static String SOAP_PREFIX = "soap";

    /**
     * Schema namespace.
     */
    private final static String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    /**
     * SOAP namespace.
     */
    private final static String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";

    /**
     * Melvirel prefix.
     */
    private final static String MELVIREL_PREFIX = "melvirel";

    /**
     * Melvirel General prefix Namespace.
     */
    private final static String MELVIREL_NS = "http://schemas.melvirel.com/General/1.0/";

    /**
     * Melvirel Schemas Namespace.
     */
    private final static String MELVIREL_SCHEMAS_NS = "http://schemas.melvirel.com/MelvirelSchemas/";

    /**
     * Fault Detail name.
     */
    private final static String FAULT_DETAIL_NAME = "FaultDetail";

    /**
     * Constructor.
     * 
     * @param method The method for which the WSDL is created.
     * @param namespace The namespace that the WSDL should use.
     * @param document The document in which the WSDL is created.
     */
    public StandardWSDLGenerator(ICcmOperation method, String namespace,
            Document document)
    {
        // All three arguments are kept for makeWSDL and its helpers, and every node the helpers
        // create is made through this document.
        m_method = method;
        m_namespace = namespace;
        m_document = document;

        // packageName is set only when the operation has an owner; a null owner leaves it null.
        // The owner's package is used without a null check, so an owner must belong to a package.
        ICcmClassifier owner = method.getOwner();

        if (owner != null)
        {
            ICcmPackage ownerPackage = owner.getPackage();

            packageName = ownerPackage.getName();
        }
    }

    /**
     * Constructor.
     * 
     * @param method The method for which the WSDL is created.
     * @param namespace The namespace that the WSDL should use.
     * @param document The document in which the WSDL is created.
     * @param isPersistenceMethod true if its a persistence method else false.
     */
    public StandardWSDLGenerator(ICcmOperation method, String namespace,
            Document document, boolean isPersistenceMethod)
    {
        // This constructor never looks at the owner, so packageName stays null. The flag switches
        // makeWSDL, writeRequest, writeResponse and the typed-element writers to their persistence
        // layouts.
        m_method = method;
        m_namespace = namespace;
        m_document = document;
        m_isPersistenceMethod = isPersistenceMethod;
    }

    /**
     * Generates a WSDL, based on the default java method definition.
     * 
     * @return The created WSDL.
     */
    public int makeWSDL()
    {
        // The root definitions element is created here and returned at the end; every other WSDL
        // node in this method hangs below it.
        int definitions = 0;
        // Every WSDL name below comes from this SOAP name. For an operation named GetOrders the
        // result holds GetOrdersInput, GetOrdersOutput, GetOrdersPortType, GetOrdersBinding,
        // GetOrdersService and GetOrdersPort.
        String methodName = m_method.getSOAPName();
        definitions =
                m_document.createElementNS("definitions", null, WSDL_PREFIX,
                        WSDL_NS, 0);
        Node.setAttribute(definitions, "name", methodName);
        Node.setAttribute(definitions, "targetNamespace", m_namespace);

        // Declares the namespace prefix that the fault message part uses further down when it
        // names the FaultDetails element of the imported fault-detail schema.
        Node.setNSDefinition(definitions, "melvirel", MELVIREL_NS);

        // tns is declared as a plain attribute so that the TNS_PREFIX references in the message
        // parts, port type, binding and port resolve to the operation namespace.
        Node.setAttribute(definitions, "xmlns:tns", m_namespace);

        // One schema inside types receives every import, include, request element and response
        // element written afterwards.
        int types = m_document.createElementWithParentNS("types", null,
                definitions);

        int schema =
                m_document.createElementNS("schema", null, XSD_PREFIX, XSD_NS,
                        types);
        // The schema repeats targetNamespace and tns, so the request and response elements belong
        // to the operation namespace and tns: references inside the schema resolve there.
        Node.setAttribute(schema, "targetNamespace", m_namespace);
        Node.setAttribute(schema, "xmlns:tns", m_namespace);
        Node.setAttribute(schema, "xmlns" + ":wcp",
                "http://schemas.melvirel.com/");

        // Elements are qualified and attributes unqualified. Nested request and response children
        // therefore carry the target namespace, while attributes such as those of the tuple
        // attribute groups do not.
        Node.setAttribute(schema, "elementFormDefault", "qualified");
        Node.setAttribute(schema, "attributeFormDefault", "unqualified");

        // The fault-detail import is written before any model include or import, so it comes first
        // among the schema's children.
        importFaultDetailsSchema(schema);

        // This registration must run before writeRequest and writeResponse, because
        // writeSchemaForClassType and appendSchema read the prefixes stored in htDependentModels.
        // Persistence methods depend only on their owning model. Other methods scan the return
        // type, the owner and the parameters.
        if(m_isPersistenceMethod)
        {
            ICcmClassifier ownerModel = m_method.getOwner();
            
            // The owning model's SOAP name serves as the namespace of that model's schema.
            String modelNamespace = ownerModel.getSOAPName();
            
            // The condition holds when no operation namespace was given or when it equals the
            // model namespace. In that case the model's XSD is included by file name, e.g.
            // Order.xsd, and nothing is recorded in htDependentModels, so appendSchema later falls
            // back to local named elements.
            if( ! (m_namespace != null && ! m_namespace.equals(modelNamespace)))
            {
                int includeNode = m_document.createElementWithParentNS("include", null, schema);
                
                Node.setAttribute(includeNode, "schemaLocation", ownerModel.getName()+".xsd");
            }
            else
            {   
                // The key has the form package:Class, e.g. Sales:Order, the same form used by
                // writeInclude, writeSchemaForClassType and appendSchema, so all of them share
                // entries.
                String key = ownerModel.getPackage().getName() + ":" + ownerModel.getName();
                
                String prefix = htDependentModels.get(key);
                
                // The table is still empty at this point, so the prefix is built as package plus
                // class name, e.g. SalesOrder. It is stored with a trailing colon, so appendSchema
                // later writes refs such as SalesOrder:Order.
                if(prefix == null)
                {
                    prefix = ownerModel.getPackage().getName() + ownerModel.getName();
                    
                    htDependentModels.put(key, prefix + ":");
                }
                
                // Binds the new prefix to the model namespace on the schema element. Without it,
                // the refs written by appendSchema would use an undeclared prefix.
                Node.setAttribute(schema, "xmlns" + ":" + prefix , modelNamespace);
                
                int importNode = m_document.createElementWithParentNS("import", null, schema);
                
                Node.setAttribute(importNode, "namespace", modelNamespace);
                
                // The import location joins the operation namespace, a slash and the model file
                // name, e.g. the namespace followed by /Order.xsd.
                Node.setAttribute(importNode, "schemaLocation",  m_namespace + "/" +ownerModel.getName()+".xsd");
            }
        }
        else 
        {
            // Non-persistence methods register every class they can reference: the return type,
            // the owner for object-scoped methods, and class-typed parameters.
            includeSchemaForBusObjects(schema);
        }
        
        // XMLSchemaGenerator adds its own include into the same schema, placed after the model
        // dependencies and before the request element.
        XMLSchemaGenerator.writeWSAppServerSchemaInclude(schema,
                m_document);

        // The request element takes the bare method name and the response element appends
        // Response, e.g. GetOrders and GetOrdersResponse. The message parts below point at these
        // as tns:GetOrders and tns:GetOrdersResponse.
        String requestName = methodName;

        writeRequest(schema, requestName);

        // Write the response section.
        String responseName = methodName + "Response";

        writeResponse(schema, responseName);

        String inputMessageName = methodName + "Input";

        // Each message has a single part named body whose element attribute points at a schema
        // element, which is the form the document-literal binding below expects.
        int inputMessage =
                m_document.createElementWithParentNS("message", null,
                        definitions);
        Node.setAttribute(inputMessage, "name", inputMessageName);
        int inputPart =
                m_document.createElementWithParentNS("part", null, inputMessage);
        Node.setAttribute(inputPart, "name", "body");
        Node.setAttribute(inputPart, "element",
                TNS_PREFIX + requestName);

        String outputMessageName = methodName + "Output";

        int outputMessage =
                m_document.createElementWithParentNS("message", null,
                        definitions);
        Node.setAttribute(outputMessage, "name", outputMessageName);
        int outputPart =
                m_document.createElementWithParentNS("part", null, outputMessage);
        Node.setAttribute(outputPart, "name", "body");
        Node.setAttribute(outputPart, "element",
                TNS_PREFIX + responseName);

        // Every generated WSDL declares the same fault message. Its part points at the
        // FaultDetails element of the imported fault-detail schema, not at anything defined in
        // this schema.
        String melvirelFaultDetailMessageName = "MelvirelFaultDetail";

        int faultMessage =
                m_document.createElementWithParentNS("message", null,
                        definitions);
        Node.setAttribute(faultMessage, "name", melvirelFaultDetailMessageName);
        int faultPart =
                m_document.createElementWithParentNS("part", null, faultMessage);
        Node.setAttribute(faultPart, "name", FAULT_DETAIL_NAME);
        Node.setAttribute(faultPart, "element", MELVIREL_PREFIX + ":"
                + FAULT_DETAIL_NAME + "s");

        // The port type holds one operation with input, output and fault. The fault name
        // FAULT_DETAIL_NAME must match the fault names used in the binding operation.
        int portType =
                m_document.createElementWithParentNS("portType", null,
                        definitions);
        Node.setAttribute(portType, "name", methodName + "PortType");
        int operation =
                m_document.createElementWithParentNS("operation", null, portType);
        Node.setAttribute(operation, "name", methodName);
        int input =
                m_document.createElementWithParentNS("input", null, operation);
        Node.setAttribute(input, "message", TNS_PREFIX + inputMessageName);
        int output =
                m_document.createElementWithParentNS("output", null, operation);
        Node.setAttribute(output, "message", TNS_PREFIX + outputMessageName);
        int fault =
                m_document.createElementWithParentNS("fault", null, operation);
        Node.setAttribute(fault, "message", TNS_PREFIX
                + melvirelFaultDetailMessageName);
        Node.setAttribute(fault, "name", FAULT_DETAIL_NAME);

        // The binding refers to the port type by its tns name and adds a soap:binding in document
        // style over the HTTP transport.
        int binding =
                m_document.createElementWithParentNS("binding", null, definitions);
        Node.setAttribute(binding, "name", methodName + "Binding");
        Node.setAttribute(binding, "type", TNS_PREFIX + methodName + "PortType");
        int soapBinding =
                m_document.createElementNS("binding", null, SOAP_PREFIX,
                        SOAP_NS, binding);
        Node.setAttribute(soapBinding, "style", "document");
        Node.setAttribute(soapBinding, "transport",
                "http://schemas.xmlsoap.org/soap/http");
        int bindingOperation =
                m_document.createElementWithParentNS("operation", null, binding);
        Node.setAttribute(bindingOperation, "name", methodName);
        int soapOperation =
                m_document.createElementNS("operation", null, SOAP_PREFIX,
                        SOAP_NS, bindingOperation);
        Node.setAttribute(soapOperation, "style", "document");
        // soapAction is written as an empty string, so no action value is tied to this operation.
        Node.setAttribute(soapOperation, "soapAction", "");
        int bindingInput =
                m_document.createElementWithParentNS("input", null,
                        bindingOperation);
        int soapBody =
                m_document
                        .createElementNS("body", null, SOAP_PREFIX, SOAP_NS,
                                bindingInput);
        // Literal use means the message body is the schema element itself. The output gets a copy
        // of this soap:body, so input and output share the same settings.
        Node.setAttribute(soapBody, "use", "literal");
        int bindingOutput =
                m_document.createElementWithParentNS("output", null,
                        bindingOperation);
        // A duplicate is appended rather than the node itself, so the input keeps its own
        // soap:body.
        Node.appendToChildren(Node.duplicate(soapBody), bindingOutput);
        int bindingFault =
                m_document.createElementWithParentNS("fault", null,
                        bindingOperation);
        // The wsdl fault and the soap fault both carry FAULT_DETAIL_NAME, matching the fault
        // declared on the port type operation.
        Node.setAttribute(bindingFault, "name", FAULT_DETAIL_NAME);
        int soapFault =
                Node.createElementNS("fault", null, SOAP_PREFIX, SOAP_NS,
                        bindingFault);
        Node.setAttribute(soapFault, "name", FAULT_DETAIL_NAME);
        Node.setAttribute(soapFault, "use", "literal");

        // One service with one port bound to tns:<method>Binding. The address location is a fixed
        // value that does not depend on the namespace.
        int service =
                m_document.createElementWithParentNS("service", null, definitions);
        Node.setAttribute(service, "name", methodName + "Service");
        int port = m_document.createElementWithParentNS("port", null, service);
        Node.setAttribute(port, "binding", TNS_PREFIX + methodName + "Binding");
        Node.setAttribute(port, "name", methodName + "Port");
        int soapAddress =
                m_document
                        .createElementNS("address", null, SOAP_PREFIX, SOAP_NS,
                                port);
        Node.setAttribute(soapAddress, "location",
                "com.eibus.web.soap.Gateway.wcp");

        return definitions;
    }

    /**
     * Writes the request section in the WSDL. This request section is with respect to the method
     * name.
     * 
     * @param schema The schema node.
     * @param requestName The name of the element to create. This is based on the method name.
     */
    private void writeRequest(int schema, String requestName)
    {
        // The request element is always created. Operations named exactly Update or Validate get
        // xsd:anyType and stop here, so they have no parameters, target element or attribute
        // groups.
        int request = m_document.createElementWithParentNS("element", null, schema);
        Node.setAttribute(request, "name", requestName);
        
        if(requestName.equals("Update") || requestName.equals("Validate"))
        {
            Node.setAttribute(request, "type", "xsd:anyType");
            return;
        }
        
        int parametersComplexType = m_document.createElementWithParentNS("complexType", null, request);
        int sequence = m_document.createElementWithParentNS("sequence", null, parametersComplexType);
        
        // First pass: each cursor parameter adds an optional tns:cursor reference at the head of
        // the sequence. Reaching the branch already means a cursor parameter exists, so
        // isCursorPresent is true here, and two cursor parameters produce two references.
        ICcmParameter[] parameters = m_method.getParameters();

        for (int i = 0; i < parameters.length; i++)
        {
            if (Helper.isCursorParameter(parameters[i]))
            {
                if (isCursorPresent())
                {
                    writeCursorReference(sequence);
                }
            }
        }

        // Object-scoped methods get a target element named by Helper.makeUniqueNameForTarget. Its
        // chain is target, complexType, sequence, tuple, complexType, sequence, old, complexType,
        // sequence, then the owner's class schema. The owner is cast to ICcmClass, so it must
        // implement that interface.
        if (m_method.getOwnerScope() == ICcmFeature.SCOPE_OBJECT)
        {
            String targetName = Helper.makeUniqueNameForTarget(m_method);
            int targetElement =
                    m_document.createElementWithParentNS("element", null,
                            sequence);
            Node.setAttribute(targetElement, "name", targetName);

            int targetComplexType =
                    m_document.createElementWithParentNS("complexType", null,
                            targetElement);
            int targetSequence =
                    m_document.createElementWithParentNS("sequence", null,
                            targetComplexType);

            int tupleElement =
                    m_document.createElementWithParentNS("element", null,
                            targetSequence);
            Node.setAttribute(tupleElement, "name", "tuple");

            int tupleComplexType =
                    m_document.createElementWithParentNS("complexType", null,
                            tupleElement);
            int tupleSequence =
                    m_document.createElementWithParentNS("sequence", null,
                            tupleComplexType);

            int tupleOldElement =
                    m_document.createElementWithParentNS("element", null,
                            tupleSequence);
            Node.setAttribute(tupleOldElement, "name", "old");

            int tupleoldComplexType =
                    m_document.createElementWithParentNS("complexType", null,
                            tupleOldElement);
            int tupleoldSequence =
                    m_document.createElementWithParentNS("sequence", null,
                            tupleoldComplexType);

            writeSchemaForClassType(tupleoldSequence,
                    (ICcmClass) m_method.getOwner(), null);

            // The tuple attribute group is attached to the tuple's complexType, beside its
            // sequence, not to old or to the target.
            XMLSchemaGenerator.writeWSAppServerAttributeGroup(
                    "tupleAttributes", tupleComplexType, m_document);
        }

        // Second pass: non-cursor parameters are written in declaration order after the cursor
        // references and the target element.
        for (int i = 0; i < parameters.length; i++)
        {
            ICcmParameter parameter = parameters[i];

            if (!Helper.isCursorParameter(parameter))
            {
                writeTypedElementForRequest(sequence, parameter);
            }
        }

        // Attribute groups go on the outer request complexType. Persistence update variants such
        // as UpdateOrder get UpdateMethodAttributes; plain Update already returned above.
        // Non-persistence methods get GetMethodAttributes only for the next, previous, range and
        // single get implementations.
        if (m_isPersistenceMethod)
        {
            if (requestName.startsWith("Update")
                    && !(requestName.equals("Update")))
            {
                XMLSchemaGenerator.writeWSAppServerAttributeGroup(
                        "UpdateMethodAttributes", parametersComplexType,
                        m_document);
            }
        }
        else
        {
            int implementation = m_method.getJavaImplementation();

            if (implementation == ICcmOperation.IMPLEMENTATION_GET_NEXT
                    || implementation == ICcmOperation.IMPLEMENTATION_GET_PREVIOUS
                    || implementation == ICcmOperation.IMPLEMENTATION_GET_RANGE
                    || implementation == ICcmOperation.IMPLEMENTATION_GET_SINGLE)
            {
                XMLSchemaGenerator.writeWSAppServerAttributeGroup(
                        "GetMethodAttributes", parametersComplexType, m_document);
            }
        }
    }

    /**
     * Writes the xqy attributes.
     * 
     * @param complexType The complex type in which the attributes are defined.
     */
    private void writeXQYAttributes(int complexType)
    {
        // Each attribute is written with its list of allowed string values. commandUpdate and
        // preserveSpace accept yes, no, true and false, while reply accepts only yes or no.
        XMLSchemaGenerator.writeAttribute(complexType, "commandUpdate",
                "xsd:string", new String[]
                {
                "yes", "no", "true", "false"
                }, m_document);

        XMLSchemaGenerator.writeAttribute(complexType, "preserveSpace",
                "xsd:string", new String[]
                {
                "yes", "no", "true", "false"
                }, m_document);

        XMLSchemaGenerator.writeAttribute(complexType, "reply", "xsd:string",
                new String[]
                {
                    "yes", "no"
                }, m_document);
    }

    /**
     * Writes an optional, repeatable reference to the values element.
     * 
     * @param parentNode The node under which the reference is created.
     */
    private void writeValuesElement(int parentNode)
    {
        // Refers to a global values element through the tns prefix, zero or more times. Callers
        // place it after old or new inside a tuple sequence.
        int values = m_document.createElementWithParentNS("element", null, parentNode);
        Node.setAttribute(values, "ref", "tns:values");
        Node.setAttribute(values, "minOccurs", "0");
        Node.setAttribute(values, "maxOccurs", "unbounded");
    }

    /**
     * Writes an optional reference to the cursor element.
     * 
     * @param parentNode The node under which the reference is created.
     */
    private void writeCursorReference(int parentNode)
    {
        // At most one cursor element per reference. Callers add it before the other children of
        // the sequence, so the cursor leads the request or response.
        int cursor =
                m_document.createElementWithParentNS("element", null, parentNode);
        Node.setAttribute(cursor, "ref", TNS_PREFIX + "cursor");
        Node.setAttribute(cursor, "minOccurs", "0");
        Node.setAttribute(cursor, "maxOccurs", "1");
    }

    /**
     * Picks the response's attribute group. Names starting with Update, e.g. UpdateOrderResponse,
     * get UpdateMethodAttributes. Otherwise the next, previous, range and single get
     * implementations get GetMethodAttributes, and any other method gets no group.
     */
    private void writeResponseNodeAttributeGroup(String responseName,
            int responseComplexType)
    {
        if (responseName.startsWith("Update"))
        {
            XMLSchemaGenerator.writeWSAppServerAttributeGroup(
                    "UpdateMethodAttributes", responseComplexType, m_document);
        }
        else
        {
            int implementation = m_method.getJavaImplementation();

            if (implementation == ICcmOperation.IMPLEMENTATION_GET_NEXT
                    || implementation == ICcmOperation.IMPLEMENTATION_GET_PREVIOUS
                    || implementation == ICcmOperation.IMPLEMENTATION_GET_RANGE
                    || implementation == ICcmOperation.IMPLEMENTATION_GET_SINGLE)
            {
                XMLSchemaGenerator.writeWSAppServerAttributeGroup(
                        "GetMethodAttributes", responseComplexType, m_document);
            }
        }
    }

    /**
     * Writes the response section in the WSDL. This response section is with respect to the method
     * name.
     * 
     * @param schema The schema node.
     * @param responseName The name of the element to create. This is based on the method name.
     */
    private void writeResponse(int schema, String responseName)
    {
        // The response element is created first. An operation without a return parameter therefore
        // gets a bare response element with no type and no content, even when it is named
        // UpdateResponse.
        ICcmParameter returnParameter = m_method.getReturnParameter();

        int response =
                m_document.createElementWithParentNS("element", null, schema);
        Node.setAttribute(response, "name", responseName);

        if (returnParameter == null)
        {
            return;
        }

        ICcmMultiplicityRange multiplicity = returnParameter.getMultiplicity();
        ICcmClassifier type = returnParameter.getType();
        // A type whose Java name is the BusObject class is mapped to anyType further on.
        // isMultiOcc is true only for an unlimited upper bound, so a bounded range such as 0..5 is
        // treated as single.
        String javaName = (type != null) ? type.getJavaName(true) : null;
        boolean isBusObjectType = BusObject.class.getName().equals(javaName);
        boolean isMultiOcc =
                multiplicity != null && multiplicity.isUnlimitedUpperBound();
        
        // UpdateResponse and ValidateResponse are typed xsd:anyType and stop here, the same way
        // the request side handles Update and Validate.
        if(responseName.equals("UpdateResponse") || responseName.equals("ValidateResponse"))
        {
            Node.setAttribute(response, "type", "xsd:anyType");
            return;    
        }
        
        // Every remaining layout hangs under this complexType and sequence, and the attribute
        // group chosen at the end is attached to this complexType.
        int responseComplexType = m_document.createElementWithParentNS("complexType", null, response);
        
        int sequence = m_document.createElementWithParentNS("sequence", null, responseComplexType);
        
        ICcmParameter[] parameters = m_method.getParameters();

        // Cursor references repeat on the response side, one per cursor parameter, ahead of the
        // result content.
        for (int i = 0; i < parameters.length; i++)
        {
            if (Helper.isCursorParameter(parameters[i]))
            {
                if (isCursorPresent())
                {
                    writeCursorReference(sequence);
                }
            }
        }
        
        // Three layouts follow from the SOAP result format: tuple, no tuple, and the last branch
        // for any other value.
        if (m_method.getSOAPResultFormat() == ICcmOperation.SOAPRESULT_TUPLE)
        {
            if (returnParameter != null)
            {
                ICcmClassifier returnType = returnParameter.getType();

                // Class results use the tuple/old wrapper from writeSchemaForClassTypeResponse.
                // Other types get a similar wrapper built here, where old holds an element named
                // after the method's Java name, followed by a values reference.
                if (returnType instanceof ICcmClass)
                {
                    writeSchemaForClassTypeResponse(sequence,
                            (ICcmClass) returnType, returnParameter
                                    .getMultiplicity());

                }
                else
                {
                    int tupleElement =
                            m_document.createElementWithParentNS("element",
                                    null, sequence);
                    Node.setAttribute(tupleElement, "name", "tuple");

                    // An unlimited upper bound makes the tuple repeat from zero to unbounded;
                    // otherwise the tuple keeps the default single occurrence.
                    if (multiplicity != null
                            && multiplicity.isUnlimitedUpperBound())
                    {
                        Node.setAttribute(tupleElement, "minOccurs", "0");
                        Node.setAttribute(tupleElement, "maxOccurs",
                                "unbounded");
                    }

                    int tupleComplexType =
                            m_document.createElementWithParentNS("complexType",
                                    null, tupleElement);
                    int tupleSequence =
                            m_document.createElementWithParentNS("sequence",
                                    null, tupleComplexType);

                    int tupleOldElement =
                            m_document.createElementWithParentNS("element",
                                    null, tupleSequence);
                    Node.setAttribute(tupleOldElement, "name", "old");

                    int tupleOldComplexType =
                            m_document.createElementWithParentNS("complexType",
                                    null, tupleOldElement);
                    int seqElement =
                            m_document.createElementWithParentNS("sequence",
                                    null, tupleOldComplexType);

                    if (returnParameter != null)
                    {
                        writeTypedElement(seqElement, m_method.getJavaName(
                                false), returnType, returnParameter
                                .getMultiplicity());
                    }

                    writeValuesElement(tupleSequence);

                    XMLSchemaGenerator
                            .writeWSAppServerAttributeGroup("tupleAttributes",
                                    tupleComplexType, m_document);
                }
            }
        }
        else if (m_method.getSOAPResultFormat() == ICcmOperation.SOAPRESULT_NOTUPLE)
        {
            // No-tuple format: the result sits in one element named return, placed directly in the
            // response sequence.
            ICcmParameter returnParam = m_method.getReturnParameter();

            if (returnParam != null)
            {
                ICcmClassifier returnType = returnParam.getType();

                int returnElement =
                        m_document.createElementWithParentNS("element", null,
                                sequence);
                Node.setAttribute(returnElement, "name", "return");

                // Primitive results use xsd: plus the primitive's name, e.g. a primitive named
                // string gives xsd:string. An unbounded result becomes a sequence of item elements
                // of that type, 0..unbounded. This path returns early, so it calls
                // writeResponseNodeAttributeGroup itself.
                if (returnType instanceof ICcmPrimitive)
                {
                    if ((multiplicity != null)
                            && (multiplicity.isUnlimitedUpperBound()))
                    {
                        int returnComplexType =
                                m_document.createElementWithParentNS(
                                        "complexType", null, returnElement);
                        int returnSequence =
                                m_document.createElementWithParentNS("sequence",
                                        null, returnComplexType);

                        int itemElement =
                                m_document.createElementWithParentNS("element",
                                        null, returnSequence);
                        Node.setAttribute(itemElement, "name", "item");
                        Node.setAttribute(itemElement, "type", XSD_PREFIX
                                + ":" + returnType.getName());
                        Node.setAttribute(itemElement, "minOccurs", "0");
                        Node.setAttribute(itemElement, "maxOccurs", "unbounded");
                    }
                    else
                    {
                        Node.setAttribute(returnElement, "type", XSD_PREFIX
                                + ":" + returnType.getName());
                    }

                    writeResponseNodeAttributeGroup(responseName,
                            responseComplexType);

                    return;
                }

                int returnComplexType = 0;
                int returnSequence = 0;

                // A single BusObject result types return as anyType under the prefix the document
                // reports for that element, then returns without any attribute group.
                if (isBusObjectType && !isMultiOcc)
                {
                    defineAnyTypeAttributeWithPrefix(returnElement, Node
                            .getPrefix(returnElement));

                    return;
                }

                // Class results and BusObject lists both need a complexType and sequence under
                // return.
                returnComplexType =
                        m_document.createElementWithParentNS("complexType",
                                null, returnElement);
                returnSequence =
                        m_document.createElementWithParentNS("sequence", null,
                                returnComplexType);

                int itemSequence = 0;
                
                // wrap the MO with extra item element to represent the MO set
                if (isMultiOcc)
                {
                    // A list result gets item, 0..unbounded. BusObject items are typed anyType.
                    // Any other item gets its own complexType and sequence, and itemSequence keeps
                    // that sequence for the content below.
                    int itemElement =
                            m_document.createElementWithParentNS("element",
                                    null, returnSequence);
                    Node.setAttribute(itemElement, "name", "item");
                    Node.setAttribute(itemElement, "minOccurs", "0");
                    Node.setAttribute(itemElement, "maxOccurs", "unbounded");

                    if (isBusObjectType)
                    {
                        defineAnyTypeAttributeWithPrefix(itemElement, Node.getPrefix(itemElement));
                    }
                    else
                    {
                        int itemComplexType = 
                            m_document.createElementWithParentNS("xsd:complexType", null, itemElement);
                        itemSequence = m_document.createElementWithParentNS("sequence", null, itemComplexType);
                    }
                }

                // Inline mode appends the class element built by XMLSchemaGenerator into the item
                // sequence for lists, or into return's sequence when itemSequence is still 0.
                if(_schemaInline)
                {
                    int classNode
                        = new XMLSchemaGenerator(returnParam.getType(), m_namespace, m_document).makeElement();
                    
                    if(itemSequence != 0)
                    {
                        Node.appendToChildren(classNode, classNode, itemSequence);
                    }
                    else
                    {
                        Node.appendToChildren(classNode, classNode, returnSequence);
                    }
                }
                else
                {
                    // Reference mode writes an element named after the class with type tns plus
                    // the name plus Model; e.g. Order gives an Order element of type
                    // tns:OrderModel. A BusObject list adds nothing here because its item is
                    // already anyType.
                    if (isMultiOcc)
                    {
                        if (!isBusObjectType)
                        {
                            int itemElement =
                                    m_document.createElementWithParentNS(
                                            "element", null, itemSequence);
                            Node.setAttribute(itemElement, "name", returnType
                                    .getName());
                            Node.setAttribute(itemElement, "type", TNS_PREFIX
                                    + returnType.getName() + "Model");
                        }
                    }
                    else if (!isBusObjectType)
                    {
                        int itemElement =
                                m_document.createElementWithParentNS("element",
                                        null, returnSequence);
    
                        Node.setAttribute(itemElement, "name", returnType
                                .getName());
                        Node.setAttribute(itemElement, "type", TNS_PREFIX
                                + returnType.getName() + "Model");
                    }
                }
            }
        }
        else
        {
            // Other result formats: persistence methods pass the return to writeTypedElement,
            // which uses the old/new tuple with a values reference for class types. They then add
            // the attribute group and return.
            if (m_isPersistenceMethod && returnParameter != null)
            {
                writeTypedElement(sequence, m_method.getJavaName(false),
                        returnParameter.getType(), returnParameter
                                .getMultiplicity());

                writeResponseNodeAttributeGroup(responseName,
                        responseComplexType);

                return;
            }

            // Non-persistence methods get tuple, repeating when unbounded, then complexType,
            // sequence and old. old holds the typed return, or is anyType when the return is a
            // BusObject.
            int tupleElement =
                    m_document
                            .createElementWithParentNS("element", null, sequence);
            Node.setAttribute(tupleElement, "name", "tuple");

            if (isMultiOcc)
            {
                Node.setAttribute(tupleElement, "minOccurs", "0");
                Node.setAttribute(tupleElement, "maxOccurs", "unbounded");
            }

            int tupleComplexType =
                    m_document
                            .createElementWithParentNS("complexType",
                                    null, tupleElement);

            int tupleOldElement =
                    m_document
                            .createElementWithParentNS(
                                    "element",
                                    null,
                                    m_document
                                            .createElementWithParentNS(
                                                    "sequence",
                                                    null,
                                                    tupleComplexType));
            Node.setAttribute(tupleOldElement, "name", "old");

            if (!isBusObjectType)
            {
                int tupleOldComplexType =
                        m_document.createElementWithParentNS("complexType",
                                null, tupleOldElement);
                int seqElement =
                        m_document.createElementWithParentNS("sequence", null,
                                tupleOldComplexType);
                if (returnParameter != null)
                {
                    writeTypedElement(seqElement, m_method
                            .getJavaName(false), returnParameter.getType(),
                            returnParameter.getMultiplicity());
                }
            }
            else
            {
                defineAnyTypeAttributeWithPrefix(tupleOldElement, Node
                        .getPrefix(tupleOldElement));
            }

            // This layout allows any attribute on the tuple instead of writing the tuple attribute
            // group.
            XMLSchemaGenerator.writeAnyAttribute(tupleComplexType, m_document);
        }

        // Shared tail for the tuple layout and the class and list paths of the no-tuple layout.
        // The paths that returned early either called this themselves or skipped the group.
        writeResponseNodeAttributeGroup(responseName, responseComplexType);
    }

    /**
     * Write the typed element for the given parameter.
     * 
     * @param parent The parent node for this typed element.
     * @param parameter The parameter for which the typed element is created.
     */
    private void writeTypedElementForRequest(int parent,
            ICcmParameter parameter)
    {
        // A parameter whose type is neither primitive nor class writes nothing at all.
        String name = parameter.getName();
        ICcmClassifier type = parameter.getType();
        ICcmMultiplicityRange multiplicity = parameter.getMultiplicity();
        String javaName = (type != null) ? type.getJavaName(true) : null;
        boolean isBusObjectType = BusObject.class.getName().equals(javaName);
        boolean isMultiOccParameter = multiplicity != null && multiplicity.isUnlimitedUpperBound();
        
        if (type instanceof ICcmPrimitive)
        {
            // A linked model attribute, when present, is handed on so XMLSchemaGenerator can
            // derive the element's schema from that attribute instead of only from the primitive.
            ICcmAttribute linkedAttribute = parameter.getLinkedAttribute();
            writeSchemaForPrimitiveType(parent, name, (ICcmPrimitive) type,
                    linkedAttribute);
        }
        else if (type instanceof ICcmClass)
        {
            // Persistence methods always use the old/new tuple in request form, which has no
            // values reference.
            if (m_isPersistenceMethod)
            {
                writeSchema4PersistenceMethods(parent, (ICcmClass) type,
                        multiplicity, true);
            }
            else
            {
                // Other class parameters get an element named after the parameter. In reference
                // mode, a parameter order of class Order becomes order, complexType, sequence,
                // then an element ref tns:Order, or the registered prefix instead of tns.
                int tupleOldElement = m_document.createElementWithParentNS("element", null, parent);
                Node.setAttribute(tupleOldElement, "name", name);

                int tupleComplexType = 0;
                int sequence = 0;
                
                // A single BusObject parameter is typed anyType and needs no nested structure, so
                // the method ends here.
                if (isBusObjectType && !isMultiOccParameter)
                {
                    defineAnyTypeAttributeWithPrefix(tupleOldElement, Node
                            .getPrefix(tupleOldElement));

                    return;
                }

                tupleComplexType =
                        m_document.createElementWithParentNS("complexType",
                                null, tupleOldElement);
                sequence = m_document.createElementWithParentNS("sequence",
                        null, tupleComplexType);

                int itemSequence = 0;

                // Unbounded parameters wrap each entry in item, 0..unbounded. BusObject items are
                // anyType; other items hold the class schema in their own complexType and
                // sequence.
                if (isMultiOccParameter)
                {
                    int itemElement =
                            m_document.createElementWithParentNS("element",
                                    null, sequence);
                    Node.setAttribute(itemElement, "name", "item");
                    Node.setAttribute(itemElement, "minOccurs", "0");
                    Node.setAttribute(itemElement, "maxOccurs", "unbounded");

                    if (isBusObjectType)
                    {
                        defineAnyTypeAttributeWithPrefix(itemElement, Node.getPrefix(itemElement));
                    }
                    else
                    {
                        int itemComplexType = 
                            m_document.createElementWithParentNS("complexType", null, itemElement);
                        itemSequence = m_document.createElementWithParentNS("sequence", null, itemComplexType);
                        writeSchemaForClassType(itemSequence, (ICcmClass) type, multiplicity);
                    }
                }
                else if(!isBusObjectType)
                {
                    writeSchemaForClassType(sequence, (ICcmClass) type, multiplicity);
                }
            }
        }
    }
    
    /**
     * Writes type as the given prefix, a colon and anyType. Callers pass the prefix the document
     * reports for the same node, so the result depends on how that node's namespace was set.
     */
    private void defineAnyTypeAttributeWithPrefix(int node, String prefix)
    {
        Node.setAttribute(node, "type", prefix + ":" + "anyType");
    }
    
    /**
     * Write the typed element for the given parameter.
     * 
     * @param parent The parent node for this typed element.
     * @param name The name of the typed element.
     * @param type The classifier of the typed element.
     * @param multiplicity Multiplicity of the typed element. Set to null if the element does not
     *            specify multiplicity.
     */
    private void writeTypedElement(int parent, String name,
            ICcmClassifier type, ICcmMultiplicityRange multiplicity)
    {
        // Primitive values get a wrapper element named name whose complexType and sequence hold a
        // second element with the same name, typed from the primitive. No linked attribute is used
        // on this path.
        if (type instanceof ICcmPrimitive)
        {
            int typedElement =
                    m_document
                            .createElementWithParentNS("element", null, parent);
            Node.setAttribute(typedElement, "name", name);

            int typedComplexType =
                    m_document.createElementWithParentNS("complexType", null,
                            typedElement);
            int typedSequence =
                    m_document.createElementWithParentNS("sequence", null,
                            typedComplexType);

            writeSchemaForPrimitiveType(typedSequence, name,
                    (ICcmPrimitive) type, null);
        }
        else if (type instanceof ICcmClass)
        {
            // Class values go either to the persistence tuple in response form, which adds a
            // values reference, or to a plain class reference or inline class.
            if (m_isPersistenceMethod)
            {
                writeSchema4PersistenceMethods(parent, (ICcmClass) type,
                        multiplicity, false);
            }
            else
            {
                writeSchemaForClassType(parent, (ICcmClass) type, multiplicity);
            }
        }
    }

    /**
     * Write the schema (attribute) for the given parameter.
     * 
     * @param parent The parent node for this typed element.
     * @param name The name of the typed element.
     * @param primitiveType The primitive type of the typed element.
     * @param attribute If this parameter is linked to an attribute, we should use that to
     *            calculate length, format and so on...
     */
    private void writeSchemaForPrimitiveType(int parent, String name,
            ICcmPrimitive primitiveType, ICcmAttribute attribute)
    {
        int typedElement =
                m_document.createElementWithParentNS("element", null, parent);
        Node.setAttribute(typedElement, "name", name);

        // Without a linked attribute, the type comes from XMLSchemaGenerator.getSchemaDataType on
        // the SOAP name. A null or empty SOAP name falls back to xsd:anyType only for XML-category
        // primitives; any other category leaves the element without a type.
        if (attribute == null)
        {
            String soapName = primitiveType.getSOAPName();
            String xsdTypeName =
                    XMLSchemaGenerator.getSchemaDataType(primitiveType
                            .getSOAPName());

            if ((soapName != null) && (soapName.length() > 0))
            {
                Node.setAttribute(typedElement, "type", xsdTypeName);               
            }
            else if (primitiveType.getCategory() == ICcmPrimitive.CATEGORY_XML)
            {
                Node.setAttribute(typedElement, "type", XSD_PREFIX + ":anyType");
            }
        }
        else
        {
            // With a linked attribute, a generator built with a null class and null namespace
            // writes the schema onto the element, and is used only for this call.
            new XMLSchemaGenerator(null, null, m_document)
                    .addXsdForPrimitiveType(typedElement, attribute,
                            primitiveType);
        }
    }

    /**
     * Writes the type of the complex data type.
     * 
     * @param parent the parent to where the contained elements should be written to.
     * @param ccmClass the data model class to write.
     * @param multiplicity the multiplicity of the data model class.
     */
    private void writeSchemaForClassTypeResponse(int parent, ICcmClass ccmClass,
            ICcmMultiplicityRange multiplicity)
    {
        // Lays out tuple, repeating 0..unbounded for an unlimited upper bound, then complexType,
        // sequence and old. old is anyType for BusObject, or holds the class through
        // writeSchemaForClassType.
        boolean isBusObjectType =
            BusObject.class.getName().equals(ccmClass.getJavaName(true));
        boolean isMultiOcc =
            (multiplicity != null && multiplicity.isUnlimitedUpperBound());
    
        int tupleElement =
            m_document.createElementWithParentNS("element", null, parent);
        Node.setAttribute(tupleElement, "name", "tuple");
    
        if (isMultiOcc)
        {
            Node.setAttribute(tupleElement, "minOccurs", "0");
            Node.setAttribute(tupleElement, "maxOccurs", "unbounded");
        }
    
        int tupleComplexType =
            m_document.createElementWithParentNS("complexType", null, tupleElement);
    
        int oldElemParent = m_document.createElementWithParentNS("sequence", null, tupleComplexType);
        
        int tupleOldElement = m_document.createElementWithParentNS("element", null, oldElemParent);
        
        Node.setAttribute(tupleOldElement, "name", "old");
    
        if(isBusObjectType)
        {
            defineAnyTypeAttributeWithPrefix(tupleOldElement, Node.getPrefix(tupleOldElement));
        }
        else
        {
            int tupleOldComplexType =
                m_document.createElementWithParentNS("complexType", null, tupleOldElement);
    
            int seqOld = m_document.createElementWithParentNS("sequence", null,
                    tupleOldComplexType);
    
            writeSchemaForClassType(seqOld, ccmClass, multiplicity);
        }
    
        // The next, previous, range and single get implementations add a repeatable values
        // reference after old in the same sequence.
        int implementation = m_method.getJavaImplementation();
    
        if (implementation == ICcmOperation.IMPLEMENTATION_GET_NEXT
                || implementation == ICcmOperation.IMPLEMENTATION_GET_PREVIOUS
                || implementation == ICcmOperation.IMPLEMENTATION_GET_RANGE
                || implementation == ICcmOperation.IMPLEMENTATION_GET_SINGLE)
        {
            writeValuesElement(oldElemParent);
        }
    
        // The tuple attribute group goes on the tuple's complexType, as in the request target.
        XMLSchemaGenerator.writeWSAppServerAttributeGroup("tupleAttributes",
                tupleComplexType, m_document);
    }

    /**
     * Adds a class under parent. Inline mode appends an element generated by XMLSchemaGenerator.
     * Reference mode adds an element ref made of the registered prefix and the class name. A null
     * class yields only an empty complexType.
     */
    private void writeSchemaForClassType(int parent, ICcmClass ccmClass,
            ICcmMultiplicityRange multiplicity)
    { 
        if (ccmClass != null)
        {
            if(_schemaInline)
            {
                int classNode = new XMLSchemaGenerator(ccmClass, m_namespace, m_document).makeElement();
                
                Node.appendToChildren(classNode, classNode, parent);
            }
            else
            {
                int classElement =  m_document.createElementWithParentNS("element", null, parent);
    
                String key = ccmClass.getPackage().getName()
                        + ":" + ccmClass.getName();
    
                // Prefixes come from htDependentModels, filled by writeInclude or makeWSDL, and
                // unregistered classes fall back to tns:. For example, Sales:Order registered as
                // SalesOrder: gives ref SalesOrder:Order, while an unregistered Order gives
                // tns:Order.
                String prefix = htDependentModels.get(key);
    
                if (prefix == null)
                {
                    prefix = TNS_PREFIX;
                }
    
                Node.setAttribute(classElement, "ref", prefix + ccmClass.getName());
            }
        }
        else
        {
            m_document.createElementWithParentNS("complexType", null, parent);
        }
    }

    /**
     * Writes the persistence tuple: tuple, complexType, sequence, then old and new, each 0..1 and
     * each holding the class through appendSchema. isRequest decides the tail: responses get a
     * values reference after new, requests do not.
     */
    private void writeSchema4PersistenceMethods(int parent, ICcmClass ccmClass,
            ICcmMultiplicityRange multiplicity, boolean isRequest)
    {
        int tupleElement =
                m_document.createElementWithParentNS("element", null, parent);
        Node.setAttribute(tupleElement, "name", "tuple");

        if (ccmClass == null)
        {
            // the class is not known, so only an empty complex type is written.

            m_document.createElementWithParentNS("complexType", null,
                    tupleElement);

            return;
        }

        // Unbounded multiplicity lets the tuple repeat from zero upward; otherwise a single tuple
        // is expected.
        if (multiplicity != null && multiplicity.isUnlimitedUpperBound())
        {
            Node.setAttribute(tupleElement, "minOccurs", "0");
            Node.setAttribute(tupleElement, "maxOccurs", "unbounded");
        }

        int tupleComplexType =
                m_document.createElementWithParentNS("complexType", null,
                        tupleElement);
        int seqElemParent =
                m_document.createElementWithParentNS("sequence", null,
                        tupleComplexType);
        int tupleOldElement =
                m_document.createElementWithParentNS("element", null,
                        seqElemParent);
        Node.setAttribute(tupleOldElement, "name", "old");
        Node.setAttribute(tupleOldElement, "minOccurs", "0");
        Node.setAttribute(tupleOldElement, "maxOccurs", "1");

        int tupleOldComplexType =
                m_document.createElementWithParentNS("complexType", null,
                        tupleOldElement);
        // appendSchema reads the name of the element above this complexType to pick the variant,
        // so old's name must be set before this call, and new's name before the second call.
        appendSchema(tupleOldComplexType, ccmClass, isRequest);

        int tupleNewElement =
                m_document.createElementWithParentNS("element", null,
                        seqElemParent);
        Node.setAttribute(tupleNewElement, "name", "new");
        Node.setAttribute(tupleNewElement, "minOccurs", "0");
        Node.setAttribute(tupleNewElement, "maxOccurs", "1");

        int tupleNewComplexType =
                m_document.createElementWithParentNS("complexType", null,
                        tupleNewElement);
        appendSchema(tupleNewComplexType, ccmClass, isRequest);

        if (!isRequest)
        {
            writeValuesElement(seqElemParent);
        }

        XMLSchemaGenerator.writeWSAppServerAttributeGroup("tupleAttributes",
                tupleComplexType, m_document);
    }

    /**
     * Appends the schema (XSD) for the given classifier in the XML node called 'parent'.
     * 
     * @param parent The parent XML node under which the XSD nodes are added.
     * @param ccmClass The classifiers whose XSD should be added.
     * @param isRequest True if it has to be written for the Request section, false for the response
     *            section.
     */
    private void appendSchema(int parent, ICcmClassifier ccmClass,
            boolean isRequest)
    {
        // parent is the complexType just created under old or new, so its parent's name attribute
        // tells the variant. Any name other than new is treated as old.
        String name =
                Node.getAttribute(Node.getParent(parent), "name");

        int seqOld =
                m_document.createElementWithParentNS("sequence", null, parent);
        int classElement =
                m_document.createElementWithParentNS("element", null, seqOld);

        // ccmClass must be non-null because its package is read; writeSchema4PersistenceMethods
        // returns before this for a null class.
        String key = ccmClass.getPackage().getName() + ":" + ccmClass.getName();
        String prefix = htDependentModels.get(key);

        // Unregistered or same-namespace models get a local named element with a variant type. For
        // example, Order under new gives tns:OrderModelWithNewAttributes, and under old gives
        // tns:OrderModelWithOldAttributes.
        if (prefix == null || prefix.equals(TNS_PREFIX))
        {

            Node.setAttribute(classElement, "name", ccmClass.getName());

            if (name.equals("new"))
            {
                Node.setAttribute(classElement, "type", TNS_PREFIX
                        + ccmClass.getName() + "Model" + "WithNewAttributes");
            }
            else
            {
                Node.setAttribute(classElement, "type", TNS_PREFIX
                        + ccmClass.getName() + "Model" + "WithOldAttributes");
            }
        }
        else
        {
            // Models registered under their own prefix are referenced by prefix and class name,
            // e.g. SalesOrder:Order, and the same ref is written for both old and new.
            if (name.equals("new"))
            {
                Node.setAttribute(classElement, "ref", prefix
                        + ccmClass.getName());
            }
            else
            {
                Node.setAttribute(classElement, "ref", prefix
                        + ccmClass.getName());
            }
        }
        // The class element occurs exactly once inside old or new; whether it is present at all
        // depends on the 0..1 bounds set on old and new.
        Node.setAttribute(classElement, "minOccurs", "1");
        Node.setAttribute(classElement, "maxOccurs", "1");
    }

    /**
     * Returns true if the CCM method has a cursor defined as parameter, false otherwise.
     * 
     * @return true if a cursor is present.
     */
    private boolean isCursorPresent()
    {
        // Linear scan that stops at the first cursor parameter; an empty parameter array gives
        // false. Unlike includeSchemaForBusObjects, this method does not check for a null array.
        ICcmParameter[] parameters = m_method.getParameters();

        for (int i = 0; i < parameters.length; i++)
        {
            if (Helper.isCursorParameter(parameters[i]))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Registers every model the non-persistence layouts may reference, so later refs find their
     * prefixes. The return type and the owner must be instances of the CcmClass implementation,
     * while parameters only need the ICcmClass interface.
     */
    private void includeSchemaForBusObjects(int schemaNode)
    {
        ICcmParameter returnParam = m_method.getReturnParameter();

        if (returnParam != null)
        {
            ICcmClassifier returnType = returnParam.getType();

            if (returnType instanceof CcmClass)
            {
                writeInclude(schemaNode, returnType);
            }
        }

        // The owner is registered only for object-scoped methods, which are the only ones whose
        // request carries a target element.
        if (m_method.getOwnerScope() == ICcmFeature.SCOPE_OBJECT)
        {
            ICcmClassifier targetType = m_method.getOwner();

            if (targetType instanceof CcmClass)
            {
                writeInclude(schemaNode, targetType);
            }
        }

        ICcmParameter[] inputParams = m_method.getParameters();

        // A null or empty parameter array ends the scan after the return type and owner have been
        // handled.
        if (inputParams == null || inputParams.length == 0)
            return;

        for (int i = 0; i < inputParams.length; i++)
        {
            ICcmClassifier paramType = inputParams[i].getType();

            if (paramType instanceof ICcmClass)
            {
                writeInclude(schemaNode, paramType);
            }
        }
    }

    /**
     * Writes at most one include or import per package:Class key, so a class used by both the
     * return and a parameter appears once. Inline mode and BusObject types need no external
     * schema, so nothing is written or recorded for them.
     */
    private void writeInclude(int schemaNode, ICcmClassifier modelType)
    {
        boolean isBusObjectType =
            BusObject.class.getName().equals(modelType.getJavaName(true));
        
        if (_schemaInline || isBusObjectType)
        {
            return;
        }

        String key =
                modelType.getPackage().getName() + ":" + modelType.getName();
        ICcmPackage typePackage = modelType.getPackage();

        if (!htDependentModels.containsKey(key))
        {
            int include = 0;
            String modelPackage = typePackage.getName();
            String modelNamespace = modelType.getSOAPName();
            String modelName = modelType.getName();

            // A model in another namespace gets a prefix of package plus class, e.g. Sales and
            // Order give SalesOrder. The prefix is declared on the schema and stored as
            // SalesOrder:, and the import location is the package SOAP name followed by
            // /Order.xsd.
            if (modelNamespace != null && !modelNamespace.equals(m_namespace))
            {
                String prefix = modelPackage + modelName;
                htDependentModels.put(key, prefix + ":");

                Node.setAttribute(schemaNode, "xmlns" + ":" + prefix,
                        modelNamespace);
                
                include =
                    m_document.createElementWithParentNS("import", null, schemaNode);

                Node.setAttribute(include, "namespace", modelNamespace);

                Node.setAttribute(include, "schemaLocation", typePackage
                        .getSOAPName()
                        + "/" + modelName + ".xsd");
            }
            else
            {
                // A model with a null or matching namespace is included by file name, e.g.
                // Order.xsd, and recorded as tns:, so its references stay in the target namespace.
                include =
                    m_document.createElementWithParentNS("include", null, schemaNode);

                Node.setAttribute(include, "schemaLocation", modelType
                        .getName()
                        + ".xsd");

                htDependentModels.put(key, TNS_PREFIX);
            }
        }
    }
    
    /**
     * Imports the shared fault-detail schema, which supplies the FaultDetails element named by the
     * fault message part in makeWSDL.
     */
    private void importFaultDetailsSchema(int schema)
    {
        int importElement = Node.createElementWithParentNS("import", null, schema);
        
        Node.setAttribute(importElement, "namespace", MELVIREL_NS);
        // The location joins the schemas base, the fixed file stem and FAULT_DETAIL_NAME, so the
        // file name ends in FaultDetails.xsd, matching the element name used by the fault part.
        Node.setAttribute(importElement, "schemaLocation", MELVIREL_SCHEMAS_NS + "/Melvirel" + FAULT_DETAIL_NAME + "s.xsd");
    }
}
