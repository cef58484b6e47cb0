/*
 * Error event for a transaction that has failed. Listeners read the failure through getException
 * and may replace it with a custom SOAP fault by calling setSOAPFault. The fault is stored on the
 * object manager, and a flag records that it was customized.
 */
package com.melvirel.cpc.bsf.event.constraint;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectManager;
import com.melvirel.cpc.bsf.busobject.exception.WSAppsSOAPFault;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.TransactionErrorEvent;
import com.melvirel.cpc.bsf.event.general.BsfEventObject;

public class TransactionErrorEventImpl extends BsfEventObject implements TransactionErrorEvent
{
    private final BusObjectManager  m_objectManager;

    /**
     * Stays false until setSOAPFault is called, and nothing here sets it back.
     */
    private boolean                 m_isSOAPFaultCustomized;

    private Throwable               m_transactionException;
    
    public TransactionErrorEventImpl(BusObjectManager objectManager,
            BusObject object,
            EventTrigger[] triggers,
            Throwable transactionException) {
        super(object, triggers);
        m_objectManager = objectManager;
        
        // Stored here, but getException reads from the object manager, not from this field.
        m_transactionException = transactionException;
    }

    public void setSOAPFault(WSAppsSOAPFault fault)
    {
        // Stores the fault as the manager's transaction exception, so getException returns it
        // afterwards.
        m_objectManager.setTransactionException(fault);
        m_isSOAPFaultCustomized = true;
    }
    
    public Throwable getException()
    {
        return m_objectManager.getTransactionException();
    }
    
    public boolean isSOAPFaultCustomized()
    {
        return m_isSOAPFaultCustomized;
    }    
}
