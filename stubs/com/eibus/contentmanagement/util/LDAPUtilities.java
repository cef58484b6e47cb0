// Stand-in for the host platform's directory helpers of the content manager. Searches for SOAP nodes
// (objectclass bussoapnode: labeleduri, busmethodsets) and their SOAP processors (objectclass
// bussoapprocessor, entries below the node: bussoapprocessorconfiguration) run on the LDAPDirectory;
// reading and changing entries goes over the bus as LDAP GetLDAPObject and Update requests, and every
// processor configuration change is recorded as its Update tuple so that it can be reverted.
package com.eibus.contentmanagement.util;

import com.eibus.connector.nom.Connector;
import com.eibus.connector.nom.SOAPMessage;
import com.eibus.directory.soap.DirectoryException;
import com.eibus.directory.soap.LDAPDirectory;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.novell.ldap.LDAPEntry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class LDAPUtilities
{
    private static final String LDAP_NS = "http://schemas.melvirel.com/1.0/ldap";
    private static final String PROCESSOR_CONFIGURATION = "bussoapprocessorconfiguration";

    private LDAPUtilities()
    {
    }

    public static boolean _isDnExist(String dn) throws DirectoryException
    {
        return new LDAPDirectory().read(dn) != null;
    }

    /** SOAP nodes matching the filter (with or without its parentheses). */
    public static Vector<LDAPEntry> _getSOAPNodes(LDAPDirectory directory, String filter) throws DirectoryException
    {
        return new Vector<>(java.util.Arrays.asList(
            directory.search("", 2, "(&(objectclass=bussoapnode)" + parenthesized(filter) + ")", null, false)));
    }

    /**
     * SOAP processors that match the filter themselves or belong to a SOAP node that matches it. All
     * processors of the directory stand-in run on this machine.
     */
    public static Vector<LDAPEntry> _getSOAPProcessorsByMachine(LDAPDirectory directory, String filter)
        throws DirectoryException
    {
        Map<String, LDAPEntry> found = new LinkedHashMap<>();
        for (LDAPEntry p : directory.search("", 2, "(&(objectclass=bussoapprocessor)" + parenthesized(filter) + ")", null, false))
        {
            found.put(LDAPDirectory.normalize(p.getDN()), p);
        }
        for (LDAPEntry node : _getSOAPNodes(directory, filter))
        {
            for (LDAPEntry p : directory.search(node.getDN(), 1, "(objectclass=bussoapprocessor)", null, false))
            {
                found.putIfAbsent(LDAPDirectory.normalize(p.getDN()), p);
            }
        }
        return new Vector<>(found.values());
    }

    /**
     * The GetLDAPObjectResponse element for the DN: &lt;tuple&gt;&lt;old&gt;&lt;entry dn&gt;&lt;attr&gt;&lt;string&gt;…
     * (no tuple when the entry does not exist). The caller owns the response.
     */
    public static int _getLDAPObject(String dn) throws DirectoryException
    {
        int method = connector().createSOAPMethod(LDAP_NS, "GetLDAPObject");
        Node.createTextElement("dn", dn, method);
        int response = send(method);
        if ("Fault".equals(Node.getLocalName(response)))
        {
            String message = Node.getDataElement(response, "faultstring", "SOAP Fault");
            Node.delete(Node.getRoot(response));
            throw new DirectoryException("GetLDAPObject " + dn + ": " + message);
        }
        return response;
    }

    /** Replaces the processor's configuration; the Update tuple is appended to rollbackNode (if any). */
    public static boolean _updateProcessorConfiguration(String dn, String newConfiguration, int rollbackNode)
        throws DirectoryException
    {
        int response = _getLDAPObject(dn);
        try
        {
            int old = Find.firstMatch(response, "?<tuple><old>");
            int entry = Find.firstMatch(old, "?<entry>");
            if (entry == 0)
            {
                return false;
            }
            int tuple = Node.getParent(old);
            int newEntry = Node.duplicate(entry);
            Node.delete(Find.firstMatch(newEntry, "?<" + PROCESSOR_CONFIGURATION + ">"));
            Node.createTextElement("string", newConfiguration, Node.createElement(PROCESSOR_CONFIGURATION, newEntry));
            Node.appendToChildren(newEntry, Node.createElement("new", tuple));
            int record = Node.duplicate(tuple);
            if (!update(tuple))
            {
                Node.delete(record);
                return false;
            }
            if (rollbackNode != 0)
            {
                Node.appendToChildren(record, rollbackNode);
            }
            else
            {
                Node.delete(record);
            }
            return true;
        }
        finally
        {
            Node.delete(Node.getRoot(response));
        }
    }

    /** Reverts one recorded Update tuple: sends it with its old and new parts exchanged. */
    public static boolean _sendLDAPUpdateRequestForRollBack(int recordedTuple) throws DirectoryException
    {
        int tuple = Node.duplicate(recordedTuple);
        int old = Node.getElement(tuple, "old");
        int nw = Node.getElement(tuple, "new");
        Node.setName(old, "new");
        Node.setName(nw, "old");
        return update(tuple);
    }

    /** Sends an LDAP Update with this tuple (which it takes over); false on a SOAP fault. */
    private static boolean update(int tuple) throws DirectoryException
    {
        int method = connector().createSOAPMethod(LDAP_NS, "Update");
        Node.appendToChildren(tuple, method);
        int response = send(method);
        boolean ok = "UpdateResponse".equals(Node.getLocalName(response));
        Node.delete(Node.getRoot(response));
        return ok;
    }

    /** Sends the request of this method element and deletes it; returns the first element of the response Body. */
    private static int send(int method) throws DirectoryException
    {
        int request = Node.getRoot(method);
        int response = connector().sendAndWait(request);
        Node.delete(request);
        return Node.getFirstElement(SOAPMessage.getBodyNode(response));
    }

    /** The content manager's connector (ISVContentManager.connector: the same named instance). */
    private static Connector connector() throws DirectoryException
    {
        Connector connector = Connector.getInstance("ISV Content Manager");
        if (!connector.isOpen())
        {
            connector.open();
        }
        return connector;
    }

    private static String parenthesized(String filter)
    {
        String f = filter == null ? "" : filter.trim();
        return f.isEmpty() ? "(objectclass=*)" : f.startsWith("(") ? f : "(" + f + ")";
    }
}
