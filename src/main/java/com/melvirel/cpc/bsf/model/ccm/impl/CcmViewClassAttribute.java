package com.melvirel.cpc.bsf.model.ccm.impl;

import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAttribute;

/**
 * 
 * Implements Ccm description for viewclass attributes.
 * 
 * 
 */
public class CcmViewClassAttribute extends CcmAttribute implements ICcmViewClassAttribute
{
    /**
     * Attribute this one is derived from. (by copying)
     */
    private ICcmAttribute m_derivedFromAttribute;
    /**
     * The table this class is mapped.
     */
    private String m_tableName;
    /**
     * The field this class maps.
     */
    private String m_fieldName;
    
    
    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAttribute#getDerivedFromAttribute()
     */
    public ICcmAttribute getDerivedFromAttribute()
    {
        // Null until setDerivedFromAttribute is called. A null value means the attribute was not
        // copied from another one.
        return m_derivedFromAttribute;
    }
    
    public void setDerivedFromAttribute(ICcmAttribute mappedAttribute )
    {
        m_derivedFromAttribute = mappedAttribute;
    }

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAttribute#getTableName()
     */
    public String getTableName()
    {
        // Null until set. The setters store any value as given, with no check.
        return m_tableName;
    }
        
    public void setTableName(String tableName)
    {
        m_tableName=tableName;
    }
    

    /**
     * @see com.melvirel.cpc.bsf.model.ccm.ICcmViewClassAttribute#getFieldName()
     */
    public String getFieldName()
    {
        // Null until setFieldName is called.
        return m_fieldName;
    }

    public void setFieldName( String fieldName )
    {
        m_fieldName = fieldName;
    }
}
