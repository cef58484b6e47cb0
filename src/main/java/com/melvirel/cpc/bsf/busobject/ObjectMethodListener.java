package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.event.AfterAbortObjectEvent;
import com.melvirel.cpc.bsf.event.AfterCommitObjectEvent;
import com.melvirel.cpc.bsf.event.BeforeAbortObjectEvent;
import com.melvirel.cpc.bsf.event.BeforeCommitObjectEvent;
import com.melvirel.cpc.bsf.event.BusObjectEvent;
import com.melvirel.cpc.bsf.event.BusObjectUpdateEvent;
import com.melvirel.cpc.bsf.event.IAfterAbortObjectListener;
import com.melvirel.cpc.bsf.event.IAfterCommitObjectListener;
import com.melvirel.cpc.bsf.event.IAfterDeleteListener;
import com.melvirel.cpc.bsf.event.IAfterInsertListener;
import com.melvirel.cpc.bsf.event.IAfterLoadListener;
import com.melvirel.cpc.bsf.event.IAfterUpdateListener;
import com.melvirel.cpc.bsf.event.IBeforeAbortObjectListener;
import com.melvirel.cpc.bsf.event.IBeforeCommitObjectListener;
import com.melvirel.cpc.bsf.event.IBeforeDeleteListener;
import com.melvirel.cpc.bsf.event.IBeforeInsertListener;
import com.melvirel.cpc.bsf.event.IBeforeUpdateListener;
import com.melvirel.cpc.bsf.event.IObjectAccessListener;
import com.melvirel.cpc.bsf.event.IObjectConstraintListener;
import com.melvirel.cpc.bsf.event.IObjectDisplayListener;
import com.melvirel.cpc.bsf.event.IObjectInitializeListener;
import com.melvirel.cpc.bsf.event.ObjectAccessEvent;
import com.melvirel.cpc.bsf.event.ObjectConstraintEvent;
import com.melvirel.cpc.bsf.event.ObjectInitializeEvent;
import com.melvirel.cpc.bsf.event.general.BsfEventListenerInternal;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;

/**
 * The default event listener for all business object operations.
 * This is internal BSF plumbing.
 * It dispatches each event to the matching handler method of the business object.
 * Example:
 * onBeforeInsert events are dispatched to the object's onBeforeInsert(), and onAfterInsert
 * events to its onAfterInsert(), see {@link BusObject#onBeforeInsert()} and {@link BusObject#onAfterInsert()}.
 * This class can be used as an example for your own listener implementation.
 */

public class ObjectMethodListener
    implements
        BsfEventListenerInternal, IBeforeInsertListener, IAfterInsertListener, IBeforeUpdateListener, IAfterUpdateListener,
        IBeforeDeleteListener, IAfterDeleteListener, IAfterLoadListener, IAfterCommitObjectListener, IAfterAbortObjectListener,
        IObjectAccessListener, IObjectDisplayListener, IObjectInitializeListener, IObjectConstraintListener,
        IBeforeCommitObjectListener, IBeforeAbortObjectListener
{
    /** The priority. */
    private int m_priority;
    /** The singleton object handler. */
    private static ObjectMethodListener s_sharedMethodHandler = new ObjectMethodListener(2);

    /**
     * Gets the handler.
     * @return ObjectMethodListener object.
     */
    public static ObjectMethodListener getHandler()
    {
        // All callers share this one instance, created with priority 2.
        return s_sharedMethodHandler;
    }

    /**
     * Private Constructor.
     * @param priority to set priority to this instance.
     */
    private ObjectMethodListener(int priority)
    {
        // The constructor is private and only the shared instance is built, so every instance has
        // priority 2.
        this.m_priority = priority;
    }

    /**
     * Sets the listener's priority.
     * @param priority to set priority to this instance.
     */
    @Override
	public void setPriority(int priority)
    {
        // The only instance is the shared one, so in the code shown this check always throws and
        // the priority stays 2.
        if (this == s_sharedMethodHandler)
        {
            WSAppServerRunTimeException exception = new WSAppServerRunTimeException("Not allowed to change priority on singleton MethodHandler");
            exception.setLocalizableMessage(WsAppServerAlertMessages.NOT_ALLOWED_TO_CHANGE_PRIORITY_ON_SINGLETON_METHOD_HANDLER);
            throw exception;
        }
        this.m_priority = priority;
    }

    /**
     * Gets the listener's priority.
     * @return int with priority.
     */
    @Override
	public int getPriority()
    {
        return this.m_priority;
    }

    /**
     * Implementation of IBeforeInsertListener.<BR>
     * Dispatches the onBeforeInsert() call to the business object.
     * @param event to be used on this method.
     */
    @Override
	public void onBeforeInsert(BusObjectEvent event)
    {
        // Each handler only forwards the call. The event must carry a non-null object, or a
        // NullPointerException follows.
        event.getObject().onBeforeInsert();
    }

    /**
     * Implementation of IAfterInsertListener.<BR>
     * Dispatches the onAfterInsert() call to the business object.
     * @param event to be used on this method.
     */
    @Override
	public void onAfterInsert(BusObjectEvent event)
    {
        // Insert, update, delete and load handlers call the object without the event, so the
        // object gets no event details.
        event.getObject().onAfterInsert();
    }

    /**
     * Implementation of IBeforeUpdateListener.<BR>
     * Dispatches the onBeforeUpdate() call to the business object.
     * @param event to be used on this method.
     */
    @Override
	public void onBeforeUpdate(BusObjectUpdateEvent event)
    {
        event.getObject().onBeforeUpdate();
    }

    /**
     * Implementation of IAfterUpdateListener.<BR>
     * Dispatches the onAfterUpdate() call to the business object.
     * @param event to be used on this method.
     */
    @Override
	public void onAfterUpdate(BusObjectUpdateEvent event)
    {
        event.getObject().onAfterUpdate();
    }

    /**
     * Implementation of IBeforeDeleteListener.<BR>
     * Dispatches the onBeforeDelete() call to the business object.
     * @param event to be used on this method.
     */
    @Override
	public void onBeforeDelete(BusObjectEvent event)
    {
        event.getObject().onBeforeDelete();
    }

    /**
     * Implementation of IAfterDeleteListener.<BR>
     * Dispatches the onAfterDelete() call to the business object.
     * @param event to be used on this method.
     */
    @Override
	public void onAfterDelete(BusObjectEvent event)
    {
        event.getObject().onAfterDelete();
    }

    /**
     * Implementation of IAfterLoadListener.<BR>
     * Dispatches the onAfterLoad() call to the business object.
     * @param event to be used on this method.
     */
    @Override
	public void onAfterLoad(BusObjectEvent event)
    {
        event.getObject().onAfterLoad();
    }

    /**
     * Implementation of IObjectAccessListener.<BR>
     * Dispatches a onAccess() call to the business object.
     * @param event to be used on this method.
     */
    @Override
	public void onObjectAccess(ObjectAccessEvent event)
    {
        // Access, display, initialize and constraint handlers pass the event itself, so the object
        // can read the event's data.
        event.getObject().onAccess(event);
    }

    /**
     * Implementation of IObjectDisplayListener.<BR>
     * Dispatches a onDisplay() call to the business object.
     * @param event to be used on this method.
     */
    @Override
    public void onObjectDisplay(ObjectAccessEvent event)
    {
        event.getObject().onDisplay(event);
    }

    /**
     * Implementation of IObjectInitializeListener.<BR>
     * Dispatches a onInitialize() call to the business object.
     * @param event to be used on this method.
     */
    @Override
    public void onObjectInitialize(ObjectInitializeEvent event)
    {
        event.getObject().onInitialize(event);
    }

    /**
     * Implementation of IObjectConstraintListener.<BR>
     * Dispatches a onConstraint() call to the business object.
     * @param event to be used on this method.
     */
    @Override
    public void onObjectConstraint(ObjectConstraintEvent event)
    {
        event.getObject().onConstraint(event);
    }

    /**
     * Implementation of IAfterCommitObjectListener.<BR>
     * Dispatches a onAfterCommit() call to the business object.
     * @param event to be used on this method.
     */
    @Override
    public void onAfterCommit(AfterCommitObjectEvent event)
    {
        // Commit and abort handlers also forward the event, so the object can inspect the
        // transaction outcome.
        event.getObject().onAfterCommit(event);
    }

    /**
     * Implementation of IAfterAbortObjectListener.<BR>
     * Dispatches a onAfterAbort() call to the business object.
     * @param event to be used on this method.
     */
    @Override
    public void onAfterAbort(AfterAbortObjectEvent event)
    {
        event.getObject().onAfterAbort(event);
    }

    /**
     * Implementation of IBeforeCommitObjectListener.<BR>
     * Dispatches a onBeforeCommit() call to the business object.
     * @param event to be used on this method.
     */
    @Override
    public void onBeforeCommit(BeforeCommitObjectEvent event)
    {
        event.getObject().onBeforeCommit(event);
    }

    /**
     * Implementation of IBeforeAbortObjectListener.<BR>
     * Dispatches a onBeforeAbort() call to the business object.
     * @param event to be used on this method.
     */
    @Override
    public void onBeforeAbort(BeforeAbortObjectEvent event)
    {
        event.getObject().onBeforeAbort(event);
    }
}
