/*
 * Exposes the same-named constraint class here, passing the attribute unchanged to its
 * constructor.
 */
package com.melvirel.cpc.bsf.validation;

public class NumberValidator extends com.melvirel.cpc.bsf.listeners.constraint.NumberValidator 
{
	public NumberValidator(String attribute)
	{
		super(attribute);
	}
}
