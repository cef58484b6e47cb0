/*
 * Registers BSF performance counters on a managed component; the active transaction count is the
 * only counter registered.
 */
package com.melvirel.cpc.bsf.management;

import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.localization.ILocalizableString;
import com.eibus.management.IManagedComponent;

public class BSFPerformanceCounterManager
{

    private IManagedComponent managedComponent;

    public BSFPerformanceCounterManager(IManagedComponent managedComponent)
    {
        this.managedComponent = managedComponent;
    }

    public void registerPerformanceCounters()
    {
        registerNoOfActiveTransactions();
    }

    private void registerNoOfActiveTransactions()
    {
        String name = "noOfActiveTransaction";
        ILocalizableString desc = WsAppServerAlertMessages.BSF_ACTIVE_TRANSACTIONS;
        // The name is passed again as the property name, which matches ActiveTransaction's static
        // getter getNoOfActiveTransaction.
        managedComponent.createPropertyBasedValueCounter(name, desc, name, ActiveTransaction.class);
    }

}
