package com.melvirel.cpc.bsf.connector;

/**
 * Listener told when a connector opens or closes. The argument is the connector raising the
 * callback.
 */
public interface IOnBsfConnector {
    
    /**
     * Called when the on open callback is called.
     *
     * @param connector The connector that called the callback.
     */
    public void onOpenConnector(BsfConnector connector);
    
    /**
     * Called when the on close callback is called.
     *
     * @param connector The connector that called the callback.
     */
    public void onCloseConnector(BsfConnector connector);
}
