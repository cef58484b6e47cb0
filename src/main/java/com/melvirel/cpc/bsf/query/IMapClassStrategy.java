package com.melvirel.cpc.bsf.query;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.eibus.xml.nom.Document;

/**
 * This interface manages the mapping of a particular class
 */
public interface IMapClassStrategy extends IMapAttributeStrategy
{

    /**
     * Whats old if searching old objectData.
     */
    public static final int OLD = 0;

    /**
     * Whats new if searching for new value
     */
    public static final int NEW = 1;

    /**
     * Gets the object values for boBusObject. These values can be remembered from previous calls.
     * 
     * @param busObject busobject for which we need information
     * @param doc document used for node operations
     * @return Object data node.
     */
    int[] getObjectData(BusObject busObject, Document doc);

    /**
     * Let the strategy update it internal state to indicate that the changes at boBusObject are
     * committed.
     * 
     * @param busObject busobject on which changes were made
     * @param objectData node containing all the objectdata.
     */
    void updateObjectDataOnSuccess(BusObject busObject, int objectData);

    /**
     * Let the strategy update it internal state to indicate that the changes at boBusObject are
     * rejected.
     * 
     * @param busObject busobject on which changes were made
     * @param objectData node containing all the objectdata.
     */
    void updateObjectDataOnError(BusObject busObject, int objectData);

}
