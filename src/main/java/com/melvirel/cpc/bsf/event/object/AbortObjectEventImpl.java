/*
 * Event used for both before-abort and after-abort callbacks on a business object. It carries the
 * throwable that caused the abort, alongside the object and triggers kept by the base class.
 */
package com.melvirel.cpc.bsf.event.object;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.AfterAbortObjectEvent;
import com.melvirel.cpc.bsf.event.BeforeAbortObjectEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.general.BusObjectEventImpl;

/**
 * Implementation of {@link BeforeAbortObjectEvent} and {@link AfterAbortObjectEvent}. This class is used automatically
 * during abort callbacks.
 */

public class AbortObjectEventImpl
    extends BusObjectEventImpl
    implements BeforeAbortObjectEvent, AfterAbortObjectEvent
{
    /**
     * Fixed at construction and returned as given, null included.
     */
    private final Throwable m_throwable;

    public AbortObjectEventImpl(BusObject object, EventTrigger[] triggers, Throwable throwable)
    {
        super(object, triggers);
        m_throwable = throwable;
    }

    public Throwable getException()
    {
        return m_throwable;
    }
}
