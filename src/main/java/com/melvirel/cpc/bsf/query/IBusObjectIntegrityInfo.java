package com.melvirel.cpc.bsf.query;

import com.melvirel.cpc.bsf.busobject.BusObject;

import java.util.Iterator;

/**
 * This interfaces defines the retrieving of integrity info for busobject.
 */
public interface IBusObjectIntegrityInfo
{
    /**
     * Returns the source busobject on which this integrity info is stored.
     */
    BusObject getBusObject();

    /**
     * Returns the next index to be used within objectOfXqy for a next attach of the busobject
     * related integrity.
     * 
     * @return the next index
     */
    int getIndexForIntegrity();

    /**
     * Returns the tuple from which the object is retrieved.
     * 
     * @return tuple node
     */
    int getTupleOfXqy();

    /**
     * Returns busobject data retrieved from the xqy for this integritity object.
     * 
     * @return int containing object data from the xqy
     */
    int getObjectDataOfXqy();

    /**
     * Return the iterator on AttributeValueIntegrity.
     * 
     * @return Iterator on AttributeValueIntegrity.
     */
    Iterator getIntegrityIterator();
}
