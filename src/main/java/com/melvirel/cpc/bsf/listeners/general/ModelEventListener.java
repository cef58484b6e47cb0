package com.melvirel.cpc.bsf.listeners.general;

import com.melvirel.cpc.bsf.event.BsfEventListener;
import com.melvirel.cpc.bsf.event.general.BsfEventListenerInternal;

/**
 * Abstract base class for the event listeners that are attached from the model (constraint
 * validators, initializers, standard object listeners). They get the model priority, so they are
 * placed before the implicit (method handler) and explicit listeners.
 */
public abstract class ModelEventListener
    implements BsfEventListener, BsfEventListenerInternal
{
    private int m_priority = PRIO_MODEL;

    public int getPriority()
    {
        return m_priority;
    }

    public void setPriority(int priority)
    {
        m_priority = priority;
    }
}
