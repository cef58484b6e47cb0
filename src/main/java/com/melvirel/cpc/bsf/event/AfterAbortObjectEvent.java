package com.melvirel.cpc.bsf.event;

/**
 * Event context when the EIS application implements {@link IAfterAbortObjectListener IAfterAbortObjectListener}
 */
public interface AfterAbortObjectEvent
	extends BusObjectEvent
{
	///////////////////////////////////////////////////////////////////////////////////////
	//	Publics
	///////////////////////////////////////////////////////////////////////////////////////
	
	/** 
	 * Return the exception that caused the abort.
	 * May not be set if engine exceptions already cleaned up any consistencies. 
	 * @return The throwable that triggered the abort.
	 */
	public Throwable getException();
}
