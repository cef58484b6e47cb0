package com.melvirel.cpc.bsf.event;

/**
 * Interface to be implemented by listeners on the
 * <code>Initialize</code> event.
 * 
 */
public interface IInitializeListener
    extends BsfEventListener {
}
