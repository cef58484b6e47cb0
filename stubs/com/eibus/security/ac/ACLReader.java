// Stand-in for the host platform's ACL reader: a source of access control data for a Registration.
package com.eibus.security.ac;

public interface ACLReader
{
}
