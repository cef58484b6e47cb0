package com.melvirel.cpc.bsf.busobject.exception;

/**
 * This exception should be thrown when an unknown value is retrieved on a BusProperty.
 */
public class BsfUndefinedValueException extends BsfRuntimeException 
{
	/**
	 * Delegates with a null nested exception, so toString adds no nested section.
	 */
	public BsfUndefinedValueException(String message)
	{
		this(message,null);
	}
	public BsfUndefinedValueException(String message,Throwable th)
	{
		super(message, th);
	}
}
