/*
 * Represents a class attribute with a sequence number, an initial value and a persistence mode, on
 * top of the name, type and size inherited from the structural-feature base.
 */
package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;

public class CcmAttribute extends CcmStructuralFeature implements ICcmAttribute
{
    private int m_sequenceNr;
    private String m_initialValue;
    /**
     * Stays PERSISTENCE_UNDEFINED until setPersistenceMode is called.
     */
    private int m_persistence = PERSISTENCE_UNDEFINED;

    public String toString()
    {
        String ret = "BsfAttribute[" + getName() + ";" + getType().getName();
        // The size is shown only when it is nonzero; for example, a size of 20 yields
        // "BsfAttribute[name;typeName(20)]", while 0 yields "BsfAttribute[name;typeName]".
        if (getSize() != 0)
        {
            ret += "(" + getSize() + ")";
        }
        ret += "]";
        return ret;
    }

    public int getSequenceNr()
    {
        return m_sequenceNr;
    }

    public String getInitialValue()
    {
        return m_initialValue;
    }

    public void setInitialValue(String initialValue)
    {
        m_initialValue = initialValue;
    }

    public void setSequenceNr(int sequenceNr)
    {
        m_sequenceNr = sequenceNr;
    }

    public int getPersistenceMode()
    {
        return m_persistence;
    }

    public void setPersistenceMode(int persistence)
    {
        m_persistence = persistence;
    }
}
