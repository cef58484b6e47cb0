package com.melvirel.cpc.bsf.event;

import java.util.EventListener;

/** 
 * Interface implemented by listeners interested in property check events.
 */
public interface IPropertyCheckListener extends EventListener {
    /**
     * Called when a property of a BusObject is checked, with details in the event.
     */
    void onPropertyCheck(BusObjectPropertyCheckEvent event);
}
