package com.melvirel.cpc.bsf.ccf;

import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.busobject.QueryObject;
import com.melvirel.cpc.bsf.busobject.exception.BsfUpdateException;
import com.eibus.management.IManagedComponent;

/**
 * The interface which the Bus to Core connection framework must implement in order for it to work with the component engine.
 *
 */
public interface ICCF
{
    /**
     * This method must be overridden by every Bus to Core connection framework. <br>
     * This method is called if a new Web Service is added to the top leve Component. The CCF instance must initialize the connection to the
     * Core.
     *
     * @param topComponent The instance of the managed component for which the CCF has to initialize the Core connection
     * @return true if the connection could be initialized, false otherwise. If the connection could not be established, it won't be possible
     *         to add a new Web Service.
     */
    public boolean initialize(IManagedComponent topComponent);

    /**
     * Old initialize method.
     * @param port For backward compatibility.
     * @return<b>true</b>
     */
    public boolean initialize(int port);

    /**
     * This method must handle all possible update requests from Web Service requests.
     *
     * @param operation The type of the update. Should conform to the SOAP conventions, e.g.: "Create" for creating an object, "Update" for
     *            updating an object, and "Delete" for deleting an object.
     * @param busObjects The iterator of objects which need to be updated.
     * @throws BsfUpdateException If the update request failed.
     */
    public void handleUpdate(String operation, BusObjectIterator busObjects) throws BsfUpdateException;

    /**
     * This method must handle all possible query requests from Web Service requests. The returned array of DOM node references should remain valid
     * until the next call to handleQuery(). The array and its contents should be released presumably by releasing the underlying document.
     *
     * @param queryObject The object which encapsulates all query parameters.
     * @return An array of references to DOM nodes representing the objects in busobject namespace. The returned array should be used only
     *         before making the next request to the CCF instance. If this method throws a BsfBusException, then this method after handling the
     *         exception cleans up any resources it had allocated for making this request.
     */
    public int[] handleQuery(QueryObject queryObject);

    /**
     * @param ruleName  For backward compatibility.
     */
    public void commit(String ruleName);

    /**
     * @param ruleName  For backward compatibility.
     */
    public void abort(String ruleName);

    /**
     * This method must close the connection to the Data Source.
     */
    public void close();
}
