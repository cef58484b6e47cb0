package com.melvirel.cpc.bsf.event;

/**
 * Marker interface for the source that triggers an event.
 * @see BsfEvent#triggeredBy(EventTrigger)
 */
public interface EventTrigger {

}
