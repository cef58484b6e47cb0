/*
 * Upgrades a Java-call method WSDL in place and reports whether it changed anything. updateWSDL
 * finds the first xsd:schema and stops with false when that schema already includes
 * WSAppSERVER_XSD. Otherwise it adds the include, turns each cursor element into a reference,
 * extends tuple elements and attaches the get-method attribute group. Checking for the include
 * first keeps repeated runs from adding duplicate groups and elements.
 */
package com.melvirel.cpc.bsf.installer.upgrade.wsdl;

import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPath;

public class GetMethods extends Constants {

	public boolean updateWSDL(int iwsdl) {
		int schema = XPath.getFirstMatch(".//" + XSD_PREFIX + ":schema",
				xpathMetaInfo, iwsdl);

		XPath xpathcheck = new XPath(XSD_PREFIX + ":" + INCLUDE + "[@schemaLocation='"
				+ WSAppSERVER_XSD + "']");
		int include = xpathcheck.firstMatch(schema, xpathMetaInfo);

		if (include > 0) {
			// already updated
			return false;
		}

		includeWSAppServerXSD(schema);
		// replace cursor element with reference="cursor"
		updateCursor(schema);
		addTupleAttributes(schema);
		addGetMethodAttributes(schema);

		return true;
	}

	private void addGetMethodAttributes(int schema) {
		// The path starts with "//", so it searches from the document root and takes the first
		// complexType of any top-level schema element, not only one below the given schema.
		int icomplexType = XPath.getFirstMatch(
				"//" + XSD_PREFIX + ":schema/" + XSD_PREFIX + ":element/"
						+ XSD_PREFIX + ":" + COMPLEXTTYPE, xpathMetaInfo,
				schema);
		if (icomplexType > 0) {
			int iattrgroup = Node.createElementWithParentNS(ATTRIBUTE_GROUP,
					null, icomplexType);
			Node.setAttribute(iattrgroup, REF, TNS_PREFIX + GETMETHOD_ATTRIBUTES);
		}
	}

	private void updateCursor(int schema) {
		XPath xpath = new XPath(".//" + XSD_PREFIX + ":" + ELEMENT
				+ "[@name='cursor']");
		int[] cursorElements = xpath.selectElementNodes(schema, xpathMetaInfo);

		// Each cursor element keeps its position but loses its name and content; for example, an
		// element with name="cursor" and nested content becomes an empty element with
		// ref="tns:cursor".
		for (int i = 0; i < cursorElements.length; i++) {
			Node.removeAttribute(cursorElements[i], NAME);
			Node.setAttribute(cursorElements[i], REF, TNS_PREFIX + "cursor");

			// The first child is read again after each delete, so the loop ends only once the
			// element has no children left.
			for (int ichild = Node.getFirstChild(cursorElements[i]); ichild > 0;ichild = Node.getFirstChild(cursorElements[i])) {
				Node.delete(ichild);
			}
		}
	}

	private void addTupleAttributes(int schema) {
		XPath xpath = new XPath(".//" + XSD_PREFIX + ":" + ELEMENT + "[@name='tuple']");
		int[] tupleElements = xpath.selectElementNodes(schema, xpathMetaInfo);

		for (int i = 0; i < tupleElements.length; i++) {
			// Assumes the tuple's first element is its complexType; the attribute group and the
			// values element are added there.
			int tupleComplexType = Node.getFirstElement(tupleElements[i]);
			int attrgroup = Node.createElementWithParentNS(ATTRIBUTE_GROUP,
					null, tupleComplexType);
			Node.setAttribute(attrgroup, REF, TNS_PREFIX + TUPLE_ATTRIBUTS);

			// Only the first sequence below that complexType gets the optional, unbounded
			// reference to tns:values.
			int tupleSeq = XPath.getFirstMatch(".//" + XSD_PREFIX + ":"+ SEQUENCE, xpathMetaInfo, tupleComplexType);
			if (tupleSeq > 0) {
				int ielement = Node.createElementWithParentNS(ELEMENT, null,
						tupleSeq);
				Node.setAttribute(ielement, REF, TNS_PREFIX + "values");
				Node.setAttribute(ielement, MINOCCURS, "0");
				Node.setAttribute(ielement, MAXOCCURS, UNBOUNDED);
			}
		}
	}
}
