// Stand-in for the host platform's LDAP helper: reads attribute values of directory entries.
package com.eibus.directory.soap;

import com.novell.ldap.LDAPAttribute;
import com.novell.ldap.LDAPEntry;

public class LDAPUtil
{
    private LDAPUtil()
    {
    }

    /** The first string value of the attribute, else the default (also when the entry is null). */
    public static String getStringValue(LDAPEntry entry, String attribute, String dflt)
    {
        LDAPAttribute a = entry == null ? null : entry.getAttribute(attribute);
        String value = a == null ? null : a.getStringValue();
        return value == null ? dflt : value;
    }
}
