package com.melvirel.cpc.bsf.event.object;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.BusObjectUpdateEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.general.BusObjectEventImpl;

/**
 * Implementation of {@link BusObjectUpdateEvent}. This class is called during update callbacks.
 */

public class BusObjectUpdateEventImpl
    extends BusObjectEventImpl
    implements BusObjectUpdateEvent
{
    public BusObjectUpdateEventImpl(BusObject object, EventTrigger[] trigger)
    {
        super(object, trigger);
    }

    // No original object is kept for update events.
    public BusObject getOriginalObject()
    {
        // Callers must handle null here; update events never provide an original object.
        return null;
    }
}
