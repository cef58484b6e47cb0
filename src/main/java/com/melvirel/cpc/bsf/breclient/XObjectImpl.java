package com.melvirel.cpc.bsf.breclient;

import com.melvirel.bre.engine.XObject;
import com.melvirel.cpc.bsf.busobject.BusObject;

/**
 * Presents a BusObject to the rule engine as an XObject. XML reads and writes go straight to the
 * wrapped object's data, so changes made through setXml land on that bus object.
 */
public class XObjectImpl implements XObject
{
    private BusObject _busObject = null;
    
    private String _templateID = null;

    public  XObjectImpl(BusObject busObject , String templateID)
    {
        _busObject = busObject;
        _templateID =  templateID;
    }
    
    /**
     * This method returns the meta data; no metadata is provided.
     * @return
     */
    public int getMetadata() 
    {
        // Always 0, the NOM value for no node.
        return 0;
    }

    public int toOriginalXml()
    {
        return _busObject._getOriginalObjectData();
    }
    
    /**
     * This method returns the serialized form of the object for use
     * as input to the rule engine.
     * @return
     */
    public int toXml()
    {
        return _busObject._getObjectData();
    }

    /**
     * This method deserializes the object.
     * @param   node
     */
    public void setXml(int node) 
    {
        _busObject._setObjectData(node);
    }

    /**
     * This method does nothing.
     */
    public void cleanUp()
    {
        return;
    }

    /**
     * This method returns the specified identifier.
     * @return
     */
    public String getIdentifier()
    {
        // The template ID given at construction serves as the identifier.
        return _templateID;
    }
}
