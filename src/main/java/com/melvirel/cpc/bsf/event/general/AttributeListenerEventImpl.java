package com.melvirel.cpc.bsf.event.general;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.EventTrigger;

/**
 * Event tied to one named attribute of an object; subclasses may change the attribute after
 * construction.
 */
public abstract class AttributeListenerEventImpl extends BusObjectEventImpl 
{
    private String  m_attribute;
    
    public AttributeListenerEventImpl(BusObject object, String attribute, EventTrigger[] triggers)
    {
        super(object, triggers);
        // Set through the protected setter so a subclass override also runs during construction.
        setAttribute(attribute);
    }

    /**
     * The attribute on which the event occurred.
     * @return Returns the attribute.
     */
    public String getAttribute()
    {
        return m_attribute;
    }

    /**
     * Set the attribute.
     * @param attribute the attribute to set
     */
    protected void setAttribute(String attribute)
    {
        m_attribute = attribute;
    }
}
