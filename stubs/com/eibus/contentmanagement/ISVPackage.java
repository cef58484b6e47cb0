// Stand-in for the host platform's ISV package: the package whose content items the content
// manager is loading. The loaders only receive it as a parameter; here it just carries its name.
package com.eibus.contentmanagement;

public class ISVPackage
{
    private final String m_name;

    public ISVPackage(String name)
    {
        m_name = name;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
