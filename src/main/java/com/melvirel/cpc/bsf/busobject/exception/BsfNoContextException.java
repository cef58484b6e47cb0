package com.melvirel.cpc.bsf.busobject.exception;

import com.melvirel.cpc.bsf.event.general.BsfEventObject;

/**
 * This is an exception which shows when a call was made on a BusObject without an established BsfContext.
 */

public class BsfNoContextException extends BsfRuntimeException
{
    private BsfEventObject m_event;

    public BsfNoContextException(String identifier)
    {
        // The identifier is quoted, so "main" gives: No BsfContext for thread 'main'.
        super("No BsfContext for thread '" + identifier + "'");
    }
}
