package com.melvirel.cpc.bsf.installer.upgrade.wsdl;

import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPath;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is responsible to upgrade existing xsd schemas to the model based layout.
 *
 */
public class XSD extends Constants {

    /**
     * Remembers every type-name suffix handed out by getTypeName, so two elements with the same
     * name get distinct simpleType names. The map lives as long as this object, so names stay
     * unique across all getNewXSD calls made on one instance.
     */
    private Hashtable<String, String> m_typeNames;
    private static final String ELEMENT_FORM_DEFAULT = "elementFormDefault";
    /**
     * Elements whose type is in this list, or that have no type, are rewritten as scalars.
     * Matching is on the literal text, so the same type under a prefix other than "xsd:" is
     * handled as a non-scalar.
     */
    private static Vector<String> XSD_PRIMITIVE_TYPES = new Vector<String>();
    /**
     * Set by getNewXSD before any of the create helpers run; every generated type name is built
     * from it.
     */
    private String modelName = "";

    static {
        XSD_PRIMITIVE_TYPES.add("xsd:unsignedInt");
        XSD_PRIMITIVE_TYPES.add("xsd:int");
        XSD_PRIMITIVE_TYPES.add("xsd:long");
        XSD_PRIMITIVE_TYPES.add("xsd:short");
        XSD_PRIMITIVE_TYPES.add("xsd:byte");
        XSD_PRIMITIVE_TYPES.add("xsd:decimal");
        XSD_PRIMITIVE_TYPES.add("xsd:string");
        XSD_PRIMITIVE_TYPES.add("xsd:dateTime");
        XSD_PRIMITIVE_TYPES.add("xsd:date");
        XSD_PRIMITIVE_TYPES.add("xsd:base64Binary");
        XSD_PRIMITIVE_TYPES.add("xsd:boolean");
    }

    

    public XSD() {
        m_typeNames = new Hashtable<String, String>();

    }

    /**
     * This method is responsible for transforming xsd schema from an existing xsd.
     * The new schema keeps the includes of the old one, gets elementFormDefault="qualified",
     * a model element of type "tns:ModelNameModel", the complex types ModelNameModelWithOldAttributes
     * and ModelNameModelWithNewAttributes, and the complex type ModelNameModel holding a sequence
     * with the elements of the old model. The old schema node is deleted.
     *
     * @param oldxsd the old schema node
     * @return the new schema node, 0 if no schema is given, -1 if the schema is already upgraded
     */
    public int getNewXSD(int oldxsd) {

        // 0 is the null node handle, so there is nothing to upgrade.
        if (oldxsd == 0)
            return 0;

        // if the old xsd already has elementFormDefault it has been upgraded before
        if (Node.getAttribute(oldxsd, ELEMENT_FORM_DEFAULT) != null) {
            return -1;
        }

        // Shallow clone: the schema element and its attributes are copied, but none of its
        // children. Anything kept from the old schema has to be moved or rebuilt below.
        int newxsd = Node.clone(oldxsd, false);

        // Includes are handled first so they become the first children of the new schema, ahead of
        // the generated declarations.
        addIncludes(oldxsd, newxsd);

        // include the WS-AppServer schema
        includeWSAppServerXSD(newxsd);

        // This attribute also marks the schema as upgraded. The check above relies on it to return
        // -1 on a second run.
        Node.setAttribute(newxsd, ELEMENT_FORM_DEFAULT, "qualified");

        // The first xsd:element in document order is taken as the model, and its name becomes the
        // prefix of every generated type.
        int xsdModelElement = XPath.getFirstMatch("//xsd:element", xpathMetaInfo,
                oldxsd);
        modelName = Node.getAttribute(xsdModelElement, "name");

        createModelElement(newxsd);

        // Both wrappers extend tns:<modelName>Model, which is created just below. For example,
        // modelName "Order" gives OrderModelWithOldAttributes and OrderModelWithNewAttributes.
        createModelAttributesSchema(newxsd, false);
        createModelAttributesSchema(newxsd, true);

        // add modelname+Model
        int icomplexType = Node.createElementWithParentNS("complexType", null, newxsd);
        Node.setAttribute(icomplexType, "name", modelName + "Model");

        // This reads from the old schema and moves nodes out of it, so it must run before the old
        // schema is deleted.
        addElementsToTheModel(xsdModelElement, icomplexType);


        // Anything not moved into the new schema by the steps above is discarded here.
        Node.delete(oldxsd);

        return newxsd;

    }

    /**
     * Builds, for example, "OrderModelWithNewAttributes" extending tns:OrderModel, adding the
     * group newObjectAttributes (or oldObjectAttributes when false).
     */
    private void createModelAttributesSchema(int iparent, boolean isNewModelAttributes) {

        int iComplxType = Node.createElementWithParentNS("complexType", null, iparent);
        Node.setAttribute(iComplxType, "name", modelName + "Model" + (isNewModelAttributes ? "WithNewAttributes" : "WithOldAttributes"));

        int complxContent = Node.createElementWithParentNS("complexContent", null, iComplxType);
        int extension = Node.createElementWithParentNS("extension", null, complxContent);
        Node.setAttribute(extension, "base", "tns:" + modelName + "Model");

        int attributeGroup = Node.createElementWithParentNS("attributeGroup", null, extension);
        Node.setAttribute(attributeGroup, "ref", "tns:" + (isNewModelAttributes ? "newObjectAttributes" : "oldObjectAttributes"));
    }

    /**
     * For modelName "Order" and elementTypeName "Id", this gives Order_IdWithAttributes extending
     * tns:Order_IdType. The base must match the name set in createElementType.
     */
    private void createElementAttributesSchema(String elementTypeName, int iparent) {

        int iComplxType = Node.createElementWithParentNS("complexType", null, iparent);
        Node.setAttribute(iComplxType, "name", modelName + "_" + elementTypeName + "WithAttributes");

        int simpleContent = Node.createElementWithParentNS("simpleContent", null, iComplxType);
        int extension = Node.createElementWithParentNS("extension", null, simpleContent);
        Node.setAttribute(extension, "base", "tns:" + modelName + "_" + elementTypeName + "Type");

        int attributeGroup = Node.createElementWithParentNS("attributeGroup", null, extension);
        Node.setAttribute(attributeGroup, "ref", "tns:elementAttributes");
    }

    
    private void createModelElement(int newxsd) {
         // add modelname element
        int ielement = Node.createElementWithParentNS("element", null, newxsd);
        Node.setAttribute(ielement, "name", modelName);
        Node.setAttribute(ielement, "type", "tns:" + modelName + "Model");
    }
    
    
    private void addIncludes(int oldxsd, int newxsd) {
        // move all the xsd:include to the new schema

        XPath xpath = new XPath("xsd:include");
        int[] includes = xpath.selectElementNodes(oldxsd,
                xpathMetaInfo);
        for (int i = 0; i < includes.length; i++) {
            Node.appendToChildren(includes[i], newxsd);
        }
    }

    /**
     * Adds the elements of the old model to a sequence in the given complex type.
     * Simple elements are added directly to the model, other elements get a new
     * complexType which is filled recursively; unbounded ones also get the
     * nested object attributes.
     * @param xsdModelElement
     * @param icomplexType
     */
    private void addElementsToTheModel(int xsdModelElement, int icomplexType) {

        // get all the Elements under element
        XPath xpath = new XPath("xsd:complexType/xsd:sequence/xsd:element");
        int[] ielements = xpath.selectElementNodes(xsdModelElement, xpathMetaInfo);
        for (int i = 0; i < ielements.length; i++) {

             // One sequence per complex type is reused across iterations; a new one is created
             // only when the first child is not a sequence. The substring test also matches a
             // prefixed name such as "xsd:sequence".
             int isequence = Node.getFirstChildElement(icomplexType);
             if (isequence > 0) {
                 String name = Node.getName(isequence);
                 if(name.indexOf("sequence") < 0)
                    isequence = Node.createElementWithParentNS("sequence", null, icomplexType);
             }else
                isequence = Node.createElementWithParentNS("sequence", null, icomplexType);
            
            // An element counts as simple when it has no child element or its first child is a
            // simpleType.
            if (isElementSimpleType(ielements[i]))
                addElementToTheModel(ielements[i], isequence);
            else {
                // The clone keeps the attributes (name, maxOccurs, ...) but drops the old
                // anonymous type, which is rebuilt below.
                int ielement = Node.clone(ielements[i], false);
                String upperLimit = Node.getAttribute(ielement, "maxOccurs", null);
                Node.appendToChildren(ielement, isequence);
                int complexType = Node.createElementWithParentNS("complexType", null, ielement);
                // The recursion reads the original element, because the shallow clone has no
                // children. Nesting depth follows the old schema.
                addElementsToTheModel(ielements[i], complexType);
                // Only the literal "unbounded" gets the nested attributes; a numeric maxOccurs
                // such as "5" does not.
                if ("unbounded".equals(upperLimit)) {
                    int attributeGroup = Node.createElementWithParentNS("attributeGroup", null, complexType);
                    Node.setAttribute(attributeGroup, "ref", "tns:nestedObjectAttributes");
                }

            }
        }

    }

    private void addElementToTheModel(int ielement, int isequence) {
        String elementTypeName = "";
        // Generated types go to the root of the tree holding the sequence, so they become global
        // types of the new schema.
        int iparent = Node.getRoot(isequence);

        String elementName = Node.getAttribute(ielement, "name");
        String elementType = Node.getAttribute(ielement, "type");
        if (elementType == null || XSD_PRIMITIVE_TYPES.contains(elementType)) { // no type or a primitive xsd type
            //1. create a new element for the scalar value
            int iNewElement = Node.createElementWithParentNS("element", null, isequence);

            Node.setAttribute(iNewElement, "name", elementName);
            // Every scalar is made optional and single-valued, whatever its old occurrence limits.
            Node.setAttribute(iNewElement, "maxOccurs", "1");
            Node.setAttribute(iNewElement, "minOccurs", "0");

            // create a new Type for the element add 1. Model.Element+"Type" type , this could be simpleType or type eg Model_Msg1Type
            // which is based on xsd simple Type
            int isimpleType = Node.getFirstChildElement(ielement);
            // An anonymous simpleType child is cloned into a named type; otherwise a restriction
            // over the element's type (default xsd:string) is built.
            if (isimpleType > 0) {

                elementTypeName = createElementType(elementName, isimpleType, iparent);
                // 2. change the original Element type to Model.Element+WithAttributes
                createElementAttributesSchema(elementTypeName, iparent);

            } else { // create an simple scalar elements types
                elementTypeName = createElementType(elementName, elementType != null ? elementType : "xsd:string", iparent);
                createElementAttributesSchema(elementTypeName, iparent);
            }

            // This must match the name built in createElementAttributesSchema.
            Node.setAttribute(iNewElement, "type", "tns:" + modelName + "_" + elementTypeName + "WithAttributes");

        } else {
            // get the complex Type.. append that to current root
            
            if(elementType.startsWith("tns:")){
                // include the types
                    int oldXSDSchemaRoot = Node.getRoot(ielement);
                    // For example, "tns:Address" gives "Address".
                    elementTypeName = elementType.substring("tns:".length());
                    int icomplexType = XPath.getFirstMatch("//xsd:complexType[@name='" + elementTypeName + "']", xpathMetaInfo, oldXSDSchemaRoot);

                    // The referenced global type moves with the element. If it is not found, only
                    // the element is moved.
                    if(icomplexType > 0)
                        Node.appendToChildren(icomplexType, iparent);
            }
            // The original element is moved as it is and keeps its own type attribute.
            Node.appendToChildren(ielement, isequence);
            return;
        }


    }

    /**
     * Creates a simpleType restricting the given xsd type for the element.
     * @param elementName
     * @param elementType
     * @param iparent
     * @return the unique type name for the element
     */
    private String createElementType(String elementName, String elementType, int iparent) {
        
        int iSimpleType = Node.createElementWithParentNS("simpleType", null, iparent);
        
        String elementTypeName = getTypeName(elementName);
        Node.setAttribute(iSimpleType, "name", modelName + "_" + elementTypeName + "Type");
        Node.removeAttribute(iSimpleType, "type");

        int restriction = Node.createElementWithParentNS("restriction", null, iSimpleType);
        // The base is the element's xsd type, for example "xsd:int", or "xsd:string" when the
        // element had none.
        Node.setAttribute(restriction, "base", elementType);
        return elementTypeName;
    }
    
    private String createElementType(String elementName, int isimpleType, int iparent) {
        // The deep clone keeps all facets of the anonymous type; only the name is set.
        int iNewSimpleType = Node.clone(isimpleType, true);
        String elementTypeName = getTypeName(elementName);
         Node.setAttribute(iNewSimpleType, "name", modelName+"_"+elementTypeName+"Type");
        Node.appendToChildren(iNewSimpleType, iNewSimpleType, iparent);

        return elementTypeName;
    }

    /**
     * If the element has simpleType as a child or if the elements has no child
     * @param ielement
     * @return true if simple type or if the elements has no complex type
     */
    private boolean isElementSimpleType(int ielement) {

        // Only the first child element decides. The substring test also matches "xsd:simpleType".
        int iType = Node.getFirstChildElement(ielement);
        String name = null;
        if (iType > 0) {
            name = Node.getName(iType);

            if (name != null && name.indexOf("simpleType") < 0)
                return false;
        }

        return true;

    }

    /**
     * This method returns a unique String for the element typename , hashes all the names
     * and assigns a new name.This name is used as the suffix for the elementType in the new xsd
     * @param typeName
     * @return the unique type name
     */
    private String getTypeName(String typeName) {
        int counter=0;
        String type = null;
        
        // Only the presence of a key matters; "Exists" is a marker. Example: "Id" returns "Id", a
        // second "Id" returns "Id1", and a third returns "Id2". A later "Id1" finds "Id1" taken
        // and returns "Id11".
        String existingType = m_typeNames.get(typeName);
        if (existingType == null) {
            m_typeNames.put(typeName, "Exists");
            return typeName;
        }

        while (existingType != null) {
            counter++;
            existingType = m_typeNames.get(typeName + counter);
        }
        type = typeName + counter;
        m_typeNames.put(type, "Exists");
        return type;
    }
    
}
