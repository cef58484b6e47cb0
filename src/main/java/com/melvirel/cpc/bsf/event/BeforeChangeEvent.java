package com.melvirel.cpc.bsf.event;

/**
 * Base class for all events that are fired before and attribute or object change.
 */
public interface BeforeChangeEvent
	extends BusObjectEvent
{
	///////////////////////////////////////////////////////////////////////////////////////
	//	Publics
	///////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Get the old value of the attribute change.
	 * @return The old value.
	 */
	public Object getOldValue();
	/**
	 * Get the new value of the attribute change.
	 * @return The new value.
	 */
	public Object getNewValue();
}
