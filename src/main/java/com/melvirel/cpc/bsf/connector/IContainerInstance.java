package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.busobject.BusObject;

/**
 * One business object affected by a container request, with its operation state, tuple and
 * before/after nodes.
 */
public interface IContainerInstance {

    /**
     * Values returned by getState.
     */
    final static int STATE_INSERT = 1;
    final static int STATE_UPDATE = 2;
    final static int STATE_DELETE = 3;

    /**
     * Get a value indicating the state of the object:
     * <pre>
     * STATE_INSERT = 1;
     * STATE_UPDATE = 2;
     * STATE_DELETE = 3;
     * </pre>
     * @return one of the states mentionned above.
     */
    int getState();

    /**
     * Get object
     * @return
     */
    BusObject getBusObject();

    /**
     * Tuple defining the operation (containter-transaction-operation)
     * @return a tuple for referencing objects
     */
    int getTuple();

    /**
     * Used only in UPDATE mode. Returns the old value view of the object
     * @return objects values as they ahev been before the UPDATE request
     */
    int getOldNode();

    /**
     * Used only in UPDATE mode.<br>
     * Returns the new value view of the object, as they will appear after the UPDATE. <br>
     * Note this is not necessary the same as the parameter given in the request which may contains only some attribute-values
     * pairs.
     * @return
     */
    int getNewNode();

    /**
     * Values and constraint tags gathered for the request this instance belongs to.
     */
    RequestTags getRequestTags();
}
