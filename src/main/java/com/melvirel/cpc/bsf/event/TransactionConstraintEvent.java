package com.melvirel.cpc.bsf.event;

import com.melvirel.cpc.bsf.busobject.BusObjectCollection;
import com.melvirel.cpc.bsf.busobject.BusObjectManager;

/**
 * The TransactionConstraint event object.
 * 
 * @see ITransactionConstraintListener
 */
public interface TransactionConstraintEvent
    extends ConstraintEvent {
    
    /**
     * Get the updated BusObjects.
     * 
     * @return A collection of the updated objects
     */
    public BusObjectCollection getUpdatedObjects();
        
	/**
	 * Returns the BusObjectManager that fired the ValidateConstraints event being handled.
	 */
	public BusObjectManager getObjectManager();
}
