/*
 * Pairs a sequence number with the attribute it refers to, as one entry of an association end's
 * foreign key. CcmAssociationEnd.getAttributes reads only the attribute and keeps array order.
 */
package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmForeignKeyAttribute;

public class CcmForeignKeyAttribute implements ICcmForeignKeyAttribute
{
    private int m_sequence;
    private ICcmAttribute m_attribute;

    public CcmForeignKeyAttribute(int sequenceNr, ICcmAttribute attribute)
    {
        m_sequence = sequenceNr;
        m_attribute = attribute;
    }

    public int getSequence()
    {
        return m_sequence;
    }

    public ICcmAttribute getAttribute()
    {
        return m_attribute;
    }
}
