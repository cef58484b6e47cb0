/*
 * Before-commit event that lazily fetches the object's original state from the bus object and
 * keeps it for later calls on the same event.
 */
package com.melvirel.cpc.bsf.event.object;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.BeforeCommitObjectEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.general.BusObjectEventImpl;

/**
 * Implementation of {@link BeforeCommitObjectEvent}.
 */

public class BeforeCommitObjectEventImpl
    extends BusObjectEventImpl
    implements BeforeCommitObjectEvent
{
    private BusObject m_originalObject;

    public BeforeCommitObjectEventImpl(BusObject object, EventTrigger[] trigger)
    {
        super(object, trigger);
    }

    // Return the original object, cached after the first call.
    public BusObject getOriginalObject()
    {
        // A null result is not cached, so the lookup repeats on each call until it returns an
        // object.
        if (m_originalObject == null) {
            m_originalObject = getObject().getOriginalObject();
        }
        return m_originalObject;
    }
}
