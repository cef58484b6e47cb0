/*
 * Exposes the same-named constraint class here, passing the attribute unchanged to its
 * constructor.
 */
package com.melvirel.cpc.bsf.validation;

public class RealNumberValidator extends com.melvirel.cpc.bsf.listeners.constraint.RealNumberValidator 
{
	public RealNumberValidator(String attribute) 
	{
		super(attribute);
	}

}
