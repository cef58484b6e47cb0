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
import java.util.Hashtable;
import java.util.Vector;

public class XMLSchemaGenerator
{
  private static final String NESTED_OBJECT_ATTRIBUTES = "nestedObjectAttributes";
  
  /**
   * The model element for which the schema is to be generated.
   */
  private ICcmModelElement m_modelElement;
  
  /**
   * The destination namespace to be assigned to this schema.
   */
  private String m_namespace;
  
  /**
   * The Document instance that will be used to create all the
   * schema elements.
   */
  private Document m_document;

  private boolean m_isForXSDGeneration = false;
  
  private int m_schema = 0;
  
  /**
   * The namespace to be used for Melvirel specific XSD elements.
   */
  private static final String MELVIREL_NAMESPACE =
    "http://schemas.melvirel.com/";
  /**
   * The prefix to be used for the Melvirel namespace.
   */
  private static final String MELVIREL_NAMESPACE_PREFIX =
    "wcp";
  
  /**
   * The namespace to be used for the XSD elements.
   */
  private static final String XSD_NAMESPACE =
    "http://www.w3.org/2001/XMLSchema";
  /**
   * The prefix to be used for the XSD namespace.
   */
  private static final String XSD_PREFIX = "xsd";
  
  /**
   * The string to be used as the value of a "maxOccurs" attribute
   * to indicate an unlimited multiplicity on an association/aggregation.
   */
  private static final String MAX_OCCURS_UNBOUNDED = "unbounded";
  
  /**
   * A private flag used to turn on debugging only during internal testing.
   */
  private static final boolean DEBUG = false;
  
  public static final String WITH_ATT_SUFFIX = "WithAttributes";
  public static final String WITH_NEW_ATT_SUFFIX = "WithNewAttributes";
  public static final String WITH_OLD_ATT_SUFFIX = "WithOldAttributes";
  public static final String MODEL_SUFFIX = "Model";
  
  public static final String WSAPPS_NAMESPACE = "http://schemas.melvirel.com/WS-AppServer/1.0";
  public static final String WSAPPS_SCHEMA_NAME = "WSAppServerSchema.xsd";

  Hashtable<String,String> m_typeNames = new Hashtable<String,String>();
  
  private int schema = 0;
  
  private Vector<String> innerAggregationTypes = new Vector<String>();
  
  /**
   * Constructs an instance of the XMLSchemaGenerator.
   * 
   * @param ccmClass The CCM class (or Java interface) for which
   * the XML schema is to be generated.
   * @param destinationNamespace The namespace URI to be assigned to this schema.
   * @param outputDocument The instance of Document that will be used to create
   * the schema document.
   */
  public XMLSchemaGenerator(ICcmModelElement ccmClass,
                            String destinationNamespace,
                            Document outputDocument)
  {
    // Remember the variables
    m_modelElement = ccmClass;
    m_namespace = destinationNamespace;
    m_document = outputDocument;
  }

  /**
   * Constructs an instance of the XMLSchemaGenerator.
   * 
   * @param ccmClass The CCM class (or Java interface) for which
   * the XML schema is to be generated.
   * @param destinationNamespace The namespace URI to be assigned to this schema.
   * @param outputDocument The instance of Document that will be used to create
   * the schema document.
   * @param forXSD true if this is for XSD generation.
   */
  public XMLSchemaGenerator(ICcmModelElement ccmClass,
                            String destinationNamespace,
                            Document outputDocument,
                            boolean forXSD)
  {
	this(ccmClass, destinationNamespace, outputDocument);
	m_isForXSDGeneration = forXSD;

  }

  /**
   * Generates an XML Schema corresponding to the CCM model
   * supplied to the constructor.  This schema will be for
   * a complete model, i.e. with the &lt;schema&gt; tag as
   * the top-level element.
   * 
   * @return A Node point to the schema document.
   */
  public int makeSchema()
  {

	schema = m_document.createElementNS("schema",
    	null, XSD_PREFIX, XSD_NAMESPACE, 0);
    Node.setAttribute(schema, "xmlns" + ":" + MELVIREL_NAMESPACE_PREFIX,
      MELVIREL_NAMESPACE);
    Node.setAttribute(schema, "elementFormDefault", "qualified");

    String modelNamespace = m_modelElement.getSOAPName();
    if (modelNamespace != null)
    {
      Node.setAttribute(schema, "targetNamespace", modelNamespace);
      Node.setAttribute(schema, "xmlns:tns", modelNamespace);
    }
	if (m_isForXSDGeneration){
      /* We build a correct XSD. First include the WSAppServerSchema. */
      m_schema = schema; //Needed by addXsdForPrimitiveType()
      writeWSAppServerSchemaInclude(schema, m_document);
	  /* Now create empty model type */
      int modelElement = m_document.createElementWithParentNS("complexType",
        null, schema);
	  Node.setAttribute(modelElement, "name", m_modelElement.getName()+"Model");

	  //Create model element including attributes
	  int  modelElementWithOldAttributes = m_document.createElementWithParentNS("complexType", null, schema);
	  Node.setAttribute(modelElementWithOldAttributes, "name", m_modelElement.getName()+"Model"+"WithOldAttributes");
      writeModelElementWithAttributes(modelElementWithOldAttributes, false);

	  int  modelElementWithAttributes = m_document.createElementWithParentNS("complexType", null, schema);
	  Node.setAttribute(modelElementWithAttributes, "name", m_modelElement.getName()+"Model"+"WithNewAttributes");
      writeModelElementWithAttributes(modelElementWithAttributes, true);
	  
      addElements(m_modelElement, modelElement, false);

	  /*Make elements available */
      int model = m_document.createElementWithParentNS("element",
         null, schema);
	  Node.setAttribute(model, "name", m_modelElement.getName());
      if(modelNamespace != null && !modelNamespace.equals(m_namespace))
      {
    	  Node.setAttribute(model, "type", "tns:"+m_modelElement.getName()+"Model"+"WithNewAttributes");
      }else
      {
    	  Node.setAttribute(model, "type", "tns:"+m_modelElement.getName()+"Model");
      }
	  
	return schema;
	} 
    int modelElement = m_document.createElementWithParentNS("element",
      null, schema);
    Node.setAttribute(modelElement, "name", m_modelElement.getName());

    int classNode = m_document.createElementWithParentNS("complexType",
      null, modelElement);

    addElements(m_modelElement, classNode, false);
    
    
    return schema;
  }
  
  /**
   * Writes complex element XSD part that extends the model element.
   * 
   * @param modelElementWithAttributes which has model element as sequence or complex type with attributes
   * @param isNewAttribute true to reference the new object attributes group, false for the old one
   */
  private void writeModelElementWithAttributes(int modelElementWithAttributes, boolean isNewAttribute) {
	    int complexContent = m_document.createElementWithParentNS("complexContent",
	    	      null, modelElementWithAttributes);
	    		    	    
        /* now add the elements of content that has attributes */
	    int extension = m_document.createElementWithParentNS("extension",
	        null, complexContent);

  	    Node.setAttribute(extension, "base", "tns:"+m_modelElement.getName()+"Model");
  	    
  	    String attributeGroupName = (isNewAttribute) ? "newObjectAttributes" : "oldObjectAttributes";
  	    
  	    writeWSAppServerAttributeGroup(attributeGroupName, extension, m_document);
	 
  }
  
  /**
   * Generates an XML Schema corresponding to the CCM model
   * supplied to the constructor.  This schema will be for
   * an "element", i.e. with the &lt;element&gt; tag as
   * the top-level element. The name used for the element is
   * the name of the CCM model element.
   * 
   * @return A Node point to the element.
   */
  public int makeElement()
  {
    return makeElement(m_modelElement, m_modelElement.getName(), false);
  }
  
  /**
   * Generates an XML Schema corresponding to the given CCM model
   * element.  This schema will be for
   * an "element", i.e. with the &lt;element&gt; tag as
   * the top-level element, named by the given element name.
   * 
   * @return A Node point to the element.
   */
  private int makeElement(ICcmModelElement ccmClass, String elementName, boolean withRelations)
  {
    int element = 0;
      element = m_document.createElementNS("element",
        null, XSD_PREFIX, XSD_NAMESPACE, 0);
      Node.setAttribute(element, "name", elementName);
  
      int complexTypeNode = m_document.createElementWithParentNS("complexType",
        null, element);
      addElements(ccmClass, complexTypeNode, withRelations);

    return element;
  }

  /**
   * Adds the schema elements to the given +schema+ node for the given model element and with 
   * the given +withRelations+ flag.
   * 
   * @param modelElement The model element for which the schema must be generated
   * @param parentNode The parent node to which the generated elements should be added.
   * @param withRelations if this is <code>false</code> only the non association parts will be added.
   */
  private void addElements(ICcmModelElement modelElement, int parentNode, boolean withRelations)
  {
    if (modelElement instanceof ICcmView)
    {
      // Use the root view class
      modelElement = ((ICcmView) modelElement).getRootViewClass();
    }
    
    if (modelElement instanceof ICcmClassifier)
    {
      int seqNode = m_document.createElementWithParentNS("sequence",
        null, parentNode);
  
      addAllAttributes((ICcmClassifier)modelElement, seqNode, withRelations);
    }
  }
  
  /**
   * Adds all attributes of the given +ccmClass+ (including those inherited from the super
   * class of the given class, if any) to the given parent node.
   * 
   * @param ccmClass The model classifier whose attributes are to be added
   * @param parent The parent node to which these attributes are to be added.
   * @param withRelations if this is <code>false</code> only the non association parts will be added.
   */
  private void addAllAttributes(ICcmClassifier ccmClass, int parent, boolean withRelations)
  {
    ICcmAttribute[] attributes = getAttributes(ccmClass);
    for (int i=0; i<attributes.length; i++)
    {
      ICcmAttribute attribute = attributes[i];
  
      int element = m_document.createElementWithParentNS("element",
        null, parent);
      Node.setAttribute(element, "name", attribute.getName());
  
      ICcmClassifier type = attribute.getType();
      if (type instanceof ICcmPrimitive)
      {
        addXsdForPrimitiveType(element, attribute, (ICcmPrimitive)type);
      }
      else
      {
        addXsdForOtherType(element, type);
      }
    }

    ICcmAssociationEnd[] associations = ccmClass.getAssociations();
    for (int i=0; i<associations.length; i++)
    {
      ICcmAssociationEnd associationEnd = associations[i];
      switch(associationEnd.getAggregation())
      {
        // association
        case ICcmAssociationEnd.AGGREGATION_NONE:
          if(withRelations)
          {
        	addXsdForAssociation(ccmClass, parent, associationEnd);
          }
          break;
  
        // aggregation or composition
        case ICcmAssociationEnd.AGGREGATION_AGGREGATE:
        case ICcmAssociationEnd.AGGREGATION_COMPOSITE:
          addXsdForAggregation(ccmClass, parent, associationEnd, withRelations);
          break;
      }
    }
  }

  /**
   * Returns all attributes for the given +ccmClass+. 
   * 
   * @param ccmClass the class whose attributes are to be retrieved.
   * @return Set of attributes associated with the given class.
   */
  private ICcmAttribute[] getAttributes(ICcmClassifier ccmClass)
  {
    final ICcmClassifier superClass = ccmClass.getInheritsFrom();
    if (superClass == null)
    {
       return ccmClass.getAttributes();
    }
    
    /* Add all attributes of the current super class */
    ArrayList<ICcmAttribute> al = new ArrayList<ICcmAttribute>();

    getAttributes(ccmClass, al);
    
    return al.toArray(new ICcmAttribute[al.size()]);
  }
  
  /**
   * A utility method to get a collection of the attributes of the
   * given model classifier.
   * 
   * @param ccmClass The model classifier whose attributes are to be fetched.
   * @param al The list of ICcmAttribute objects to which the attributes are
   * to be added.
   */
  private void getAttributes(ICcmClassifier ccmClass, ArrayList<ICcmAttribute> al)
  {
    final ICcmClassifier superClass = ccmClass.getInheritsFrom();
    if (superClass != null)
    {
      getAttributes(superClass, al);
    }
    
    ICcmAttribute[] attributes = ccmClass.getAttributes();
    for (int l=0; l < attributes.length; l++)
    {
       al.add(attributes[l]);
    }
  }

  /**
   * Returns a &lt;xsd:simpleType> node, with all the attribute settings
   * added to it (i.e. pattern, minInclusive, etc. settings) if applicable
   *
   * @param element the parent element to whom the &lt;xsd:simpleType>
   * is to be added
   * @param attribute the attribute for which the schema is being created
   * (may be NULL in case of a primitive type)
   * @param primitiveType the primitive type of the attribute (or of the
   * primitive type itself if +attribute+ is NULL)
   * 
   * @return If there were any simple type elements to be added then a
   * reference to the +simpleType+ element will be returned.  Otherwise,
   * 0 will be returned.
   */
  private int getSimpleType(int element, ICcmAttribute attribute, ICcmPrimitive primitiveType)
  {
   // The simple type will be non-NULL only if SOME attribute setting exists
   // on the given attribute.
    String schemaDataType = getSchemaDataType(primitiveType.getSOAPName());
    int simpleType = 0;
    int length = 0;
    int precision = 0;
    int scale = 0;
    String minInclusive = null;
    String minExclusive = null;
    String maxInclusive = null;
    String maxExclusive = null;
    String pattern = null;
    boolean isDataTypeGUID = false;

    if (attribute != null)
    {
      length = attribute.getLength();
      minInclusive = attribute.getMinInclusive();
      minExclusive = attribute.getMinExclusive();
      maxInclusive = attribute.getMaxInclusive();
      maxExclusive = attribute.getMaxExclusive();
      pattern = attribute.getPattern();
      precision = attribute.getPrecision();
      scale = attribute.getScale();
      
      final String attributeType = attribute.getType().getName();
      if (attributeType != null)
      {
        isDataTypeGUID = attributeType.equals("guid");
      }
    }

    if (length > 0 ||
      (minInclusive != null) ||
      (minExclusive != null) ||
      (maxInclusive != null) ||
      (maxExclusive != null) ||
      (pattern != null) ||
      (precision > 0) ||
      (scale > 0) ||
      (isDataTypeGUID))
    {
      simpleType = m_document.createElementWithParentNS("simpleType",
        null, element);

      int restriction = m_document.createElementWithParentNS("restriction",
        null, simpleType);
      Node.setAttribute(restriction, "base", schemaDataType);

      if (isDataTypeGUID)
      {
        // Create a "pattern" node to match the GUID format
        final int xsdPattern = m_document.createElementWithParentNS("pattern",
          null, restriction);
        Node.setAttribute(xsdPattern, "value",
          "\\{[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}\\}");
      }
      
      if ((length > 0) &&
        (schemaDataType.equals("xsd:string") ||
         schemaDataType.equals("xsd:base64Binary")))
      {
        addXsdAttribute("maxLength", "" + length, restriction);
      }

      if (!schemaDataType.equals("xsd:string"))
      {
        if (precision > 0)
          addXsdAttribute("totalDigits", "" + precision, restriction);

        if (scale > 0)
          addXsdAttribute("fractionDigits", "" + scale, restriction);
      }

      addXsdAttribute("minInclusive", minInclusive, restriction);
      addXsdAttribute("maxInclusive", maxInclusive, restriction);
      addXsdAttribute("minExclusive", minExclusive, restriction);
      addXsdAttribute("maxExclusive", maxExclusive, restriction);
      addXsdAttribute("pattern", pattern, restriction);
    }
    return simpleType;
  }
  
  /**
   * Method that returns the exact "type-name", it goes through the types hashtable to find out unique typename. 
   * @param typeName
   * @return The unique type name.
   */
  private String getTypeName(String typeName)
  {
	  String type = null;
	  String existingType = m_typeNames.get(typeName);
    
	  if(existingType == null){
		  m_typeNames.put(typeName , "Exists");
		  return typeName;
	  }else{
		  int counter=0;
		  while (existingType != null){
			  counter++;
			  existingType = m_typeNames.get(typeName+counter);
		  }
		  type = typeName+counter; 
		  m_typeNames.put(type , "Exists");
	  }
	  
	  return type;
	  
  }
  
  /**
   * Adds artificial level to write primitive attributes when we write XSD only
   * @param element
   * @param attribute
   * @param primitiveType
   */
  void addXsdForPrimitiveType(int element, ICcmAttribute attribute, ICcmPrimitive primitiveType)
  {
    String schemaDataType = getSchemaDataType(primitiveType.getSOAPName());
    
    if (m_isForXSDGeneration)
    {
  	 int schema = m_schema;
  	 
      int simpleType = getSimpleType(schema, attribute, primitiveType);
      if (simpleType == 0)
      {
    	simpleType = m_document.createElementWithParentNS("simpleType",
    	  null, schema);

        int restriction = m_document.createElementWithParentNS("restriction",
      	  null, simpleType);
        Node.setAttribute(restriction, "base", schemaDataType);
      }
      String typeName = getTypeName(attribute.getName());
      typeName = m_modelElement.getName() + "_" + typeName;
      Node.setAttribute(simpleType, "name", typeName +"Type");
    
      int complexType = m_document.createElementWithParentNS("complexType", null, schema);
      Node.setAttribute(complexType, "name", typeName + WITH_ATT_SUFFIX);
	  
      /* now add the elements of content that has attributes */
      int simpleContent = m_document.createElementWithParentNS("simpleContent", null, complexType);
      int extension = m_document.createElementWithParentNS("extension", null, simpleContent);
      Node.setAttribute(extension, "base", "tns:" + typeName + "Type");
	  
      writeWSAppServerAttributeGroup("elementAttributes", extension, m_document);
    
      Node.setAttribute(element, "type", "tns:" + typeName + WITH_ATT_SUFFIX);
	  
      /* mark it as optional */
      Node.setAttribute(element, "minOccurs", "0");
      Node.setAttribute(element, "maxOccurs", "1");
    }
    else
    {
      int simpleType = getSimpleType(element, attribute, primitiveType);
      if (simpleType == 0)
        // If we do have at least one facet(such as length, pattern, etc.), then we won't write the type
        Node.setAttribute(element, "type", schemaDataType);
    } 
  }
  
  /**
   * A straight-forward method to add a facet element to a node.
   * 
   * @param attributeName The name of the element to be
   * added to the node.
   * @param value The value of the element. If this is NULL or an empty string,
   * then nothing will be added.
   * @param parent The node where the element is to be added.
   */
  private void addXsdAttribute(String attributeName, String value, int parent)
  {
    if (value != null && value.length() > 0)
    {
      final int node = m_document.createElementWithParentNS(attributeName, null, parent);
      Node.setAttribute(node, "value", value);
    }
  }
  
  private void addXsdForOtherType(int element, ICcmClassifier type)
  {
    
  }
  
  private void addXsdForAssociation(ICcmClassifier ccmClass, int parentNode,
    ICcmAssociationEnd associationEnd)
  {
    int element = m_document.createElementWithParentNS("element",
      null, parentNode);
    Node.setAttribute(element, "name", associationEnd.getName());
    ICcmAssociationEnd otherEnd = associationEnd.getOtherAssociationEnd();
    
    Node.setAttribute(element, "minOccurs", "0");
    Node.setAttribute(element, "maxOccurs", otherEnd.getMultiplicity().isUnlimitedUpperBound() ? MAX_OCCURS_UNBOUNDED: "1");
    Node.setAttribute(element, "wcp" + ":relation"
      , associationEnd.getAggregation() == ICcmAssociationEnd.AGGREGATION_NONE ? "association" : "aggregation");
    m_document.createElementWithParentNS("complexType",
      null, element); 
  }

  /**
   * Adds an XML schema description corresponding to the association end
   * details, such as name and multiplicity.
   * 
   * @param ccmClass The CCM class to which the aggregation belongs.
   * @param parentNode The XML node to which the element tag is to be added.
   * @param associationEnd The ICcmAssociationEnd representing this end of the
   * aggregation.
   * @param withRelations if this is <code>false</code> only the non association parts will be added.
   */
  private void addXsdForAggregation(ICcmClassifier ccmClass, int parentNode,
    ICcmAssociationEnd associationEnd, boolean withRelations)
  {
    ICcmAssociation association = associationEnd.getAssociation();
    ICcmAssociationEnd otherEnd = associationEnd.getOtherAssociationEnd();
    ICcmClassifier otherEndClass = otherEnd.getParticipant();

    // Inline layout: the attributes of the other end are added directly to the parent
    if(association instanceof ICcmViewClassAssociation &&
      ((ICcmViewClassAssociation)association).getLayout() == ICcmViewClassAssociation.LAYOUT_FLATTEN)
    {
      addAllAttributes(otherEndClass, parentNode, withRelations);
      return;
    }
    
    String innerModelFullName = otherEndClass.getName() + "_" + otherEndClass.getPackage().getName();
    int element = m_document.createElementWithParentNS("element", null, parentNode);
    Node.setAttribute(element, "name", otherEnd.getName());
    if (schema == 0)
    {
      // makeElement has no schema to hold a named type, so the element holds its type itself
      addElements(otherEndClass, m_document.createElementWithParentNS("complexType", null, element), withRelations);
    }
    else
    {
      if(innerAggregationTypes.contains(innerModelFullName) == false){
      	innerAggregationTypes.add(innerModelFullName);
      	makeComplexType(otherEndClass, innerModelFullName, withRelations);
      }
      Node.setAttribute(element, "type", "tns:" + innerModelFullName);
    }

    ICcmMultiplicityRange multiplicity = otherEnd.getMultiplicity();
    final int lwb  = multiplicity.getLowerBound();
    if (lwb != 1)
    {
      Node.setAttribute(element, "minOccurs", "0");
    }

    final String upb = multiplicity.isUnlimitedUpperBound() ? MAX_OCCURS_UNBOUNDED :
      (multiplicity.getUpperBound() == 1) ? null : "" + multiplicity.getUpperBound();

    if (upb != null) 
    {
      Node.setAttribute(element, "maxOccurs", upb);
      if(MAX_OCCURS_UNBOUNDED.equals(upb) && schema == 0)
      {
        writeWSAppServerAttributeGroup(NESTED_OBJECT_ATTRIBUTES, Node.getFirstElement(element), m_document);
      }
      else if(MAX_OCCURS_UNBOUNDED.equals(upb))
      {
        // the element refers to its type, so the attributes go into an extension of that type
        int extension = m_document.createElementWithParentNS("extension", null,
          m_document.createElementWithParentNS("complexContent", null,
            m_document.createElementWithParentNS("complexType", null, element)));
        Node.setAttribute(extension, "base", "tns:" + innerModelFullName);
        Node.removeAttribute(element, "type");
        writeWSAppServerAttributeGroup(NESTED_OBJECT_ATTRIBUTES, extension, m_document);
      }
	}

    Node.appendToChildren(element, parentNode);
  }
  
  private void makeComplexType(ICcmModelElement ccmClass, String elementName, boolean withRelations)
  {
    int complexTypeNode = m_document.createElementWithParentNS("complexType", null, schema);
    Node.setAttribute(complexTypeNode, "name", elementName);
    addElements(ccmClass, complexTypeNode, withRelations);
  }

  /**
   * A utility method to get the W3C data type for the given ISO-8601
   * data type.
   * 
   * @param isoTypeName The ISO-8601 type, as found in the CCM model.
   * For example "bin.hex", "ui4", etc.
   * @return The xsd:* data type that corresponds to the given
   * data type.  If there is no corresponding type found, then this
   * method will return an empty string.
   */
  public static String getSchemaDataType(String isoTypeName)
  {
    String schemaDataType = "";
    int colonPos = isoTypeName.lastIndexOf(':');

    if (colonPos == -1 || colonPos >= isoTypeName.length())
      return schemaDataType;

    final String iso = isoTypeName.substring(colonPos+1);

    if ("ui1".equals(iso))
      schemaDataType = "xsd:unsignedInt";
    else
    if ("ui2".equals(iso))
      schemaDataType = "xsd:int";
    else
    if ("ui4".equals(iso))
      schemaDataType = "xsd:long";
    else
    if ("ui8".equals(iso))
      schemaDataType = "xsd:long";
    else
    if ("i1".equals(iso))
      schemaDataType = "xsd:short";
    else
    if ("i2".equals(iso))
      schemaDataType = "xsd:short";
    else
    if ("i4".equals(iso))
      schemaDataType = "xsd:int";
    else
    if ("i8".equals(iso))
      schemaDataType = "xsd:long";
    else
    if ("i2".equals(iso))
      schemaDataType = "xsd:byte";
    else
    if ("r4".equals(iso))
      schemaDataType = "xsd:decimal";
    else
    if ("r8".equals(iso))
      schemaDataType = "xsd:decimal";
    else
    if ("cy".equals(iso))
      schemaDataType = "xsd:string";
    else
    if ("string".equals(iso))
      schemaDataType = "xsd:string";
    else
    if ("dateTime".equals(iso))
      schemaDataType = "xsd:dateTime";
    else
    if ("date".equals(iso))
      schemaDataType = "xsd:date";
    else
    if ("bin.base64".equals(iso))
      schemaDataType = "xsd:base64Binary";
    else
    if ("boolean".equals(iso))
      schemaDataType = "xsd:boolean";
    
    return schemaDataType;
  }
  
  
  /**
   * Writes &lt;xsd:include&gt; element for the WS Applications Server schema
   * into the given ownerDocument.
   * 
   * @param parentNode the parent node (schema) where the include will be added
   * @param ownerDocument the document to which the include will be added
   */
  public static void writeWSAppServerSchemaInclude(int parentNode, Document ownerDocument){
    int importNode = ownerDocument.createElementWithParentNS("include", null, parentNode);
    Node.setAttribute(importNode, "schemaLocation", WSAPPS_NAMESPACE + "/" + WSAPPS_SCHEMA_NAME);
  }
  /**
   * Writes &lt;xsd:attributeGroup ref="tns:[groupName]"&gt; element into
   * the schema.
   * 
   * @param groupName The attribute group name.
   * @param parentNode The parent node where attribute is written.
   * @param ownerDocument The ownerDocument into which the attribute will be written.
   */
  public static void writeWSAppServerAttributeGroup(String groupName, int parentNode, Document ownerDocument){
    int attributeGroup = ownerDocument.createElementWithParentNS("attributeGroup", null, parentNode);
    Node.setAttribute(attributeGroup, "ref", "tns:" + groupName );
  }
  /**
   * Writes &lt;xsd:anyAttribute namespace="##any" processContents="skip"&gt; element into
   * the schema.
   * 
   * @param parentNode The parent node where anyAttribute is written.
   * @param ownerDocument The ownerDocument into which the anyAttribute will be written.
   */
  public static void writeAnyAttribute(int parentNode, Document ownerDocument){
    int anyAttribute = ownerDocument.createElementWithParentNS("anyAttribute", null, parentNode);
    Node.setAttribute(anyAttribute, "namespace", "##any" );
    Node.setAttribute(anyAttribute, "processContents", "skip" );
  }
  /**
   * Writes &lt;xsd:attribute&gt; element into the schema.
   * 
   * @param complexType The complex type node (parent node) where attribute is written.
   * @param name The attribute name.
   * @param dataType The attribute type.
   * @param restrictionValues if not null, defines the enumeration restriction on the values of the attribute 
   * @param ownerDocument The ownerDocument into which the attribute will be written.
   */ 
  public static void writeAttribute(int complexType, String name, String dataType, String[] restrictionValues, Document ownerDocument){
    int attribute = ownerDocument.createElementWithParentNS("attribute", null, complexType);
    Node.setAttribute(attribute, "name", name);
    if (restrictionValues == null){
      Node.setAttribute(attribute, "type", dataType);
    }else{
      //need to write restriction
      int simpleType = ownerDocument.createElementWithParentNS("simpleType", null, attribute);
      int restriction = ownerDocument.createElementWithParentNS("restriction", null, simpleType);
      Node.setAttribute(restriction, "base", dataType);
      // write restriction values
      for (int i=0; i<restrictionValues.length; i++){
        int enumeration = ownerDocument.createElementWithParentNS("enumeration", null, restriction);
        Node.setAttribute(enumeration, "value", restrictionValues[i]);
      }
    }
  }
}
