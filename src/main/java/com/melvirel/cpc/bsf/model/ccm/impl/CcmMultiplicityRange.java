package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;

/**
 * Implementation of ICcmMultiplicityRange.
 */
public class CcmMultiplicityRange
    implements ICcmMultiplicityRange
{
    /** Multiplicity range of [0,1].  */
    public static final CcmMultiplicityRange MULTIPLICITY_0_1 = new CcmMultiplicityRange(0, 1);

    /** Multiplicity range of [1,1].*/
    public static final CcmMultiplicityRange MULTIPLICITY_1 = new CcmMultiplicityRange(1, 1);

    /** Multiplicity range of [0,*].*/
    public static final CcmMultiplicityRange MULTIPLICITY_0_N = new CcmMultiplicityRange(0, -1);

    /** Multiplicity range of [1,*].*/
    public static final CcmMultiplicityRange MULTIPLICITY_1_N = new CcmMultiplicityRange(1, -1);

    /** Lower bound of the multiplicty range. */
    private int m_lowerBound;
    /** Upper bound of the multiplicty range.  */
    private int m_upperBound;

    /**
     * Constructor for multiplicty range.
     * 
     * @param lowerBound The lower bound of the multiplicity range.
     * @param upperBound The upper bound of the multiplicity range (-1 = unlimited).
     */
    public CcmMultiplicityRange(int lowerBound, int upperBound)
    {
        // No check is made that lower is at most upper. Any negative upper bound means unlimited.
        m_lowerBound = lowerBound;
        m_upperBound = upperBound;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange#getLowerBound()
     */
    public int getLowerBound()
    {
        return m_lowerBound;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange#getUpperBound()
     */
    public int getUpperBound()
    {
        return m_upperBound;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange#isUnlimitedUpperBound()
     */
    public boolean isUnlimitedUpperBound()
    {
        // Every negative value counts as unlimited, not only -1.
        return m_upperBound < 0;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // For example, (0, -1) prints "0..*" and (1, 1) prints "1..1". The shared constants above
        // have no setters here, so they can be reused across features.
        return m_lowerBound + ".." + (isUnlimitedUpperBound() ? "*" : ("" + m_upperBound));
    }
} // class CcmMultiplicityRange
