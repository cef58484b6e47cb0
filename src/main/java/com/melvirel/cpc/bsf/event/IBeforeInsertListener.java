package com.melvirel.cpc.bsf.event;

/**
 * Interface that needs to be implemented by listeners on the
 * <code>BeforeInsert</code> event. A BeforeInsert event is
 * fired before a busobject is inserted.
 * 
 */
public interface IBeforeInsertListener extends BsfEventListener {

    /**
     * Method to be implemented by the user.
     * 
     * @param event The event object.
     */
    void onBeforeInsert(BusObjectEvent event);
	
}
