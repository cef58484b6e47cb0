/*
 * Builds an XML implementation element of type BsfJavaCall that describes how to invoke one model
 * operation as a Java method. makeBsfJavaCallImplementation creates it in the document given at
 * construction and adds class, method and parameters children, plus a transaction child when
 * needed. getJavaType supplies the dt attributes and handleTypeIsXml marks xml-typed values. All
 * nodes are int handles into that document.
 */
package com.melvirel.cpc.bsf.ccm.io;

import com.melvirel.cpc.bsf.ccm.Helper;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmFeature;
import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmParameter;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

public class ImplementationGenerator
{

    private ICcmOperation m_method;

    private Document m_document;

    public ImplementationGenerator(ICcmOperation method, Document document)
    {
        m_method = method;
        m_document = document;
    }

    /**
     * Builds the BsfJavaCall implementation node for the method.
     *
     * @return the implementation node.
     */
    public int makeBsfJavaCallImplementation()
    {
        int implementation = 0;

        // Implementation
        implementation = m_document.createElement("implementation");
        Node.setAttribute(implementation, "type", "BsfJavaCall");

        // Class node
        String javaClassName = m_method.getOwner().getJavaName(true);
        int classNode = m_document.createTextElement("class", javaClassName,
                implementation);
        if (m_method.getOwnerScope() == ICcmFeature.SCOPE_OBJECT)
        {
            String targetName = Helper.makeUniqueNameForTarget(m_method);
            Node.setAttribute(classNode, "target", targetName);
        }

        // Method node
        int method = m_document.createTextElement("method", m_method.getJavaName(false),
                implementation);
        // Return details go on the method node itself: scope out, dt from getJavaType, ct tuples
        // for class types and ct elements for types named xml; a method without a return parameter
        // gets none of these.
        ICcmParameter returnParameter = m_method.getReturnParameter();

        if (returnParameter != null)
        {
            ICcmClassifier returnType = returnParameter.getType();
            Node.setAttribute(method, "scope", "out");
            Node.setAttribute(method, "dt", getJavaType(returnParameter));

            if (this.isClassType(returnType))
            {
                Node.setAttribute(method, "ct", "tuples");
            }
            handleTypeIsXml(method, returnType);
        }

        // Parameters node
        int parameters = m_document.createElement("parameters", implementation);
        ICcmParameter[] ccmParameters = m_method.getParameters();

        // Each parameter becomes a child element named after the parameter, so parameter names are
        // used directly as element names.
        for (int i = 0; i < ccmParameters.length; i++)
        {
            ICcmParameter parameter = ccmParameters[i];
            String parameterName = parameter.getName();
            int parameterNode = m_document.createElement(parameterName, parameters);

            // A parameter named exactly cursor gets fixed dt i4, ct cursor and scope inout instead
            // of a type from getJavaType.
            if ("cursor".equals(parameterName))
            {
                Node.setAttribute(parameterNode, "dt", "i4");
                Node.setAttribute(parameterNode, "ct", "cursor");
                Node.setAttribute(parameterNode, "scope", "inout");
            }
            else
            {
                Node.setAttribute(parameterNode, "dt", getJavaType(parameter));
                handleTypeIsXml(parameterNode, parameter.getType());
            }
        }

        // wt is set to true or false only for the two explicit SOAP result formats; any other
        // format leaves the attribute off.
        switch (m_method.getSOAPResultFormat())
        {
        case ICcmOperation.SOAPRESULT_TUPLE:
            Node.setAttribute(method, "wt", "true");

            break;

        case ICcmOperation.SOAPRESULT_NOTUPLE:
            Node.setAttribute(method, "wt", "false");

            break;

        default:
        }

        // A transaction child with start false is added only when the operation's transaction
        // setting is TRANSACTION_IGNORE.
        if (m_method.startTransaction() == ICcmOperation.TRANSACTION_IGNORE)
        {
            // Transaction node
            int transactionNode = m_document.createElement("transaction", implementation);
            m_document.createTextElement("start", "false", transactionNode);
        }

        return implementation;
    }

    private boolean isClassType(ICcmClassifier type)
    {
        return type instanceof ICcmClass;
    }

    /**
     * Returns the dt value for the parameter: class types get a 'java:' prefix,
     * unbounded multiplicity gets '[]'.
     */
    private String getJavaType(ICcmParameter parameter)
    {
        // Worked case: a class type whose Java name is a.Order, with multiplicity 0..*, gives
        // java:a.Order[]; a non-class type with a null or bounded multiplicity is returned
        // unchanged.
        ICcmClassifier ccmType = parameter.getType();
        String javaType = ccmType.getJavaName(true);

        if (this.isClassType(ccmType))
        {
            javaType = "java:" + javaType;
        }

        ICcmMultiplicityRange multiplicity = parameter.getMultiplicity();

        if ((multiplicity != null) && multiplicity.isUnlimitedUpperBound())
        {
            javaType = javaType + "[]";
        }

        return javaType;
    }

    private void handleTypeIsXml(int node, ICcmClassifier type)
    {
        // Matches the model type name exactly, case included, and runs after any ct tuples
        // assignment on the same node.
        if (type.getName().equals("xml"))
        {
            Node.setAttribute(node, "ct", "elements");
        }
    }
}
