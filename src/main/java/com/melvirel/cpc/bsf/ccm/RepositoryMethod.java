package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndex;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndexAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmParameter;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmClass;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmOperation;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmParameter;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;

import java.util.Hashtable;

/**
 * The RepositoryMethod class provides utility methods to read from and write to a XML document
 * containing Method definitions, and to create the default finder methods of a class. These
 * utility methods do not deal with the IO of XML files, only with the content of these files.
 *
 * <pre>
 * &lt;method&gt;
 *   &lt;name&gt;getCustomerObject&lt;/name&gt;
 *   &lt;java&gt;&lt;name&gt;javaName&lt;/name&gt;&lt;/java&gt;              only when it differs from the name
 *   &lt;implementation&gt;getSingle|getRange|getNext|getPrevious|signature|none&lt;/implementation&gt;
 *   &lt;scope&gt;class|object&lt;/scope&gt;
 *   &lt;visibility&gt;public|protected|private|package&lt;/visibility&gt;
 *   &lt;soapresult&gt;default|tuple|notuple&lt;/soapresult&gt;
 *   &lt;transaction&gt;ignore|start|required&lt;/transaction&gt;
 *   &lt;isquery&gt;true&lt;/isquery&gt; &lt;abstract&gt;true&lt;/abstract&gt; &lt;soapinterface&gt;true&lt;/soapinterface&gt;
 *   &lt;parameters&gt;&lt;parameter&gt;&lt;name attribute="CustomerID"&gt;CustomerID&lt;/name&gt;&lt;type&gt;i4&lt;/type&gt;&lt;/parameter&gt;&lt;/parameters&gt;
 *   &lt;return&gt;&lt;type occ="1"&gt;Customer&lt;/type&gt;&lt;/return&gt;
 * &lt;/method&gt;
 * </pre>
 *
 * Properties that are not set are not written. A cursor parameter is written as a parameter of
 * type cursor without a linked attribute.
 */
public class RepositoryMethod extends RepositoryRoot
{
    // element names
    private static final String NODE_METHOD = "method";
    private static final String NODE_PARAMETERS = "parameters";
    private static final String NODE_RETURN = "return";

    /**
     * Selects every parameter element inside the parameters child of a method, in document order.
     */
    private static final String MATCH_PARAMETERS = "fChild<" + NODE_PARAMETERS + "><" +
                                                   RepositoryParameter.NODE_PARAMETER + ">";

    // property names
    private static final String PROP_IMPLEMENTATION = "implementation";
    private static final String PROP_SCOPE = "scope";
    private static final String PROP_VISIBILITY = "visibility";
    private static final String PROP_SOAP_RESULT = "soapresult";
    private static final String PROP_TRANSACTION = "transaction";
    private static final String PROP_QUERY = "isquery";
    private static final String PROP_ABSTRACT = "abstract";
    private static final String PROP_SOAP_INTERFACE = "soapinterface";

    /** Attribute of the parameter name naming the linked attribute */
    private static final String ATTR_ATTRIBUTE = "attribute";

    private static final String TRUE = "true";
    private static final String CURSOR_TYPE = "cursor";

    // names of the default finder methods
    private static final String GET = "get";
    private static final String GET_NEXT = "getNext";
    private static final String GET_PREVIOUS = "getPrevious";
    private static final String OBJECT = "Object";
    private static final String OBJECTS = "Objects";
    private static final String RANGE_FROM = "from";
    private static final String RANGE_TO = "to";

    /**
     * Each map serves both reading (mapToInt) and writing (mapToString). A constant added to one
     * of these maps is therefore handled in both directions.
     */
    private static Hashtable s_mapImplementation = new Hashtable();
    static {
        addMap(s_mapImplementation, ICcmOperation.IMPLEMENTATION_GET_SINGLE, "getSingle");
        addMap(s_mapImplementation, ICcmOperation.IMPLEMENTATION_GET_RANGE, "getRange");
        addMap(s_mapImplementation, ICcmOperation.IMPLEMENTATION_GET_NEXT, "getNext");
        addMap(s_mapImplementation, ICcmOperation.IMPLEMENTATION_GET_PREVIOUS, "getPrevious");
        addMap(s_mapImplementation, ICcmOperation.IMPLEMENTATION_SIGNATURE, "signature");
        addMap(s_mapImplementation, ICcmOperation.IMPLEMENTATION_NONE, "none");
    }

    private static Hashtable s_mapScope = new Hashtable();
    static {
        addMap(s_mapScope, ICcmOperation.SCOPE_CLASS, "class");
        addMap(s_mapScope, ICcmOperation.SCOPE_OBJECT, "object");
    }

    private static Hashtable s_mapVisibility = new Hashtable();
    static {
        addMap(s_mapVisibility, ICcmOperation.VISIBILITY_PUBLIC, "public");
        addMap(s_mapVisibility, ICcmOperation.VISIBILITY_PROTECTED, "protected");
        addMap(s_mapVisibility, ICcmOperation.VISIBILITY_PRIVATE, "private");
        addMap(s_mapVisibility, ICcmOperation.VISIBILITY_PACKAGE, "package");
    }

    private static Hashtable s_mapSOAPResult = new Hashtable();
    static {
        addMap(s_mapSOAPResult, ICcmOperation.SOAPRESULT_DEFAULT, "default");
        addMap(s_mapSOAPResult, ICcmOperation.SOAPRESULT_TUPLE, "tuple");
        addMap(s_mapSOAPResult, ICcmOperation.SOAPRESULT_NOTUPLE, "notuple");
    }

    private static Hashtable s_mapTransaction = new Hashtable();
    static {
        addMap(s_mapTransaction, ICcmOperation.TRANSACTION_IGNORE, "ignore");
        addMap(s_mapTransaction, ICcmOperation.TRANSACTION_START, "start");
        addMap(s_mapTransaction, ICcmOperation.TRANSACTION_REQUIRED, "required");
    }

    /**
     * Read a method from XML and add it to the class.
     *
     * @param methodXML The method element in the XML document.
     * @param ccmClass The class the method belongs to.
     * @param repository The repository instance.
     *
     * @throws RepositoryException on errors.
     */
    public static void readMethodXML(int methodXML, CcmClassifier ccmClass,
                                     RepositoryReader repository)
    {
        CcmOperation method = new CcmOperation();

        method.setName(getValue(PROP_NAME, methodXML));
        // owner, package and implementation are needed to read the parameters
        method.setOwner(ccmClass);
        method.setPackage(ccmClass.getPackage());
        method.setJavaName(getValue(PROP_JAVA_NAME, getNode(PROP_JAVA_DETAILS, methodXML)));

        method.setJavaImplementation(mapToInt(s_mapImplementation,
                                              getValue(PROP_IMPLEMENTATION, methodXML), 0));
        method.setOwnerScope(mapToInt(s_mapScope, getValue(PROP_SCOPE, methodXML), 0));
        method.setVisibility(mapToInt(s_mapVisibility, getValue(PROP_VISIBILITY, methodXML), 0));
        method.setSOAPResultFormat(mapToInt(s_mapSOAPResult,
                                            getValue(PROP_SOAP_RESULT, methodXML), 0));
        method.setStartTransaction(mapToInt(s_mapTransaction,
                                            getValue(PROP_TRANSACTION, methodXML), 0));
        // The writer emits these flags only when they are true. An absent element reads as null
        // and so as false, and the comparison ignores case.
        method.setQuery(TRUE.equalsIgnoreCase(getValue(PROP_QUERY, methodXML)));
        method.setAbstract(TRUE.equalsIgnoreCase(getValue(PROP_ABSTRACT, methodXML)));
        method.setHasSOAPInterface(TRUE.equalsIgnoreCase(getValue(PROP_SOAP_INTERFACE, methodXML)));

        // parameters
        int[] parameters = Find.match(methodXML, MATCH_PARAMETERS);

        // Parameters are added in the order they appear in the XML. isLinkedTo relies on that
        // order to match finder methods against key attributes.
        for (int i = 0; i < parameters.length; i++)
        {
            int parameterXML = parameters[i];
            String parameterName = getValue(PROP_NAME, parameterXML);
            String typeName = getValue(getNode(RepositoryType.NODE_TYPE, parameterXML));

            // Throwing here leaves the class unchanged, because the method is added to the class
            // only after all its parameters and the return type are read.
            if ((typeName == null) || (typeName.length() == 0))
            {
                RepositoryException exception = new RepositoryException("Type is missing for parameter '" +
                                                                        parameterName + "' of method '" + method.getName() + "' in class '" + ccmClass.getName() + "'");
                exception.setLocalizableMessage(WsAppServerAlertMessages.PARAMETER_TYPE_MISSING,
                                                parameterName, method.getName(), ccmClass.getName());
                throw exception;
            }

            // A cursor-typed parameter that names a linked attribute is not treated as the finder
            // cursor and goes through the normal parameter reader.
            if (CURSOR_TYPE.equals(typeName) &&
                    (getAttrValue(ATTR_ATTRIBUTE, getNode(PROP_NAME, parameterXML)) == null))
            {
                // the cursor of a finder method is not linked to an attribute
                CcmParameter cursor = RepositoryParameter.createCursorParameter(repository);
                cursor.setName(parameterName);
                method.addParameter(cursor);
            }
            else
            {
                RepositoryParameter.readParameterXML(parameterXML, method, ccmClass, repository);
            }
        }

        // return type
        RepositoryParameter.readReturnTypeXML(getNode(NODE_RETURN, methodXML), method, repository);

        // This runs last so that a failure earlier in reading never leaves a half-built method in
        // the class.
        ccmClass.addOperation(method);
    }

    /**
     * Write a method as XML.
     *
     * @param method The method to write.
     * @param doc The document to create the nodes in.
     *
     * @return The method node; it is not attached to a parent.
     */
    public static int writeMethodXML(ICcmOperation method, Document doc)
    {
        int methodNode = doc.createElement(NODE_METHOD);

        putValue(PROP_NAME, method.getName(), methodNode, doc);

        // java name, only written when it differs from the method name
        String javaName = method.getJavaName(false);

        if ((javaName != null) && !javaName.equals(method.getName()))
        {
            int javaDetailsNode = putNode(PROP_JAVA_DETAILS, methodNode, doc);
            putValue(PROP_JAVA_NAME, javaName, javaDetailsNode, doc);
        }

        putValue(PROP_IMPLEMENTATION,
                 mapToString(s_mapImplementation, method.getJavaImplementation()), methodNode, doc);
        putValue(PROP_SCOPE, mapToString(s_mapScope, method.getOwnerScope()), methodNode, doc);
        putValue(PROP_VISIBILITY, mapToString(s_mapVisibility, method.getVisibility()), methodNode,
                 doc);
        putValue(PROP_SOAP_RESULT, mapToString(s_mapSOAPResult, method.getSOAPResultFormat()),
                 methodNode, doc);
        putValue(PROP_TRANSACTION, mapToString(s_mapTransaction, method.startTransaction()),
                 methodNode, doc);

        // Only true flags are written, and the reader treats a missing flag as false, so a write
        // followed by a read gives the same values.
        if (method.isQuery())
        {
            putValue(PROP_QUERY, TRUE, methodNode, doc);
        }

        if (method.isAbstract())
        {
            putValue(PROP_ABSTRACT, TRUE, methodNode, doc);
        }

        if (method.getHasSOAPInterface())
        {
            putValue(PROP_SOAP_INTERFACE, TRUE, methodNode, doc);
        }

        // The owner must be set. Both readMethodXML and addDefaultGetObjectMethod set it before a
        // method can reach this point.
        ICcmPackage ownerPackage = method.getOwner().getPackage();

        // parameters
        ICcmParameter[] parameters = method.getParameters();

        // With no parameters the parameters element is left out entirely, and the reader then
        // simply matches nothing.
        if (parameters.length > 0)
        {
            int parametersNode = putNode(NODE_PARAMETERS, methodNode, doc);

            for (int i = 0; i < parameters.length; i++)
            {
                RepositoryParameter.writeParameterXML(parameters[i], parametersNode, doc,
                                                      ownerPackage);
            }
        }

        // return type
        ICcmParameter returnParameter = method.getReturnParameter();

        if ((returnParameter != null) && (returnParameter.getType() != null))
        {
            int returnNode = putNode(NODE_RETURN, methodNode, doc);
            RepositoryParameter.writeReturnTypeToXML(returnParameter, returnNode, ownerPackage);
        }

        return methodNode;
    }

    /**
     * Remove the default finder methods that were made for the former primary key of the class, so
     * that they can be made again for the new one.
     *
     * @param ccmClass The class.
     * @param orgPrimaryIndexFields The attributes of the former primary key, or null if the
     *        primary key did not change.
     */
    public static void validateDefaultMethods(CcmClass ccmClass,
                                              ICcmAttribute[] orgPrimaryIndexFields)
    {
        if (orgPrimaryIndexFields == null)
        {
            return;
        }

        // Names come from the current class name. Only methods still carrying these exact names
        // are candidates for removal.
        String[] methodNames = getDefaultMethodNames(ccmClass);

        for (int i = 0; i < methodNames.length; i++)
        {
            ICcmOperation method = ccmClass.getOperation(methodNames[i]);

            // A method with a default name is removed only when its parameters match the former
            // key. A same-named method with other parameters is kept.
            if ((method != null) && isLinkedTo(method, orgPrimaryIndexFields))
            {
                ccmClass.removeOperation(method);
            }
        }
    }

    /**
     * Add the default finder methods for the primary key of the class: get&lt;Class&gt;Object,
     * get&lt;Class&gt;Objects (range), getNext&lt;Class&gt;Objects and
     * getPrevious&lt;Class&gt;Objects. Nothing is done if the class has no primary key.
     *
     * @param ccmClass The class.
     * @param overwrite Whether existing methods with the same names are replaced.
     * @param repository The repository instance.
     */
    public static void addDefaultGetObjectMethodsForPrimaryIndex(CcmClass ccmClass,
                                                                 boolean overwrite,
                                                                 RepositoryReader repository)
    {
        ICcmIndex primaryIndex = ccmClass.getPrimaryIndex();

        // There is no primary index, so no finder methods are made.
        if (primaryIndex == null)
        {
            return;
        }

        ICcmIndexAttribute[] indexAttributes = primaryIndex.getIndexAttributes();

        // a table without primary key gets an empty primary index (DBSchemaReader)
        if (indexAttributes.length == 0)
        {
            return;
        }

        ICcmAttribute[] attributes = new ICcmAttribute[indexAttributes.length];

        for (int i = 0; i < indexAttributes.length; i++)
        {
            attributes[i] = indexAttributes[i].getAttribute();
        }

        // The index order is fixed: 0 single, 1 range, 2 next, 3 previous.
        String[] methodNames = getDefaultMethodNames(ccmClass);

        // The single lookup has no cursor and returns at most one object. The other three take a
        // cursor and return any number.
        addDefaultGetObjectMethod(ccmClass, methodNames[0], attributes, false, false, ICcmOperation.IMPLEMENTATION_GET_SINGLE, overwrite,
                                  repository);
        addDefaultGetObjectMethod(ccmClass, methodNames[1], attributes, true, true, ICcmOperation.IMPLEMENTATION_GET_RANGE, overwrite,
                                  repository);
        addDefaultGetObjectMethod(ccmClass, methodNames[2], attributes, true, true, ICcmOperation.IMPLEMENTATION_GET_NEXT, overwrite,
                                  repository);
        addDefaultGetObjectMethod(ccmClass, methodNames[3], attributes, true, true, ICcmOperation.IMPLEMENTATION_GET_PREVIOUS, overwrite,
                                  repository);
    }

    /**
     * Add a finder method to the class: a static query method with a parameter for each given
     * attribute (two, from and to, for a range method) that returns objects of the class.
     *
     * @param ccmClass The class.
     * @param methodName The name of the method.
     * @param attributes The attributes to search on.
     * @param withCursor Whether the method gets a cursor parameter.
     * @param multipleResults Whether the method returns any number of objects (or at most one).
     * @param implementation The implementation kind (1 equal, 2 range, 3 next, 4 previous).
     * @param overwrite Whether an existing method with the same name is replaced.
     * @param repository The repository instance.
     *
     * @return The new method, or null if a method with that name exists and is kept.
     *
     * @throws RepositoryException if one of the attributes is null.
     */
    public static CcmOperation addDefaultGetObjectMethod(CcmClass ccmClass, String methodName,
                                                         ICcmAttribute[] attributes,
                                                         boolean withCursor,
                                                         boolean multipleResults,
                                                         int implementation, boolean overwrite,
                                                         RepositoryReader repository)
    {
        // All attributes are checked before anything changes, so an existing method is never
        // removed when the call then fails.
        for (int i = 0; i < attributes.length; i++)
        {
            if (attributes[i] == null)
            {
                RepositoryException exception = new RepositoryException("Attribute can not be null (method '" +
                                                                        methodName + "' of class '" + ccmClass.getName() + "')");
                exception.setLocalizableMessage(WsAppServerAlertMessages.ATTRIBUTE_CANNOT_BE_NULL,
                                                methodName, ccmClass.getName());
                throw exception;
            }
        }

        ICcmOperation existing = ccmClass.getOperation(methodName);

        // If overwrite is false the existing method stays untouched and null is returned.
        if (existing != null)
        {
            if (!overwrite)
            {
                return null;
            }
            ccmClass.removeOperation(existing);
        }

        CcmOperation method = new CcmOperation();
        method.setName(methodName);
        method.setOwner(ccmClass);
        method.setPackage(ccmClass.getPackage());
        method.setOwnerScope(ICcmOperation.SCOPE_CLASS);
        method.setVisibility(ICcmOperation.VISIBILITY_PUBLIC);
        method.setHasSOAPInterface(true);
        method.setJavaImplementation(implementation);
        method.setQuery(true);

        for (int i = 0; i < attributes.length; i++)
        {
            ICcmAttribute attribute = attributes[i];

            // A range method gets two parameters per attribute. For an attribute "order-id" they
            // are "fromOrder_id" and "toOrder_id".
            if (implementation == ICcmOperation.IMPLEMENTATION_GET_RANGE)
            {
                String name = convertName(attribute.getName());
                method.addParameter(makeParameter(method, RANGE_FROM + name, attribute));
                method.addParameter(makeParameter(method, RANGE_TO + name, attribute));
            }
            else
            {
                // Other kinds keep the raw attribute name, which is not converted.
                method.addParameter(makeParameter(method, attribute.getName(), attribute));
            }
        }

        // The cursor comes after all attribute parameters and has no linked attribute, so
        // isLinkedTo skips it.
        if (withCursor)
        {
            method.addParameter(RepositoryParameter.createCursorParameter(repository));
        }

        // The result multiplicity is 0..n for multiple results and 0..1 otherwise.
        CcmParameter returnParameter = RepositoryParameter.createReturnParameter(ccmClass,
                                               multipleResults ? CcmMultiplicityRange.MULTIPLICITY_0_N
                                                               : CcmMultiplicityRange.MULTIPLICITY_0_1);
        returnParameter.setPackage(method.getPackage());
        method.setReturnParameter(returnParameter);

        ccmClass.addOperation(method);

        return method;
    }

    /**
     * Convert a model name into a part of a Java identifier: the first character becomes upper
     * case and characters that can not be part of a Java identifier become '_'.
     *
     * @param name The name to convert.
     *
     * @return The converted name.
     */
    public static String convertName(String name)
    {
        // An empty name gives an empty result. Digits are kept because isJavaIdentifierPart
        // accepts them, which works here since callers always put a prefix such as "get" in front.
        // For example, "order line" becomes "Order_line".
        StringBuilder sb = new StringBuilder(Helper.firstToUpper(name));

        for (int i = 0; i < sb.length(); i++)
        {
            if (!Character.isJavaIdentifierPart(sb.charAt(i)))
            {
                sb.setCharAt(i, '_');
            }
        }

        return sb.toString();
    }

    /**
     * Create an input parameter linked to an attribute.
     */
    private static CcmParameter makeParameter(CcmOperation method, String name,
                                              ICcmAttribute attribute)
    {
        CcmParameter parameter = new CcmParameter();
        parameter.setName(name);
        parameter.setKind(ICcmParameter.DIRECTION_IN);
        parameter.setType(attribute.getType());
        parameter.setLinkedAttribute(attribute);
        parameter.setMultiplicity(CcmMultiplicityRange.MULTIPLICITY_0_1);
        parameter.setPackage(method.getPackage());

        return parameter;
    }

    /**
     * Return the names of the default finder methods of a class, in the order single, range, next
     * and previous.
     */
    private static String[] getDefaultMethodNames(CcmClass ccmClass)
    {
        // For a class "sales order" this gives getSales_orderObject, getSales_orderObjects,
        // getNextSales_orderObjects and getPreviousSales_orderObjects.
        String name = convertName(ccmClass.getName());

        return new String[] { GET + name + OBJECT, GET + name + OBJECTS,
                              GET_NEXT + name + OBJECTS, GET_PREVIOUS + name + OBJECTS };
    }

    /**
     * Tell whether the parameters of the method are linked to exactly the given attributes (in
     * that order; the from/to pair of a range method counts once).
     */
    private static boolean isLinkedTo(ICcmOperation method, ICcmAttribute[] attributes)
    {
        ICcmParameter[] parameters = method.getParameters();
        // a range method has a from and a to parameter for each attribute
        int step = (method.getJavaImplementation() == ICcmOperation.IMPLEMENTATION_GET_RANGE) ? 2 : 1;
        int count = 0;

        // With step 2 only the "from" parameters, at even positions, are compared.
        for (int i = 0; i < parameters.length; i += step)
        {
            ICcmAttribute attribute = parameters[i].getLinkedAttribute();

            // the cursor is not linked
            if (attribute == null)
            {
                // Unlinked parameters, such as the cursor, do not count toward the match.
                continue;
            }

            // Checking the count first avoids reading past the array when the method has more
            // linked parameters than there are attributes. Attributes are compared by name, not by
            // identity.
            if ((count == attributes.length) ||
                    !attribute.getName().equals(attributes[count].getName()))
            {
                return false;
            }
            count++;
        }

        // A method with fewer linked parameters than attributes does not match.
        return count == attributes.length;
    }
}
