package com.melvirel.cpc.bsf.event;

/**
 * Interface that needs to be implemented by listeners on the
 * <code>BeforeUpdate</code> event. A BeforeUpdate event is
 * fired before a busobject is updated.
 * 
 */
public interface IBeforeUpdateListener extends BsfEventListener {

    /**
     * Method to be implemented by the user.
     * 
     * @param event The event object.
     */
    void onBeforeUpdate(BusObjectUpdateEvent event);
	
}
