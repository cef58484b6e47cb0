package com.melvirel.cpc.bsf.event;

/**
 * The ObjectInitialize event object.
 * 
 * @see IObjectInitializeListener
 */
public interface ObjectInitializeEvent extends InitializeEvent {
}
