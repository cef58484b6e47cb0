package com.melvirel.cpc.bsf.event;

/**
 * The ObjectAccess's event object.
 * 
 * @see IObjectAccessListener
 */
public interface ObjectAccessEvent extends AccessEvent {
}
