package com.melvirel.cpc.bsf.event;

/**
 * Interface that needs to be implemented by listeners on the
 * <code>BeforeDelete</code> event. A BeforeDelete event is
 * fired before a busobject is deleted.
 * 
 */
public interface IBeforeDeleteListener extends BsfEventListener {

    /**
     * Method to be implemented by the user.
     * 
     * @param event The event object.
     */
    void onBeforeDelete(BusObjectEvent event);
	
}
