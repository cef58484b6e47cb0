package com.melvirel.cpc.bsf.query;

import com.melvirel.cpc.bsf.busobject.BusObject;

import java.util.Iterator;

/**
 * This interface defines the management of AttributeValueIntegrities.
 */
public interface IAttributeValueIntegrityContainer
{
    /**
     * Returns the number of busobjects with integrities in this container.
     * 
     * @return Integer containing size of map
     */
    int size();

    /**
     * Returns the iterator for objectIds retrieved from Xqy tuples.
     * 
     * @return iterator on BusObjectIntengrity info.
     */
    Iterator iteratorBusObjectIntegrityInfo();

    /**
     * Returns the stored integrity info for the specified busobject.
     * 
     * @param object busobject for which we have to find relevant info.
     * @return busobject integrity info for given object.
     */
    IBusObjectIntegrityInfo getBusObjectIntegrityInfo(BusObject object);

    /**
     * Registers an integrity from the source busobject to the destinationbusobject. the arrays of
     * attributes are mapped to one another.
     * 
     * @param source busobject which is data source
     * @param sourceAttributes Attributes to be copied.
     * @param destination busoject to which is receives data.
     * @param destAttributes Attributes for copy destinations.
     */
    void registerIntegrity(BusObject source, String[] sourceAttributes,
                           BusObject destination, String[] destAttributes);

    /**
     * Remembers the tuple and object data retrieved from XQY for a busobject.
     * 
     * @param object busobject for which we have save info.
     * @param tupleOfXqy The tuple node that contains the data.
     */
    void attachTupleOfXqy(BusObject object, int tupleOfXqy);

    /**
     * Returns true if the given busobject is destination busobject within integrity definitions,
     * otherwise false.
     * 
     * @param object busobject for which we have check for destination.
     * @return Boolean to indicate the result.
     */
    boolean isDestinationObject(BusObject object);

    /**
     * Returns true if the given busobject is source within integrity definitions, otherwise false.
     * 
     * @param object busobject for which we have check for source.
     * @return Boolean to indicate the result.
     */
    boolean isSourceObject(BusObject object);
}
