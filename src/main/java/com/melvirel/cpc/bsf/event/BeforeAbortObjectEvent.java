package com.melvirel.cpc.bsf.event;

/**
 * Event context when the application implements {@link IBeforeAbortObjectListener IBeforeAbortObjectListener}
 */
public interface BeforeAbortObjectEvent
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
