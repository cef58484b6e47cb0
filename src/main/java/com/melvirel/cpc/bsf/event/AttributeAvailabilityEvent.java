package com.melvirel.cpc.bsf.event;

/**
 * Event context when the EIS application implements {@link IAttributeAvailabilityListener IAttributeAvailabilityListener}
 */
public interface AttributeAvailabilityEvent
	extends AvailabilityEvent
{
	/**
	 * The name of the attribute whose availability is being decided.
	 */
	public String getAttribute();
}
