package com.melvirel.cpc.bsf.event;

/**
 * Interface used for all Initialize events. InitializeEvents fire when a
 * BusObject is initialized.
 */
public interface InitializeEvent extends BusObjectEvent {
}
