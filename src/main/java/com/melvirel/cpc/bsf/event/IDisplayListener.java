package com.melvirel.cpc.bsf.event;

/**
 * Interface to be implemented by listeners on the
 * <code>Display</code> event.
 * 
 */
public interface IDisplayListener
    extends IAccessListener {
}
