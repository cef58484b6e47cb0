package com.melvirel.cpc.bsf.event;

import com.melvirel.cpc.bsf.busobject.exception.WSAppsSOAPFault;

/**
 * This interface is used for the event that is fired
 * when an exception occurs during the process of updating
 * the transaction objects. In a <code>TransactionError</code>
 * event, the listener can set a fault with
 * <code>setSOAPFault</code>.
 * 
 * @see com.melvirel.cpc.bsf.event.ITransactionErrorListener
 */
public interface TransactionErrorEvent extends BsfEvent {

	/**
	 * Set the <code>WSAppsSOAPFault</code> that will be sent as response to
	 * the commit request.
	 *
	 * @param f The <code>WSAppsSOAPFault</code> that will be sent as response to
	 *  the commit request.
	 */
	public void setSOAPFault(WSAppsSOAPFault f);

	/**
	 * Get the exception that was thrown when the error occured.
	 *
	 * @return The exception that occured.
	 */
	public Throwable getException();

}
