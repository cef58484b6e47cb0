package com.melvirel.cpc.bsf.busobject.exception;

import com.melvirel.cpc.bsf.event.BusObjectEvent;

/**
 * This class represents an exception raised while handling an event of an
 * object. It optionally carries the event that was being handled.
 */

public class BsfEventException extends BsfRuntimeException
{
    /**
     * Null unless one of the event-taking constructors was used.
     */
    private BusObjectEvent m_event;

    public BsfEventException(String message)
    {
        this(message, null, null);
    }

    public BsfEventException(String message, Throwable t)
    {
        this(message, null, t);
    }

    public BsfEventException(String message, BusObjectEvent event)
    {
        this(message, event, null);
    }

    public BsfEventException(String message, BusObjectEvent event, Throwable t)
    {
        super(message, t);
        m_event = event;
    }

    public BusObjectEvent getEvent()
    {
        return m_event;
    }

    public String toString()
    {
        String ret = super.toString();

        if (m_event != null)
        {
            // Added only when an event is set. It lists the event class, the event's object and
            // the event itself.
            ret += "\nEvent = " + m_event.getClass().getName() + "\nObject = " + m_event.getObject() + "\nEvent = "
                    + m_event;
        }

        return ret;
    }
}
