/*
 * Carries one attribute's availability answer from an availability listener back to AccessHandler,
 * which reuses a single instance across listeners and reads isAvailable after each call.
 */
package com.melvirel.cpc.bsf.event.access;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.AttributeAvailabilityEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.general.AttributeListenerEventImpl;

/**
 * Event passed to attribute availability listeners.
 */
public class AttributeAvailabilityEventImpl extends AttributeListenerEventImpl implements AttributeAvailabilityEvent
{
    /**
     * Starts true, and AccessHandler resets it to true before each listener, so a listener that
     * stays silent means available.
     */
    private boolean m_available = true;

    /**
     *  Creates a new AttributeAvailabilityEventImpl object.
     */
    public AttributeAvailabilityEventImpl(BusObject object, String attribute,
                                          EventTrigger[] triggers)
    {
        super(object, attribute, triggers);
    }

    public boolean isAvailable()
    {
        return m_available;
    }

    public void setAvailable(boolean available)
    {
        m_available = available;
    }
}
