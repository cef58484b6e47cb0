/*
 * Exposes the same-named constraint class here, passing the attribute unchanged to its
 * constructor.
 */
package com.melvirel.cpc.bsf.validation;

public class StringValidator extends com.melvirel.cpc.bsf.listeners.constraint.StringValidator
{

	public StringValidator(String attribute)
	{
		super(attribute);
	}

}
