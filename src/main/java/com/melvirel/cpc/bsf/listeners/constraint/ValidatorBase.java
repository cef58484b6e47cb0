package com.melvirel.cpc.bsf.listeners.constraint;

import com.melvirel.cpc.bsf.event.AttributeConstraintEvent;
import com.melvirel.cpc.bsf.event.IConstraintListener;
import com.melvirel.cpc.bsf.listeners.general.ModelEventListener;

/**
 * Base class for classes which validate constraints.
 * 
 */

abstract public class ValidatorBase extends ModelEventListener implements IConstraintListener {
	/**
	 * Constant indicating that the input data type is undefined
	 */
	public static final int INPUT_DATA_TYPE_UNDEFINED = 0;

	/**
	 * Constant indicating that the input data is numeric (integer)
	 */
	public static final int INPUT_DATA_TYPE_NUMERIC = 1;

	/**
	 * Constant indicating that the input data is real
	 */
	public static final int INPUT_DATA_TYPE_REAL = 2;

	/**
	 * Constant indicating that the input data is textual
	 */
	public static final int INPUT_DATA_TYPE_TEXT = 3;

	/**
	 * Description of the constraint validator
	 */
	private String m_description;

	/**
	 * Constructor for validators without a description
	 */
	public ValidatorBase() {
		// With no description, messages that concatenate it show "null" in its place.
		this(null);
	}

	/**
	 * Constructor for validators operating on an element or attribute
	 * 
	 * @param description - description of the validator, used in error messages. Normally it
	 *        should be set to the name of the element or attribute which is subjected to this
	 *        constraint.
	 */
	public ValidatorBase(String description) {
		// The description is fixed at construction. No setter exists, so messages always use this
		// value.
		m_description = description;
	}

	/**
	 * Getter for the description property
	 * 
	 * @return description of the constraint validator
	 */
	public String getDescription() {
		return m_description;
	}

	/**
	 * Gets the input data type for this constraint validator ( optional method for validators of
	 * variable data type )
	 * 
	 * @return INPUT_DATA_TYPE_UNDEFINED for no input type defined, INPUT_DATA_TYPE_REAL for
	 *         floating point data, INPUT_DATA_TYPE_NUMERIC for integer data or INPUT_DATA_TYPE_TEXT
	 *         for textual data
	 */
	public int getInputDataType() {
		// Subclasses override this. UNDEFINED means the validator declares no input type.
		return INPUT_DATA_TYPE_UNDEFINED;
	}

	/**
	 * Report of validation errors. This function is to be called by derived classes; it adds the
	 * error for the object and attribute of the event.
	 * 
	 * @param context - description of the attribute subject to the constraint validation
	 * @param errorMsg - description of the error. should be specific enough to help the user
	 *        correct the erroneous input.
	 */
	protected void reportError(AttributeConstraintEvent context, String errorMsg) {
		// The error is attached to the object and attribute named by the event itself, not to
		// anything this validator holds.
		context.addError(context.getObject(), context.getAttribute(), errorMsg);
	}
}
