package com.melvirel.cpc.bsf.classinfo;

import com.melvirel.cpc.bsf.busobject.BusObject;

/**
 * This interface defines the signature of the setter-methods.
 */
public interface ISetMethod
{
	/**
	 * This method is called when an attribute value is set.
	 * @param busObject BusObject on which the attribute is set.
	 * @param value The string value to set.
	 * @return True if that method succeeded, otherwise false.
	 */
	public boolean invoke(BusObject busObject, String value);
}
