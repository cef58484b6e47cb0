package com.melvirel.cpc.bsf.event;

import com.melvirel.cpc.bsf.busobject.BusObject;

/**
 * Base class of all BSF event contexts.
 */
public interface BusObjectEvent
	extends BsfEvent
{
	///////////////////////////////////////////////////////////////////////////////////////
	//  Publics  
	///////////////////////////////////////////////////////////////////////////////////////


	/**
	 * Returns the bus object for which this event is fired.
	 * @return The bus object. Cannot be null, can be a template or template exception. 
	 */
	public BusObject getObject();
}
