// Stand-in for the host platform's ACL reader over the directory. The stand-in directory holds no
// access control rules, so a Registration built on it opens every object (allow-all).
package com.eibus.security.ac;

import com.eibus.directory.soap.LDAPDirectory;

public class ACLReaderForLDAP implements ACLReader
{
    public ACLReaderForLDAP(LDAPDirectory directory)
    {
    }
}
