package com.melvirel.cpc.bsf.ccm.io;

import com.melvirel.cpc.bsf.model.ccm.ICcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmModelElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive;
import com.melvirel.cpc.bsf.model.ccm.ICcmView;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAssociation;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.util.ArrayList;

/**
 * This object will generate and XML Schema for a class.
 */
public class XSDGenerator
{
    /**
     * Written as maxOccurs whenever a multiplicity has no upper limit.
     */
    private static final String MAX_OCCURS_UNBOUNDED = "unbounded";
    private static final String SCHEMA_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
    private ICcmModelElement m_modelElement;
    private String m_namespace;
    private Document m_document;

    /**
     * Create a new instance of this object.
     *
     * @param modelElement The classifier for which to generate the XSD.
     * @param namespace    The namespace to use
     * @param document     The document to use. The generated xsd will be in this document.
     */
    public XSDGenerator(ICcmModelElement modelElement, String namespace, Document document)
    {
        // Every node built by this class lives in m_document, and every int returned here is a
        // node in that document.
        m_modelElement = modelElement;
        m_namespace = namespace;
        m_document = document;
    }

    /**
     * Make a complete xmlschema element.
     *
     * @return The XML schema element in the document specified in the constructor.
     */
    public int makeSchema()
    {
        int schema = 0;
        // The schema root is created without a parent, so the caller must attach it wherever it is
        // needed.
        schema = m_document.createElement("schema");
        Node.setAttribute(schema, "xmlns", "http://www.w3.org/2000/10/XMLSchema");
        Node.setAttribute(schema, "xmlns:wcp", "http://schemas.vendor.example/");
        Node.setAttribute(schema, "targetNamespace", m_namespace);
        Node.setAttribute(schema, "xmlns:tns", m_namespace);

        // Create the root element.
        int classNode = m_document.createElement("complexType", schema);
        Node.setAttribute(classNode, "name", m_modelElement.getName());

        addElements(m_modelElement, classNode, true);
        return schema;
    }

    /**
     * Make a complete element in the XSD for the model element used in the constructor.
     *
     * @return The element in the document specified in the constructor.
     */
    public int makeElement()
    {
        // Passing false leaves out plain associations. Aggregations and compositions are still
        // expanded.
        return makeElement(m_modelElement, m_modelElement.getName(), false);
    }

    /**
     * Make a element in the XSD for the model element specified.
     *
     * @param ccmClass      The element to make.
     * @param elementName   The name to give the element.
     * @param withRelations Include associations of the model element.
     * @return The element.
     */
    private int makeElement(ICcmModelElement ccmClass, String elementName, boolean withRelations)
    {
        int element = 0;
        // Created without a parent. makeCobocTemplateSchema and addXsdForAggregation attach it
        // afterwards, while the public makeElement returns it detached.
        element = m_document.createElement("element");
        Node.setAttribute(element, "name", elementName);
        int complexTypeNode = m_document.createElement("complexType", element);
        addElements(ccmClass, complexTypeNode, withRelations);
        return element;
    }

    /**
     * Generate an XML Schema for the element.
     *
     * @return The schema.
     */
    public int makeCobocTemplateSchema()
    {
        // The element is built first and then moved under the schema, because makeElement always
        // returns an unattached node.
        int xsdElement = makeElement(m_modelElement, m_modelElement.getName(), false);
        int schema = m_document.createElement("schema");
        Node.setAttribute(schema, "xmlns", SCHEMA_NAMESPACE);
        Node.appendToChildren(xsdElement, schema);
        return schema;
    }

    /**
     * Add elements to the XSD.
     *
     * @param modelElement  The model element used to add elements.
     * @param parentNode    The node to use as a parent for the AT/AO elements.
     * @param withRelations Include association and aggregation elements.
     */
    private void addElements(ICcmModelElement modelElement, int parentNode, boolean withRelations)
    {
        // A view is described by its root view class. Anything that is still not a classifier gets
        // no all group, which leaves the parent complexType empty.
        if(modelElement instanceof ICcmView)
        {
            modelElement = ((ICcmView) modelElement).getRootViewClass();
        }
        if(modelElement instanceof ICcmClassifier)
        {
            // Attribute and relation elements all go into this one all group, in the order they
            // are added.
            int allNode = m_document.createElement("all", parentNode);
            addAllAttributes((ICcmClassifier) modelElement, allNode, withRelations);
        }
    }

    /**
     * Add all attributes of the ccm class.
     *
     * @param ccmClass      The class whose attributes and relations are added.
     * @param parent        The node to add the elements to.
     * @param withRelations Include associations and aggregations.
     */
    private void addAllAttributes(ICcmClassifier ccmClass, int parent, boolean withRelations)
    {
        // Add all attributes
        ICcmAttribute[] attributes = getAttributes(ccmClass);
        // Inherited attributes come first, so the elements run from the topmost base class down to
        // ccmClass.
        for(int i = 0; i < attributes.length; i++)
        {
            ICcmAttribute attribute = attributes[i];
            int element = m_document.createElement("element", parent);
            Node.setAttribute(element, "name", attribute.getName());
            ICcmClassifier type = attribute.getType();
            // Only primitive types get a type or restriction. Attributes of class or view type get
            // a bare element, because addXsdForOtherType adds nothing.
            if(type instanceof ICcmPrimitive)
            {
                addXsdForPrimitiveType(element, attribute, (ICcmPrimitive) type);
            }
            else
            {
                addXsdForOtherType(element, type);
            }
        }

        // Add all associations and aggregations.
        ICcmAssociationEnd[] associations = ccmClass.getAssociations();
        for(int i = 0; i < associations.length; i++)
        {
            ICcmAssociationEnd associationEnd = associations[i];
            // Plain associations are written only when withRelations is true. Aggregations and
            // compositions are always expanded, and any other aggregation value adds nothing.
            switch(associationEnd.getAggregation())
            {
                case ICcmAssociationEnd.AGGREGATION_NONE:
                {
                    if(withRelations)
                    {
                        addXsdForAssociation(ccmClass, parent, associationEnd);
                    }
                    break;
                }
                case ICcmAssociationEnd.AGGREGATION_AGGREGATE:
                case ICcmAssociationEnd.AGGREGATION_COMPOSITE:
                {
                    // This can recurse back into addAllAttributes through the aggregated class, so
                    // the aggregation graph reachable from here must not loop.
                    addXsdForAggregation(ccmClass, parent, associationEnd, withRelations);
                    break;
                }
            }
        }
    }

    /**
     * Get the attributes of a class.
     *
     * @param ccmClass The class.
     * @return The attributes.
     */
    private ICcmAttribute[] getAttributes(ICcmClassifier ccmClass)
    {
        ICcmClassifier inheritsFrom = ccmClass.getInheritsFrom();
        // Without a base class the array from the classifier is returned as is, with no copy.
        if (inheritsFrom == null)
        {
            return ccmClass.getAttributes();
        }
        else
        {
            ArrayList<ICcmAttribute> al = new ArrayList<ICcmAttribute>();
            getAttributes(ccmClass, al);
            return al.toArray(new ICcmAttribute[al.size()]);
        }
    }

    /**
     * Get all attributes.
     *
     * @param ccmClass The class.
     * @param al       All attributes.
     */
    private void getAttributes(ICcmClassifier ccmClass, ArrayList<ICcmAttribute> al)
    {
        ICcmClassifier inheritsFrom = ccmClass.getInheritsFrom();
        if (inheritsFrom != null)
        {
            // Recursing before adding its own attributes puts base attributes first. If A has a1
            // and B inherits from A with b1, the result is [a1, b1]. The inheritance chain must
            // end in null.
            getAttributes(inheritsFrom, al);
        }
        for (ICcmAttribute attribute : ccmClass.getAttributes())
        {
            al.add(attribute);
        }
    }
    
    /**
     * Add XSD for a primitive type.
     *
     * @param element       The element to add it to.
     * @param attribute     The attribute definition (partially used for facets).
     * @param primitiveType The actual primitive type.
     */
    private void addXsdForPrimitiveType(int element, ICcmAttribute attribute, ICcmPrimitive primitiveType)
    {
        int length = 0;
        int precision = 0;
        int scale = 0;
        length = attribute.getLength();
        String minInclusive = attribute.getMinInclusive();
        String minExclusive = attribute.getMinExclusive();
        String maxInclusive = attribute.getMaxInclusive();
        String maxExclusive = attribute.getMaxExclusive();
        String pattern = attribute.getPattern();
        precision = attribute.getPrecision();
        scale = attribute.getScale();

        String schemaDataType = XMLSchemaGenerator.getSchemaDataType(primitiveType.getSOAPName());
        // Zero or negative length, precision and scale count as unset. With nothing set, the
        // attribute gets a plain type. Otherwise an anonymous simpleType restriction carries the
        // facets. An empty facet string still selects the restriction, but addXsdAttribute writes
        // nothing for it.
        if (length <= 0 &&
                minInclusive == null && minExclusive == null &&
                maxInclusive == null && maxExclusive == null &&
                pattern == null && precision <= 0 && scale <= 0)
        {
            Node.setAttribute(element, "type", primitiveType.getSOAPName());
        }
        else
        {
            int simpleType = m_document.createElement("simpleType", element);
            int restriction = m_document.createElement("restriction", simpleType);
            Node.setAttribute(restriction, "base", schemaDataType);
            // maxLength does not apply to dateTime values, so a length on such an attribute is
            // dropped. For example, length 10 on a string gives a maxLength with value "10".
            if (length > 0 && !schemaDataType.equals("xsd:dateTime"))
            {
                addXsdAttribute("maxLength", "" + length, restriction);
            }

            // totalDigits and fractionDigits are numeric facets and are never written for strings.
            if (!schemaDataType.equals("xsd:string"))
            {
                if (precision > 0)
                {
                    addXsdAttribute("totalDigits", "" + precision, restriction);
                }
                if (scale > 0)
                {
                    addXsdAttribute("fractionDigits", "" + scale, restriction);
                }
            }

            addXsdAttribute("minInclusive", minInclusive, restriction);
            addXsdAttribute("maxInclusive", maxInclusive, restriction);
            addXsdAttribute("minExclusive", minExclusive, restriction);
            addXsdAttribute("maxExclusive", maxExclusive, restriction);
            addXsdAttribute("pattern", pattern, restriction);
        }
    }

    /**
     * Add an attribute to a restriction node.
     *
     * @param attributeName The name of the attribute.
     * @param value         The value for the "value" attribute
     * @param restriction   The node to add it to.
     */
    private void addXsdAttribute(String attributeName, String value, int restriction)
    {
        // Null and empty values are both treated as absent and produce no facet element.
        if (value != null && value.length() > 0)
        {
            int node = m_document.createElement(attributeName, restriction);
            Node.setAttribute(node, "value", value);
        }
    }

    /**
     * Add XSD for another types (classes and views). Nothing is added for these types.
     *
     * @param element The element to add the XSD to.
     * @param type    The class of view used in the attribute.
     */
    private void addXsdForOtherType(int element, ICcmClassifier type)
    {
    }

    /**
     * Add a XSD for a association.
     *
     * @param ccmClass       The class to add it for.
     * @param parentNode     The node to add the XSD to.
     * @param associationEnd The association end to add the XSD to.
     */
    private void addXsdForAssociation(ICcmClassifier ccmClass, int parentNode, ICcmAssociationEnd associationEnd)
    {
        // Add the names of the role.
        int element = m_document.createElement("element", parentNode);
        Node.setAttribute(element, "name", associationEnd.getName());
        ICcmAssociationEnd otherEnd = associationEnd.getOtherAssociationEnd();

        // Add the multiplicity and aggregation kind.
        Node.setAttribute(element, "minOccurs", "0"); // Lower bound is always 0
        // The upper bound comes from the other end's multiplicity. Unlimited gives "unbounded",
        // and any limited upper bound writes "1".
        Node.setAttribute(element, "maxOccurs", otherEnd.getMultiplicity().isUnlimitedUpperBound() ? MAX_OCCURS_UNBOUNDED : "1");
        Node.setAttribute(element, "wcp:relation", (associationEnd.getAggregation() == ICcmAssociationEnd.AGGREGATION_NONE ? "association" : "aggregation"));

        // Add an empty complex type
        m_document.createElement("complexType", element);
    }

    /**
     * Add a XSD for a aggregation.
     *
     * @param ccmClass           The class to add it for.
     * @param parentNode         The node to add the XSD to.
     * @param associationEnd     The association end to add the XSD to.
     * @param withRelationNested False, the called element is only documenting a relation.<br>
     *                           True, we need to document the actual child.
     */
    private void addXsdForAggregation(ICcmClassifier ccmClass, int parentNode, ICcmAssociationEnd associationEnd, boolean withRelationNested)
    {
        ICcmAssociation association = associationEnd.getAssociation();
        ICcmAssociationEnd otherEnd = associationEnd.getOtherAssociationEnd();
        ICcmClassifier otherEndClass = otherEnd.getParticipant();

        // Check if it concerns a flattend relation of a view.
        if (association instanceof ICcmViewClassAssociation && ((ICcmViewClassAssociation) association).getLayout() == ICcmViewClassAssociation.LAYOUT_FLATTEN)
        {
            // A flattened view relation adds no wrapper element. The other class's attributes join
            // the parent's all group directly.
            addAllAttributes(otherEndClass, parentNode, withRelationNested);
        }
        else
        {
            // None-flattened aggregation. Add a new element here.
            int element = makeElement(otherEndClass, otherEnd.getName(), withRelationNested);
            
            // Add the multiplicity.
            ICcmMultiplicityRange multiplicity = otherEnd.getMultiplicity();
            // A lower bound of 1 keeps the XSD default minOccurs of 1. Any other lower bound
            // writes minOccurs 0.
            int lwb = multiplicity.getLowerBound();
            if(lwb != 1)
            {
                Node.setAttribute(element, "minOccurs", "0");
            }
            // An upper bound of 1 is left out because it matches the XSD default. Unlimited gives
            // "unbounded" and 5 gives "5".
            String upb = multiplicity.isUnlimitedUpperBound() ? MAX_OCCURS_UNBOUNDED :
                    (multiplicity.getUpperBound() == 1 ? null : ("" + multiplicity.getUpperBound()));
            if(upb != null)
            {
                Node.setAttribute(element, "maxOccurs", upb);
            }
            // makeElement returns a detached node, so it is attached here under the parent group.
            Node.appendToChildren(element, parentNode);
        }
    }
    
}
