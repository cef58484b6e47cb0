package com.melvirel.cpc.bsf.query;

import com.melvirel.cpc.bsf.busobject.BusObject;

/**
 * Represents the definition of a mapping between for instance a constructor of a busobject A and a
 * selector of the busobject B. The two attributes of mapping must have the same values.
 */
public interface IAttributeValueIntegrity
{
    /**
     * Returns the number of mappings between the source and the dest
     * 
     * @return The number of mappings.
     */
    int getNrOfMappings();

    /**
     * Returns the attribute on DestIO which is mapped from SourceAttribute(index) of SourceIO
     * 
     * @param index
     *            The index of destination attribute.
     * @return The destination attribute.
     */
    String getDestinationAttribute(int index);

    /**
     * Returns the source attribute of SourceIO which it mapped to DestAttribute
     * 
     * @param index
     *            The index of the source attribute
     * @return Source attribute
     */
    String getSourceAttribute(int index);

    /**
     * Returns the source busobject which sender the data.
     * 
     * @return Source busobjecy which sends data.
     */
    BusObject getSourceObject();

    /**
     * Returns true if the given busobject is the destination of this mapping.
     * 
     * @param object BO for which mapping is being checked.
     * @return Boolean to indicate the result.
     */
    boolean isDestinationObject(BusObject object);

    /**
     * Returns true if the given busobject is the source of this mapping.
     * 
     * @param object BO for which mapping is being checked.
     * @return Boolean to indicate the result.
     */
    boolean isSourceObject(BusObject object);

}
