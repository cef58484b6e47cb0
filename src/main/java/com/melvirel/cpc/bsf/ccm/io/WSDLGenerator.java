package com.melvirel.cpc.bsf.ccm.io;

import com.melvirel.cpc.bsf.ccm.Helper;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmFeature;
import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmParameter;
import com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

/**
 * This class generates WSDL for a single operation.
 */
public class WSDLGenerator {
	private static final String STR_TNS = "tns:";

	private static final String STR_MESSAGE = "message";

	private static final String STR_COMPLEX_TYPE = "complexType";

	private static final String STR_ELEMENT = "element";
	
	private static final String STR_NAME = "name";

	/**
	 * The order of these names sets the order of the cursor attributes. The literal
	 * "sameConnection" must stay in step with the check in writeCursorElement, or that attribute
	 * falls back to an integer type.
	 */
	private static final String[] s_cursorAttributes = {
			"id", "position", "numRows", "maxRows", "sameConnection" };

	/**
	 * The method for which WSDL is generated.
	 */
	private ICcmOperation m_method;

	/**
	 * The namespace to use for the WSDL.
	 */
	private String m_namespace;
	
	/**
	 * The XML document in which to create the WSDL.
	 */
	private Document m_document;

	/**
	 * Sets up the generator in preparation for making the WSDL.
	 * 
	 * @param method
	 *            This is the method for which WSDL is generated.
	 * @param namespace
	 *            The namespace to use for the WSDL.
	 * @param document
	 *            This is the XML document in which the WSDL will be
	 *            created.
	 */
	public WSDLGenerator(ICcmOperation method, String namespace, Document document) {
		m_method = method;
		m_namespace = namespace;
		m_document = document;
	}

	/**
	 * Creates the WSDL for the method. The WSDL will consist of a single
	 * message for input tagged "<method-name>Input" and a single message
	 * tagged "<method-name>Output".
	 * 
	 * @return int The nom node with the definitions element.
	 */
	public int makeWSDL() {
		int definitions = 0;
		String methodName = m_method.getSOAPName();

		// Create definitions
		definitions = m_document.createElement("definitions"); //$NON-NLS-1$
		Node.setAttribute(definitions, STR_NAME, methodName);
		Node.setAttribute(definitions, "targetNamespace", m_namespace); //$NON-NLS-1$
		Node.setAttribute(definitions, "xmlns", "http://schemas.xmlsoap.org/wsdl/"); //$NON-NLS-1$ //$NON-NLS-2$
		Node.setAttribute(definitions, "xmlns:tns", m_namespace); //$NON-NLS-1$

		// Create types
		int types = m_document.createElement("types", definitions); //$NON-NLS-1$
		int schema = m_document.createElement("schema", types); //$NON-NLS-1$
		Node.setAttribute(schema, "targetNamespace", m_namespace); //$NON-NLS-1$
		Node.setAttribute(schema, "xmlns", "http://www.w3.org/2000/10/XMLSchema"); //$NON-NLS-1$ //$NON-NLS-2$
		Node.setAttribute(schema, "xmlns:wcp", "http://schemas.melvirel.com/"); //$NON-NLS-1$ //$NON-NLS-2$
		// The request element is named exactly after the SOAP name. The input message part below
		// refers to it by this name.
		String requestName = methodName;
		writeRequest(schema, requestName);

		String responseName = methodName + "Response"; //$NON-NLS-1$
		writeResponse(schema, responseName);

		// Create input message
		String inputMessageName = methodName + "Input"; //$NON-NLS-1$
		int inputMessage = m_document.createElement(STR_MESSAGE, definitions);
		Node.setAttribute(inputMessage, STR_NAME, inputMessageName);
		int inputBody = m_document.createElement("part", inputMessage); //$NON-NLS-1$
		Node.setAttribute(inputBody, STR_NAME, "body"); //$NON-NLS-1$
		// This reference must match the element name given in writeRequest. The "tns:" prefix
		// resolves to m_namespace through the xmlns:tns declaration on definitions.
		Node.setAttribute(inputBody, "element", STR_TNS + requestName); //$NON-NLS-1$

		// Create output message
		String outputMessageName = methodName + "Output"; //$NON-NLS-1$
		int outputMessage = m_document.createElement(STR_MESSAGE, definitions);
		Node.setAttribute(outputMessage, STR_NAME, outputMessageName);
		int outputBody = m_document.createElement("part", outputMessage); //$NON-NLS-1$
		Node.setAttribute(outputBody, STR_NAME, "body"); //$NON-NLS-1$
		// This reference must match the "<name>Response" element written by writeResponse.
		Node.setAttribute(outputBody, "element", STR_TNS + responseName); //$NON-NLS-1$

		// Create a portType
		int portType = m_document.createElement("portType", definitions); //$NON-NLS-1$
		Node.setAttribute(portType, STR_NAME, methodName + " PortType"); // TODO: check spec //$NON-NLS-1$

		// Create an operation
		int operation = m_document.createElement("operation", portType); //$NON-NLS-1$
		Node.setAttribute(operation, STR_NAME, methodName);
		int input = m_document.createElement("input", operation); //$NON-NLS-1$
		// These references point back to the message names set above. A change to either message
		// name must also be made here.
		Node.setAttribute(input, STR_MESSAGE, STR_TNS + inputMessageName);
		int output = m_document.createElement("output", operation); //$NON-NLS-1$
		Node.setAttribute(output, STR_MESSAGE, STR_TNS + outputMessageName);

		return definitions;
	}

	/**
	 * Makes the request part of the WSDL.
	 * 
	 * @param schema
	 *            The node in which this should be created.
	 * @param requestName
	 *            The name of the request to create.
	 */
	private void writeRequest(int schema, String requestName) {
		// Add request node
		int request = m_document.createElement(STR_ELEMENT, schema);
		Node.setAttribute(request, STR_NAME, requestName);
		int parametersComplexType = m_document.createElement("complexType", request); //$NON-NLS-1$

		// Add cursors first
		ICcmParameter[] parameters = m_method.getParameters();
		// One cursor element is added per cursor parameter, and all of them come ahead of the
		// target and the other parameters.
		for (int i = 0; i < parameters.length; i++) {
			if (Helper.isCursorParameter(parameters[i])) {
				writeCursorElement(parametersComplexType);
			}
		}

		// Add target parameter (owner scope 2: instance method)
		if (m_method.getOwnerScope() == ICcmFeature.SCOPE_OBJECT) {
			String targetName = Helper.makeUniqueNameForTarget(m_method);
			int targetElement = m_document.createElement(STR_ELEMENT, parametersComplexType);
			Node.setAttribute(targetElement, STR_NAME, targetName);
			int targetComplexType = m_document.createElement("complexType", targetElement); //$NON-NLS-1$

			// A null multiplicity means the target tuple keeps the schema default of exactly one
			// occurrence.
			writeSchemaForClassType(targetComplexType, (ICcmClass) m_method.getOwner(), null);
		}

		// Now write out the user specified parameters
		for (int i = 0; i < parameters.length; i++) {
			ICcmParameter parameter = parameters[i];
			if (!Helper.isCursorParameter(parameter)) {
				writeTypedElement(parametersComplexType, parameter.getName(), parameter.getType(), parameter.getMultiplicity());
			}
		}
				
	}

	/**
	 * Makes the response part of the WSDL.
	 * 
	 * @param schema
	 *            The node in which this should be created.
	 * @param responseName
	 *            The name of the response to create.
	 */
	private void writeResponse(int schema, String responseName) {
		// Add response node
		int response = m_document.createElement(STR_ELEMENT, schema);
		Node.setAttribute(response, STR_NAME, responseName);
		int responseComplexType = m_document.createElement("complexType", response);

		// Add cursors
		ICcmParameter[] parameters = m_method.getParameters();
		for (int i = 0; i < parameters.length; i++) {
			if (Helper.isCursorParameter(parameters[i])) {
				writeCursorElement(responseComplexType);
			}
		}

		// Result format 2: the returned class is written directly
		if (m_method.getSOAPResultFormat() == ICcmOperation.SOAPRESULT_TUPLE) {
			ICcmParameter returnParameter = m_method.getReturnParameter();
			if (returnParameter != null) // Can be a void method
			{
				ICcmClassifier returnType = returnParameter.getType();
				if (returnType instanceof ICcmClass) {
					writeSchemaForClassType(responseComplexType, (ICcmClass) returnType, returnParameter.getMultiplicity());
				}
			}
		} else {
			// Other formats wrap the result as tuple/old/<Java name>/all. The return value sits
			// inside under the same Java name.
			int tupleElement = m_document.createElement(STR_ELEMENT, responseComplexType);
			Node.setAttribute(tupleElement, STR_NAME, "tuple"); //$NON-NLS-1$
			int tupleComplexType = m_document.createElement("complexType", tupleElement);

			int tupleOldElement = m_document.createElement(STR_ELEMENT, tupleComplexType);
			Node.setAttribute(tupleOldElement, STR_NAME, "old"); //$NON-NLS-1$
			int tupleOldComplexType = m_document.createElement("complexType", tupleOldElement);

			int methodElement = m_document.createElement(STR_ELEMENT, tupleOldComplexType);
			Node.setAttribute(methodElement, STR_NAME, m_method.getJavaName(false)); 
			int methodComplexType = m_document.createElement("complexType", methodElement);

			int allElement = m_document.createElement("all", methodComplexType);

			ICcmParameter returnParameter = m_method.getReturnParameter();
			if (returnParameter != null) // Can be a void method
			{
				writeTypedElement(allElement, m_method.getJavaName(false), returnParameter.getType(),
						returnParameter.getMultiplicity());
			}
		}
	}

	/**
	 * Makes XSD representation of the given type. The element is named based on
	 * the name paramter.
	 * 
	 * @param parent
	 *            the parent element node.
	 * @param name
	 *            the name of the element.
	 * @param type
	 *            the type for which the element is created.
	 * @param multiplicity
	 *            the multiplicity of this element.
	 */
	private void writeTypedElement(int parent, String name, ICcmClassifier type, ICcmMultiplicityRange multiplicity) {
		if (type instanceof ICcmPrimitive) {
			writeSchemaForPrimitiveType(parent, name, (ICcmPrimitive) type);
		} else if (type instanceof ICcmClass) {
			// A class type gets a wrapper element named after the parameter, holding the tuple/old
			// structure. Classifiers that are neither primitive nor class produce no element at
			// all.
			int tupleOldElement = m_document.createElement(STR_ELEMENT, parent);
			Node.setAttribute(tupleOldElement, STR_NAME, name); //$NON-NLS-1$
			int tupleComplexType = m_document.createElement("complexType", tupleOldElement);

			writeSchemaForClassType(tupleComplexType, (ICcmClass) type, multiplicity);
		}
	}

	/**
	 * Creates a primitive element.
	 * 
	 * @param parent
	 *            the parent element node.
	 * @param name
	 *            the name to give the primitive type.
	 * @param primitiveType
	 *            the primitive type for which the schema needs to be created.
	 */
	private void writeSchemaForPrimitiveType(int parent, String name, ICcmPrimitive primitiveType) {
		int typedElement = m_document.createElement(STR_ELEMENT, parent);
		Node.setAttribute(typedElement, STR_NAME, name);
		String soapName = primitiveType.getSOAPName();
		// A null or empty SOAP name leaves the element without a type attribute.
		if (soapName != null && soapName.length() > 0) {
			Node.setAttribute(typedElement, "type", soapName); //$NON-NLS-1$
		}
	}

	/**
	 * Creates a schema for the given class.
	 * 
	 * @param parent
	 *            the parent node.
	 * @param ccmClass
	 *            the class for which the schema must be created.
	 * @param multiplicity
	 *            the multiplicity of this class.
	 */
	private void writeSchemaForClassType(int parent, ICcmClass ccmClass, ICcmMultiplicityRange multiplicity) {
		int tupleElement = m_document.createElement(STR_ELEMENT, parent);
		Node.setAttribute(tupleElement, STR_NAME, "tuple"); //$NON-NLS-1$
		int tupleComplexType = m_document.createElement("complexType", tupleElement);

		int tupleOldElement = m_document.createElement(STR_ELEMENT, tupleComplexType);
		Node.setAttribute(tupleOldElement, STR_NAME, "old"); //$NON-NLS-1$
		int tupleOldComplexType = m_document.createElement("complexType", tupleOldElement);

		// An unlimited upper bound turns the tuple into a list of zero or more occurrences. A null
		// multiplicity, or one with a bounded upper limit, leaves the one-occurrence default.
		if (multiplicity != null && multiplicity.isUnlimitedUpperBound()) {
			Node.setAttribute(tupleElement, "minOccurs", "0"); //$NON-NLS-1$ //$NON-NLS-2$
			Node.setAttribute(tupleElement, "maxOccurs", "unbounded"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (ccmClass != null) {
			// The class element built by XSDGenerator is placed under the complexType of "old".
			// This gives the shape tuple/old/<class element>.
			int classElement = (new XSDGenerator(ccmClass, "dummy", m_document)).makeElement(); //$NON-NLS-1$
			Node.appendToChildren(classElement, tupleOldComplexType);
		} else {
			// TODO: Need a way to represent an empty class
			m_document.createElement(STR_COMPLEX_TYPE, tupleElement);
		}
	}

	/**
	 * Creates an element for a cursor.
	 * 
	 * @param parent
	 *            the parent node.
	 */
	private void writeCursorElement(int parent) {
		int cursorElement = m_document.createElement(STR_ELEMENT, parent);
		Node.setAttribute(cursorElement, STR_NAME, "cursor"); //$NON-NLS-1$
		// The cursor is optional and appears at most once, in both request and response.
		Node.setAttribute(cursorElement, "minOccurs", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		Node.setAttribute(cursorElement, "maxOccurs", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		int cursorComplexType = m_document.createElement(STR_COMPLEX_TYPE, cursorElement);
		for (int i = 0; i < s_cursorAttributes.length; i++) {
			int attribute = m_document.createElement("attribute", cursorComplexType); //$NON-NLS-1$
			Node.setAttribute(attribute, STR_NAME, s_cursorAttributes[i]);
			// Only sameConnection is boolean, defaulting to false. Every other cursor attribute is
			// typed as an integer.
			if (s_cursorAttributes[i].equals("sameConnection")) //$NON-NLS-1$
			{
				Node.setAttribute(attribute, "type", "xsd:boolean"); //$NON-NLS-1$ //$NON-NLS-2$
				Node.setAttribute(attribute, "default", "false"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				Node.setAttribute(attribute, "type", "xsd:integer"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
}
