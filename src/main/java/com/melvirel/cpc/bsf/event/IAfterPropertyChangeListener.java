package com.melvirel.cpc.bsf.event;

import java.util.EventListener;

/**
 * Listener interface to be implemented by either EIS Application(s) or BSF Bus Objects(s).
 * If this listener is implemented by an application, the event listener will be called for all BSF 
 * Bus objects implementing the method signature.
 *
 * @see com.melvirel.cpc.bsf.event.BusObjectPropertyChangeEvent BusObjectPropertyChangeEvent
 */
public interface IAfterPropertyChangeListener
	extends EventListener
{
	/**
	 * This event method is called when the attribute of a BsfObject has been updated. This includes
	 * all fields the are set to updateable.
	 *
	 * @param event Bus object property change event which provides the old and new value of the attribute. 
	 */
	public void onAfterPropertyChange(BusObjectPropertyChangeEvent event);
}
