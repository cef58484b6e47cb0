package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.ICcmStructuralFeature;

/**
 * Implementation of ICcmStructuralFeature.
 */
public class CcmStructuralFeature extends CcmFeature
    implements ICcmStructuralFeature
{
    /** The access of the attribute. */
    private int m_access;
    /** Length of the attribute. */
    private int m_length;
    /** Minimum length of the attribute. */
    private int m_minLength;
    /** Maximum length of the attribute. */
    private int m_maxLength;
    /** Size of the attribute. */
    private int m_size;
    /** Precision of the attribute. */
    private int m_precision;
    /** Scale of the attribute. */
    private int m_scale;
    /** Maximum exclusive value of the attribute range. */
    private String m_maxExclusive;
    /** Maximum inclusive value of the attribute range. */
    private String m_maxInclusive;
    /** Minimum exclusive value of the attribute range. */
    private String m_minExclusive;
    /** Minimum inclusive value of the attribute range. */
    private String m_minInclusive;
    /** Pattern to which the attribute data must validate. */
    private String m_pattern;
    /** Changeability of the attribute. */
    private int m_changeability;
    /** Set when the attribute is an orderd collection. */
    private boolean m_ordered;
    /** Multiplcity range of the attribute. */
    private ICcmMultiplicityRange m_multiplicity;
    /** Type of the attribtue. */
    private ICcmClassifier m_type;
    
    /**
     * getLength.
     * @return int
     */
    public int getLength()
    {
        // All int properties default to 0 when unset. A 0 length, size, precision or scale cannot
        // be told apart from one that was never set.
        return m_length;
    }

    /**
     * getMinLength.
     * @return int
     */
    public int getMinLength()
    {
        // The minimum, maximum and plain lengths are stored independently. Nothing here checks
        // that min is at most max or that length lies between them.
        return m_minLength;
    }

    /**
     * getMaxLength.
     * @return int
     */
    public int getMaxLength()
    {
        return m_maxLength;
    }

    /**
     * getMaxExclusive.
     * @return String
     */
    public String getMaxExclusive()
    {
        // The range bounds are kept as unparsed strings and never compared against each other or
        // the type.
        return m_maxExclusive;
    }

    /**
     * getMaxInclusive.
     * @return String
     */
    public String getMaxInclusive()
    {
        return m_maxInclusive;
    }

    /**
     * getMinExclusive.
     * @return String
     */
    public String getMinExclusive()
    {
        return m_minExclusive;
    }

    /**
     * getMinInclusive.
     * @return String
     */
    public String getMinInclusive()
    {
        return m_minInclusive;
    }

    /**
     * setLength.
     * @param length
     */
    public void setLength(int length)
    {
        m_length = length;
    }

    /**
     * setMinLength.
     * @param minLength
     */
    public void setMinLength(int minLength)
    {
        m_minLength = minLength;
    }

    /**
     * setMaxLength.
     * @param maxLength
     */
    public void setMaxLength(int maxLength)
    {
        m_maxLength = maxLength;
    }

    /**
     * setMaxExclusive.
     * @param maxExclusive
     */
    public void setMaxExclusive(String maxExclusive)
    {
        m_maxExclusive = maxExclusive;
    }

    /**
     * setMaxInclusive.
     * @param maxInclusive
     */
    public void setMaxInclusive(String maxInclusive)
    {
        m_maxInclusive = maxInclusive;
    }

    /**
     * setMinExclusive.
     * @param minExclusive
     */
    public void setMinExclusive(String minExclusive)
    {
        m_minExclusive = minExclusive;
    }

    /**
     * setMinInclusive.
     * @param minInclusive
     */
    public void setMinInclusive(String minInclusive)
    {
        m_minInclusive = minInclusive;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmStructuralFeature#getSize()
     */
    public int getSize()
    {
        return m_size;
    }

    /**
     * setSize.
     * @param size
     */
    public void setSize(int size)
    {
        m_size = size;
    }

    /**
     * getPattern.
     * @return String
     */
    public String getPattern()
    {
        // The pattern is stored as given and not compiled or validated here.
        return m_pattern;
    }

    /**
     * setPattern.
     * @param pattern
     */
    public void setPattern(String pattern)
    {
        m_pattern = pattern;
    }

    /**
     * @see ICcmStructuralFeature#getChangeability()
     */
    public int getChangeability()
    {
        return m_changeability;
    }

    /**
     * @see ICcmStructuralFeature#getPrecision()
     */
    public int getPrecision()
    {
        return m_precision;
    }

    /**
     * @see ICcmStructuralFeature#getScale()
     */
    public int getScale()
    {
        return m_scale;
    }

    /**
     * @see ICcmStructuralFeature#getType()
     */
    public ICcmClassifier getType()
    {
        // Type and multiplicity are null until set. Ordered defaults to false, so the feature
        // counts as unordered unless told otherwise.
        return m_type;
    }

    /**
     * @see ICcmStructuralFeature#isOrdered()
     */
    public boolean isOrdered()
    {
        return m_ordered;
    }

    /**
     * @see ICcmStructuralFeature#getMultiplicity()
     */
    public ICcmMultiplicityRange getMultiplicity()
    {
        return m_multiplicity;
    }

    /**
     * setChangeability.
     * @param changeability
     */
    public void setChangeability(int changeability)
    {
        m_changeability = changeability;
    }

    /**
     * setType.
     * @param classifier
     */
    public void setType(ICcmClassifier classifier)
    {
        m_type = classifier;
    }

    /**
     * setMultiplicity.
     * @param multiplicity
     */
    public void setMultiplicity(ICcmMultiplicityRange multiplicity)
    {
        // The reference is stored, not copied, so the shared CcmMultiplicityRange constants can be
        // passed here directly.
        m_multiplicity = multiplicity;
    }

    /**
     * setOrdered.
     * @param ordered
     */
    public void setOrdered(boolean ordered)
    {
        m_ordered = ordered;
    }

    /**
     * setPrecision.
     * @param precision
     */
    public void setPrecision(int precision)
    {
        m_precision = precision;
    }

    /**
     * setScale.
     * @param scale
     */
    public void setScale(int scale)
    {
        m_scale = scale;
    }

    /**
     * @see ICcmStructuralFeature#getAccess()
     */
    public int getAccess()
    {
        // Defaults to 0 when never set.
        return m_access;
    }

    /**
     * setAccess.
     * @param access
     */
    public void setAccess(int access)
    {
        m_access = access;
    }


} // class CcmStructuralFeature
