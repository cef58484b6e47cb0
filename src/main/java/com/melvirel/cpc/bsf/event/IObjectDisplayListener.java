package com.melvirel.cpc.bsf.event;

/**
 * Interface to be implemented by listeners on the
 * <code>Display</code> event of a BusObject.
 * 
 */
public interface IObjectDisplayListener
    extends IAccessListener {
	
    /**
     * Called on a Display event; it receives the same ObjectAccessEvent type as Access listeners.
     */
    void onObjectDisplay(ObjectAccessEvent event);
}
