// Stand-in for the host platform's user credentials: an immutable value around the DN of the
// organizational user (cn=<user>,cn=organizational users,o=<org>,<ldap root>).
package com.eibus.security.ac;

public class AccessControlObject
{
    private final String m_organizationalUser;

    public AccessControlObject(String organizationalUser)
    {
        m_organizationalUser = organizationalUser;
    }

    public String getOrganizationalUser()
    {
        return m_organizationalUser;
    }
}
