package com.melvirel.cpc.bsf.ccm.io;

import com.melvirel.cpc.bsf.ccm.connector.RepositoryAccess;
import com.melvirel.cpc.bsf.soap.SOAPRequestObject;
import com.melvirel.cpc.bsf.util.XPathUtil;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

/**
 * Access to ldap to read/create method sets.
 */
public class LDAPAccess
{

    private static final String STRING_TAG = "string";

    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(LDAPAccess.class);

    /**
     * The namespace of the GetLDAPObject and Update calls (LDAP 1.0).
     */
    private static final String LDAP_1_0_REQUEST_NAMESPACE = "http://schemas.melvirel.com/1.0/ldap";

    /**
     * XML Document used to build the request nodes.
     */
    private static Document s_document = RepositoryAccess.getXMLDocument();

    /**
     * Built lazily by createUtilExpression. They depend on the prefix bound to the LDAP namespace.
     */
    private static String tupleOLDEntryExpression = null;

    private static String tupleOLDExpression = null;

    /**
     * Returns the entry in LDAP for the given method set. If no entry is found 0 is returned.
     *
     * @param organization         DN of the organization
     *
     * @return XML representation of the method set or 0 if not existing. Must be deleted after use.
     */
    public static int getMethodSet(String organization4Context, String organization,
                                   String methodSetName)
    {
        String methodName = "GetLDAPObject";
        // For organization "o=x" and set "S" this gives "cn=S,cn=Method Sets,o=x".
        String dn = makeDNForMethodSet(organization, methodSetName);
        String[] paramNames = { "dn" };
        Object[] paramValues = { dn };

        // Create and execute request
        SOAPRequestObject request = new SOAPRequestObject(organization4Context, LDAP_1_0_REQUEST_NAMESPACE,
                methodName, paramNames, paramValues);
        request.addParameterAsXml(0);

        int response = request.execute();

        // Get entry for methodSet
        if (tupleOLDEntryExpression == null)
        {
            createUtilExpression();
        }

        int result = XPathUtil.firstMatch(response, tupleOLDEntryExpression);

        if (result != 0)
        {
            // Detach it from its parent document
            Node.unlink(result);
        }

        // The response is always deleted. The caller owns only the returned entry.
        Node.delete(response);

        // Return result (if any)
        return result;
    }

    /**
     * Updates, creates or deletes a methodset.
     *
     * @param  organization         Organization to bind method set to: first component is the one used for the naming
     *                              context ('o') .. last is the relative distinguished name (RDN))
     * @param  methodSetName        The name of the method set to create, update or delete.
     * @param  namespace            The namespace which identifies the XML Schema to store into the methodset.
     *
     * @return The response from LDAP update. 0 on exception.
     */
    public static int setMethodSet(String organization4Context, String organization,
                                   String methodSetName, String namespace, boolean overwrite)
    {
        // Create the entry.
        int entry = makeEntryForMethodSet(organization, methodSetName, namespace);
        // ret stays 0 if writeEntry throws. The exception is logged only at DEBUG level.
        int ret = 0;

        try
        {
            // Update
            ret = writeEntry(null, organization4Context, entry, overwrite);
        }
        catch (Exception e)
        {
            if (Logger.isEnabled(Severity.DEBUG))
            {
                Logger.log(Severity.DEBUG, e);
            }
        }
        // The entry is deleted with the request's tuple in writeEntry.

        return ret;
    }

    /**
     * Update or create an LDAP entry.
     *
     * @return The response of the update request. Must be deleted after use.
     */
    public static int writeEntry(String user, String organization4Context, int entry,
                                 boolean overwrite)
    {
        int oldEntry = 0;

        if (overwrite)
        {
            // Overwrite the existing methodset if any
            oldEntry = getLDAPObject(user, organization4Context,
                    Node.getAttribute(entry, "dn"));
        }

        // Create the tuple
        int tuple = s_document.createElementNS("tuple", null, "", LDAP_1_0_REQUEST_NAMESPACE,
                0);
        int newNode = s_document.createElementWithParentNS("new", null, tuple);

        // Make entry the default namespace.
        Node.setNSDefinition(entry, null, LDAP_1_0_REQUEST_NAMESPACE);
        // Moves the entry under the 'new' element of the tuple.
        Node.appendToChildren(entry, newNode);

        if (oldEntry > 0)
        {
            // Append the old entry. If we don't get an old entry, then a new
            // object will be created in the Directory server.
            Node.appendToChildren(oldEntry, tuple);
        }

        // Execute the request
        String methodName = "Update";

        SOAPRequestObject request = new SOAPRequestObject(organization4Context,
                LDAP_1_0_REQUEST_NAMESPACE, methodName, null, null);
        request.setUser(user);
        request.addParameterAsXml(tuple);
        Node.delete(tuple); // only needed any more for making the soap request.

        // The caller owns the returned response.
        return request.execute();
    }

    /**
     * Returns the entry in LDAP for the object the given dn. If no entry is found 0 is returned.
     *
     * @param  user                 user in context of which to do this request. Can be <code>null</code>.
     * @param  dn                   DN of object.
     *
     * @return XML representation of the object or 0 if not existing. Must be deleted after use.
     */
    public static int getLDAPObject(String user, String organization4Context, String dn)
    {
        int response = 0;

        // create the request
        SOAPRequestObject req = new SOAPRequestObject(organization4Context,
                LDAP_1_0_REQUEST_NAMESPACE, "GetLDAPObject", new String[] { "dn" },
                new String[] { dn });
        req.setUser(user);

        // Do the request
        response = req.execute();

        // Get entry for methodSet
        if (tupleOLDExpression == null)
        {
            createUtilExpression();
        }

        // This matches the 'old' element, not its entry, so writeEntry can reuse the node as it
        // is.
        int ldapObject = XPathUtil.firstMatch(response, tupleOLDExpression);

        if (ldapObject != 0)
        {
            // Detach it from its parent document
            Node.unlink(ldapObject);
        }

        Node.delete(response);

        // Return result (if any)
        return ldapObject;
    }

    /**
     * Make an ldap entry for a methodset. The method set will have a namespace.
     */
    private static int makeEntryForMethodSet(String organization, String methodSetName,
                                             String namespace)
    {
        // build request (entry node)
        int entry = s_document.createElement("entry");
        Node.setAttribute(entry, "dn", makeDNForMethodSet(organization, methodSetName));

        // Make the object class.
        int objectclass = s_document.createElement("objectclass", entry);
        s_document.createTextElement(STRING_TAG, "top", objectclass);
        s_document.createTextElement(STRING_TAG, "busmethodset", objectclass);

        int cn = s_document.createElement("cn", entry);
        s_document.createTextElement(STRING_TAG, methodSetName, cn);

        int labeleduri = s_document.createElement("labeleduri", entry);
        s_document.createTextElement(STRING_TAG, namespace, labeleduri);

        return entry;
    }

    /**
     * Make distinguished name for a methodset (not dependend on wether it exists).
     *
     * @return the DN.
     */
    private static String makeDNForMethodSet(String organization, String methodSetName)
    {
        // The names are inserted as given.
        return "cn=" + methodSetName + ",cn=Method Sets," + organization;
    }

    /**
     * Make distinguished name for a method within a methodset (not dependend on wether it exists).
     *
     * @param  methodSetName Name of the method set (used in the cn).
     * @param  methodName    name of the method (used in the 'operation' parameter of the SOAP call. Used in the cn.
     *
     * @return the DN.
     */
    private static String makeDNForMethod(String organization, String methodSetName,
                                          String methodName)
    {
        return "cn=" + methodName + "," + makeDNForMethodSet(organization, methodSetName);
    }

    /**
     * Make distinguished name for a '.xsd' type within a methodset (not dependend on wether it exists).
     */
    private static String makeDNForType(String organization, String methodSetName,
                                        String typeName)
    {
        // For organization "o=x", set "S" and type "T" this gives "cn=T.xsd,cn=Method
        // Sets,cn=S,cn=Method Sets,o=x".
        return "cn=" + typeName + ".xsd,cn=Method Sets," + makeDNForMethodSet(organization, methodSetName);
    }

    /**
     * Creates the tuple|old expressions.
     */
    private static synchronized void createUtilExpression()
    {
        // The same prefix is used in both expressions. For prefix p: "//p:tuple/p:old/p:entry" and
        // "//p:tuple/p:old".
        String prefix = XPathUtil.getAssociatedBinding(LDAP_1_0_REQUEST_NAMESPACE);

        tupleOLDEntryExpression = "//" + prefix + ":tuple/" + prefix + ":old/" + prefix +
            ":entry";
        tupleOLDExpression = "//" + prefix + ":tuple/" + prefix + ":old";
    }
}
