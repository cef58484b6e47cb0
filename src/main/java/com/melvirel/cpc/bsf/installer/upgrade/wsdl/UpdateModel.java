/*
 * Upgrades a create, update or delete method WSDL whose request carries old and new elements,
 * returning true only when it changed the document. updateWSDL hands a method named Update (in any
 * case) to GenericUpdate. Otherwise it derives the model name and stops when the schema already
 * includes WSAppSERVER_XSD. It then adds the include, retypes the old and new content, and
 * attaches attribute groups to the request and response elements. The three name fields are set by
 * updateWSDL and read by the helpers, so the helpers only work after it has run.
 */
package com.melvirel.cpc.bsf.installer.upgrade.wsdl;

import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPath;

public class UpdateModel extends Constants {

    /**
     * Model name derived from the method name; it is used when the nested element of an old or new
     * element has no ref.
     */
    private String modelName = "";
    private String methodName = "";
    private String methodResponseName = "";
    private final static String UPDATE = "Update";
    // this is for the schemas containg old and new elements.
    public boolean updateWSDL(int iwsdl) {

        // The method name is read from the name attribute of the node passed in.
        methodName = Node.getAttribute(iwsdl, NAME);

        if (UPDATE.equalsIgnoreCase(methodName)) {
           return GenericUpdate.updateWSDL(iwsdl, false);
        }

        // For example, "CreateOrder" gives the response name "CreateOrderResponse", and dropping
        // the six-letter verb below leaves the model name "Order"; a name shorter than six
        // characters makes substring throw.
        methodResponseName = methodName + "Response";

        // method name is either Create, Update or Delete
        modelName = methodName.substring(6);

        int schema = XPath.getFirstMatch(".//" + XSD_PREFIX + ":schema",
                xpathMetaInfo, iwsdl);

        XPath xpathcheck = new XPath(XSD_PREFIX + ":" + INCLUDE + "[@schemaLocation='"
                + WSAppSERVER_XSD + "']");
        // Finding the include means an earlier run already upgraded this schema, so nothing else
        // is touched.
        int include = xpathcheck.firstMatch(schema, xpathMetaInfo);

        if (include > 0) {
            // already updated
            return false;
        }
        includeWSAppServerXSD(schema);                
        
        // Old and new are retyped before the attribute groups are added; updateImplementation in
        // WSAppSWSDLManager later reads the name set here on the old element's nested element.
        updateOccurancesInNodes(schema, "old");
        updateOccurancesInNodes(schema, "new");

        XPath xpath = new XPath(".//" + XSD_PREFIX + ":element[@name='"
                + methodName + "']");
        int req = xpath.firstMatch(schema, xpathMetaInfo);
        if (req > 0) {
            // The request gets the attribute groups but no values element, because only the
            // response passes true.
            addAttributeGroups(req, false);
        }
        xpath = new XPath(".//" + XSD_PREFIX + ":element[@name='"
                + methodResponseName + "']");
        int res = xpath.firstMatch(schema, xpathMetaInfo);
        if (res > 0) {
            addAttributeGroups(res, true);
        }

        return true;
    }

    // adds the update attributes group to the complexType under xsd:element in wsdl
    private void addAttributeGroups(int parent, boolean isResponse) {

        // Works on the first complexType anywhere below the element, then on the first complexType
        // held by an element nested inside that one.
        int icomplexType = XPath.getFirstMatch(".//" + XSD_PREFIX + ":"
                + COMPLEXTTYPE, xpathMetaInfo, parent);

        if (icomplexType > 0) {
            int iattrgroup = Node.createElementWithParentNS(ATTRIBUTE_GROUP,
                    null, icomplexType);

            Node.setAttribute(iattrgroup, REF, TNS_PREFIX + UPDATE_ATTRIBUTES);

            int tupleComplexType = XPath.getFirstMatch(".//" + XSD_PREFIX + ":"
                    + "element/" + XSD_PREFIX + ":" + COMPLEXTTYPE,
                    xpathMetaInfo, icomplexType);

            if (tupleComplexType > 0) {
                int attrgroup = Node.createElementWithParentNS(ATTRIBUTE_GROUP,
                        null, tupleComplexType);
                Node.setAttribute(attrgroup, REF, TNS_PREFIX + TUPLE_ATTRIBUTS);

                // Only the response's tuple sequence gains an optional, unbounded reference to
                // tns:values.
                if (isResponse) {
                    int tupleSeq = XPath.getFirstMatch(".//" + XSD_PREFIX + ":"
                            + SEQUENCE, xpathMetaInfo, tupleComplexType);
                    if (tupleSeq > 0) {
                        int ielement = Node.createElementWithParentNS(ELEMENT,
                                null, tupleSeq);
                        Node.setAttribute(ielement, REF, TNS_PREFIX + "values");
                        Node.setAttribute(ielement, MINOCCURS, "0");
                        Node.setAttribute(ielement, MAXOCCURS, UNBOUNDED);
                    }
                }
            }
        }
    }

    /**
     * Every element with the given name, at any depth below the schema, becomes optional with at
     * most one occurrence; updateWSDL only passes "old" or "new" as elementName.
     */
    private void updateOccurancesInNodes(int schema, String elementName) {
        XPath xpath = new XPath(".//" + XSD_PREFIX + ":" + ELEMENT
                + "[@name='" + elementName + "']");
        int[] nodes = xpath.selectElementNodes(schema, xpathMetaInfo);

        for (int i = 0; i < nodes.length; i++) {
            Node.setAttribute(nodes[i], MINOCCURS, "0");
            Node.setAttribute(nodes[i], MAXOCCURS, "1");

            // replacing ref with model type 
            int ielement = XPath.getFirstMatch(".//" + XSD_PREFIX + ":"
                    + SEQUENCE + "/" + XSD_PREFIX + ":" + ELEMENT, xpathMetaInfo,  nodes[i]);
            if (ielement > 0) {
                // For example, ref "tns:Customer" becomes name "Customer"; a ref without "tns:" is
                // used as it stands, and a missing ref falls back to modelName.
                String localModelName = Node.getAttribute(ielement, REF, null);
                if(localModelName!=null){
                    if(localModelName.contains(TNS_PREFIX))
                    {
                        localModelName = localModelName.substring(TNS_PREFIX.length());
                    }
                }
                else{
                    localModelName = modelName;
                }
                Node.removeAttribute(ielement, REF);
                Node.setAttribute(ielement, NAME, localModelName);

                if ("old".equals(elementName)) {
                    // With the model "Customer" this gives type
                    // "tns:CustomerModelWithOldAttributes", and the new branch gives
                    // "tns:CustomerModelWithNewAttributes".
                    Node.setAttribute(ielement, TYPE, TNS_PREFIX + localModelName + "Model" + WITH_OLD_ATTRIBUTES);
                } else if ("new".equals(elementName)) {
                    Node.setAttribute(ielement, TYPE, TNS_PREFIX + localModelName + "Model" + WITH_NEW_ATTRIBUTES);
                }
            }
        }
    }
}
