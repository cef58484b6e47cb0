package com.melvirel.cpc.bsf.event.object;

import com.melvirel.cpc.bsf.event.AfterAbortObjectEvent;
import com.melvirel.cpc.bsf.event.AfterCommitObjectEvent;
import com.melvirel.cpc.bsf.event.BsfEventListener;
import com.melvirel.cpc.bsf.event.IAfterAbortListener;
import com.melvirel.cpc.bsf.event.IAfterAbortObjectListener;
import com.melvirel.cpc.bsf.event.IAfterCommitListener;
import com.melvirel.cpc.bsf.event.IAfterCommitObjectListener;

/**
 * Base class for wrapping deprecated listeners in the newer listener interfaces.
 */

public class WrapDeprecated
{
    /**
     * Public and not final, so it can be reassigned. The wrapper subclasses cast its current value
     * on every call, not the listener passed at construction.
     */
    public BsfEventListener m_deprecatedListener;

    protected WrapDeprecated(BsfEventListener deprecatedListener)
    {
        m_deprecatedListener = deprecatedListener;
    }

    /**
     * Return the wrapped deprecated listener.
     */
    public BsfEventListener getDeprecatedListener()
    {
        return m_deprecatedListener;
    }

    //*************************************************************************
    //*
    //* Classes for wrapping the deprecated class to the new interface.
    //*
    //*************************************************************************

    /**
     * Wrapper for deprecated class. Exposes an IAfterCommitListener as an IAfterCommitObjectListener.
     */
    public static class AfterCommitListener
        extends WrapDeprecated
        implements IAfterCommitObjectListener
    {

        /**
         * Only an IAfterCommitListener is accepted here, which keeps the cast in onAfterCommit
         * valid while the field is unchanged.
         */
        public AfterCommitListener(IAfterCommitListener listener)
        {
            super(listener);
        }

        /**
         * The new event object is passed through unchanged to the deprecated callback.
         */
        public void onAfterCommit(AfterCommitObjectEvent event)
        {
            ((IAfterCommitListener) getDeprecatedListener()).onAfterCommit(event);
        }
    }

    /**
     * Wrapper for deprecated class. Exposes an IAfterAbortListener as an IAfterAbortObjectListener.
     */
    public static class AfterAbortListener
        extends WrapDeprecated
        implements IAfterAbortObjectListener
    {

        /**
         * Only an IAfterAbortListener is accepted here, which keeps the cast in onAfterAbort valid
         * while the field is unchanged.
         */
        public AfterAbortListener(IAfterAbortListener listener)
        {
            super(listener);
        }

        /**
         * The new event object is passed through unchanged to the deprecated callback.
         */
        public void onAfterAbort(AfterAbortObjectEvent event)
        {
            ((IAfterAbortListener) getDeprecatedListener()).onAfterAbort(event);
        }
    }
}
