package com.melvirel.cpc.bsf.event;

import com.melvirel.cpc.bsf.busobject.BusObject;

/**
 * Event context when the EIS application implements {@link IAfterUpdateListener IAfterUpdateListener}
 */
public interface BusObjectUpdateEvent
	extends BusObjectEvent
{
	///////////////////////////////////////////////////////////////////////////////////////
	//	Publics
	///////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the copy of the original objecta. Can be compared with the current object,
	 * which might have changes.
	 * @return The copy of the orignal object.
	 */
	public BusObject getOriginalObject();
}
