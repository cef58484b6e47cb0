package com.melvirel.cpc.bsf.event;

/**
 * Event context when the EIS application implements {@link IAttributeDisplayListener IAttributeDisplayListener}
 */
public interface AttributeAccessEvent
	extends AccessEvent
{
	///////////////////////////////////////////////////////////////////////////////////////
	//	Publics
	///////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the name of the attribute.
	 * @return The name of the attribute.
	 */
	public String getAttribute();
}
