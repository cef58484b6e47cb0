package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmParameter;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmOperation;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmParameter;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmRepositoryException;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

/**
 * The RepositoryParameter class provides utility methods to read from and write to a XML document
 * containing Parameter definitions. These utility methods do not deal with the IO of XML files,
 * only with the content of these files.
 *
 */
public class RepositoryParameter extends RepositoryRoot
{

    // Element names
    /** Element containing parameter information */
    public static final String NODE_PARAMETER = "parameter";

    // Attribute names
    /** Attribute naming the attribute the parameter is linked to */
    private static final String ATTR_ATTRIBUTE = "attribute";

    /** Parameter name to be used for cursor. */
    private static final String CURSOR_PARAMETER_NAME = "cursor";

    /**
     * Read the Parameter from XML.
     *
     * @param parameterXML The parameter element in the XML document.
     * @param method The method this parameter belongs to.
     * @param ccmClass The class/interface this parameter belongs to.
     * @param repository The repository instance.
     *
     * @throws RepositoryException on errors.
     */
    public static void readParameterXML(int parameterXML, CcmOperation method,
                                        CcmClassifier ccmClass, RepositoryReader repository)
    {
        CcmParameter parameter = new CcmParameter();

        // name
        parameter.setName(getValue(PROP_NAME, parameterXML));

        // kind

        // only input parameters are read here
        parameter.setKind(ICcmParameter.DIRECTION_IN);

        // type
        int typeNode = getNode(RepositoryType.NODE_TYPE, parameterXML);
        // Unqualified type names resolve against the package of the method's owner. A qualified
        // name may make the repository load another package.
        ICcmClassifier parameterType = RepositoryType.getTypeByName(Node.getData(typeNode),
                                                                    method.getOwner().getPackage(),
                                                                    repository);
        // Without an occ attribute the multiplicity is 0..1. Only "*" gives 0..n.
        ICcmMultiplicityRange multiplicity = RepositoryType.getMultiplicity(getAttrValue(RepositoryType.ATTR_MULTIPLICITY,
                                                                                         typeNode));
        parameter.setType(parameterType);
        parameter.setMultiplicity(multiplicity);

        // parameters created here belong to the method, and inputparameters to
        // the class.
        parameter.setPackage(method.getPackage());

        // parameters might be linked to certain attributes
        String linkedAttribute = getAttrValue(ATTR_ATTRIBUTE, getNode(PROP_NAME, parameterXML));

        // The linked attribute name is read from the name element, not from the parameter element.
        // A linked parameter must resolve to an attribute of the class, or reading fails.
        if (linkedAttribute != null)
        {
            // try to link parameter and attribute
            ICcmAttribute attribute = ccmClass.getAttribute(linkedAttribute, true);

            if (attribute == null)
            {
                CcmRepositoryException exception = new CcmRepositoryException("Could not find linkedAttribute " + 
                                                                              linkedAttribute + " for parameter " + parameter.getName() + " in method " + method.getName() + " of class " + 
                                                                              ccmClass.getName());
                exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_FIND_LINKED_ATTRIBUTE,
                                                linkedAttribute, parameter.getName(), 
                                                method.getName(), ccmClass.getName());
                throw exception;
            }

            parameter.setLinkedAttribute(attribute);
        }
        else
        {
            // A parameter without a linked attribute is only accepted when the method uses
            // IMPLEMENTATION_SIGNATURE. Any other implementation throws.
            if (ICcmOperation.IMPLEMENTATION_SIGNATURE != method.getJavaImplementation())
            {
                RepositoryException exception = new RepositoryException("Invalid implementation for method with parameters without an attribute in method " + 
                                                                        method.getName() + " of class " + ccmClass.getName());
                exception.setLocalizableMessage(WsAppServerAlertMessages.INVALID_IMPLEMENTATION_FOR_METHOD,
                                                method.getName(), ccmClass.getName());
                throw exception;
            }
        }

        // The parameter is added only after every check has passed, so a failure leaves the method
        // unchanged.
        method.addParameter(parameter);
    }

    /**
     * Read the return type of a method from XML.
     *
     * @param returnNode The return element in the XML document, or 0 if there is none.
     * @param method The method the return type belongs to.
     * @param repository The repository instance.
     *
     * @throws RepositoryException on errors.
     */
    public static void readReturnTypeXML(int returnNode, CcmOperation method,
                                         RepositoryReader repository)
    {
        ICcmMultiplicityRange multiplicity = null;

        // With returnNode 0 no return parameter is set at all.
        if (returnNode != 0)
        {
            // type
            int typeNode = getNode(RepositoryType.NODE_TYPE, returnNode);
            ICcmClassifier returnType = RepositoryType.getTypeByName(Node.getData(typeNode),
                                                                     method.getOwner().getPackage(),
                                                                     repository);
            multiplicity = RepositoryType.getMultiplicity(getAttrValue(RepositoryType.ATTR_MULTIPLICITY,
                                                                       typeNode));

            CcmParameter returnParameter = createReturnParameter(returnType, multiplicity);

            // This replaces the package that createReturnParameter took from the return type with
            // the method's package.
            returnParameter.setPackage(method.getPackage());

            method.setReturnParameter(returnParameter);
        }
    }

    /**
     * Write the return type of a method as XML.
     *
     * @param returnParameter The return parameter to write.
     * @param returnNode The node the type goes into.
     * @param ownerPackage The package of the owning method.
     */
    public static void writeReturnTypeToXML(ICcmParameter returnParameter, int returnNode, 
                                            ICcmPackage ownerPackage)
    {
        // return type has no name
        RepositoryType.writeTypeToXML(returnParameter.getType(),
                                      returnParameter.getMultiplicity(), returnNode,
                                      ownerPackage);
    }

    /**
     * Write the Parameter as XML.
     *
     * @param parameter This parameter will be written to XML.
     * @param parametersNode The parameters element in the XML document where the parameter goes
     *        into.
     * @param doc The Document where the parameter goes into.
     * @param ownerPackage The package of the owning method / event. Package of the classifier can be
     *        different from this in case the class is a builtin type or an array of builtin types.
     */
    public static void writeParameterXML(ICcmParameter parameter, int parametersNode, Document doc,
                                         ICcmPackage ownerPackage)
    {
        int parameterNode = doc.createElement(RepositoryParameter.NODE_PARAMETER, parametersNode);

        // The linked attribute is stored on the name element, which is where readParameterXML
        // looks for it.
        int nameNode = putValue(PROP_NAME, parameter.getName(), parameterNode, doc);

        // if the parameter maps to an attribute, save that here, so the parameter
        // is automatically initialized on setting the attribute preferences
        ICcmAttribute linkedAttribute = parameter.getLinkedAttribute();
        
        if (linkedAttribute != null)
        {
            putAttrValue(ATTR_ATTRIBUTE, linkedAttribute.getName(), nameNode);
        }

        // only multi-valued multiplicities are written, except for kind 4
        ICcmMultiplicityRange multiplicity = parameter.getMultiplicity();

        // Example: an input parameter with 0..1 gets no occ attribute, and one with 0..n gets
        // occ="*". A return parameter keeps its multiplicity, so a 0..1 return is written with
        // occ="1".
        if ((parameter.getKind() != ICcmParameter.DIRECTION_RETURN) && (multiplicity != null) &&
                !multiplicity.isUnlimitedUpperBound())
        {
            multiplicity = null;
        }

        RepositoryType.writeTypeToXML(parameter.getType(), multiplicity, parameterNode, 
                                      ownerPackage);
    }

    /**
     * Create a return parameter.
     *
     * @param returnType The type for the return parameter.
     * @param multiplicity The multiplicity for the return parameter.
     *
     * @return The return parameter.
     */
    static CcmParameter createReturnParameter(ICcmClassifier returnType, 
                                              ICcmMultiplicityRange multiplicity)
    {
        CcmParameter returnParameter = new CcmParameter();
        returnParameter.setName("return");
        returnParameter.setKind(ICcmParameter.DIRECTION_RETURN);
        returnParameter.setType(returnType);
        returnParameter.setMultiplicity(multiplicity);
        // The package defaults to that of the type, so returnType must not be null.
        // readReturnTypeXML overrides it with the method's package.
        returnParameter.setPackage(returnType.getPackage());

        return returnParameter;
    }

    // /////////////////////////////////////////////////////////////////
    // helper functions
    // /////////////////////////////////////////////////////////////////

    /**
     * Create a parameter suitable to be set as additional parameter during a operation.
     *
     * @param repository The repository instance.
     *
     * @return The additional operation parameter.
     */
    public static CcmParameter createCursorParameter(RepositoryReader repository)
    {
        CcmParameter cursorParameter = new CcmParameter();
        cursorParameter.setName(CURSOR_PARAMETER_NAME);
        // The cursor goes in and comes back out, so it is INOUT rather than IN like the parameters
        // read from XML.
        cursorParameter.setKind(ICcmParameter.DIRECTION_INOUT);
        cursorParameter.setType(RepositoryType.getStandardType("cursor",
                                                              repository));

        return cursorParameter;
    }
}
