package com.melvirel.cpc.bsf.listeners.constraint;

import com.melvirel.cpc.bsf.event.AttributeConstraintEvent;

/**
 * Validation of a numeric value (real or integer). See validator classes for specific classes for
 * details.
 * 
 * @see RealNumberValidator
 * @see IntegerNumberValidator
 */
public class NumberValidator extends AttributeValidator {

	/*
	 * javadoc is inherited
	 */
	public int getInputDataType() {
		// Marks this validator, and subclasses that do not override it, as taking integer input.
		return INPUT_DATA_TYPE_NUMERIC;
	}

	/**
	 * Constructor
	 * 
	 * @param attribute - Business Object attribute to validate
	 */
	public NumberValidator(String attribute) {
		super(attribute);
	}

	/**
	 * Validation of a numeric value. The default implementation simply checks whether the type of
	 * the attribute value is a subclass of <code>Number</code>.
	 * 
	 * This callback should not change any values, as we are in a validation phase.
	 * 
	 * @param context - description of the attribute value, provided by the BSF subsystem. The
	 *        default implementation reports an error on it, if the validation fails.
	 */
	public void onAttributeConstraint(AttributeConstraintEvent context) {
		// A null value counts as no value and passes. Only a value that is not a Number is
		// reported.
		Object oValue = context.getValue();
		if (oValue == null) {
			return;
		}

		if (!(oValue instanceof Number)) {
			reportError(context, "The value for " + getDescription() + " is invalid (" + oValue + ")");
		}
	}
}
