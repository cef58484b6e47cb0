package com.melvirel.cpc.bsf.event;

/** Event context when the EIS application implements {@link IAvailabilityListener IAvailabilityListener}
  */
public interface AvailabilityEvent
	extends BusObjectEvent
{
	///////////////////////////////////////////////////////////////////////////////////////
	//	Publics
	///////////////////////////////////////////////////////////////////////////////////////
	
	public void setAvailable(boolean available);
}
