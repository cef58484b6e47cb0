/*
 * Exposes the same-named constraint class here, passing the attribute unchanged to its
 * constructor.
 */
package com.melvirel.cpc.bsf.validation;

public class IntegerNumberValidator extends com.melvirel.cpc.bsf.listeners.constraint.IntegerNumberValidator
{
	public IntegerNumberValidator(String attribute)
	{
		super(attribute);
	}
}
