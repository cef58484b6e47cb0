package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive;

/**
 * Implementation of ICcmPrimitive.
 */
public class CcmPrimitive extends CcmDataType
    implements ICcmPrimitive
{
    /** The category of the primitve. */
    private int m_category;
    /** The type kind of the primitive, returned as its sub category. */
    private int m_typeKind;
    /** The size of the primitive. */
    private int m_size;
    /** The scale of the primitive.  */
    private int m_scale;
    /** The precision of the primitive. */
    private int m_precision;
    /** The length of the primitive. */
    private int m_length;
    /** Minimum inclusive value. */
    private String m_minInclusive;
    /** Minimum exclusive value. */
    private String m_minExclusive;
    /** Maximum inclusive value. */
    private String m_maxInclusive;
    /** Maximum exclusive value. */
    private String m_maxExclusive;
    /** Pattern of the valid values. */
    private String m_pattern;
    /** The standard primitive of the primitive. */
    private int m_standardPrimitive;
    
    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive#getCategory()
     */
    public int getCategory()
    {
        // Every int property below defaults to 0, so an unset size, scale, precision or length
        // cannot be told apart from an explicit 0.
        return m_category;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive#getSubCategory()
     */
    public int getSubCategory()
    {
        // Sub category and type kind are the same value. It is written through setTypeKind and
        // read here.
        return m_typeKind;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive#getLength()
     */
    public int getLength()
    {
        return m_length;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive#getMaxExclusive()
     */
    public String getMaxExclusive()
    {
        // The range bounds are kept as unparsed strings and never compared. Nothing here checks
        // that min is below max or that inclusive and exclusive bounds are not both set.
        return m_maxExclusive;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive#getMaxInclusive()
     */
    public String getMaxInclusive()
    {
        return m_maxInclusive;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive#getMinExclusive()
     */
    public String getMinExclusive()
    {
        return m_minExclusive;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive#getMinInclusive()
     */
    public String getMinInclusive()
    {
        return m_minInclusive;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive#getPattern()
     */
    public String getPattern()
    {
        // The pattern is stored as given and not compiled or validated here.
        return m_pattern;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive#getPrecision()
     */
    public int getPrecision()
    {
        return m_precision;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive#getScale()
     */
    public int getScale()
    {
        return m_scale;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmPrimitive#getSize()
     */
    public int getSize()
    {
        return m_size;
    }

    /**
     * Set the primitive category.
     * 
     * @param category The category to set.
     */
    public void setCategory(int category)
    {
        m_category = category;
    }

    /**
     * Set the primitive length.
     * 
     * @param length The length to set.
     */
    public void setLength(int length)
    {
        m_length = length;
    }

    /**
     * Set the primitive maximum exclusive value.
     * 
     * @param maxExclusive The maximum exclusive value to set.
     */
    public void setMaxExclusive(String maxExclusive)
    {
        m_maxExclusive = maxExclusive;
    }

    /**
     * Set the primitive maximum inclusive value.
     * 
     * @param maxInclusive The maximum inclusive value to set.
     */
    public void setMaxInclusive(String maxInclusive)
    {
        m_maxInclusive = maxInclusive;
    }

    /**
     * Set the primitive minimum exclusive value.
     * 
     * @param minExclusive The minimum exclusive value to set.
     */
    public void setMinExclusive(String minExclusive)
    {
        m_minExclusive = minExclusive;
    }

    /**
     * Set the primitive minimum inclusive value.
     * 
     * @param minInclusive The minimum inclusive vale to set.
     */
    public void setMinInclusive(String minInclusive)
    {
        m_minInclusive = minInclusive;
    }

    /**
     * Set the primitive pattern.
     * 
     * @param pattern The pattern to set.
     */
    public void setPattern(String pattern)
    {
        m_pattern = pattern;
    }

    /**
     * Set the primitive precision.
     * 
     * @param precision The precision to set.
     */
    public void setPrecision(int precision)
    {
        m_precision = precision;
    }

    /**
     * Set the primitive scale value.
     * 
     * @param scale The scale value to set.
     */
    public void setScale(int scale)
    {
        m_scale = scale;
    }

    /**
     * Set the primitive size value.
     * 
     * @param size The size value to set.
     */
    public void setSize(int size)
    {
        m_size = size;
    }

    /**
     * Set the primitive type kind.
     * 
     * @param type The type kind to set.
     */
    public void setTypeKind(int type)
    {
        // This is the only setter for the value returned by getSubCategory.
        m_typeKind = type;
    }

    /**
     * Get the standard primitive type of the primitive.
     * 
     * @return The standard primitve type of the primitive.
     */
    public int getStandardPrimitive()
    {
        // Defaults to 0 when never set. This is independent of category and type kind, and nothing
        // here keeps them consistent.
        return m_standardPrimitive;
    }

    /**
     * Set the standard primitive type of the primitive.
     * 
     * @param standardPrimitive The standard primitive type to set.
     */
    public void setStandardPrimitive(int standardPrimitive)
    {
        m_standardPrimitive = standardPrimitive;
    }
} // class CcmPrimitive
