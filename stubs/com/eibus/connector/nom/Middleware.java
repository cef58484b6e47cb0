// Stand-in for the host platform's middleware behind a bus connector: its name and its directory.
package com.eibus.connector.nom;

import com.eibus.directory.soap.DirectoryException;
import com.eibus.directory.soap.LDAPDirectory;

public class Middleware
{
    private final String m_name;
    private LDAPDirectory m_directory;

    Middleware(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /** The directory connection (all directory connections of a JVM share the same entries). */
    public synchronized LDAPDirectory getDirectory()
    {
        if (m_directory == null)
        {
            try
            {
                m_directory = new LDAPDirectory();
            }
            catch (DirectoryException e)
            {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return m_directory;
    }
}
