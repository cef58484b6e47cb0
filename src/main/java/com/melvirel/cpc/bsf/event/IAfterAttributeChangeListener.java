package com.melvirel.cpc.bsf.event;

/**   
 * Listener interface to be implemented by either BSF Application(s) or BSF Bus Objects(s).
 */
 
public interface IAfterAttributeChangeListener
	extends BsfEventListener
{
	/**
	 * The event gives the changed attribute and its old and new values.
	 */
	public void onAfterAttributeChange(AfterAttributeChangeEvent event);
}
