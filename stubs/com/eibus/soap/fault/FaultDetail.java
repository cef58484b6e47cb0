// Stand-in for the host platform's SOAP fault detail: the <detail> element of a fault, to which
// entries are added.
package com.eibus.soap.fault;

import com.eibus.xml.nom.Node;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FaultDetail
{
    private final int m_detail;

    public FaultDetail(int detail)
    {
        m_detail = detail;
    }

    /** Moves the node (with its subtree) into the detail. */
    public void addDetailEntry(int node)
    {
        Node.appendToChildren(node, m_detail);
    }

    /** Adds <FaultRelatedException> holding the stack trace of the throwable. */
    public void addDetailEntry(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        Node.createTextElement("FaultRelatedException", sw.toString(), m_detail);
    }
}
