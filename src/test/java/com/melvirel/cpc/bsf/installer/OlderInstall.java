package com.melvirel.cpc.bsf.installer;

import com.eibus.directory.soap.LDAPDirectory;
import com.melvirel.cpc.bsf.TestInstall;

import java.nio.file.Path;

/** Test helper: a copy of example-upgrade/ (an older installation) as this JVM's install directory. */
final class OlderInstall
{
    /**
     * Directory entries of the older install, under the same root as TestInstall.
     */
    static final String METHOD_SET = "cn=Demo Methods,cn=method sets,o=system," + TestInstall.LDAP_ROOT;
    static final String PROCESSOR = "cn=WS-AppServer Processor,cn=WS-AppServer,cn=soap nodes,o=system," + TestInstall.LDAP_ROOT;
    static final String PACKAGE = "xmlstore/organization/o=system,cn=cpc,o=melvirel.com/Melvirel/WS-AppServer/repository/packages/Demo/";
    static final String REGISTRY = "xmlstore/organization/o=system,cn=cpc,o=melvirel.com/Melvirel/WS-AppServer/runtime/classregistry/Demo.cmx";

    private OlderInstall()
    {
    }

    static Path copy()
    {
        return TestInstall.copy("example-upgrade");
    }

    /** The value of an attribute of a directory entry. */
    static String attribute(String dn, String name) throws Exception
    {
        return new LDAPDirectory().read(dn).getAttribute(name).getStringValue();
    }

    /** The template id in a class's .btx or a registry's &lt;class&gt; text. */
    static String templateId(String xml)
    {
        int start = xml.indexOf("<templateid>");
        // 12 is the length of "<templateid>"; only the first occurrence is read, null when there
        // is none, and a missing closing tag throws.
        return start < 0 ? null : xml.substring(start + 12, xml.indexOf("</templateid>", start));
    }
}
