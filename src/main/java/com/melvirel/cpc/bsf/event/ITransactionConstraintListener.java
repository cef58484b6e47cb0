package com.melvirel.cpc.bsf.event;

/**
 * Interface implemented by listeners that are interested in the
 * <code>ValidateConstraints</code> event fired by the <code>BusObjectManager</code>.
 * <p>
 * To register a TransactionConstraintListener use either 
 * <code>Listeners.registerConstraintListener(BusObjectManager, ...)</code> to have it 
 * only fire for a specific <code>BusObjectManager</code>, or
 * <code>Listeners.registerConstraintListener(Config, ...)</code> to register it
 * on a configuration.
 * 
 * @see Listeners
 */
public interface ITransactionConstraintListener
    extends IConstraintListener {
	
	/**
	 * Method to be implemented by the user.
	 * 
	 * @param event The event object.
	 */
	void onTransactionConstraint(TransactionConstraintEvent event);
	
}
