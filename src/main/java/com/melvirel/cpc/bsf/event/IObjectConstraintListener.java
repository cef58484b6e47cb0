package com.melvirel.cpc.bsf.event;

/**
 * Interface to be implemented by listeners on the
 * <code>Constraint</code> event of a BusObject.
 * 
 */
public interface IObjectConstraintListener
    extends IConstraintListener {
	
	/**
	 * Called on a Constraint event; registered per class through
	 * Listeners.registerConstraintListener.
	 */
	void onObjectConstraint(ObjectConstraintEvent event);
}
