package com.melvirel.cpc.bsf.event;

/**
 * Event context when the application implements {@link IBeforeAttributeChangeListener IBeforeAttributeChangeListener}
 */
public interface BeforeAttributeChangeEvent
	extends BeforeChangeEvent
{
	///////////////////////////////////////////////////////////////////////////////////////
	//	Publics
	///////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Return the attribute that is changing.
	 * @return The attribute that is changing.
	 */
	public String getAttribute();
}
