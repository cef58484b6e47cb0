/*
 * Describes an index as an ordered array of index attributes plus primary and duplicates-allowed
 * flags. CcmClass uses the primary flag to allow one primary index, and CcmAssociationEnd uses
 * getAttributes on its unique key.
 */
package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndex;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndexAttribute;

public class CcmIndex extends CcmModelElement implements ICcmIndex
{
    private ICcmIndexAttribute[] m_indexAttributes;
    private boolean m_primary;
    private boolean m_duplicatesAllowed;

    public boolean isPrimary()
    {
        return m_primary;
    }

    public boolean duplicatesAllowed()
    {
        return m_duplicatesAllowed;
    }

    public ICcmIndexAttribute[] getIndexAttributes()
    {
        // Returns the stored array itself, which stays null until setIndexAttributes is called.
        return m_indexAttributes;
    }

    public void setIndexAttributes(ICcmIndexAttribute[] indexAttributes)
    {
        this.m_indexAttributes = indexAttributes;
    }

    public void setDuplicatesAllowed(boolean duplicatesAllowed)
    {
        this.m_duplicatesAllowed = duplicatesAllowed;
    }

    public void setPrimary(boolean primary)
    {
        this.m_primary = primary;
    }

    public ICcmAttribute[] getAttributes()
    {
        ICcmIndexAttribute[] indexAttributes = getIndexAttributes();
        // Needs index attributes to be set, since the length is read directly. Each entry is
        // unwrapped to its attribute in array order; the sequence numbers are not used to reorder.
        ICcmAttribute[] attributes = new ICcmAttribute[indexAttributes.length];
        for (int i = 0; i < indexAttributes.length; i++)
        {
            attributes[i] = indexAttributes[i].getAttribute();
        }
        return attributes;
    }

}
