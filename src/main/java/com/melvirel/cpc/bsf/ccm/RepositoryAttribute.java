/*
 * Converts attribute definitions between the in-memory model and XML repository nodes, in both
 * directions. writeAttributeXML builds an "attribute" element and writes most optional properties
 * only when they differ from the defaults that readAttribute falls back to, so a written node
 * reads back to the same settings. readAttribute picks a plain or view-class attribute object
 * according to the owning classifier, attaches it to that classifier and resolves its type. It
 * then copies the remaining properties and hands view-specific ones to handleViewClassAttributes.
 * Three static tables, filled once at class load, translate the integer changeability, access and
 * persistence constants to their XML words for both directions.
 */
package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmViewClassAttribute;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Document;

import java.util.Hashtable;

/**
 * Holds only static members; the node and value helpers it calls, such as putValue, getValue,
 * getIntValue, mapToString and mapToInt, come from RepositoryRoot.
 */
public abstract class RepositoryAttribute extends RepositoryRoot
{
    /**
     * Node with the attribute root
     */
    private static final String NODE_ATTRIBUTE = "attribute";

    /**
     * Attribute with the datatype - must be there, eihter name or class
     */
    private static final String PROP_TYPE = "type";

    /**
     * On reading, the "type" child is checked for an XML attribute of this name; the value "class"
     * means the child carries an inline class definition rather than a type name in its text.
     */
    private static final String ATTR_TYPE_DEF = "type";
    private static final String ATTR_TYPE_DEF_CLASS = "class";
    private static final String NODE_INNER_CLASS = "class";

    /**
     * Numeric facets: the writer emits each one only when it is set (positive for the length
     * facets, nonzero for precision and scale), and the reader falls back to 0 when the element is
     * absent, so an unset facet survives a round trip as 0.
     */
    private static final String PROP_SIZE = "size";
    private static final String PROP_MIN_LENGTH = "minLength";
    private static final String PROP_MAX_LENGTH = "maxLength";
    private static final String PROP_SCALE = "scale";
    private static final String PROP_PRECISION = "precision";

    private static final String PROP_TABLE_NAME = "tableName";
    private static final String PROP_FIELD_NAME = "fieldName";

    /**
     * Range and pattern facets are carried as plain strings in both directions; they are never
     * parsed as numbers here.
     */
    private static final String PROP_MIN_INCLUSIVE = "minInclusive";
    private static final String PROP_MIN_EXCLUSIVE = "minExclusive";
    private static final String PROP_MAX_INCLUSIVE = "maxInclusive";
    private static final String PROP_MAX_EXCLUSIVE = "maxExclusive";
    private static final String PROP_PATTERN = "pattern";
    private static final String PROP_INITIAL = "initial";
    private static final String PROP_CHANGEABILITY = "changeability";
    private static final String PROP_DERIVED_FROM = "derived";
    private static final String ATTR_UNIQUE = "unique";

    /**
     * Attribute with the access qualifying value
     */
    private static final String PROP_ACCESS = "access";

    /**
     * Min occurrence 1
     */
    private static final String PROP_REQUIRED = "required";
    /**
     * String value indicating the attribute may be read and written
     */
    private static final String ACC_READWRITE = "readwrite";

    /**
     * String value indicating the attribute may only be read
     */
    private static final String ACC_READONLY = "readonly";

    /**
     * String value indicating that the attribute may not be returned at all (e.g. password)
     */
    private static final String ACC_HIDE = "hide";

    /**
     * Maps Attribute constant for access to XML entities
     */
    private static Hashtable s_mapAccess = new Hashtable();
    static {
        // Each access constant is paired with its XML word, so the same table serves mapToString
        // on write and mapToInt on read.
        addMap(s_mapAccess, ICcmAttribute.ACCESS_READWRITE, ACC_READWRITE);
        addMap(s_mapAccess, ICcmAttribute.ACCESS_READONLY, ACC_READONLY);
        addMap(s_mapAccess, ICcmAttribute.ACCESS_HIDE, ACC_HIDE);
    }
    
    /**
     * Attribute with the persistence mode
     */
    private static final String PROP_PERSISTENCE = "persistence";
    
    /**
     * String value indicating that the attribute will not be written at all (e.g. non-materialized attributes)
     */
    private static final String PERSISTENCE_TRANSIENT = "transient";
    
    /**
     * String value indicating that the attribute will be written to a table column.
     */
    private static final String PERSISTENCE_MAPSTOCOLUMN = "mapsToColumn";
    
    /**
     * Maps Attribute constant for persistence to XML entities
     */
    private static Hashtable s_mapPersistence = new Hashtable();
    static {
        // Only two persistence modes have XML words; PERSISTENCE_UNDEFINED has none because the
        // writer omits the element for it and the reader uses it as the fallback.
        addMap(s_mapPersistence, ICcmAttribute.PERSISTENCE_TRANSIENT, PERSISTENCE_TRANSIENT);
        addMap(s_mapPersistence, ICcmAttribute.PERSISTENCE_MAPS_TO_COLUMN, PERSISTENCE_MAPSTOCOLUMN);
    }

    private static final String CHNG_ADD_ONLY = "addOnly";
    private static final String CHNG_CHANGEABLE = "changeable";
    private static final String CHNG_FROZEN = "frozen";

    /**
     * Pairs the changeability constants with their XML words and is used like s_mapAccess;
     * CHANGEABILITY_CHANGEABLE is the value left implicit when the element is missing.
     */
    private static Hashtable s_mapChangeability = new Hashtable();
    static {
        addMap(s_mapChangeability, ICcmAttribute.CHANGEABILITY_ADD_ONLY, CHNG_ADD_ONLY);
        addMap(s_mapChangeability, ICcmAttribute.CHANGEABILITY_CHANGEABLE, CHNG_CHANGEABLE);
        addMap(s_mapChangeability, ICcmAttribute.CHANGEABILITY_FROZEN, CHNG_FROZEN);
    }

    /**
     * Writes an attribute to a new XML node and returns that node
     */
    public static int writeAttributeXML(ICcmAttribute attribute, Document doc)
    {
        // The element is only created on doc, not attached to anything; the caller receives its
        // handle and decides where to insert it.
        int attributeNode = doc.createElement(NODE_ATTRIBUTE);

        // name
        putValue("name", attribute.getName(), attributeNode, doc);

        // Primary key attributes are flagged with unique="true" as an XML attribute on the element
        // rather than as a child value.
        if (RepositoryClass.isPrimaryKeyAttribute(attribute)) {
            putAttrValue(ATTR_UNIQUE, "true", attributeNode);
        }

        // Type information is written by RepositoryType, relative to the attribute's own package.
        RepositoryType.writeTypeToXML(attribute.getType(), null, attributeNode, attribute.getPackage());

        // A length of 0 or less means unset and is skipped; for example, length 40 writes a size
        // value "40", while 0 writes nothing and reads back as 0.
        if (attribute.getLength() > 0) {
            putValue(PROP_SIZE, "" + attribute.getLength(), attributeNode, doc);
        }
        if (attribute.getMinLength() >0) {
            putValue(PROP_MIN_LENGTH, ""+attribute.getMinLength(), attributeNode, doc);
        }
        if (attribute.getMaxLength() >0) {
            putValue(PROP_MAX_LENGTH, ""+attribute.getMaxLength(), attributeNode, doc);
        }
        // Unlike the length facets, any nonzero precision or scale is written, including negative
        // values.
        if (attribute.getPrecision() != 0) {
            putValue(PROP_PRECISION, "" + attribute.getPrecision(), attributeNode, doc);
        }
        if (attribute.getScale() != 0) {
            putValue(PROP_SCALE, "" + attribute.getScale(), attributeNode, doc);
        }

        putValue(PROP_MIN_INCLUSIVE, attribute.getMinInclusive(), attributeNode, doc);
        putValue(PROP_MIN_EXCLUSIVE, attribute.getMinExclusive(), attributeNode, doc);
        putValue(PROP_MAX_INCLUSIVE, attribute.getMaxInclusive(), attributeNode, doc);
        putValue(PROP_MAX_EXCLUSIVE, attribute.getMaxExclusive(), attributeNode, doc);

        // Check if this is a bounded type
        String typeName = attribute.getType().getName();
        // The unsigned integer types get fixed bounds appended after the attribute's own bounds:
        // ui2 spans 0 to 65535 (2^16 - 1) and ui4 spans 0 to 4294967295 (2^32 - 1).
        if (typeName.equals("ui2")){
            putValue(PROP_MIN_INCLUSIVE, "0", attributeNode, doc);
            putValue(PROP_MAX_INCLUSIVE, "65535", attributeNode, doc);
        }
        if (typeName.equals("ui4")){
            putValue(PROP_MIN_INCLUSIVE, "0", attributeNode, doc);
            putValue(PROP_MAX_INCLUSIVE, "4294967295", attributeNode, doc);
        }
        
        putValue(PROP_PATTERN, attribute.getPattern(), attributeNode, doc);
        putValue(PROP_INITIAL, attribute.getInitialValue(), attributeNode, doc);

        int changeability = attribute.getChangeability();
        // Changeable is the default on read, so only addOnly or frozen produce an element.
        if (changeability != ICcmAttribute.CHANGEABILITY_CHANGEABLE) {
            putValue(PROP_CHANGEABILITY, mapToString(s_mapChangeability, changeability), attributeNode, doc);
        }

        // java name, only written when it differs from the attribute name
        String javaName = attribute.getJavaName(false);
        // The "java" child with its own name value is added only on a mismatch; on read, that name
        // value is passed to setJavaName.
        if (!attribute.getName().equals(javaName)) {
            int javaDetailsNode = putNode("java", attributeNode, doc);
            putValue("name", javaName, javaDetailsNode, doc);
        }
        // access
        int access = attribute.getAccess();
        if (access != ICcmAttribute.ACCESS_READWRITE) {
            putValue(PROP_ACCESS, mapToString(s_mapAccess, attribute.getAccess()), attributeNode, doc);
        }
        
        // This tests the attribute itself, while readAttribute tests the owning classifier; table
        // and field names are trimmed and skipped when blank.
        if (attribute instanceof ICcmViewClassAttribute) {
        	ICcmViewClassAttribute vcAttribute = (ICcmViewClassAttribute) attribute;
        	
        	// Add the derived-from attribute 
        	ICcmAttribute mappedAttribute = vcAttribute.getDerivedFromAttribute();
        	if (mappedAttribute != null)
        		putValue(PROP_DERIVED_FROM, mappedAttribute.getName(), attributeNode, doc);
        	
        	// Add the table name
        	String tableName = vcAttribute.getTableName();
        	if (tableName != null && tableName.trim().length() > 0)
        		putValue(PROP_TABLE_NAME, tableName.trim(), attributeNode, doc);
        	
        	// Add the field name
        	String fieldName = vcAttribute.getFieldName();
        	if (fieldName != null && fieldName.trim().length() > 0)
        		putValue(PROP_FIELD_NAME, fieldName.trim(), attributeNode, doc);
        }
        
        // required (0..1 or 1)
        ICcmMultiplicityRange multiplicity = attribute.getMultiplicity();
        // Any lower bound above zero is recorded only as required="true" and the exact range is
        // not written, so on read it becomes exactly 1 unless the type node's "occ" supplied a
        // multiplicity.
        if (multiplicity != null && multiplicity.getLowerBound() > 0) {
            putValue(PROP_REQUIRED, "true", attributeNode, doc);
        }

        // persistence
        int persistenceMode = attribute.getPersistenceMode();
        // Undefined persistence writes nothing and reads back as undefined through the fallback in
        // readAttribute.
        if (persistenceMode != ICcmAttribute.PERSISTENCE_UNDEFINED) {
            putValue(PROP_PERSISTENCE, mapToString(s_mapPersistence, persistenceMode), attributeNode, doc);
        }
        return attributeNode;
    }

    /**
     * Parses an XML node that defines an attribute and adds the resulting attribute to the given class.
     *
     * @param attributeXML
     * @param ccmClass
     * @param repository
     */
    public static void readAttribute(int attributeXML, CcmClassifier ccmClass, RepositoryReader repository)
    {
        // Identify the attribute
        CcmAttribute attribute;
        
        // Instantiate the right class
        if (ccmClass instanceof ICcmViewClass) {
        	// The class chosen here must match the later instanceof test before
        	// handleViewClassAttributes, which casts the attribute back to CcmViewClassAttribute.
        	attribute = new CcmViewClassAttribute();
        } else {
        	attribute = new CcmAttribute();
        }
        
        // name
        String attributeName = getValue("name", attributeXML);
        // The attribute joins the classifier before the type lookup below, which may throw a
        // RepositoryException.
        attribute.setName(attributeName);
        attribute.setOwner(ccmClass);
        ccmClass.addAttribute(attribute);

        // type
        int typeNode = getNode(PROP_TYPE, attributeXML);
        ICcmClassifier type;
        String definitionType = getAttrValue(ATTR_TYPE_DEF, typeNode);
        // An inline class definition is handed to RepositoryClass.handleTypeDefClass with the
        // owning classifier and repository; its multiplicity comes from the "occ" XML attribute on
        // the same type node.
        if (ATTR_TYPE_DEF_CLASS.equals(definitionType)) {
            type = RepositoryClass.handleTypeDefClass(typeNode, ccmClass, repository);
            attribute.setMultiplicity(RepositoryType.getMultiplicity(getAttrValue("occ", typeNode)));
        } else {
            String typeName = getValue(PROP_TYPE, attributeXML);
            // Otherwise the text of the type element names the type, which is looked up in the
            // owning classifier's package; missing or empty text throws before any lookup.
            if ((typeName != null) && (typeName.length()> 0)) {
                type = RepositoryType.getTypeByName(typeName, ccmClass.getPackage(), repository);
            } else {
                RepositoryException exception;
                exception = new RepositoryException("Type information is missing for attribute '" + attributeName + "' (class '" + ccmClass.getName() + "')");
                exception.setLocalizableMessage(WsAppServerAlertMessages.TYPE_INFORMATION_MISSING_FOR_ATTRIBUTE, attributeName, ccmClass.getName());
                throw exception;
            } 
            // A name that RepositoryType cannot resolve throws, so setType below never receives
            // null from this branch.
            if (type == null) {
                RepositoryException exception;
                exception = new RepositoryException("Type '" + typeName + "' not found (used for attribute '" + attributeName + "'");
                exception.setLocalizableMessage(WsAppServerAlertMessages.ATTRIBUTE_TYPE_NOT_FOUND, typeName, attributeName);
                throw exception;
            }
        }
        
        attribute.setType(type);

        // size
        attribute.setLength(getIntValue(PROP_SIZE, attributeXML, 0));

        // min/max length
        attribute.setMinLength(getIntValue(PROP_MIN_LENGTH, attributeXML,0));
        // Missing elements default to 0, which the writer treats as unset for every numeric facet.
        attribute.setMaxLength(getIntValue(PROP_MAX_LENGTH, attributeXML,0));
                
        // precision
        attribute.setPrecision(getIntValue(PROP_PRECISION, attributeXML, 0));

        // scale
        attribute.setScale(getIntValue(PROP_SCALE, attributeXML, 0));
        
        // These setters receive whatever getValue returns for absent elements, with no default
        // substituted.
        attribute.setMinInclusive( getValue(PROP_MIN_INCLUSIVE, attributeXML));
        attribute.setMinExclusive( getValue(PROP_MIN_EXCLUSIVE, attributeXML));
        attribute.setMaxInclusive( getValue(PROP_MAX_INCLUSIVE, attributeXML));
        attribute.setMaxExclusive( getValue(PROP_MAX_EXCLUSIVE, attributeXML));

        // pattern
        attribute.setPattern(getValue(PROP_PATTERN, attributeXML));

        // initial val
        attribute.setInitialValue(getValue(PROP_INITIAL, attributeXML));

        // changeability
        attribute.setChangeability(mapToInt(s_mapChangeability,
                getValue(PROP_CHANGEABILITY, attributeXML), ICcmAttribute.CHANGEABILITY_CHANGEABLE));
        

        // access        
        attribute.setAccess(mapToInt(s_mapAccess, getValue(PROP_ACCESS, attributeXML), ICcmAttribute.ACCESS_READWRITE));
        
        // persistence
        attribute.setPersistenceMode(mapToInt(s_mapPersistence, getValue(PROP_PERSISTENCE, attributeXML), ICcmAttribute.PERSISTENCE_UNDEFINED));
        
        if (ccmClass instanceof ICcmViewClass) {
        	// The cast holds because the same instanceof test chose CcmViewClassAttribute when the
        	// object was created.
        	handleViewClassAttributes((ICcmViewClass) ccmClass, (CcmViewClassAttribute) attribute, attributeXML);
        }

        // javaName
        // look for a java specific java name
        int javaDetails = getNode("java", attributeXML);
        // The java child may be absent; whatever getValue returns for it becomes the java name.
        attribute.setJavaName(getValue("name", javaDetails));

        // multiplicity
        // look for a 0..1 value
        if (attribute.getMultiplicity() == null) {
            // Runs only when no multiplicity came from an inline class type; for example,
            // required="TRUE" matches case-insensitively and yields MULTIPLICITY_1, while an
            // absent element or any other text yields MULTIPLICITY_0_1.
            boolean required = "true".equalsIgnoreCase(getValue(PROP_REQUIRED, attributeXML));
            attribute.setMultiplicity(required ? CcmMultiplicityRange.MULTIPLICITY_1 : CcmMultiplicityRange.MULTIPLICITY_0_1);
        }

    }

    private static void handleViewClassAttributes(ICcmViewClass viewClass, CcmViewClassAttribute attribute, int attributeXML) {
    	// Check for mapped attributes
        String mappedAttributeName = getValue(PROP_DERIVED_FROM, attributeXML);
        // A derived attribute name is resolved against the view class's derived-from class; if
        // that class is missing or lacks the named attribute, reading fails with a
        // RepositoryException.
        if (mappedAttributeName != null && mappedAttributeName.length()> 0) {
            ICcmClass mappedClass = viewClass.getDerivedFromClass();
            
            if (mappedClass == null) {
            	RepositoryException exception;
            	exception = new RepositoryException("Attribute '"+attribute.getName()+"' has mapped attribute, but there is no mapped class defined");
            	exception.setLocalizableMessage(WsAppServerAlertMessages.MAPPED_CLASS_NOT_DEFINED, attribute.getName());
            	throw exception;
            }
            // Lookup uses the exact name taken from the XML.
            ICcmAttribute mappedAttribute = mappedClass.getAttribute(mappedAttributeName);
                
            if (mappedAttribute != null) {
            	attribute.setDerivedFromAttribute(mappedAttribute);
            } else {
            	RepositoryException exception;
            	exception = new RepositoryException("Mapped attribute '" + mappedAttributeName
                        + "' does not exist in mapped class '"
                        + mappedClass.getName() + "'");
            	exception.setLocalizableMessage(WsAppServerAlertMessages.MAPPED_ATTRIBUTE_DOES_NOT_EXIST_IN_MAPPED_CLASS, attribute.getName());
            	throw exception;
            }
        }
        
        // Check for Table&Field names
        String tableName = getValue(PROP_TABLE_NAME, attributeXML);
        // Table and field names are kept only when non-empty, and unlike the writer they are not
        // trimmed here.
        if (tableName != null && !"".equals(tableName)) {
            attribute.setTableName(tableName);
        }
        String fieldName = getValue(PROP_FIELD_NAME, attributeXML);
        if (fieldName != null && !"".equals(fieldName)) {
            attribute.setFieldName(fieldName);
        }        
    }

    
}
