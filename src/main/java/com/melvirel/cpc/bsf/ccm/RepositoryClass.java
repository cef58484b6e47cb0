package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndex;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndexAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmQueryDef;
import com.melvirel.cpc.bsf.model.ccm.ICcmUtility;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmClass;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmGeneralizableElement;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmGeneralization;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmIndex;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmIndexAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmPackage;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmQueryDef;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmUtility;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmView;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmViewClass;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.util.Hashtable;

/**
 * The class <code>RepositoryClass</code> converts a CCM class in XML format
 * (BTX) back to a CCM class in Java format.
 *
 */
public class RepositoryClass extends RepositoryRoot
{
    private static final String DERIVED                 = "derived";
    private static final String MATCH_ATTRIBUTES        = "fChild<attributes><attribute>";
    private static final String MATCH_METHODS           = "fChild<methods><method>";
    /**
     * This selects attribute elements with unique="true". Their document order gives the primary
     * key positions.
     */
    private static final String MATCH_PRIMARYKEY        = "fChild<attributes><attribute unique=\"true\">";

    private static final String NODE_CLASS              = "class";
    private static final String NODE_ATTRIBUTES         = "attributes";
    private static final String NODE_METHODS            = "methods";
    private static final String NODE_DERIVED_FROM       = "derived";

    private static final String PROP_CLASS_TYPE         = "type";
    private static final String TYPE_EIS                = "EIS";
    private static final String PROP_BACKEND_TYPE       = "backEndType";
    private static final String PROP_BACKEND_INFO       = "backEndInfo";

    private static final String PROP_DERIVED_FROM       = "derived";
    private static final String PROP_INHERITS           = "inherits";

    private static final String ATTR_ATTRIBUTE_TYPE     = "type";
    private static final String ATTR_BY_REF             = "byreference";

    /**
     * The handle steps must run in this order: each step returns early once m_state is at or past
     * its own constant. Running a later step first turns the earlier ones into no-ops. For
     * example, calling handleMethods (state 5) before handleAttributes means the attributes are
     * never read.
     */
    private static final int    PSTATE_INITIAL          = 0;
    private static final int    PSTATE_BASE_PROPS_DONE  = 1;
    private static final int    PSTATE_ATTRIBUTES_DONE  = 2;
    private static final int    PSTATE_INDEXES_DONE     = 3;
    private static final int    PSTATE_ASSOCIATIONS_DONE = 4;
    private static final int    PSTATE_METHODS_DONE     = 5;

    private static final String TYPE_DIRECT             = "direct";
    private static final String TYPE_DERIVED            = "derived";
    private static final String TYPE_QUERY              = "query";
    private static final String TYPE_CUSTOM             = "custom";
    private static final String TYPE_UTILITY            = "utility";
    private static final String TYPE_INHERITS           = "inherits";

	private static final String NODE_QUERY = "query";
	private static final String NODE_TEMPLATEID = "templateid";
	private static final String NODE_NAMESPACE = "namespace";
	/**
	 * This is the template ID stored when the class XML has no templateid value.
	 */
	public static final String DEFAULT_TEMPLATE_ID = "1020";
	// Maps the numeric class types to their BTX names
	private static final Hashtable s_mapClassType = new Hashtable();
	private static final String PROP_SELECT = "select";
	private static final String PROP_FROM = "from";
	private static final String PROP_WHERE = "where";
	private static final String PROP_GROUPBY = "groupby";
	private static final String PROP_HAVING = "having";
	private static final String PROP_ORDERBY = "orderby";

    private CcmClassifier       m_ccmClass;
    private int                 m_state = PSTATE_INITIAL;


    /**
     * This map is used in both directions. makeClass turns a BTX name into a type, and
     * mapClassType turns a type back into a name, so a new class type needs an entry here for
     * written classes to read back the same.
     */
    static
	{
		addMap(s_mapClassType, ICcmViewClass.TYPE_DB_DIRECT, 		TYPE_DIRECT);
		addMap(s_mapClassType, ICcmViewClass.TYPE_DB_DERIVED, 		TYPE_DERIVED);
		addMap(s_mapClassType, ICcmViewClass.TYPE_DB_QUERY, 		TYPE_QUERY);
		addMap(s_mapClassType, ICcmViewClass.TYPE_DB_CUSTOM, 		TYPE_CUSTOM);
		addMap(s_mapClassType, ICcmViewClass.TYPE_UTILITY, 		TYPE_UTILITY);
		addMap(s_mapClassType, ICcmViewClass.TYPE_INHERITS,		TYPE_INHERITS);
	}


	/**
     * Creates a <code>RepositoryClass</code> object.
     *
     * @param   classXML XML element describing the class
     * @param   ccmPackage <code>CcmPackage</code> object of the package the
     *          class is defined in
     */
    public RepositoryClass(int classXML, CcmPackage ccmPackage, RepositoryReader repository, String modelName)
    {
        super(classXML);
        // The class type comes from the type value through s_mapClassType. TYPE_DB_DIRECT is the
        // default handed to mapToInt, which builds a CcmClass.
        m_ccmClass = makeClass(classXML, ICcmViewClass.TYPE_DB_DIRECT);

        // Avoid having invalid btx data...
        // XXX We should do this check on RepositoryPackage class
        String className = getValue("name", classXML);
        // A mismatch throws before the class is added to ccmPackage, so a rejected class leaves
        // the package unchanged.
        if (!className.equals(modelName))
        {
            RepositoryException exception = new RepositoryException(
                             "Invalid BTX. Model name(" + modelName + ") and class name(" + className
                                             + ") must be same");

            exception.setLocalizableMessage(WsAppServerAlertMessages.INVALID_BTX_MODEL_AND_CLASS_NAME_MUST_BE_SAME,
                                    modelName, className);

            throw exception;
        }

        m_ccmClass.setName(className);
        if (m_ccmClass instanceof CcmViewClass)
        {
            CcmViewClass viewClass = (CcmViewClass) m_ccmClass;

            // Set backend data for this class only if it explicitly exists in BTX.
            String backEndType = getValue(PROP_BACKEND_TYPE, classXML);
            // Backend data is only set when present in the BTX. backEndInfo is only read for EIS,
            // the same rule writeClassXML uses on output.
            if (backEndType != null)
            {

                m_ccmClass.setBackEndType(backEndType);
                if (TYPE_EIS.equals(backEndType))
                {
                    m_ccmClass.setBackEndInfo(getValue(PROP_BACKEND_INFO, classXML));
                }
            }

            // Each top-level view class gets its own CcmView with the same name. The view is
            // registered in the package, and the class is its root view class. Plain classes and
            // utilities are added to the package directly.
            CcmView view = new CcmView();
            view.setName(m_ccmClass.getName());
            view.setPackage(ccmPackage);
            ccmPackage.addOwnedElement(view);
            viewClass.setView(view);
            view.setRootViewClass(viewClass);
            view.addOwnedElement(viewClass);
        }
        else
        {
            m_ccmClass.setPackage(ccmPackage);
            ccmPackage.addClass(m_ccmClass);
        }

        // The Java name comes from the name value of the java child node. writeClassXML only
        // writes that node for non-view classes whose Java name differs from the class name.
        int javaDetails = getNode("java", classXML);
        m_ccmClass.setJavaName(getValue("name", javaDetails));
        // handleViewClassProperties resolves derived and inherits names through the class's
        // package. For that reason this runs only after the class is linked into its package or
        // view.
        processBaseProps(classXML, repository);
    }


    /**
     * Creates a <code>RepositoryClass</code> object.
     *
     * @param   typeDefXML XML element describing the type definition
     * @param   ccmViewClass <code>CcmViewClass</code> object of the view the
     *          type definition is defined in
     */
    public RepositoryClass(int typeDefXML, CcmViewClass ccmViewClass, RepositoryReader repository)
    {
        super(typeDefXML);
        // The type in the XML must map to a view class type. Direct or utility types would build a
        // CcmClass or CcmUtility, and this cast would fail. When no type is given, the default is
        // custom.
        CcmViewClass viewClass = (CcmViewClass) makeClass(typeDefXML, ICcmViewClass.TYPE_DB_CUSTOM);
        String name = getValue("name", typeDefXML);
        viewClass.setName(getValue("name", typeDefXML));
        CcmView view = (CcmView) ccmViewClass.getView();
        view.addOwnedElement(viewClass);
        viewClass.setView(view);
        m_ccmClass = viewClass;
        processBaseProps(typeDefXML, repository);
        // This is set after processBaseProps and nests the name under the outer class. For
        // example, outer Java name "Order" and type def "Line" give "Order.Line".
        viewClass.setJavaName(ccmViewClass.getJavaName(false) + "." + name);
    }

    /**
     * Reads basic properties of the class (without reading the contents of the class).
     *
     * @param   classXML XML element describing the class
     * @param   repository <code>RepositoryReader</code> object which can be
     *          used to get references to other, already read, CCM elements
     *          by name
     */
    private void processBaseProps(int classXML, RepositoryReader repository)
    {
        if (m_ccmClass instanceof ICcmViewClass)
        {
            handleViewClassProperties((CcmViewClass) m_ccmClass, classXML, repository);
        }
		if (m_ccmClass instanceof CcmClass)
		{
			String templateID = getValue(NODE_TEMPLATEID, classXML);
			// A class without a templateid value gets DEFAULT_TEMPLATE_ID.
			if (templateID == null)
				templateID = DEFAULT_TEMPLATE_ID;
			((CcmClass)m_ccmClass).setTemplateID(templateID);
		}
        // From here on, only the content steps remain. Each one advances m_state.
        m_state = PSTATE_BASE_PROPS_DONE;
    }


    /**
     * Reads properties that are specific for a view class (<code>CcmViewClass</code>).
     *
     * @param   viewClass <code>CcmViewClass</code> object of which the
     *          properties have to be set
     * @param   classXML XML element describing the class
     * @param   repository <code>RepositoryReader</code> object which can be
     *          used to get references to other, already read, CCM elements
     *          by name
     */
    private void handleViewClassProperties(CcmViewClass viewClass, int classXML, RepositoryReader repository)
    {
        // A null or empty derived value means the class is not mapped to another class.
        String derivedFromClassName = getValue(PROP_DERIVED_FROM, classXML);
        if ((derivedFromClassName != null) && (derivedFromClassName.length() > 0))
        {
            ICcmClassifier derivedFromClass = null;
            // Lookup failures are rethrown with the location "package::class" appended to the
            // original message, keeping the cause.
            try
            {
                derivedFromClass = RepositoryType.getTypeByName(derivedFromClassName, viewClass.getPackage(),
                                repository);
            }
            catch (RuntimeException re)
            {
                String message = re.getMessage() + " in " + viewClass.getPackage().getName() + "::"
                                + viewClass.getName();
                throw new RepositoryException(message, re);

            }
            if (derivedFromClass == null)
            {
                RepositoryException exception = new RepositoryException("Could not load mapped class '"
                            + derivedFromClassName + "' for ViewClass '" + viewClass.getName() + "'");
                exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_LOAD_MAPPED_CLASS,
                                        derivedFromClassName, viewClass.getName());
                throw exception;
            }
            else if (!(derivedFromClass instanceof ICcmClass))
            {
                RepositoryException exception = new RepositoryException("Invalid mapped class '"
                            + derivedFromClassName + "' used for ViewClass '" + viewClass.getName() + "'");
                exception.setLocalizableMessage(WsAppServerAlertMessages.INVALID_MAPPED_CLASS,
                                        derivedFromClassName, viewClass.getName());
                throw exception;
            }

            viewClass.setDerivedFromClass((ICcmClass) derivedFromClass);
        }

        // The inherits value is only read for TYPE_INHERITS classes. A null or empty value leaves
        // the class without a parent generalization.
        if (viewClass.getClassType() == ICcmViewClass.TYPE_INHERITS)
        {
            String inheritsClassName = getValue(PROP_INHERITS, classXML);
            if ((inheritsClassName != null) && (inheritsClassName.length() > 0))
            {
                ICcmClassifier inheritsFromClass = null;
                try
                {
                    inheritsFromClass = RepositoryType.getTypeByName(inheritsClassName, viewClass.getPackage(),
                                    repository);
                }
                catch (RuntimeException re)
                {
                    String message = re.getMessage() + " in " + viewClass.getPackage().getName() + "::"
                                    + viewClass.getName();
                    throw new RepositoryException(message, re);
                }
                if (inheritsFromClass == null)
                {
                    RepositoryException exception = new RepositoryException("Could not load mapped class '"
                                + inheritsClassName + "' for ViewClass '" + viewClass.getName() + "'");
                    exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_LOAD_MAPPED_CLASS,
                                            inheritsClassName, viewClass.getName());
                    throw exception;
                }
                else
                {
                    // Every class inheriting from the same parent is added to that parent's one
                    // child generalization. It is created the first time a class inherits from
                    // this parent.
                    CcmGeneralization gen = (CcmGeneralization) inheritsFromClass.getChildGeneralization();
                    if(gen == null)
                    {
                        gen = new CcmGeneralization(inheritsFromClass);
                        ((CcmGeneralizableElement) inheritsFromClass).setChildGeneralization(gen);
                    }
                    gen.addChild(viewClass);
                    viewClass.setParentGeneralization(gen);
                }
            }
        }

		// Only query view classes carry a query definition. The six clauses are read from the
		// query child node as separate values.
		if (viewClass.getClassType() == ICcmViewClass.TYPE_DB_QUERY)
		{
			int queryNode = getNode(NODE_QUERY, classXML);
			CcmQueryDef qd = new CcmQueryDef();
			qd.setSelect(getValue(PROP_SELECT, queryNode));
			qd.setFrom(getValue(PROP_FROM, queryNode));
			qd.setWhere(getValue(PROP_WHERE, queryNode));
			qd.setGroupby(getValue(PROP_GROUPBY, queryNode));
			qd.setHaving(getValue(PROP_HAVING, queryNode));
			qd.setOrderby(getValue(PROP_ORDERBY, queryNode));
			viewClass.setQuery(qd);
		}
    }


    /**
     * Returns the <code>CcmClassifier</code> object.
     *
     * @return  <code>CcmClassifier</code> object
     */
    public ICcmClassifier getClassifier()
    {
        return (m_ccmClass);
    }


    /**
     * Reconstructs the attributes of the class.
     *
     * @param   repository <code>RepositoryReader</code> object which can be
     *          used to get references to other, already read, CCM elements
     *          by name
     */
    public void handleAttributes(RepositoryReader repository)
    {
        int classXML = getXML();
        // A repeated call, or a call after a later step, returns without reading.
        if (m_state >= PSTATE_ATTRIBUTES_DONE)
        {
            // Already done
            return;
        }

        handleAttributes(classXML, m_ccmClass, repository);
        m_state = PSTATE_ATTRIBUTES_DONE;
    }


    /**
     * Reconstructs the indexes of the class.
     *
     * @param   repository <code>RepositoryReader</code> object which can be
     *          used to get references to other, already read, CCM elements
     *          by name
     */
    public void handleIndexes(RepositoryReader repository)
    {
        int classXML = getXML();
        // A repeated call, or a call after a later step, returns without reading.
        if (m_state >= PSTATE_INDEXES_DONE)
        {
            // Already done
            return;
        }

        handleIndexes(classXML, m_ccmClass);
        m_state = PSTATE_INDEXES_DONE;
    }


    /**
     * Reconstructs the associations of the class.
     *
     * @param   repository <code>RepositoryReader</code> object which can be
     *          used to get references to other, already read, CCM elements
     *          by name
     */
    public void handleAssociations(RepositoryReader repository)
    {
        int classXML = getXML();
        // A repeated call, or a call after a later step, returns without reading.
        if (m_state >= PSTATE_ASSOCIATIONS_DONE)
        {
            // Already done
            return;
        }

        handleAssociations(classXML, m_ccmClass, repository);
        m_state = PSTATE_ASSOCIATIONS_DONE;
    }


    /**
     * Reconstructs the methods of the class.
     *
     * @param   repository <code>RepositoryReader</code> object which can be
     *          used to get references to other, already read, CCM elements
     *          by name
     */
    public void handleMethods(RepositoryReader repository)
    {
        int classXML = getXML();
        // A repeated call returns without reading.
        if (m_state >= PSTATE_METHODS_DONE)
        {
            // Already done
            return;
        }

        handleMethods(classXML, m_ccmClass, repository);
        m_state = PSTATE_METHODS_DONE;
    }


    /**
     * Converts the class to XML.
     *
     * @param   classifier <code>ICcmClassifier</code> to be converted
     * @param   doc XML document stored in internal Data Representation (DR)
     * @return  XML element describing the class
     */
    public static int writeClassXML(ICcmClassifier classifier, Document doc)
    {
        int classNode = doc.createElement(NODE_CLASS);

        putValue("name", classifier.getName(), classNode, doc);
        // mapClassType gives null for a plain class. This matches the reader's TYPE_DB_DIRECT
        // default, which recreates a CcmClass.
        putValue(PROP_CLASS_TYPE, mapClassType(classifier), classNode, doc);

        if(classifier instanceof ICcmViewClass && classifier.getBackEndType() != null)
        {
            putValue(PROP_BACKEND_TYPE, classifier.getBackEndType(), classNode, doc);
            if(TYPE_EIS.equals(classifier.getBackEndType()))
            {
                putValue(PROP_BACKEND_INFO, classifier.getBackEndInfo(), classNode, doc);
            }
        }

        // View classes never get a java node here.
        if (isStandardClass(classifier))
        {
            String defaultJavaName = classifier.getName();
            String javaName = classifier.getJavaName(false);
            if (!defaultJavaName.equals(javaName))
            {
                int javaDetailsNode = doc.createElement("java", classNode);
                putValue("name", javaName, javaDetailsNode, doc);
            }
        }

        if (isViewClass(classifier))
        {
            ICcmViewClass viewClass = (ICcmViewClass) classifier;
            ICcmClass mappedClass = viewClass.getDerivedFromClass();
            if (mappedClass != null)
            {
                // The mapped class name is qualified with its package when it lives in another
                // package, for example "Sales::Customer". Otherwise the bare name is written.
                putValue(PROP_DERIVED_FROM, getNameForClass(viewClass, mappedClass), classNode, doc);
            }

            if (viewClass.getClassType() == ICcmViewClass.TYPE_INHERITS)
            {
                ICcmClassifier inheritsFrom = viewClass.getInheritsFrom();
                if (inheritsFrom != null)
                {
                    // The inherits name is written only for TYPE_INHERITS classes, the same rule
                    // the reader applies.
                    putValue(PROP_INHERITS, getNameForClass(viewClass, inheritsFrom), classNode, doc);
                }
            }

			// A query node is written only when the view class has a query definition.
			ICcmQueryDef qd = viewClass.getQuery();
			if (qd != null)
			{
				int queryNode = putNode(NODE_QUERY, classNode, doc);
				putValue(PROP_SELECT, qd.getSelect(), queryNode, doc);
				putValue(PROP_FROM, qd.getFrom(), queryNode, doc);
				putValue(PROP_WHERE, qd.getWhere(), queryNode, doc);
				putValue(PROP_GROUPBY, qd.getGroupby(), queryNode, doc);
				putValue(PROP_HAVING, qd.getHaving(), queryNode, doc);
				putValue(PROP_ORDERBY, qd.getOrderby(), queryNode, doc);
			}
        }

        ICcmAttribute[] attributes = classifier.getAttributes();
        ICcmAssociationEnd[] associations = classifier.getAssociations();
        // Attributes and associations share one attributes node on write. The reader separates
        // them again by the presence of the type XML attribute.
        if ((attributes.length > 0) || (associations.length > 0))
        {
            int attributesNode = putNode(NODE_ATTRIBUTES, classNode, doc);

            for (int i = 0; i < attributes.length; i++)
            {
                Node.appendToChildren(RepositoryAttribute.writeAttributeXML(attributes[i], doc), attributesNode);
            }

            for (int i = 0; i < associations.length; i++)
            {
                Node.appendToChildren(RepositoryRelation.writeRelationXML(associations[i], doc), attributesNode);
            }
        }

        ICcmOperation[] operations = classifier.getOperations();
        if (operations.length > 0)
        {
            int methodsNode = putNode(NODE_METHODS, classNode, doc);

            for (int i = 0; i < operations.length; i++)
            {
                Node.appendToChildren(RepositoryMethod.writeMethodXML(operations[i], doc), methodsNode);
            }
        }

		// Template IDs and namespaces are only written for ICcmClass classifiers.
		if (classifier instanceof ICcmClass)
		{
			putValue(NODE_TEMPLATEID, ((ICcmClass)classifier).getTemplateID(), classNode, doc);
			String namespace = classifier.getSOAPName();
			ICcmPackage ownerPackage = classifier.getPackage();
			String packageNamespace = (ownerPackage == null) ? null : ownerPackage.getSOAPName();
			// A namespace equal to the owning package's SOAP name is left out, so only differing
			// namespaces are stored. A class without a package always writes a non-null namespace.
			if (namespace != null && !namespace.equals(packageNamespace))
				putValue(NODE_NAMESPACE, namespace, classNode, doc);
		}

        return classNode;
    }


    /**
     * Returns the fully qualified name (including package name) for the given class
     *
     * @param   thisClass <code>ICcmClassifer</code> for which the name has to be returned
     * @param   targetClass <code>ICcmClassifier</code> for which the name will be returned
     *
     * @return  The fully qualified name for the target class
     */
    private static String getNameForClass(ICcmClassifier thisClass, ICcmClassifier targetClass)
    {
        String mappedName = targetClass.getName();

        ICcmPackage viewClassPackage = thisClass.getPackage();
        ICcmPackage mappedClassPackage = targetClass.getPackage();

        // Names are only qualified when the packages are different objects and also have different
        // names. A null package on this side leaves the bare name. Package "Orders" and target
        // "Sales"/"Customer" give "Sales::Customer".
        if ((viewClassPackage != mappedClassPackage) && (viewClassPackage != null))
        {
            String viewClassPackageName = viewClassPackage.getName();
            String mappedClassPackageName = mappedClassPackage.getName();

            if (! viewClassPackageName.equals(mappedClassPackageName))
            {
                mappedName = mappedClassPackageName + "::" + mappedName;
            }
        }
        return(mappedName);
    }


    /**
     * Creates and returns an empty <code>CcmClass</code> object or a
     * <code>CcmViewClass</code> object.
     *
     * @param   classXML XML element describing the class or view class
     * @return  empty <code>CcmClass</code> or <code>CcmViewClass</code> object
     */
    private static CcmClassifier makeClass(int classXML, int defaultClassType)
    {
        CcmClassifier classifier = null;
		int classType = mapToInt(s_mapClassType, getValue(PROP_CLASS_TYPE, classXML), defaultClassType);

        switch (classType)
		{
            case ICcmViewClass.TYPE_DB_DIRECT:
                classifier = new CcmClass();
                break;

            case ICcmViewClass.TYPE_DB_DERIVED:
            case ICcmViewClass.TYPE_DB_QUERY:
            case ICcmViewClass.TYPE_DB_CUSTOM:
            case ICcmViewClass.TYPE_INHERITS:
                classifier = new CcmViewClass(classType);
                break;

            case ICcmViewClass.TYPE_UTILITY:
                classifier = new CcmUtility();
                break;
        }

		// The namespace is null when the class XML has no namespace child.
		String namespace = Node.getDataElement(classXML, NODE_NAMESPACE, null);
		classifier.setSOAPName(namespace);

        return(classifier);
    }


    /**
     * Returns the class type of the given class or view class.
     *
     * @param   classifier <code>ICcmClassifier</code> which the type has
     *          to be returned for
     * @return  class type of the class or view class
     */
    private static String mapClassType(ICcmClassifier classifier)
    {
		// View classes write their mapped type name and utilities write "utility". Anything else
		// gets no type name.
		if (classifier instanceof ICcmViewClass)
			return mapToString(s_mapClassType, ((ICcmViewClass)classifier).getClassType());
		if (classifier instanceof ICcmUtility)
			return TYPE_UTILITY;

		return null;
    }


    /**
     * Converts and returns the class as a formatted XML string.
     *
     * @param   ccmClass <code>ICcmClass</code> object to be converted
     * @param   formatted indicates whether the resulting XML string has to
     *          formatted (<code>true</code>) or not (<code>false</code>)
     * @return  content of the class formatted as XML
     */
    public static String showObjectXML(ICcmClass ccmClass, boolean formatted)
    {
        Document doc = RepositoryAccess.getXMLDocument();
        int root = showClassLayoutXML(ccmClass, doc, 0);

        String objectXML = Node.writeToString(root, formatted);

        // The DR tree is only needed to produce the string, so it is deleted once written out.
        Node.delete(root);

        return(objectXML);
    }


    /**
     * Converts and returns the class as an XML string (including the name of
     * the class in the XML element name).
     *
     * @param   ccmClass <code>ICcmClass</code> object to be converted
     * @param   doc XML document stored in internal Data Representation (DR)
     * @param   parentNode DR node to which the resulting XML DR node is
     *          linked
     * @return  content of the class formatted as XML
     */
    public static int showClassLayoutXML(ICcmClass ccmClass, Document doc, int parentNode)
    {
        int root = doc.createElement(ccmClass.getName(), parentNode);
        showClassContentXML(ccmClass, doc, root, null);

        return(root);
    }


    /**
     * Converts and returns the class as an XML string.
     *
     * @param   ccmClass <code>ICcmClass</code> or <code>ICmViewClass</code>
     *          object to be converted
     * @param   doc XML document stored in internal Data Representation (DR)
     * @param   parentNode DR node to which the resulting XML DR node is
     *          linked
     * @param   prefix name prefix which has to be prepended to all attributes
     *          of the class
     */
    private static void showClassContentXML(ICcmClassifier ccmClass, Document doc, int parentNode,
                    String prefix)
    {
        if (ccmClass instanceof ICcmViewClass)
        {
            String backEndType = ccmClass.getBackEndType();
            if(backEndType != null)
            {
                // The backend type is shown as the type XML attribute of the class element.
                // backendinfo is only added for EIS.
                Node.setAttribute(parentNode, "type", ccmClass.getBackEndType());
                if(backEndType.equals(TYPE_EIS))
                {
                    Node.setAttribute(parentNode, "backendinfo", ccmClass.getBackEndInfo());
                }
            }

            // Show 'derived' attribute in case the class is mapped to another class
            ICcmClass derivedFromClass = ((ICcmViewClass) ccmClass).getDerivedFromClass();
            if (derivedFromClass != null)
            {
                // Unlike getNameForClass, these names are always qualified with the package name,
                // even within the same package.
                String derived = derivedFromClass.getPackage().getName() + "::" + derivedFromClass.getName();
                Node.setAttribute(parentNode, "derived", derived);
            }

            ICcmClassifier inheritsFromClass = ccmClass.getInheritsFrom();
            if(inheritsFromClass != null)
            {
                String inherits = inheritsFromClass.getPackage().getName() + "::" + inheritsFromClass.getName();
                Node.setAttribute(parentNode, "inherits", inherits);
            }
        }

        showClassElements(ccmClass, doc, parentNode, prefix);
    }


    /**
     * Converts the attributes and associations of the class as an XML string.
     *
     * @param   ccmClass <code>ICcmClass</code> or <code>ICmViewClass</code>
     *          object to be converted
     * @param   doc XML document stored in internal Data Representation (DR)
     * @param   parentNode DR node to which the resulting XML DR node is
     *          linked
     * @param   prefix name prefix which has to be prepended to all attributes
     *          of the class
     */
    private static void showClassElements(ICcmClassifier ccmClass, Document doc, int parentNode,
                    String prefix)
    {
        showAttributesXML(ccmClass, doc, parentNode, prefix);
        showAssociationsXML(ccmClass, doc, parentNode, prefix);
    }


    /**
     * Converts the attributes from the class and returns it as an XML string.
     *
     * @param   ccmClass <code>ICcmClass</code> or <code>ICmViewClass</code>
     *          object to get the attributes from
     * @param   doc XML document stored in internal Data Representation (DR)
     * @param   parentNode DR node to which the resulting XML DR node is
     *          linked
     * @param   prefix name prefix which has to be prepended to all attributes
     *          of the class
     */
    private static void showAttributesXML(ICcmClassifier ccmClass, Document doc, int parentNode,
                    String prefix)
    {
        ICcmAttribute[] attributes = ccmClass.getAttributes();
        for (int i = 0; i < attributes.length; i++)
        {
            ICcmAttribute attribute = attributes[i];
            String attributeName = attribute.getName();

            ICcmClassifier attributeType = attribute.getType();

            // Class-typed attributes become nested elements, with occ="*" when the upper bound is
            // unlimited. The prefix is reset to null for the nested class.
            if (attributeType instanceof ICcmClass)
            {
                    int attributeNode = doc.createElement(attributeName, parentNode);
                    if(attribute.getMultiplicity().isUnlimitedUpperBound())
                    {
                        Node.setAttribute(attributeNode, "occ", "*");
                    }
                    showClassContentXML(attributeType, doc, attributeNode, null);
            }
            else
            {
                String attributeValue = null;

                if (attribute instanceof ICcmViewClassAttribute)
                {
                    ICcmAttribute derivedFromAttribute = ((ICcmViewClassAttribute) attribute).getDerivedFromAttribute();
                    if (derivedFromAttribute != null)
                    {
                        attributeValue = derivedFromAttribute.getName();
                        if (prefix != null)
                        {
                            // The prefix is only set when flattening associations. Prefix
                            // "order.address" and mapped attribute "city" give
                            // "order.address.city".
                            attributeValue = prefix + '.' + attributeValue;
                        }
                    }
                }
                else if((ccmClass instanceof ICcmClass) && !(ccmClass instanceof ICcmViewClass))
                {
                    attributeValue = attribute.getName();
                }

                if (attributeValue == null)
                {
                    attributeValue = attribute.getType().getName();
                }

                doc.createTextElement(attributeName, attributeValue, parentNode);
            }
        }
    }


    /**
     * Converts the associations from the class and returns it as an XML
     * string.
     *
     * @param   ccmClass <code>ICcmClass</code> or <code>ICmViewClass</code>
     *          object to get the associations from
     * @param   doc XML document stored in internal Data Representation (DR)
     * @param   parentNode DR node to which the resulting XML DR node is
     *          linked
     * @param   prefix name prefix which has to be prepended to all attributes
     *          of the class
     */
    private static void showAssociationsXML(ICcmClassifier ccmClass, Document doc, int parentNode,
                    String prefix)
    {
        ICcmAssociationEnd[] associationEnds = ccmClass.getAssociations();
        for (int i = 0; i < associationEnds.length; i++)
        {
            ICcmAssociationEnd associationEnd = associationEnds[i];

            int aggregation = associationEnd.getAggregation();
            // Only aggregations (2) and compositions (3) are shown
            if ((aggregation == ICcmAssociationEnd.AGGREGATION_AGGREGATE) || (aggregation == ICcmAssociationEnd.AGGREGATION_COMPOSITE))
            {
                ICcmAssociationEnd otherEnd = associationEnd.getOtherAssociationEnd();
                ICcmClassifier innerClass = otherEnd.getParticipant();

                // Find out whether the inner attributes need to be 'flattened'.
                // This is only necessary if aggregation is used and the view
                // class defines a 'derivedFrom' (otherwise the association
                // cannot be mapped to a attribute in the back-end).
                ICcmAssociation association = associationEnd.getAssociation();
                ICcmViewClassAssociation vcAssociation = null;
                if (association instanceof ICcmViewClassAssociation)
                {
                    vcAssociation = (ICcmViewClassAssociation) association;
                }
                // Only view class associations can be flattened. For any other association,
                // flatten is false.
                boolean flatten = vcAssociation != null ? vcAssociation.getLayout() == ICcmViewClassAssociation.LAYOUT_FLATTEN : false;

                // Flattening only applies to view class associations whose layout is
                // LAYOUT_FLATTEN. The inner class's elements are written into the same parent node
                // under a growing prefix. For example, prefix "order" and association "address"
                // give "order.address".
                if (flatten)
                {
                    // A flattened association has to name a derived-from association, because the
                    // prefix is taken from that association's other end.
                    if (vcAssociation.getDerivedFromAssociation() == null)
                    {
                        RepositoryException exception = new RepositoryException("Flatten association must be DerivedFrom association: "
                                        + vcAssociation.getName());
                        exception.setLocalizableMessage(WsAppServerAlertMessages.FLATTEN_ASSOCIATION_MUST_BE_DERIVED_FROM,
                                                vcAssociation.getName());
                        throw exception;
                    }

                    String associationName = vcAssociation.getDerivedFromAssociationEnd(associationEnd).getOtherAssociationEnd().getName();
                    String newPrefix = (prefix == null) ? associationName : (prefix + "." + associationName);
                    // XXX Add <occ> ???
                    showClassElements(innerClass, doc, parentNode, newPrefix);
                }
                else
                {
                    String name = otherEnd.getName();

                    int subNode = doc.createElement(name, parentNode);
                    // The multiplicity of the far end is set on the child element.
                    RepositoryType.setMultiplicity(otherEnd.getMultiplicity(), subNode);

                    // A derived-from association is recorded by the name of its other end.
                    if ((vcAssociation != null) && (vcAssociation.getDerivedFromAssociation() != null))
                    {
                        String associationName = vcAssociation.getDerivedFromAssociationEnd(associationEnd).getOtherAssociationEnd().getName();
                        Node.setAttribute(subNode, "derivedRelation", associationName);
                    }

                    // A class that aggregates itself directly is written as its packaged name
                    // instead of being expanded, so this step does not recurse into itself.
                    if(ccmClass == innerClass)
                    {
                        doc.createText(RepositoryType.getPackagedName(innerClass), subNode);
                    }
                    else
                    {
                        showClassContentXML(innerClass, doc, subNode, null);
                    }
                }
            }
        }
    }


    /**
     * Reads the attributes for the class.
     *
     * @param   classXML XML element describing the class
     * @param   ccmClass <code>CcmClassifier</code> object of the class
     * @param   repository <code>RepositoryReader</code> object which can be
     *          used to get references to other, already read, CCM elements
     *          by name
     */
    public static void handleAttributes(int classXML, CcmClassifier ccmClass, RepositoryReader repository)
    {
        int[] attributes = Find.match(classXML, MATCH_ATTRIBUTES);

        for (int i = 0; i < attributes.length; i++)
        {
            int attribute = attributes[i];
            // @todo: Put the class name or type as an attribute.
            if (Node.getAttribute(attribute, ATTR_ATTRIBUTE_TYPE) == null)
            {
                RepositoryAttribute.readAttribute(attribute, ccmClass, repository);
            }
        }
    }


    /**
     * Reads the indexes for the class.
     *
     * @param   classXML XML element describing the class
     * @param   ccmClass <code>CcmClassifier</code> object of the class
     */
    private static void handleIndexes(int classXML, CcmClassifier ccmClass)
    {
        // Try to create primary key
        int[] attributes = Find.match(classXML, MATCH_PRIMARYKEY);
        if (attributes.length > 0)
        {
            CcmIndex pk = new CcmIndex();
            pk.setName("PK");
            pk.setPrimary(true);
            // The primary key is named "PK" and does not allow duplicates.
            pk.setDuplicatesAllowed(false);

            ICcmIndexAttribute[] indexAttributes = new ICcmIndexAttribute[attributes.length];

            for (int i = 0; i < attributes.length; i++)
            {
                int attribute = attributes[i];
                indexAttributes[i] = new CcmIndexAttribute(i + 1, ccmClass.getAttribute(getValue(
                                                "name", attribute)));
            }

            pk.setIndexAttributes(indexAttributes);
            ((CcmClass) ccmClass).addIndex(pk);
        }
    }


    /**
     * Reads the associations for the class.
     *
     * @param   classXML XML element describing the class
     * @param   ccmClass <code>CcmClassifier</code> object of the class
     * @param   repository <code>RepositoryReader</code> object which can be
     *          used to get references to other, already read, CCM elements
     *          by name
     */
    public static void handleAssociations(int classXML, CcmClassifier ccmClass, RepositoryReader repository)
    {
        int[] attributes = Find.match(classXML, MATCH_ATTRIBUTES);

        for (int i = 0; i < attributes.length; i++)
        {
            int attribute = attributes[i];
            // Only attribute elements with a type XML attribute are read here as associations.
            if (Node.getAttribute(attribute, ATTR_ATTRIBUTE_TYPE) != null)
            {
                RepositoryRelation.readAssociation(attribute, ccmClass, repository);
            }
        }
    }


    /**
     * Reads the methods for a class.
     *
     * @param   classXML XML element describing the class
     * @param   ccmClass <code>CcmClassifier</code> object of the class
     * @param   repository <code>RepositoryReader</code> object which can be
     *          used to get references to other, already read, CCM elements
     *          by name
     */
    public static void handleMethods(int classXML, CcmClassifier ccmClass, RepositoryReader repository)
    {
        // Methods are read in document order.
        int[] methods = Find.match(classXML, MATCH_METHODS);
        for (int i = 0; i < methods.length; i++)
        {
            RepositoryMethod.readMethodXML(methods[i], ccmClass, repository);
        }
    }


    /**
     * Returns a <code>CcmViewClass</code> object based on an XML snippet.
     *
     * @param   view <code>CcmView</code> object of the view
     * @param   viewClassXML XML element describing the view class
     * @param   viewClassType indicates the type of view class
     * @param   viewClassName name of the view class (or <code>null</code>
     *          if the name has to read from the <code>viewClassXML</code>
     *          parameter)
     * @param   repository <code>RepositoryReader</code> object which can be
     *          used to get references to other, already read, CCM elements
     *          by name
     * @return  <code>CcmViewClass</code> object
     */
    static CcmViewClass handleViewClass(CcmView view, int viewClassXML, int viewClassType,
                    String viewClassName, RepositoryReader repository)
    {
        CcmViewClass viewClass = new CcmViewClass(viewClassType);

        if (viewClassName == null)
        {
            viewClassName = getValue("name", viewClassXML);
        }
        viewClass.setName(viewClassName);
        // The first view class created for a view becomes its root view class. Later ones are only
        // added as owned elements.
        if (view.getRootViewClass() == null)
        {
            view.setRootViewClass(viewClass);
        }
        view.addOwnedElement(viewClass);
        viewClass.setView(view);

        // The derived node holds the mapped class name as text. Its byreference XML attribute is
        // compared as "true" ignoring case.
        int derivedFromNode = getNode(PROP_DERIVED_FROM, viewClassXML);

        // A missing byreference value counts as false.
        viewClass.setByReference("true".equalsIgnoreCase(getAttrValue(ATTR_BY_REF, derivedFromNode)));

        String derivedFromName = getValue(derivedFromNode);
        viewClass.setDerivedFromClass(getDerivedFromClass(derivedFromName, viewClass, repository));

        // By-reference view classes read none of their own attributes, indexes, associations or
        // methods.
        if (!viewClass.getByReference())
        {
            handleAttributes(viewClassXML, viewClass, repository);
            handleIndexes(viewClassXML, viewClass);
            handleAssociations(viewClassXML, viewClass, repository);
            handleMethods(viewClassXML, viewClass, repository);
        }
        return (viewClass);
    }


    /**
     * Returns the inner class definition for the type definition.
     *
     * @param   classXML XML element describing the inner class
     * @param   parentClass <code>ICcmClassifier</code> of the inner class
     * @param   repository <code>RepositoryReader</code> object which can be
     *          used to get references to other, already read, CCM elements
     *          by name
     * @return  <code>CcmClassifier</code> object
     */
    static ICcmClassifier handleTypeDefClass(int classXML, ICcmClassifier parentClass, RepositoryReader repository)
    {
        CcmViewClass outerClass = (CcmViewClass) parentClass;
        RepositoryClass repInnerClass = new RepositoryClass(classXML, outerClass, repository);

        // These run in the required state order. Methods are not read for type definitions.
        repInnerClass.handleAttributes(repository);
        repInnerClass.handleIndexes(repository);
        repInnerClass.handleAssociations(repository);
        return repInnerClass.getClassifier();
    }


    /**
     * Returns the class that is mapped from a view class.
     *
     * @param   derivedFromName name of the class
     * @param   viewClass <code>ICcmViewClass</code> which is mapped from the class
     * @param   repository <code>RepositoryReader</code> object which can be
     *          used to get references to other, already read, CCM elements by
     *          name
     * @return  class that is mapped from a view class
     */
    private static ICcmClass getDerivedFromClass(String derivedFromName, ICcmViewClass viewClass,
                    RepositoryReader repository)
    {
        ICcmClass derivedFrom = null;
        // A null or empty name returns null. Otherwise the name is resolved relative to the view's
        // package, and it must name an ICcmClass.
        if ((derivedFromName != null) && (derivedFromName.length() > 0))
        {
            ICcmClassifier derivedFromClass = RepositoryType.getTypeByName(derivedFromName,
                            viewClass.getView().getPackage(), repository);
            if (derivedFromClass == null)
            {
                RepositoryException exception = new RepositoryException("Could not load derivedFrom-class '"
                            + derivedFromName + "' for ViewClass '" + viewClass.getName() + "'");
                exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_LOAD_DERIVED_FROM_CLASS,
                                        derivedFromName, viewClass.getName());
                throw exception;
            }
            else if (!(derivedFromClass instanceof ICcmClass))
            {
                RepositoryException exception = new RepositoryException("Invalid derivedFrom-class '"
                            + derivedFromName + "' used for ViewClass '" + viewClass.getName() + "'");
                exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_LOAD_DERIVED_FROM_CLASS,
                                        derivedFromName, viewClass.getName());
                throw exception;
            }
            derivedFrom = (ICcmClass) derivedFromClass;
        }
        return(derivedFrom);
    }


    /**
     * Indicates whether the class is a regular class and not a selectable view
     * class.
     *
     * @param   classifier <code>ICcmClassifier</code> to check
     * @return  indicator whether the class is a regular class (<code>true</code>)
     *          or not (<code>false</code>)
     */
    private static boolean isStandardClass(ICcmClassifier classifier)
    {
        return !(classifier instanceof ICcmViewClass);
    }


    /**
     * Indicates whether the class is a view class.
     *
     * @param   classifier <code>ICcmClassifier</code> to check
     * @return  indicator whether the class is a view class (<code>true</code>)
     *          or not (<code>false</code>)
     */
    private static boolean isViewClass(ICcmClassifier classifier)
    {
        return classifier instanceof ICcmViewClass;
    }


    /**
     * Indicates whether the attribute is part of the primary key of the class it
     * belongs to.
     *
     * @param   attribute <code>ICcmAttribute</code> to check
     * @return  indicator whether the attribute is part of the primary key
     *          (<code>true</code>) or not (<code>false</code>)
     */
    public static boolean isPrimaryKeyAttribute(ICcmAttribute attribute)
    {
        ICcmClassifier ccmClass = attribute.getOwner();
        // Only ICcmClass owners can have a primary index. Any other owner returns false.
        if (ccmClass instanceof ICcmClass)
        {
            ICcmIndex pk = ((ICcmClass) ccmClass).getPrimaryIndex();
            if (pk != null)
            {
                ICcmIndexAttribute[] indexAttributes = pk.getIndexAttributes();
                for (int i = 0; i < indexAttributes.length; i++)
                {
                    // Attributes are matched by identity, not by name.
                    if (indexAttributes[i].getAttribute() == attribute)
                    {
                        return(true);
                    }
                }
            }
        }
        return(false);
    }

    public static String makeJavaNameAsText( ICcmClass ccmClass)
    {
		String javaPackageName = ccmClass.getPackage().getJavaName(false);
		String javaClassName = ccmClass.getJavaName(false);
		// Dots in the class Java name become '$'. Package Java name "com.x" and class "Order.Line"
		// give "com.x.Order$Line".
		return javaPackageName + "." + javaClassName.replace('.', '$');
    }

}
