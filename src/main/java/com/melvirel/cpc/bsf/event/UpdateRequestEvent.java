package com.melvirel.cpc.bsf.event;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectCollection;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.security.ac.Registration;

/**
 * Interface used for <code>UpdateRequest</code> events, generated from an
 * update request. The incoming objects are available in scope
 * <code>SCOPE_SOAP_REQUEST</code>; this interface can be used to get all the
 * objects, and to filter on them based on the operation that was requested.
 * 
 */
public interface UpdateRequestEvent {
	/**
	 * Get collection with all objects that are being processed in this
	 * request, from scope <code>SCOPE_SOAP_REQUEST</code>.
	 * 
	 * @return The collection with all the objects.
	 */
	public BusObjectCollection getObjects();

	/**
	 * Get all BusObjects that were used in the SOAP update-request with the
	 * specified SOAP operation.
	 * 
	 * @param operation
	 *            The operation to filter on.
	 * @return The collection with BusObjects, or <code>null</code> if no
	 *         objects exist with the desired operation.
	 */
	public BusObjectCollection getObjectsForOperation(
			BusObject.BusObjectOperation operation);

	/**
	 * Get the user credentials on which the BOM was constructed.
	 * 
	 * @return The object containing all user credentials from this request.
	 */
	public AccessControlObject getUserCredentials();

	/**
	 * Get the ACL registration for the current request.
	 * 
	 * @return The ACL registration for the current request.
	 */
	public Registration getRegistration();

	/**
	 * Get the operation for the specified busobject.
	 * 
	 * @param bo
	 *            The busobject to lookup.
	 * @return The operation for the specified busobject or
	 *         <code>BusObject.BusObjectOperation.UNKNOWN</code> if the object
	 *         is not part of the request.
	 */
	public BusObject.BusObjectOperation getOperationForBusObject(BusObject bo);
}
