package com.melvirel.cpc.bsf.event;

/**
 * An Attribute's Values event
 * 
 * @see IAttributeValuesListener
 */
public interface ValuesEvent
    extends BusObjectEvent {
}
