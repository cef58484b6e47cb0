package com.melvirel.cpc.bsf.event;

import com.eibus.localization.ILocalizableString;

/**
 * Event context when the application implements {@link IAccessListener IAccessListener}<p>  
  * Provides methods to adjust the access of bus object as well as it's attributes.
 */
 
public interface AccessEvent
	extends BusObjectEvent
{
	///////////////////////////////////////////////////////////////////////////////////////
	//	Publics
	///////////////////////////////////////////////////////////////////////////////////////
  
	public void setAllowed(boolean allowed);
	/**
	 * The description is kept with the decision and can be read back through getMessage.
	 */
	public void setAllowed(boolean allowed, String description);
	public void setAllowed(boolean allowed, ILocalizableString description, Object[] args);
	public boolean getAllowed();	
	
	/**
	 * Sets access for the object as a whole. setAccess(String, AccessMode) sets it for one
	 * attribute.
	 */
	public void setAccess(AccessMode access);
	public void setAccess(AccessMode access, String description);
	public void setAccess(AccessMode access, ILocalizableString description, Object[] args);
	public void setAccess(String attribute, AccessMode access);
 
	public AccessMode getAccessMode();
	/**
	 * The access mode of one attribute, as opposed to the object's own mode.
	 */
	public AccessMode getAccessMode(String attribute);
 
	public String getMessage();
}
