// Stand-in for the host platform's method definition: a web service method as found in the
// directory: the namespace of its method set and its implementation XML (<implementation type="...">,
// taken from the attribute busmethodimplementation).
package com.eibus.soap;

import com.eibus.xml.nom.Node;

public class MethodDefinition
{
    private final String m_namespace;
    private final int m_implementation;

    public MethodDefinition(String namespace, int implementation)
    {
        m_namespace = namespace;
        m_implementation = implementation;
    }

    /** The implementation type: the type attribute of the implementation element. */
    public String getType()
    {
        return Node.getAttribute(m_implementation, "type");
    }

    public int getImplementation()
    {
        return m_implementation;
    }

    public String getNamespace()
    {
        return m_namespace;
    }
}
