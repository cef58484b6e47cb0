package com.melvirel.cpc.bsf.event;

/**
 * An Object's Constraint event
 * 
 * @see IObjectConstraintListener
 */
public interface ObjectConstraintEvent extends ConstraintEvent {
}
