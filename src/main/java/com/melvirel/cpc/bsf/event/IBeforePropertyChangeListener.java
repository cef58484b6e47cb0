package com.melvirel.cpc.bsf.event;

import java.util.EventListener;

/**
 * Interface that needs to be implemented by listeners on the
 * <code>BeforePropertyChange</code> event. These events fire
 * before an individual property of a BusObject is changed.
 */
public interface IBeforePropertyChangeListener extends EventListener {
	
	/**
	 * Called before one property of a BusObject changes, with the change carried in the event.
	 */
	void onBeforePropertyChange(BusObjectPropertyChangeEvent event);
	
}
