package com.melvirel.cpc.bsf.event.initialize;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.ObjectInitializeEvent;
import com.melvirel.cpc.bsf.event.general.BusObjectEventImpl;

/**
 * Implementation of {@link ObjectInitializeEvent}. This class is used
 * automatically during initialization callbacks.
 */

public class ObjectInitializeEventImpl
    extends BusObjectEventImpl
    implements ObjectInitializeEvent
{

    /**
     * Carries only the object and triggers. InitializeHandler shares one instance across all
     * object initialize listeners of an object.
     */
    public ObjectInitializeEventImpl(BusObject object, EventTrigger[] trigger)
    {
        super(object, trigger);
    }
}
