/*
 * Event passed to attribute initialize listeners. Besides the object, attribute name and triggers
 * kept by the base class, it carries an initial value that a listener may set. InitializeHandler
 * reads that value back after each listener call.
 */
package com.melvirel.cpc.bsf.event.initialize;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.AttributeInitializeEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.general.AttributeListenerEventImpl;

/**
 * Implementation of {@link AttributeInitializeEvent}. This class is used
 * automatically during initialization callbacks.
 */

public class AttributeInitializeEventImpl
    extends AttributeListenerEventImpl
    implements AttributeInitializeEvent
{
    /**
     * Stays null until a listener sets it, and null means there is no value to assign.
     */
    private String m_initialValue;

    public AttributeInitializeEventImpl(BusObject object, String attributeName, EventTrigger[] trigger)
    {
        super(object, attributeName, trigger);
    }

    public void setInitialValue(String initialValue)
    {
        m_initialValue = initialValue;
    }

    public String getInitialValue()
    {
        return m_initialValue;
    }
}
