// Stand-in for the host platform's access control request: a tree of protected objects
// (root -> namespace -> method), numbered from 1, plus the operation asked for. Only the objects'
// names and order are kept, not their parents.
// Registration.evaluate marks each object open or closed.
package com.eibus.security.ac;

import java.util.ArrayList;
import java.util.List;

public class AccessControlRequest
{
    private final List<String> m_names = new ArrayList<>();
    private final List<Boolean> m_open = new ArrayList<>();
    private String m_method;

    public AccessControlRequest(com.eibus.xml.nom.Document document)
    {
        add("");
    }

    public int getRootObject()
    {
        return 1;
    }

    public int addObject(String name, int parent)
    {
        return add(name);
    }

    private int add(String name)
    {
        m_names.add(name);
        m_open.add(Boolean.FALSE);
        return m_names.size();
    }

    public void setMethod(String method)
    {
        m_method = method;
    }

    String getMethod()
    {
        return m_method;
    }

    int getObjectCount()
    {
        return m_names.size();
    }

    void setOpen(int object, boolean open)
    {
        m_open.set(object - 1, open);
    }

    public boolean isOpen(int object)
    {
        return object >= 1 && object <= m_open.size() && m_open.get(object - 1);
    }
}
