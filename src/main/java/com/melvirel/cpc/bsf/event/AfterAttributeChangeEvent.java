package com.melvirel.cpc.bsf.event;

/**
 * Event context when the EIS application implements {@link IAfterAttributeChangeListener IAfterAttributeChangeListener}
 */
public interface AfterAttributeChangeEvent
	extends AfterChangeEvent
{
	///////////////////////////////////////////////////////////////////////////////////////
	//	Publics
	///////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Return the attribute that is changed.
	 * @return The attribute that is changed.
	 */
	public String getAttribute();
}
