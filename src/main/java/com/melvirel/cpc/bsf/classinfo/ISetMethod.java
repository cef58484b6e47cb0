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
	 * @param methodName Name of the attribute.
	 * @return True if that method succeeded, otherwise false.
	 */
	public boolean invoke(BusObject busObject, String methodName);
}
