/*
 * Links one parent element to its children in an inheritance relationship. The parent is fixed at
 * construction, and children accumulate through addChild in call order.
 */
package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmGeneralizableElement;
import com.melvirel.cpc.bsf.model.ccm.ICcmGeneralization;

import java.util.ArrayList;

public class CcmGeneralization extends CcmRelationship implements ICcmGeneralization
{
    private ICcmGeneralizableElement m_parent;
    ArrayList<ICcmGeneralizableElement> m_children = new ArrayList<ICcmGeneralizableElement>();

    public CcmGeneralization(ICcmGeneralizableElement parent)
    {
        m_parent = parent;
    }

    public void addChild(ICcmGeneralizableElement child)
    {
        // No duplicate check is made, so adding the same child twice lists it twice.
        m_children.add(child);
    }

    public ICcmGeneralizableElement[] getChildren()
    {
        // Returns a new array, so callers cannot alter the child list through it.
        return m_children.toArray(new ICcmGeneralizableElement[m_children.size()]);
    }

    public ICcmGeneralizableElement getParent()
    {
        return m_parent;
    }
}
