/*
 * Carries the old and new value of an attribute change to before-change and after-change listeners
 * through one event object. When built with asString true, String values are converted lazily on
 * first read through DataConverter, using the event's object and attribute. The converted result
 * replaces the stored value, so each value is converted at most once.
 */
package com.melvirel.cpc.bsf.event.change;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.AfterAttributeChangeEvent;
import com.melvirel.cpc.bsf.event.BeforeAttributeChangeEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.general.AttributeListenerEventImpl;
import com.melvirel.cpc.bsf.util.DataConverter;

public class AttributeChangeEventImpl extends AttributeListenerEventImpl implements
        BeforeAttributeChangeEvent, AfterAttributeChangeEvent
{
    /**
     * the old value of the attribute (prior to changing it)
     */
    private Object  m_oldValue;
    /**
     * the new value of the attribute (after sucessfully changing it)
     */
    private Object  m_newValue;
    /**
     * indicates whether old or new string values have been converted yet
     */
    private boolean m_oldConverted = false;
    private boolean m_newConverted = false;

    public AttributeChangeEventImpl(BusObject object, String attribute, EventTrigger[] trigger,
            Object oldValue, Object newValue, boolean asString)
    {
        super(object, attribute, trigger);
        m_oldValue = oldValue;
        m_newValue = newValue;
        // With asString false both values count as already converted, so the getters return them
        // unchanged.
        m_oldConverted = !asString;
        m_newConverted = !asString;
    }

    public Object getOldValue()
    {
        if (!m_oldConverted)
        {
            // Only a String is converted. A null or non-String value is returned as is, yet still
            // marked converted so later calls skip the check.
            if (m_oldValue instanceof String)
            {
                m_oldValue = DataConverter.convertAttribute(getObject(), getAttribute(), (String) m_oldValue);
            }
            m_oldConverted = true;
        }
        return m_oldValue;
    }

    public Object getNewValue()
    {
        if (!m_newConverted)
        {
            if (m_newValue instanceof String)
            {
                m_newValue = DataConverter.convertAttribute(getObject(), getAttribute(), (String) m_newValue);
            }
            m_newConverted = true;
        }
        return m_newValue;
    }
}
