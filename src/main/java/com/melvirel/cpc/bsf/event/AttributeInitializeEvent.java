package com.melvirel.cpc.bsf.event;

/**
 * Event context when the EIS application implements {@link IAttributeInitializeListener IAttributeInitializeListener}
 */
public interface AttributeInitializeEvent
	extends InitializeEvent
{
	///////////////////////////////////////////////////////////////////////////////////////
	//	Publics
	///////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Set the default/initial value of the attribute.
	 * Note, by setting multiple initial value is choice/multi-choice attribute, should use 
	 * semicolon (;) to separate them. For example, 
	 * <choice name="Priority">
	 * 	<case> 
		<attribute type="string" name="Value">ITEM0</attribute> 
		</case> 
		<case> 
		<attribute type="string" name="Value">ITEM2</attribute> 
		</case> 
		</choice> 
 	* to set the initial value to ITEM0 and ITEM2, you should set it this way:
 	* setInitialValue("ROOT.Priority.ITEM0;ROOT.Priority.ITEM2");
	 * @param value  The default value of the attribute 
	 */
	
	public void setInitialValue(String value);
	/**
	 * Returns the attribute to initialize.
	 * @return The name of the attribute.
	 */
	public String getAttribute();
	
	/**
	 * Get the initial value of the attribute.
	 * @return The initial value of the attribute.
	 */
	public String getInitialValue();
}
