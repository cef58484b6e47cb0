package com.melvirel.cpc.bsf.event;

/**
 * Base class of all event contexts. All event context interfaces must
 * be derived from <code>BsfEvent</code>.
 */
public interface BsfEvent
{
	///////////////////////////////////////////////////////////////////////////////////////
	//  Publics  
	///////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Helper method that checks the trigger against the private source.
	 */
	boolean triggeredBy(EventTrigger trigger);
	
	
}
