package com.melvirel.cpc.bsf.event;

/**
 * Marker interface extended by all constraint listeners.
 */
public interface IConstraintListener extends BsfEventListener {

}
