package com.melvirel.cpc.bsf.event;

import java.util.EventListener;

/**
 * Listener interface to be implemented by either BSF Application(s) or BSF Bus Objects(s).
 */
public interface IApplyDefaultsListener
	extends EventListener
{
	/**
	 * This event method is called to populate default values. Since calling a 
	 * BusObject#getValue(Node, String methodIDs) before all mandatory fields are filled
	 * (for a newly created BusObject),  might case a crash the default values are not
	 * set automatically but must be set via this method.
	 *<p>
	 * Applies typically to:
	 * <ul>
	 *   <li>create: to apply default values to new attributes.</li>
	 *   <li>edit: to initialize transient attributes. Note: this method is als called from the 
	 *             edit template creation process.</li>
	 * </ul>
	 *
	 * @param event The application event for which the default values must be applied. Introspect the 
	 *           event to determine if event applies to the create or edit process.
	 */
	public void onApplyDefaults(BusObjectEvent event);
}
