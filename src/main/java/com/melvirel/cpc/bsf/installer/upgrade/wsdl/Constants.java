/*
 * Collects the XSD and WSDL element, attribute and type names that the upgrade classes build their
 * XPath queries and edits from, and they inherit it as a base class. A single shared XPathMetaInfo
 * binds the "xsd" and "wsdl" prefixes once when the class loads, so every query using those
 * prefixes resolves against the same bindings. includeWSAppServerXSD adds an xsd:include of
 * WSAppSERVER_XSD to a schema, and the upgrade classes look for that same include to tell whether
 * a schema was already upgraded.
 */
package com.melvirel.cpc.bsf.installer.upgrade.wsdl;

import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPathMetaInfo;

public class Constants {

    public static final String XSD_NAMESPACE = "http://www.w3.org/2001/XMLSchema";
    public static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/";
    public static final String XSD_PREFIX = "xsd";
    public static final String WSDL_PREFIX = "wsdl";
    public static final String COMPLEXTTYPE = "complexType";
    public static final String SEQUENCE = "sequence";
    public static final String COMPLEXCONTENT = "complexContent";
    public static final String SIMPLECONTENT = "simpleContent";
    public static final String EXTENSION = "extension";
    public static final String SIMPLETYPE = "simpleType";
    public static final String ELEMENT = "element";
    public static final String INCLUDE = "include";
    public static final String ATTRIBUTE = "attribute";
    public static final String NAME = "name";
    public static final String REF = "ref";
    public static final String TYPE = "type";
    public static final String BASE = "base";
    public static final String RESTRICTION = "restriction";              
    /**
     * These suffixes are appended to model type names; for example, UpdateModel builds "tns:" +
     * name + "Model" + WITH_OLD_ATTRIBUTES.
     */
    public static final String WITH_ATTRIBUTES = "WithAttributes";
    public static final String WITH_OLD_ATTRIBUTES = "WithOldAttributes";
    public static final String WITH_NEW_ATTRIBUTES = "WithNewAttributes";
    public static final String NEW_OBJECT_ATTRS = "newObjectAttributes";
    public static final String OLD_OBJECT_ATTRS = "oldObjectAttributes";
    public static final String NESTED_OBJECT_ATTRS = "nestedObjectAttributes";
    public static final String ELEMENT_ATTRS = "elementAttributes";
    /**
     * Holds the colon, so names are joined directly: TNS_PREFIX + "cursor" gives "tns:cursor".
     */
    public static final String TNS_PREFIX = "tns:"; 
    public static final String GETMETHOD_ATTRIBUTES = "GetMethodAttributes";
    public static final String ATTRIBUTE_GROUP  = "attributeGroup";   
    public static final String UPDATE_ATTRIBUTES  = "UpdateMethodAttributes";
    public static final String TUPLE_ATTRIBUTS = "tupleAttributes";
    public static final String MAXOCCURS = "maxOccurs";
    public static final String MINOCCURS = "minOccurs";
    public static final String UNBOUNDED = "unbounded";
    public static final String WSAppSERVER_XSD = "http://schemas.melvirel.com/WS-AppServer/1.0/WSAppServerSchema.xsd";    
    
    /**
     * Public, static and mutable; all subclasses pass this one instance to every XPath call they
     * make.
     */
    public static XPathMetaInfo xpathMetaInfo = new XPathMetaInfo();
    static {
        xpathMetaInfo.addNamespaceBinding(XSD_PREFIX, XSD_NAMESPACE);
        xpathMetaInfo.addNamespaceBinding(WSDL_PREFIX, WSDL_NAMESPACE);
    }
    
    /**
     * The include is created in the schema's own document and placed at the schema's first child
     * element when there is one, rather than after the existing declarations.
     */
    public static void includeWSAppServerXSD(int schema){
        int include = Node.getDocument(schema).createElementNS(INCLUDE, null, XSD_PREFIX, XSD_NAMESPACE, 0);
        Node.setAttribute(include, "schemaLocation", WSAppSERVER_XSD);        
        
        int fChild = Node.getFirstChildElement(schema);
        // A handle of 0 means the schema has no child element, so the include is appended as its
        // only element child.
        if(fChild>0){
            Node.insert(include, fChild);
        }
        else{
            Node.appendToChildren(include, schema);
        }
    }
}
