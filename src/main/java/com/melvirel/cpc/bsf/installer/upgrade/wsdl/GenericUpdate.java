package com.melvirel.cpc.bsf.installer.upgrade.wsdl;

import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPath;

public class GenericUpdate extends Constants {

    // It updates the old wsdl, this function will be called from every method implementation which is
    // using this schema, if the old wsdl is already upgraded returns false.
    public static boolean updateWSDL(int iwsdl, boolean isValidate) {
        String response = "UpdateResponse";
        if (isValidate) {
            response = "ValidateResponse";
        }

        // Searches the whole document by exact element name. Only the first match is changed.
        int res = XPath.getFirstMatch("//" + XSD_PREFIX + ":element[@name='" + response + "']", xpathMetaInfo,
                iwsdl);
        if (res > 0) {
            if (Node.getAttribute(res, TYPE) != null) {
                // helpfull for multiple implementations using same signature.
                return false;
            }
            // Setting a type here also makes any later call return false at the check above. Only
            // the first child element is deleted, on the assumption that it is the inline
            // complexType.
            Node.setAttribute(res, TYPE, "xsd:anyType");

            int complexType = Node.getFirstChildElement(res);
            if (complexType > 0) { // if no complex type, no need to delete.
                Node.delete(complexType);
            }

            return true;
        } else {
            return false;
        }
    }

}
