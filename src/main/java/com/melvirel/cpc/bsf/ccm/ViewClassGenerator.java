package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndex;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndexAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.ICcmPackage;
import com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive;
import com.melvirel.cpc.bsf.model.ccm.ICcmView;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmClass;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmIndex;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmIndexAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmPackage;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmView;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmViewClassAssociation;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmViewClassAttribute;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Node;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Processes the XML model Definition. The result is a structure representing the model definition
 * as a CCM class model.
 */
public class ViewClassGenerator
{
    /**
     * The repository reader.
     */
    private RepositoryReader m_repository = null;

    /** The XML model definition */
    private int m_model;

    /** The Separator. */
    private static final String SEPARATOR = ".";
    /**
     * The Constant ATTR_DERIVED.
     */
    private static final String ATTR_DERIVED = "derived";
    
    /**
     * Attribute used to specify inheritance. This may reference a predefined model.
     */
    
    private static final String ATTR_INHERITS = "inherits";
    /**
     * Attribute used to specify the backend type of a normal view class.
     */
    private static final String ATTR_BACKENDTYPE = "type";
    
    /**
     * Attribute holding backend specific information of a normal view class.
     */
    private static final String ATTR_BACKENDINFO = "backendinfo";   

    /**
     * Attribute used to indicate that an object is derived from another object through a
     * relationship
     */
    private static final String ATTR_DERIVED_RELATION = "derivedRelation";

    /**
     * Attribute used to indicate whether an attribute should be added to the primary index
     */
    private static final String ATTR_UNIQUE = "unique";

    /**
     * Constructor
     * 
     * @param model -
     *            XML model definition to be processed.
     */
    public ViewClassGenerator(int model, RepositoryReader reader)
    {
        m_model = model;
        // A null reader falls back to a new RepositoryReader.
        m_repository = (reader == null) ? new RepositoryReader() : reader;
    }

    /**
     * Generate a class.
     * 
     * @param packageName -
     *            name of the package to add the class to.
     * @return ICcmView - generated class.
     */
    public CcmView generateCcmClass(String packageName)
    {
        CcmPackage pkg = new CcmPackage();
        pkg.setName(packageName);
        return generateCcmClass(pkg);
    }

    /**
     * Generate CCM class.
     * 
     * @param pkg -
     *            package to add the class to
     * @return ICcmView - generated class
     */
    public CcmView generateCcmClass(CcmPackage pkg)
    {
        String name = Node.getName(m_model);

        // A classifier already owning this name in the package cannot be replaced by the custom
        // model.
        ICcmClassifier cls = pkg.getClass(name);
        if (cls != null)
        {
             RepositoryException rt = new RepositoryException("Standard model '" + cls.getName() +
                  "' can not be overwritten by custom model '" + name + "' in package '" + pkg.getName() + "'");
             rt.setLocalizableMessage(WsAppServerAlertMessages.CANNOT_OVERWRITE_STANDARD_MODEL_WITH_CUSTOM_MODEL, cls.getName(), name, pkg.getName());
             throw rt;
        }
        
        // An earlier view with the same name is unlinked from the package and replaced by a fresh
        // one. Nothing from the old view carries over.
        CcmView view = (CcmView) pkg.getOwnedElement(name, CcmView.class);
        if (view != null)
        {
            view.setPackage(null);
            pkg.removeOwnedElement(view);
        }
        view = new CcmView();
        view.setName(name);
        pkg.addOwnedElement(view);
        view.setPackage(pkg);

        handleClassContent(pkg, m_model, view, m_repository);

        return view;
    }

    /**
     * Handle class content.
     * 
     * @param pkg -
     *            CCM package
     * @param classXML -
     *            XML model definition for the class
     * @param view -
     *            CCM view that owns the class
     */
    private CcmViewClass handleClassContent(CcmPackage pkg, int classXML, CcmView view, RepositoryReader reader)
    {
        // derived and inherits are mutually exclusive
        String derivedFromClass = Node.getAttribute(classXML, ATTR_DERIVED);
        // If both attributes are present, derived wins, because it is tested first in the class
        // type choice.
        String inheritsFromClass = Node.getAttribute(classXML, ATTR_INHERITS);
        // class type: 2 = derived, 6 = inheritance based, 4 = normal
        int classType = (derivedFromClass != null) ? ICcmViewClass.TYPE_DB_DERIVED
            : (inheritsFromClass != null) ? ICcmViewClass.TYPE_INHERITS
                : ICcmViewClass.TYPE_DB_CUSTOM;
        CcmViewClass viewClass = new CcmViewClass(classType);
        String name = Node.getName(classXML);

        viewClass.setName(name);
        viewClass.setView(view);
        
        if (classType == ICcmViewClass.TYPE_DB_CUSTOM) {
            // Backend type and info are read from the top-level model element, not from classXML.
            // Nested custom classes therefore get the same values as the outer class.
            String backEndType = Node.getAttribute(m_model, ATTR_BACKENDTYPE);
            String backEndInfo = Node.getAttribute(m_model, ATTR_BACKENDINFO);
            viewClass.setBackEndType(backEndType);
            viewClass.setBackEndInfo(backEndInfo);
        }
        

        // The first class processed within a view becomes the root view class. The getObject
        // methods are generated only for the root view class.
        if (view.getRootViewClass() == null)
        {
            // The root is set before any nested element is processed. The recursive calls below
            // then find a root already set, so the outermost class in the model is always the
            // root.
            view.setRootViewClass(viewClass);
        }

        // The base class must be set before the children are handled. handleDerivedAttribute
        // resolves derived paths through Helper.getBaseClass, and the derived relation checks read
        // getDerivedFromClass.
        if (derivedFromClass != null)
        {
            handleDerivedFromClass(viewClass, pkg, derivedFromClass, reader);
        }
        else if (inheritsFromClass != null)
        {
            handleInheritsFromClass(viewClass, pkg, inheritsFromClass, reader);
        }

        // add the nested elements of the class.
        boolean hasUniqueAttributes = false;

        for (int element = Node.getFirstChildElement(classXML); element != 0; element = Node.getNextElement(element))
        {
            // A leaf element with non-blank text is an attribute declaration. Anything else is a
            // nested class, including an empty element with no children.
            if (Node.getFirstChildElement(element) == 0
                && !Node.getDataWithDefault(element, "").trim().equals(""))
            {
                handleElement(element, viewClass, reader);
                if (!hasUniqueAttributes)
                {
                    // Reaching this point means handleElement accepted the element, since it
                    // throws otherwise. A unique element here therefore refers to a processed
                    // attribute.
                    if ("true".equals(Node.getAttribute(element, ATTR_UNIQUE)))
                    {
                        hasUniqueAttributes = true;
                    }
                }
            }
            else
            {
                // this elements does not define a primitive type, so it is a nested class.
                String derivedFromClassRelation = Node.getAttribute(element, ATTR_DERIVED_RELATION);

                // A derived relation is honoured only for derived or inheritance based classes. In
                // any other class the element is handled as a plain nested class.
                if ((derivedFromClassRelation != null)
                    && ((viewClass.getClassType() == ICcmViewClass.TYPE_DB_DERIVED) || (viewClass.getClassType() == ICcmViewClass.TYPE_INHERITS)))
                {
                    // the nested class is derived through the derived relation of the base class
                    ICcmClass baseClass = Helper.getBaseClass(viewClass);
                    ICcmAssociationEnd end;
                    
                    if (viewClass.getClassType() == ICcmViewClass.TYPE_DB_DERIVED) {
                        // verify that no derived attributes are skipped when a nested derived class needs to be derived...
                        end = viewClass.getDerivedFromClass().getAssociation(derivedFromClassRelation);
                        // The required check only sees attributes already added to this view
                        // class. The attributes that the derived relation needs must therefore
                        // appear in the XML before the nested element that uses the relation.
                        if (end != null) {
                            // verify whether someone does not attempt to skip attributes while using a derived relation
                            ICcmAttribute[] requiredAttributes = end.getAttributes();
                            if ((requiredAttributes != null) && (requiredAttributes.length > 0)) {
                                boolean[] viewClassAttributesFound = new boolean[requiredAttributes.length];
                                for (int j=0; j<requiredAttributes.length; j++) {
                                    ICcmAttribute[] attrs = viewClass.getAttributes();
                                    if ((attrs != null) && (attrs.length > 0)) {
                                        for (int i=0; i<attrs.length; i++) {
                                            // check all attributes to see whether an attribute has been found which refers to a required attribute
                                            if (attrs[i] instanceof ICcmViewClassAttribute) {
                                                ICcmViewClassAttribute viewClassAttr = (ICcmViewClassAttribute) attrs[i];
                                                if ((viewClassAttr != null) && 
                                                    (requiredAttributes[j] == viewClassAttr.getDerivedFromAttribute())) {
                                                        viewClassAttributesFound[j] = true;
                                                        break;
                                                }
                                            }                                    
                                        }
                                    }
                                }

                                // The first required attribute that is not found stops processing.
                                for (int i=0; i<viewClassAttributesFound.length; i++) {
                                    if (! viewClassAttributesFound[i]) {
                                          RepositoryException exception = new RepositoryException("Attribute '" + requiredAttributes[i].getName() + "' is required as derived attribute in '" + viewClass.getName() + "'");
                                          exception.setLocalizableMessage(WsAppServerAlertMessages.ATTRIBUTE_IS_REQUIRED_AS_DERIVED_ATTRIBUTE_IN_VIEW_CLASS, requiredAttributes[i].getName(), viewClass.getName());
                                          throw exception;
                                    }
                                }
                           }
                        }
                    }
                    
                    // But also check the derived relations in the associations.
                    end = baseClass.getAssociation(derivedFromClassRelation);
                    
                    if (end != null) {
                        // verify whether someone does not attempt to skip attributes while using a derived relation
                        ICcmAttribute[] requiredAttributes = end.getAttributes();
                        if ((requiredAttributes != null) && (requiredAttributes.length > 0)) {
                            boolean[] viewClassAttributesFound = new boolean[requiredAttributes.length];
                            for (int j=0; j<requiredAttributes.length; j++) {
                                ICcmAttribute[] attrs = viewClass.getAttributes();
                                if ((attrs != null) && (attrs.length > 0)) {
                                    for (int i=0; i<attrs.length; i++) {                                    
                                        // check all attributes to see whether an attribute has been found which refers to a required attribute
                                        if (attrs[i] instanceof ICcmViewClassAttribute) {
                                            ICcmViewClassAttribute viewClassAttr = (ICcmViewClassAttribute) attrs[i];
                                            if ((viewClassAttr != null) && 
                                                (requiredAttributes[j] == viewClassAttr.getDerivedFromAttribute())) {
                                                    viewClassAttributesFound[j] = true;
                                                    break;
                                            }
                                        }                                    
                                    }
                                }
                            }

                            for (int i=0; i<viewClassAttributesFound.length; i++) {
                                if (! viewClassAttributesFound[i]) {
                                      throw new RepositoryException("Attribute '" + requiredAttributes[i].getName() + "' is required as derived attribute in '" + viewClass.getName() + "'");
                                }
                            }
                       }
                    }
                    
                    // now handle the nested class content
                    CcmViewClass derivedClass = handleClassContent(pkg, element, view, reader);
                    ICcmAssociationEnd assoc = baseClass.getAssociation(derivedFromClassRelation);
                    
                    if (assoc == null) {
                         RepositoryException exception = new RepositoryException("Associaton '" + derivedFromClassRelation + "' does not exist in class '" + baseClass.getName());
                         exception.setLocalizableMessage(WsAppServerAlertMessages.ASSOCIATION_DOES_NOT_EXIST_IN_CLASS, derivedFromClassRelation, baseClass.getName());
                         throw exception;                         
                    }
                    // The association that the nested class is derived from is passed on, so that
                    // addAggregation can default the occurrence from it.
                    addAggregation(viewClass, derivedClass, element, ICcmAssociationEnd.AGGREGATION_COMPOSITE, ICcmViewClassAssociation.LAYOUT_NESTED, assoc.getAssociation());
                }
                else
                {
                    CcmViewClass derivedClass = handleClassContent(pkg, element, view, reader);
                    addAggregation(viewClass, derivedClass, element, ICcmAssociationEnd.AGGREGATION_COMPOSITE, ICcmViewClassAssociation.LAYOUT_NESTED, null);
                }
            }
        }

        boolean primaryIndexDefined = false;
        // Declaring any unique attribute suppresses taking over the base class primary index.
        // Derived takes precedence over inherits, as in the class type choice.
        if ((!hasUniqueAttributes) && (derivedFromClass != null))
        {
            primaryIndexDefined = handleDerivedPrimaryIndex(viewClass, viewClass.getDerivedFromClass());
        }
        else if ((!hasUniqueAttributes) && (inheritsFromClass != null))
        {
            primaryIndexDefined = handleDerivedPrimaryIndex(viewClass, (ICcmClass) viewClass.getInheritsFrom());
        }
        // If the primary index has not been defined with the primary index of the derived class, define the
        // primary index on this class.
        if (!primaryIndexDefined)
        {
            // This is the fallback when the base class has no primary index or not all of its
            // attributes are derived here. If no unique attributes are declared either, the class
            // gets no primary index.
            handleNonDerivedPrimaryIndex(viewClass, classXML);
        }

        // If this is the root view class, define the getObject methods on it
        if (view.getRootViewClass() == viewClass)
        {
            // This runs after the index steps because the generated getObject methods are based on
            // the primary index. Only the root view class receives them.
            RepositoryMethod.addDefaultGetObjectMethodsForPrimaryIndex(viewClass, false, reader);
        }

        return viewClass;
    }

    /**
     * Handle derived from class.
     * 
     * @param viewClass -
     *            view class to be processed.
     * @param pkg -
     *            package to search for the derived from class
     * @param derivedFrom -
     *            value of the derived from class attribute
     */
    private void handleDerivedFromClass(CcmViewClass viewClass, ICcmPackage pkg, String derivedFrom, RepositoryReader reader)
    {
        ICcmClass derivedFromClass = (ICcmClass) RepositoryType.getClassByName(derivedFrom, pkg, reader);
        viewClass.setDerivedFromClass(derivedFromClass);
    }

    /**
     * Handle inherits from class.
     * 
     * @param viewClass -
     *            view class to be defined.
     * @param pkg -
     *            package to look for the inherits from class
     * @param inheritsFrom -
     *            value of the inherits attribute
     */
    private void handleInheritsFromClass(CcmViewClass viewClass, ICcmPackage pkg, String inheritsFrom, RepositoryReader reader)
    {
        ICcmClass inheritsFromClass = (ICcmClass) RepositoryType.getClassByName(inheritsFrom, pkg, reader);
        viewClass.setGeneralizationParent((CcmClass) inheritsFromClass);
    }

    /**
     * Handle element. The element may be a plain attribute, a derived attribute or a shared aggregation
     * 
     * @param elementXML -
     *            XML definition of the element.
     * @param viewClass -
     *            CCM view class
     */
    private void handleElement(int elementXML, CcmViewClass viewClass, RepositoryReader reader)
    {
        // The order decides how the element text is read. A text naming a standard type is never
        // tried as a derived path, and a derived path is tried before a class name. The first
        // handler that returns true wins. If none does, the element is rejected.
        if ((handleNonDerivedAttribute(elementXML, viewClass, reader)) || (handleDerivedAttribute(elementXML, viewClass, reader)) || (handleSharedAggregation(elementXML, viewClass, reader)))
        {
            return;
        }
        else
        {
             RepositoryException rt = new RepositoryException("Could not process attribute '" + Node.getName(elementXML) + "' (definition: '" + Node.getData(elementXML) + "')");
             rt.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_PROCESS_ATTRIBUTE, Node.getName(elementXML), Node.getData(elementXML));
             throw rt;
        }
    }

    /**
     * Handle non derived attribute.
     * <p>
     * If the value in the element does not contain a string matching a predefined type, do not
     * process it as a non derived attribute.
     * </p>
     * 
     * @param attributeXML -
     *            XML definition of the attribute.
     * @param viewClass -
     *            CCM view class.
     * @return true if the attribute has been processed, independent from errors that may have
     *         occured, or false if it is not handled.
     */
    private boolean handleNonDerivedAttribute(int attributeXML, CcmViewClass viewClass, RepositoryReader reader)
    {
        String name = Node.getName(attributeXML);
        String data = Node.getData(attributeXML);
        if (data == null)
        {
            return false;
        }

        data = data.trim();
        ICcmClassifier type = RepositoryType.getStandardType(data, reader);
        // Check only for the standard type, derived attributes will be handled separately
        if (type != null)
        {
            CcmAttribute attr = new CcmAttribute();
            attr.setName(name);
            attr.setType(type);
            
            if ((type instanceof ICcmPrimitive) && (((ICcmPrimitive) type).getCategory() == 1))
            {                    
            }

            // The owner must be set before handleAttributesOnAttribute runs, because that method
            // reads the owner to decide the persistence mode.
            viewClass.addAttribute(attr);
            attr.setOwner(viewClass);            

            handleAttributesOnAttribute(attributeXML, attr);

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Handles the shared aggregation of a class
     */
    private boolean handleSharedAggregation(int attributeXML, CcmViewClass viewClass, RepositoryReader reader)
    {
        String data = Node.getData(attributeXML);
        // The class is looked up by name without a package context.
        ICcmClassifier target = RepositoryType.getClassByName(data, null, reader);
        if ((target != null) && (target instanceof CcmClass))
        {
            addAggregation(viewClass, (CcmClass) target, attributeXML, ICcmAssociationEnd.AGGREGATION_AGGREGATE, ICcmViewClassAssociation.LAYOUT_NESTED, null);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Handle derived attribute: process the declaration of a derived attribute.
     * 
     * @param attributeXML -
     *            XML definition of the derived attribute
     * @param viewClass -
     *            CCM view class to add the attribute to.
     * @return true: the attribute has been defined, even if it has not been added to the CCM view
     *         class due to an error, or false: the attribute is not a derived attribute.
     */
    private boolean handleDerivedAttribute(int attributeXML, CcmViewClass viewClass, RepositoryReader reader)
    {
        // Without a base class, no element can be a derived attribute.
        ICcmClassifier derivedFromClass = Helper.getBaseClass(viewClass);
        if (derivedFromClass == null)
            return false;
        String attributeName = Node.getName(attributeXML);
        String remoteAttr = Node.getData(attributeXML);

        // Navigate and collect the associations needed to get to the derived from attribute.
        StringTokenizer st = new StringTokenizer(remoteAttr, SEPARATOR);
        int totalItems = st.countTokens();
        // In an inheritance based class, only multi-segment paths may be derived. A single token
        // would derive an attribute of the inherited class itself, which is rejected.
        if ((viewClass.getClassType() == ICcmViewClass.TYPE_INHERITS) && (totalItems == 1))
        {
              WSAppServerRunTimeException exception = new WSAppServerRunTimeException("Deriving an attribute in an inheritance-based class is not allowed (attribute: " + attributeName + ", definition: " + Node.writeToString(attributeXML, false) + ")");
              exception.setLocalizableMessage(WsAppServerAlertMessages.DERIVING_ATTRIBUTE_IN_INHERITANCE_BASED_CLASS_NOT_ALLOWED, attributeName, Node.writeToString(attributeXML, false));
              throw exception;
        }
         
        //The path is going to be separated in associations and a attribute
        int nrAssocs = totalItems - 1;
        String[] assocs = new String[nrAssocs];
        for (int i = 0; i < nrAssocs; i++)
        {
            assocs[i] = st.nextToken();
        }

        String targetAttr = st.nextToken();

        // Get the base association
        ICcmClassifier endClass = derivedFromClass;
        CcmViewClass endViewClass = viewClass;
        
        for (int i = 0; i < assocs.length; i++)
        {
            String assocName = assocs[i];
            // An association already created on this view class by an earlier path is reused. Two
            // derived attributes that share a prefix therefore land in the same flattened inner
            // class, and only the first one creates it.
            ICcmAssociationEnd assocEnd = endViewClass.getAssociation(assocName);
            
            if (assocEnd == null)
            {
                assocEnd = endClass.getAssociation(assocName);
                if (assocEnd == null)
                {
                    WSAppServerRunTimeException  exception = new WSAppServerRunTimeException("Class " + className(endClass) + " has no association '" + assocName + "'");
                    exception.setLocalizableMessage(WsAppServerAlertMessages.CLASS_HAS_NO_ASSOCIATION, className(endClass), assocName);
                    throw exception;
                }
                // For a derived class, all attributes of the association must already be derived in the view class
                if (viewClass.getClassType() == ICcmViewClass.TYPE_DB_DERIVED) {
	                ICcmAttribute[] attrs = assocEnd.getAttributes();
	                for (int j=0; j<attrs.length; j++) {
	                   boolean foundAttr = false;
	                   ICcmAttribute lookupAttr = attrs[j];
	                   ICcmAttribute[] viewAttrs = endViewClass.getAttributes();
	                   for (int k=0; k<viewAttrs.length; k++) {
	                       ICcmAttribute item = viewAttrs[k];
	                       if ((item instanceof ICcmViewClassAttribute) &&
	                           (((ICcmViewClassAttribute) viewAttrs [k]).getDerivedFromAttribute() == lookupAttr)) {
	                           foundAttr = true;
	                           break;
	                       }
	                   }
	                   if (! foundAttr) {
	                         RepositoryException rt = new RepositoryException("Attribute '" + lookupAttr.getName() + "' is required as derived attribute in '" + endViewClass.getName() + "'");
	                         rt.setLocalizableMessage(WsAppServerAlertMessages.ATTRIBUTE_IS_REQUIRED_AS_DERIVED_ATTRIBUTE_IN_VIEW_CLASS, lookupAttr.getName(), endViewClass.getName());
	                         throw rt;
	                   }
	                }                
                }                
                ICcmClass derivedEndClass = (ICcmClass) assocEnd.getOtherAssociationEnd().getParticipant();

                // The inner class is named parentName_targetName. makeUniqueClassName adds a
                // counter if that name is taken.
                String endClassname = endViewClass.getName() + "_" + derivedEndClass.getName();
                assocEnd = addViewClassAssociation(endViewClass, assocEnd, endClassname, ICcmViewClassAssociation.LAYOUT_FLATTEN);
            }
            // Step to the inner view class and its derived-from class, so that the next path
            // segment is resolved one hop further.
            endViewClass = (CcmViewClass) assocEnd.getOtherAssociationEnd().getParticipant();
            endClass = endViewClass.getDerivedFromClass();
        }

        // The duplicate check runs against the class where the attribute will land, which may be
        // an inner class rather than the root.
        CcmViewClassAttribute viewClassAttribute = (CcmViewClassAttribute) endViewClass.getAttribute(attributeName);
        if (viewClassAttribute != null)
        {
             WSAppServerRunTimeException rt = new WSAppServerRunTimeException("Attribute '" + attributeName + "' may not be defined multiple times");
             rt.setLocalizableMessage(WsAppServerAlertMessages.ATTRIBUTE_MAY_NOT_BE_DEFINED_MULTIPLE_TIMES, attributeName);
             throw rt;             
        }

        // If the target attribute is missing, false is returned and the shared aggregation handler
        // gets its turn. Inner classes and associations created along the path remain in place.
        ICcmAttribute attr = endClass.getAttribute(targetAttr);
        if (attr != null)
        {
            // Attributes placed in an inner class become read-only. Only attributes placed
            // directly in the root view class keep the access of the source attribute.
            viewClassAttribute = makeViewClassAttribute(viewClass, endViewClass, attr, attributeName);
            endViewClass.addAttribute(viewClassAttribute);
            viewClassAttribute.setOwner(endViewClass);
            
            handleAttributesOnAttribute(attributeXML, viewClassAttribute);

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Handle the changeability, required and size attributes on an attribute.
     */
    private void handleAttributesOnAttribute(int attributeXML, CcmAttribute attr)
    {
        final String ATTR_CHANGEABILITY = "changeability";
        final String ATTR_REQUIRED = "required";
        final String ATTR_SIZE = "size";
        
        //changeability
        {
	        String changeabilityValue = Node.getAttribute(attributeXML, ATTR_CHANGEABILITY);
	        // Values are matched case-insensitively. An absent or unrecognised value leaves the
	        // changeability unchanged.
	        if ("frozen".equalsIgnoreCase(changeabilityValue))
	        {
	            attr.setChangeability(ICcmAttribute.CHANGEABILITY_FROZEN);
	        }
	        else if ("addOnly".equalsIgnoreCase(changeabilityValue))
	        {
	            attr.setChangeability(ICcmAttribute.CHANGEABILITY_ADD_ONLY);
	        }
	        else if ("changeable".equalsIgnoreCase(changeabilityValue))
	        {
	            attr.setChangeability(ICcmAttribute.CHANGEABILITY_CHANGEABLE);
	        }
        }

        //required
        {
	        String required = Node.getAttribute(attributeXML, ATTR_REQUIRED);
	        // Only "true" or "false" change the multiplicity. Any other value leaves it as it is.
	        if ("true".equalsIgnoreCase(required)) 
	        {
	            attr.setMultiplicity(CcmMultiplicityRange.MULTIPLICITY_1);
	        } 
	        else if ("false".equalsIgnoreCase(required)) 
	        {
	            attr.setMultiplicity(CcmMultiplicityRange.MULTIPLICITY_0_1);
	        }
        }

        //size
        {
	        String size_s = Node.getAttribute(attributeXML, ATTR_SIZE);
	        // A non-numeric or non-positive size is ignored without error.
	        if (size_s != null) {
	            try {
	                int size = Integer.parseInt(size_s);
	                if (size > 0)
	                    attr.setLength(size);
	            } catch (Throwable t) {
	            }
	        }        
        }
        
        // if the attribute belongs to a view class inside an inheritance based view, change its persistence mode
        ICcmClassifier attrOwnerClass = attr.getOwner();
        // The persistence mode depends on the root view class of the owner's view, so every
        // attribute in an inheritance based view becomes transient.
        if(attrOwnerClass instanceof ICcmViewClass)
        {
            ICcmViewClass rootViewClass = (ICcmViewClass)attrOwnerClass;
            rootViewClass = rootViewClass.getView().getRootViewClass();
            if(rootViewClass.getClassType() == ICcmViewClass.TYPE_INHERITS)
            {
                attr.setPersistenceMode(ICcmAttribute.PERSISTENCE_TRANSIENT);
            }
        }
    }

    /**
     * Handle derived primary index
     * 
     * @param rootViewClass -
     *            view class representing the root view class.
     * @param derivedClass -
     *            class from which the primary index will be taken
     */
    private boolean handleDerivedPrimaryIndex(CcmViewClass rootViewClass, ICcmClass derivedClass)
    {
        // The result is all or nothing. If any attribute of the base primary index has no derived
        // counterpart directly in this class, no index is added and false is returned. The index
        // keeps the base index name and numbers its attributes from 1.
        ICcmIndex derivedFromClassPrimaryIndex = derivedClass.getPrimaryIndex();
        if (derivedFromClassPrimaryIndex != null)
        {
            CcmIndex primaryIndex = new CcmIndex();
            primaryIndex.setPrimary(true);
            primaryIndex.setDuplicatesAllowed(false);
            primaryIndex.setName(derivedFromClassPrimaryIndex.getName());
            ICcmAttribute[] indexAttributes = derivedFromClassPrimaryIndex.getAttributes();
            ICcmIndexAttribute[] viewIndexAttributes = new ICcmIndexAttribute[indexAttributes.length];
            
            for (int i = 0; i < indexAttributes.length; i++)
            {
                ICcmAttribute viewClassAttribute = findViewClassAttribute(rootViewClass, indexAttributes[i]);
                if (viewClassAttribute == null)
                {
                    return false;
                }
                else
                {
                    viewIndexAttributes[i] = new CcmIndexAttribute(i + 1, viewClassAttribute);
                }
            }

            primaryIndex.setIndexAttributes(viewIndexAttributes);

            rootViewClass.addIndex(primaryIndex);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Handle non-derived primary index. here we check if any field is unique=true, and if yes we
     * make the primary index using these fields. If unique fields are declared but none of them
     * could be found as attribute of the view class, an exception is thrown.
     * 
     * @param viewClass -
     *            view class to be processed.
     * @param objectXML -
     *            XML definition of the object that will be created.
     */
    private void handleNonDerivedPrimaryIndex(CcmViewClass viewClass, int objectXML)
    {
        // Unique children are matched by element name against the attributes of this class only.
        // Derived attributes placed in inner classes are not found. The index order follows the
        // XML order.
        Vector uniqueAttributes = new Vector();
        int uniqueCounter = 0;
        for (int attr = Node.getFirstChildElement(objectXML); attr != 0; attr = Node.getNextElement(attr))
        {
	        if ("true".equals(Node.getAttribute(attr, ATTR_UNIQUE))) {
	            String attrName = Node.getName(attr);
	            uniqueCounter++;
	            ICcmAttribute viewClassAttribute = viewClass.getAttribute(attrName);
	            if (viewClassAttribute != null)
	            {
	                uniqueAttributes.addElement(viewClassAttribute);
	            }
	        }
        }

        // Unique attributes that cannot be found are dropped. For example, with 3 declared unique
        // and 2 found, "PK" is built from those 2 at positions 1 and 2. An exception is raised
        // only when none are found.
        int count = uniqueAttributes.size();
        if (count > 0)
        {
            {
                CcmIndex primaryIndex = new CcmIndex();
                primaryIndex.setPrimary(true);
                primaryIndex.setDuplicatesAllowed(false);
                primaryIndex.setName("PK");
                ICcmIndexAttribute[] indexAttributes = new ICcmIndexAttribute[count];
                for (int i = 0; i < count; i++)
                {
                    indexAttributes[i] = new CcmIndexAttribute(i + 1, (ICcmAttribute) uniqueAttributes.elementAt(i));
                }
                primaryIndex.setIndexAttributes(indexAttributes);
                viewClass.addIndex(primaryIndex);
            }
        }
        else if (uniqueCounter > 0)
        {
             RepositoryException rt = new RepositoryException("An attribute can be defined unique only if it has standard datatype or is a derived attribute");
             rt.setLocalizableMessage(WsAppServerAlertMessages.UNIQUE_ATTRIBUTE_SHOULD_HAVE_STANDARD_DATA_TYPE);
             throw rt;
        }
    }

    /**
     * Return the view class attribute that refers to the given attribute
     */
    private ICcmViewClassAttribute findViewClassAttribute(CcmViewClass viewClass, ICcmAttribute attribute)
    {
        // Attributes are matched by identity with the source attribute, not by name.
        ICcmAttribute[] attributes = viewClass.getAttributes();
        for (int i = 0; i < attributes.length; i++)
        {
            ICcmAttribute attr = attributes[i];
            if (!(attr instanceof ICcmViewClassAttribute))
                continue;
            if (((ICcmViewClassAttribute) attr).getDerivedFromAttribute() == attribute)
            {
                return (ICcmViewClassAttribute) attr;
            }
        }
        return null;
    }

    /**
     * Add an ICcmAssociationEnd to the parentViewClass.
     * 
     * @param parentViewClass -
     *            The view class to add the association to.
     * @param derivedEnd -
     *            The associationEnd from which this part will be derived. This association end must
     *            be from the derived class of the parentviewclass.
     * @param innerClassName -
     *            The name of the new innerclass.
     * @param partLayout -
     *            the layout of the resulting ViewClassAssociation
     * @return the association end that has been created
     */
    private ICcmAssociationEnd addViewClassAssociation(CcmViewClass parentViewClass, ICcmAssociationEnd derivedEnd, String innerClassName, int partLayout)
    {
        // The inner class is derived from the class on the far end of the given association end
        // and is registered as an owned element of the view.
        ICcmClass derivedViewClass = (ICcmClass) derivedEnd.getOtherAssociationEnd().getParticipant();

        // Create the innerClass as an inner class.
        CcmViewClass innerClass = new CcmViewClass(ICcmViewClass.TYPE_DB_DERIVED);
        innerClass.setName(makeUniqueClassName(parentViewClass.getView(), innerClassName));
        innerClass.setDerivedFromClass(derivedViewClass);
        CcmView view = (CcmView) parentViewClass.getView();
        innerClass.setView(view);
        view.addOwnedElement(innerClass);

        CcmAssociationEnd thisEnd = RepositoryRelation.deriveViewClassAssociation(parentViewClass, innerClass, derivedEnd, partLayout);

        // The aggregation is always AGGREGATE, whatever partLayout says.
        thisEnd.setAggregation(ICcmAssociationEnd.AGGREGATION_AGGREGATE);
        parentViewClass.addAssociation(thisEnd);
                        
        return thisEnd;
    }

    /**
     * Make view class attribute from the virtual attribute.
     */
    private CcmViewClassAttribute makeViewClassAttribute(CcmViewClass rootViewClass, CcmViewClass viewClass, ICcmAttribute derivedAttr, String name)
    {
        CcmViewClassAttribute viewClassAttribute = new CcmViewClassAttribute();
        viewClassAttribute.setName(name);
        viewClassAttribute.setDerivedFromAttribute(derivedAttr);

        viewClassAttribute.setLength(derivedAttr.getLength());
        viewClassAttribute.setPrecision(derivedAttr.getPrecision());
        viewClassAttribute.setScale(derivedAttr.getScale());
        viewClassAttribute.setSize(derivedAttr.getSize());
        viewClassAttribute.setChangeability(derivedAttr.getChangeability());
        viewClassAttribute.setPattern(derivedAttr.getPattern());
        viewClassAttribute.setMinExclusive(derivedAttr.getMinExclusive());
        viewClassAttribute.setMinInclusive(derivedAttr.getMinInclusive());
        viewClassAttribute.setMaxExclusive(derivedAttr.getMaxExclusive());
        viewClassAttribute.setMaxInclusive(derivedAttr.getMaxInclusive());
        viewClassAttribute.setInitialValue(derivedAttr.getInitialValue());
        viewClassAttribute.setType(derivedAttr.getType());
        viewClassAttribute.setMultiplicity(derivedAttr.getMultiplicity());
        // Access is kept only when the attribute is placed in the root view class itself.
        viewClassAttribute.setAccess(rootViewClass == viewClass ? derivedAttr.getAccess() : ICcmAttribute.ACCESS_READONLY);
        return viewClassAttribute;
    }

    /**
     * Add aggregation to a class.
     * 
     * @param viewClass -
     *            Class to add the aggregation to
     * @param subClass -
     *            sub class of the aggregation
     * @param attributeXML -
     *            XML definition of the aggregation
     * @param aggregationKind -
     *            kind of aggregation
     * @param layout -
     *            layout of the association
     */
    private void addAggregation(CcmViewClass viewClass, CcmClass subClass, int attributeXML, int aggregationKind, int layout, ICcmAssociation derivedFromAssociation)
    {
        final int REMOTE_END = 1;
        CcmViewClassAssociation association = new CcmViewClassAssociation();

        CcmAssociationEnd thisEnd = new CcmAssociationEnd();
        // The owning end is named "Parent" followed by the owning class name and is always exactly
        // one.
        thisEnd.setName("Parent" + viewClass.getName());
        thisEnd.setMultiplicity(CcmMultiplicityRange.MULTIPLICITY_1);
        thisEnd.setParticipant(viewClass);
        thisEnd.setAggregation(aggregationKind);
        thisEnd.setAssociation(association);

        String partName = Node.getName(attributeXML);
        String occ = Node.getAttribute(attributeXML, "occ");
        
        //OCC is not filled in
        if (occ == null && derivedFromAssociation != null) {
            //Check upper bound of connecting class association
            ICcmAssociationEnd[] assocEnds = derivedFromAssociation.getConnections();
            if (assocEnds != null && assocEnds.length > 0) {
                // Index 1 is the far end, matching the {this, other} order that is used when
                // connections are set below.
                ICcmAssociationEnd assocEnd = assocEnds[REMOTE_END];
                if (assocEnd != null) {
                    ICcmMultiplicityRange multiplicityRange = assocEnd.getMultiplicity();
                    if (multiplicityRange.isUnlimitedUpperBound()) {
                        occ = "*";
                    }
                }
            }
        }
        
        ICcmMultiplicityRange mult = RepositoryType.getMultiplicity(occ);

        CcmAssociationEnd otherEnd = new CcmAssociationEnd();
        otherEnd.setName(partName);
        otherEnd.setMultiplicity(mult);
        otherEnd.setParticipant(subClass);
        otherEnd.setAggregation(ICcmAssociationEnd.AGGREGATION_NONE);
        otherEnd.setAssociation(association);

        association.setName(partName);
        association.setLayout(layout);
        association.setConnections(new ICcmAssociationEnd[] { thisEnd, otherEnd });
        //If the aggregation was derived from a derived relation, set the derived from association
        if (derivedFromAssociation != null) {
            association.setDerivedFromAssociation(derivedFromAssociation);
        }
        viewClass.addAssociation(thisEnd);
    }

    /**
     * Make unique class name within a view.
     */
    private String makeUniqueClassName(ICcmView view, String name)
    {
        // The counter is appended to the original name and never accumulated. If "X_Y" is taken,
        // "X_Y1" is tried next, then "X_Y2".
        int n = 0;
        String initialName = name;
        while (true)
        {
            Object test = view.getOwnedElement(name, ICcmClass.class);
            if (test == null)
            {
                break;
            }

            n++;
            name = initialName + n;
        }
        return name;
    }

    /**
     * Return the class name to log.
     */
    private String className(ICcmClassifier c)
    {
        // The classifier must have a package. The result reads package.name.
        return c.getPackage().getName() + SEPARATOR + c.getName();
    }
}
