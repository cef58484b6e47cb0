package com.melvirel.cpc.bsf.listeners.constraint;

import com.melvirel.cpc.bsf.event.AttributeConstraintEvent;
import com.melvirel.cpc.bsf.event.IAttributeConstraintListener;

/**
 * Base class for validator classes that operate on attribute values ( AttributeConstraintEvent )
 * 
 */
abstract public class AttributeValidator extends ValidatorBase implements IAttributeConstraintListener {
	/**
	 * Constructor
	 * 
	 * @param attribute - XML Schema element name for the Business Object attribute to validate
	 */
	public AttributeValidator(String attribute) {
		// The attribute name becomes the description that every error message of this validator
		// quotes.
		super(attribute);
	}

	/**
	 * Default implementation of the <code>onAttributeConstraint</code> event.
	 * 
	 * @param context - event instance that was provided by the BSF subsystem
	 */
	public void onAttributeConstraint(AttributeConstraintEvent context) {
		/*
		 * Sub classes override the onAttributeConstraint() callback. By default there currently is no
		 * implementation.
		 */
	}

	/**
	 * Creates an error message for min/max value constraint violations
	 * 
	 * @param bound - bound violated
	 * @param actual - actual (invalid) value
	 * @param isMaxValue - <code>true</code> if the max value was violated
	 *        <code>false</code>if the min value was violated
	 * @param isInclusive - <code>true</code> if the bound value itself is still allowed
	 *        <code>false</code> if the bound value itself is an invalid value
	 * @return the error message text.
	 */
	protected String makeMinMaxMessage(String bound, String actual, boolean isMaxValue, boolean isInclusive) {
		// Example: description "qty", bound "10", actual "12", isMaxValue true, isInclusive true
		// gives "The value for 'qty' must be less than or equal to '10' (value is '12')". With
		// isInclusive false, "or equal to " is dropped.
		return "The value for '" + getDescription() + "' must be " + (isMaxValue ? "less" : "greater") + " than "
				+ (isInclusive ? "or equal to " : "") + "'" + bound + "' (value is '" + actual + "')";
	}
}
