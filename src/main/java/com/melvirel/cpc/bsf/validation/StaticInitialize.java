/*
 * Exposes the same-named initialize class here, passing the initial value unchanged to its
 * constructor.
 */
package com.melvirel.cpc.bsf.validation;

public class StaticInitialize extends com.melvirel.cpc.bsf.listeners.initialize.StaticInitialize
{

	public StaticInitialize(String initialValue)
	{
		super(initialValue);
	}
}
