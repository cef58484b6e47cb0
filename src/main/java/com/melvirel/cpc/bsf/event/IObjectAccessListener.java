package com.melvirel.cpc.bsf.event;

/**
 * Interface to be implemented by listeners on the
 * <code>Access</code> event of a BusObject.
 * 
 */
public interface IObjectAccessListener extends IAccessListener {

	/**
	 * Called on an Access event for any instance of the class it is registered on.
	 */
	void onObjectAccess(ObjectAccessEvent event);
  
}
