/*
 * Represents a class whose indexes are kept in an insertion-ordered list under two rules enforced
 * by addIndex: unique index names and at most one primary index. getIndex and addIndex share
 * findIndex's name scan. getPrimaryIndex scans for the flag. A template ID is generated from a new
 * GUID at construction and can be overwritten.
 */
package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndex;
import com.eibus.util.guid.Guid;

import java.util.Vector;

public class CcmClass extends CcmClassifier implements ICcmClass
{
    private Vector m_indexes = new Vector();
    private String m_templateID;

    public CcmClass()
    {
        // Each new instance gets a fresh GUID string until setTemplateID replaces it.
        m_templateID = Guid.createGuid().toString();
    }

    public String toString()
    {
        return "CcmClass[" + getName() + "]";
    }

    public ICcmIndex getIndex(String indexName)
    {
        return findIndex(indexName);
    }

    public ICcmIndex[] getIndexes()
    {
        ICcmIndex[] indexes = new ICcmIndex[m_indexes.size()];
        m_indexes.copyInto(indexes);
        return indexes;
    }

    public void addIndex(ICcmIndex index)
    {
        String name = index.getName();
        // The name check runs before the primary check, so a duplicate name is reported even when
        // the index is also a second primary.
        if (findIndex(name) != null)
        {
            throw new IllegalArgumentException("Already an index with name '" + name + "' in type '" + getName() + "'");
        }
        // For example, with one primary index already held, adding another index whose isPrimary
        // is true throws, while a non-primary one is accepted.
        if (index.isPrimary() && getPrimaryIndex() != null)
            throw new IllegalArgumentException("Class can have at most 1 primary index");
        m_indexes.addElement(index);
    }

    private ICcmIndex findIndex(String indexName)
    {
        int nrIndexes = m_indexes.size();
        // Linear scan comparing names with equals; names are unique because addIndex checks them.
        for (int i = 0; i < nrIndexes; i++)
        {
            ICcmIndex index = (ICcmIndex) m_indexes.elementAt(i);
            if (indexName.equals(index.getName()))
            {
                return index;
            }
        }
        return null;
    }

    public ICcmIndex getPrimaryIndex()
    {
        int nrIndexes = m_indexes.size();
        // Returns the first primary index found; addIndex keeps that at most one.
        for (int i = 0; i < nrIndexes; i++)
        {
            ICcmIndex index = (ICcmIndex) m_indexes.elementAt(i);
            if (index.isPrimary())
            {
                return index;
            }
        }
        return null;
    }

    public void removeIndex(ICcmIndex ccmIndex)
    {
        // Vector.remove uses equals and does nothing if the index is absent, so no error is
        // raised.
        m_indexes.remove(ccmIndex);
    }

    public String getTemplateID()
    {
        return m_templateID;
    }

    public void setTemplateID(String templateID)
    {
        this.m_templateID = templateID;
    }
}
