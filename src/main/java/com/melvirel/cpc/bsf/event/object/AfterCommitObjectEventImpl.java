/*
 * After-commit event whose original object is fetched lazily from the committed object's state
 * before the commit and then cached in the event.
 */
package com.melvirel.cpc.bsf.event.object;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.AfterCommitObjectEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.general.BusObjectEventImpl;

/**
 * Implementation of {@link AfterCommitObjectEvent}.
 */

public class AfterCommitObjectEventImpl
    extends BusObjectEventImpl
    implements AfterCommitObjectEvent
{
    // Store original object in case it is used several times.
    private BusObject m_originalObject;

    public AfterCommitObjectEventImpl(BusObject object, EventTrigger[] trigger)
    {
        super(object, trigger);
    }

    public BusObject getOriginalObject()
    {
        // Caching depends on a non-null result: if _getObjectBeforeCommit returns null, it is
        // called again on each later call.
        if (m_originalObject == null) {
            m_originalObject = getObject()._getObjectBeforeCommit();
        }
        return m_originalObject;
    }
}
