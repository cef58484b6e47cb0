/*
 * Pairs a sequence number with the attribute it covers, as one entry of an index.
 * CcmIndex.getAttributes unwraps these in array order and ignores the sequence value.
 */
package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndexAttribute;

public class CcmIndexAttribute implements ICcmIndexAttribute
{
    private ICcmAttribute m_attribute;
    private int m_sequence;

    public CcmIndexAttribute(int sequence, ICcmAttribute attribute)
    {
        m_sequence = sequence;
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
