// Stand-in for the host platform's ACL registration: hands out credentials for user DNs and
// evaluates access control requests. The stand-in directory holds no access rules, so every object
// of a request made by a user for an operation is opened (allow-all).
package com.eibus.security.ac;

import com.eibus.xml.nom.Document;

public class Registration
{
    private final ACLReader m_reader;

    public Registration(ACLReader reader, String soapNodeDN, Document document)
    {
        m_reader = reader;
    }

    public AccessControlObject getAccessControlObject(String userDN)
    {
        return userDN == null ? null : new AccessControlObject(userDN);
    }

    public void evaluate(AccessControlObject user, AccessControlRequest request) throws ACLException
    {
        if (m_reader == null || user == null || user.getOrganizationalUser() == null)
        {
            throw new ACLException("No ACL reader or no user credentials to evaluate access for");
        }
        if (request.getMethod() == null)
        {
            throw new ACLException("No operation set on the access control request");
        }
        for (int object = 1; object <= request.getObjectCount(); object++)
        {
            request.setOpen(object, true);
        }
    }
}
