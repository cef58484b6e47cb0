package com.melvirel.cpc.bsf.ccm.io;

import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmViewClass;

import java.io.IOException;

/**
 * Writes a state business object class file for the given repository class.
 */
public class StateBusObjectClassWriter extends BusObjectClassWriter
{
	
    /**
     * Create a StateBusObjectClassWriter object for a specified target repository class.
     */
    public StateBusObjectClassWriter(ICcmClass aClass, CodeGenDetails details)
    {
        // Behaves like BusObjectClassWriter except for the three hooks below, which write nothing.
        super(aClass, details);
    }

    /**
     * Writes no update methods.
     */
    @Override
    protected void writeUpdateMethods(ICcmClass ccmClass, boolean isBaseClass,int indent) throws IOException {}

    /**
     * Writes no aggregations.
     */
    @Override
    protected void writeAggregations(ICcmClass ccmClass, boolean isBaseClass,int indent) throws IOException {}

    /**
     * Writes no association queries, so the generated state class gets none of them.
     */
    @Override
    protected void writeAssociationQueries(ICcmViewClass ccmClass, 
                                        int indent, 
                                        int associationLevel, 
                                        boolean isBaseClass) throws IOException {}
}
