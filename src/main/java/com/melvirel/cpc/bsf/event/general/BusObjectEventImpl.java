/*
 * Concrete BusObjectEvent that adds nothing to BsfEventObject; it passes the object and triggers
 * straight through.
 */
package com.melvirel.cpc.bsf.event.general;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.BusObjectEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;

public class BusObjectEventImpl extends BsfEventObject implements BusObjectEvent 
{
    public BusObjectEventImpl( BusObject object, EventTrigger[] triggers)
    {
        super(object, triggers);
    }
}
