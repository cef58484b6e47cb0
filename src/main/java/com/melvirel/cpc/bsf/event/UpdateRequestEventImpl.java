package com.melvirel.cpc.bsf.event;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectCollection;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.busobject.BusObjectManager;
import com.melvirel.cpc.bsf.connector.IContainerInstance;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.security.ac.Registration;

import java.util.Vector;

/**
 * This class is a default implementation for the <code>UpdateRequestEvent</code>.
 * It'll simply access the BOM to retrieve the correct objects and filter the
 * list based on a given BusObjectOperation.
 */
public class UpdateRequestEventImpl implements UpdateRequestEvent {

    private BusObjectManager m_objectManager;
    private Registration m_aclRegistration;
    private Vector<IContainerInstance> m_soapRequestObjects;

    /**
     * This constructor is used to construct an event-object containing
     * the objects that are in scope <code>SCOPE_SOAP_REQUEST</code> of
     * the given bom.
     *
     * @param bom The bom with access to all objects of the current request.
     * @param aclRegistration The ACL registration used in the current request.
     * @param soapRequestObjects the containers of the soap request
     */
    public UpdateRequestEventImpl(BusObjectManager bom, Registration aclRegistration, Vector<IContainerInstance> soapRequestObjects) {
        m_objectManager = bom;
        m_aclRegistration = aclRegistration;
        // The vector is stored as given, not copied, so later changes to it show in
        // getOperationForBusObject.
        m_soapRequestObjects = soapRequestObjects;
    }

    /**
     * Get collection with all objects that are being processed in this
     * request.
     *
     * @return The collection with all the objects.
     */
    @Override
    public BusObjectCollection getObjects() {
        return m_objectManager.getObjects(BusObjectManager.SCOPE_SOAP_REQUEST);
    }

    /**
     * Get all BusObjects that were used in the SOAP update-request with
     * the specified SOAP operation.
     *
     * @param operation The operation to filter on.
     * @return The collection with BusObjects which could be <code>null</code> if
     *  no objects exist with the desired operation.
     */
    @Override
    public BusObjectCollection getObjectsForOperation(BusObject.BusObjectOperation operation) {
        Vector<BusObject> resultList   = null;
        BusObjectIterator itr = null;
        BusObject         bo  = null;

        // Each object in scope triggers a scan of all request containers, so the cost grows with
        // objects times containers.
        BusObjectCollection c = m_objectManager.getObjects(BusObjectManager.SCOPE_SOAP_REQUEST);
        itr = c.getObjects();
        if (itr != null){
            while(itr.hasMoreElements()) {
                bo = itr.nextElement();
                // Operations are compared by reference. Passing UNKNOWN selects objects in scope
                // that have no container, or whose container is in another state.
                if(getOperationForBusObject(bo) == operation) {
                    // The list is created lazily, so it stays null when no object matches.
                    if(resultList == null) {
                        resultList = new Vector<BusObject>();
                    }
                    resultList.addElement(bo);
                }
            }
        }

        // No match yields null and not an empty collection, so callers must check for it.
        if(resultList != null && resultList.size() > 0) {
            return m_objectManager.getBusObjectCollection(resultList);
        }
        return null;
    }

    /**
     * Get the user credentials on which the BOM was constructed.
     *
     * @return The object containing all user credentials from this request.
     */
    @Override
    public AccessControlObject getUserCredentials(){
        return m_objectManager.getUserCredentials();
    }

    /**
     * Get the ACL registration for the current request.
     *
     * @return The ACL registration for the current request.
     */
    @Override
    public Registration getRegistration(){
        return m_aclRegistration;
    }

    /**
     * Get the operation for the specified busobject.
     * @param bo The busobject to lookup.
     * @return The operation for the specified busobject or
     *  <code>BusObject.BusObjectOperation.UNKNOWN</code> if the
     *  object is not part of the request.
     */
    @Override
    public BusObject.BusObjectOperation getOperationForBusObject(BusObject bo) {
        // The first container holding this exact object instance decides; matching is by
        // reference, not by equals.
        for(IContainerInstance currContainer: m_soapRequestObjects) {
            if(currContainer.getBusObject() == bo) {
                switch(currContainer.getState()){
                    case IContainerInstance.STATE_INSERT:
                        return BusObject.BusObjectOperation.INSERT;
                    case IContainerInstance.STATE_UPDATE:
                        return BusObject.BusObjectOperation.UPDATE;
                    case IContainerInstance.STATE_DELETE:
                        return BusObject.BusObjectOperation.DELETE;
                    // Any other container state reports UNKNOWN, the same as for an object missing
                    // from the request.
                    default:
                        return BusObject.BusObjectOperation.UNKNOWN;
                }
            }
        }
        return BusObject.BusObjectOperation.UNKNOWN;
    }
}
