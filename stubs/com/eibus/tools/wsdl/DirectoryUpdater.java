// Stand-in for the host platform's WSDL updater: writes the document into the directory.
// The method set is the entry under "cn=method sets,<organization>" whose labeleduri is the
// namespace; the document goes into the entry cn=<name> below it, as "busmethodsignature" for a
// WSDL and as "busmethodtypexsd" for a schema (the attributes ccm/io/LDAPWriter writes). The entry
// is created when missing; its other attributes are kept.
package com.eibus.tools.wsdl;

import com.eibus.directory.soap.DirectoryException;
import com.eibus.directory.soap.LDAPDirectory;
import com.eibus.tools.wsdl.wsdl11.WSDLValidator;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Node;
import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPAttributeSet;
import com.novell.ldap.LDAPEntry;

import java.util.Iterator;

class DirectoryUpdater implements IUpdater
{
    private static final MelvirelLogger LOG = MelvirelLogger.getMelvirelLogger(DirectoryUpdater.class);

    private String m_organization;
    private String m_user;

    @Override
    public void setContext(String organization, String user)
    {
        m_organization = organization;
        m_user = user;
    }

    @Override
    public void update(String namespace, String name, int contentNode, boolean validate)
        throws WSDLManagerException
    {
        if (contentNode == 0 || name == null || name.isEmpty())
        {
            throw new WSDLManagerException("Nothing to publish: no document or no name given");
        }
        boolean isWsdl = WSDLValidator.isWSDL(contentNode);
        if (!isWsdl && !WSDLValidator.isSchema(contentNode))
        {
            throw new WSDLManagerException("'" + name + "' is neither a WSDL nor a schema document but <"
                + Node.getName(contentNode) + ">");
        }
        String organization = organizationDN();
        if (organization == null)
        {
            throw new WSDLManagerException("No organization set for publishing '" + name + "'");
        }
        String attribute = isWsdl ? "busmethodsignature" : "busmethodtypexsd";
        String content = Node.writeToString(contentNode, false);
        try
        {
            LDAPDirectory directory = new LDAPDirectory();
            LDAPEntry set = null;
            for (LDAPEntry candidate : directory.search("cn=method sets," + organization, 1,
                "(objectclass=busmethodset)", null, false))
            {
                LDAPAttribute uri = candidate.getAttribute("labeleduri");
                if (set == null && uri != null && uri.getStringValue() != null && uri.getStringValue().equals(namespace))
                {
                    set = candidate;
                }
            }
            if (set == null)
            {
                throw new WSDLManagerException("No method set with namespace '" + namespace + "' in " + organization);
            }
            String dn = "cn=" + name + "," + set.getDN();
            LDAPEntry old = directory.read(dn);
            LDAPAttributeSet attributes = new LDAPAttributeSet();
            if (old == null)
            {
                attributes.add(new LDAPAttribute("objectclass",
                    isWsdl ? new String[] { "top", "busmethod" } : new String[] { "top", "busmethod", "busmethodtype" }));
                attributes.add(new LDAPAttribute("cn", name));
            }
            else
            {
                for (Iterator<?> it = old.getAttributeSet().iterator(); it.hasNext();)
                {
                    LDAPAttribute a = (LDAPAttribute) it.next();
                    if (!a.getName().equalsIgnoreCase(attribute))
                    {
                        attributes.add(a);
                    }
                }
            }
            attributes.add(new LDAPAttribute(attribute, content));
            directory.update(old, new LDAPEntry(dn, attributes));
            if (LOG.isEnabled(Severity.INFO))
            {
                LOG.log(Severity.INFO, "Published " + (isWsdl ? "WSDL" : "schema") + " '" + name + "' into " + dn
                    + (m_user == null ? "" : " for " + m_user));
            }
        }
        catch (DirectoryException e)
        {
            throw new WSDLManagerException("Cannot publish '" + name + "' into the directory: " + e.getMessage(), e);
        }
    }

    /**
     * The organization DN: the one set, else the organization of the user. A plain organization
     * name is taken to be below the directory root (system property ldap.root).
     */
    private String organizationDN()
    {
        String organization = m_organization;
        if ((organization == null || organization.isEmpty()) && m_user != null)
        {
            int index = m_user.indexOf(",o=");
            organization = index < 0 ? null : m_user.substring(index + 1);
        }
        if (organization != null && !organization.isEmpty() && organization.indexOf('=') < 0)
        {
            String root = EIBProperties.getProperty("ldap.root");
            organization = "o=" + organization + (root == null ? "" : "," + root);
        }
        return organization == null || organization.isEmpty() ? null : organization;
    }
}
