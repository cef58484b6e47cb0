package com.melvirel.cpc.bsf.event;

import com.eibus.localization.ILocalizableString;

import java.util.Enumeration;

/**
 * This allows to setthe allowed values of an attribute, in case of 
 * a choice or multi-choice attribute.
 * 
 */
public interface AttributeValuesEvent
	extends ValuesEvent
{
	/**
	 * This represents a value of an attribute
	 */
	public interface Value
	{
		/**
		 * Get the label of this value
		 * @return the label of this value
		 */
		public String getLabel();

		/**
		 * Get the value of this value
		 * @return the value of this value
		 */
		public String getValue();
	}

	/**
	 * Add allowed value
	 * @param label Label
	 * @param val Value
	 */
	public Value addValue(String label, String val);
	
	/** Add value
	 * @param label the first argument of this value
	 * @param description the localizable description of this value
	 * @param args the optional arguments for the ILocalizableString
	 */
	public Value addValue(String label, ILocalizableString description, Object[] args);
	
	/** Remove value from the list of allowed values
	 * @param value the value to remove
	 */
	public void removeValue(Value value);

	/**
	 * Get value
	 * @param val Text value
	 * @return value
	 */
	public Value getValue(String val);

	/**
	 * Get all values
	 * @return Enumeration of {@link Value}
	 */
	public Enumeration getValues();
	
    /**
     * Generates XML for adding to initializationData
     *
     * @return the XML node that represents the configured allowed values 
     */
    public int toChoiceXml();
    
    /** Returns true only if the current value has to be taken into account. If false,
     * the allowed values are added to the initializationData XML
	 * @return true only if the current value has to be taken into account 
	 */
	public boolean forCurrentValueOnly();
}
