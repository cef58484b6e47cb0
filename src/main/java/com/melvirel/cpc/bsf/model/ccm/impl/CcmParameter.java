package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.ICcmParameter;

/**
 * Implementation of ICcmParameter.
 */
public class CcmParameter extends CcmModelElement
    implements ICcmParameter
{
    /** Kind of the parameter within the operation. */
    private int m_kind;
    /** Attribute that is linked to the parameter..*/
    private ICcmAttribute m_linkedAttribute;
    /** Multiplicity of the parameter. */
    private ICcmMultiplicityRange m_multiplicity;
    /** Default value of the parameter. */
    private String m_defaultValue;
    /** Parameter type that belongs to the parameter. */
    private ICcmClassifier m_type;

    /**
     * @see ICcmParameter#getType()
     */
    public ICcmClassifier getType()
    {
        // Type, linked attribute, multiplicity and default value are all null until set. Callers
        // must handle a parameter with no type or multiplicity.
        return m_type;
    }

    /**
     * @see ICcmParameter#getLinkedAttribute()
     */
    public ICcmAttribute getLinkedAttribute()
    {
        return m_linkedAttribute;
    }

    /**
     * Set the linked attribute of the parameter.
     * 
     * @param relatedAttribute The linked parameter to set.
     */
    public void setLinkedAttribute(ICcmAttribute relatedAttribute)
    {
        m_linkedAttribute = relatedAttribute;
    }

    /**
     * @see ICcmParameter#getDefaultValue()
     */
    public String getDefaultValue()
    {
        // The default value is kept as an unparsed string and not checked against the parameter
        // type.
        return m_defaultValue;
    }

    /**
     * @see ICcmParameter#getKind()
     */
    public int getKind()
    {
        // Kind defaults to 0 when never set.
        return m_kind;
    }

    /**
     * @see ICcmParameter#getMultiplicity()
     */
    public ICcmMultiplicityRange getMultiplicity()
    {
        return m_multiplicity;
    }

    /**
     * Set the default value of the parameter.
     * 
     * @param defaultValue The default value to set.
     */
    public void setDefaultValue(String defaultValue)
    {
        m_defaultValue = defaultValue;
    }

    /**
     * Set the kind of the parameter.
     * 
     * @param kind The kind of the parameter to set.
     */
    public void setKind(int kind)
    {
        m_kind = kind;
    }

    /**
     * Set the multiplicty of the parameter.
     * 
     * @param multiplicity The multiplicity to set.
     */
    public void setMultiplicity(ICcmMultiplicityRange multiplicity)
    {
        // The reference is stored, not copied, so the shared CcmMultiplicityRange constants can be
        // passed here directly.
        m_multiplicity = multiplicity;
    }

    /**
     * Set the parameter type.
     * 
     * @param type The type to set.
     */
    public void setType(ICcmClassifier type)
    {
        m_type = type;
    }
} // class CcmParameter
