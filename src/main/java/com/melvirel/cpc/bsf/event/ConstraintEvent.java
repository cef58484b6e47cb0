/*
 * Event context given to constraint listeners. A listener records validation errors against a bus
 * object, or against one of its attributes, and can then ask whether any errors were recorded.
 */
package com.melvirel.cpc.bsf.event;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.eibus.localization.IStringResource;

/** Event context when the EIS application implements {@link IConstraintListener IConstraintListener}
  */
public interface ConstraintEvent
	extends BusObjectEvent
{
	///////////////////////////////////////////////////////////////////////////////////////
	//	Publics
	///////////////////////////////////////////////////////////////////////////////////////
	public void addError(BusObject object, String attribute, String description);
	public void addError(BusObject object, String attribute);
	public void addError(BusObject object, String attribute, IStringResource description, Object[] args);
	/**
	 * This overload names no attribute, so the error applies to the object as a whole.
	 */
	public void addError(BusObject object, IStringResource description, Object[] args);
	public boolean hasErrors();
}
