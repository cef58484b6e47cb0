package com.melvirel.cpc.bsf.event;

/**
 * Interface to be implemented by listeners to the 
 * <code>BeforeAbort</code> event.
 * <p>
 * The listener receives a <code>BeforeAbortObjectEvent</code> object.
 * <p>
 * A BeforeAbort event fires when the transaction is aborted, but before the aborting
 * process of the BusObject is complete.
 * <pre>
 * class MyAbortListener implements IBeforeAbortObjectListener {
 * 
 *      void onBeforeAbort(BeforeAbortObjectEvent event) {
 *          ...
 *      }
 * }
 * </pre>
 */
public interface IBeforeAbortObjectListener extends BsfEventListener {

    /**
     * This event handler is called when the client aborts the BusObject, before
     * the abort is complete.
     * @param event The event object
     */    
    void onBeforeAbort(BeforeAbortObjectEvent event);
    
}
