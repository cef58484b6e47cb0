package com.melvirel.cpc.bsf.event;

/**
 * Listener that must be implemented by listeners interested in <code>TransactionError</code> events.
 * <code>TransactionError</code> events are generated when an exception occurs while updating data 
 * into the back-end.
 */
public interface ITransactionErrorListener extends BsfEventListener {

    /**
     * Method that needs to be implemented by listeners interested in these events.
     *
     * @param event The TransactionError event.
     */
    void onTransactionError(TransactionErrorEvent event);
}
