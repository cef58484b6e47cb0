package com.melvirel.cpc.bsf.event;

/**
 * Event context when the EIS application implements {@link IAttributeConstraintListener IAttributeConstraintListener}
 */
public interface AttributeConstraintEvent
	extends ConstraintEvent
{
	///////////////////////////////////////////////////////////////////////////////////////
	//	Publics
	///////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Returns the value of the attribute. Can contain the default, or currently alterd value.
	 * @return The attribute value of the object. 
	 */
	public Object getValue();
	/**
	 * Returns the name of the attribute.
	 * @return The name of the attribute.
	 */
	public String getAttribute();
}
