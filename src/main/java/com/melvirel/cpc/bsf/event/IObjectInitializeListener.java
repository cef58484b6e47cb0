package com.melvirel.cpc.bsf.event;

/**
 * Interface to be implemented by listeners on the
 * <code>Initialize</code> event of a BusObject.
 * 
 */
public interface IObjectInitializeListener
    extends IInitializeListener {
	
	/**
	 * Object initialize.
	 * 
	 * @param event The event object.
	 */
	void onObjectInitialize(ObjectInitializeEvent event);
}
