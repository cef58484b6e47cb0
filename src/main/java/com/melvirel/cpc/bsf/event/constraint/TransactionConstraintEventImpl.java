/*
 * Constraint event for a transaction. It exposes the object manager and the objects in transaction
 * scope, and sends every reported error into an optional error handler. With a handler the errors
 * are collected, and without one the first error throws a BsfConstraintViolationException. A null
 * object in any addError variant stands for the event's own object. The localizable variants
 * format the text with Message.format and also pass the resource and its parameters along.
 */
package com.melvirel.cpc.bsf.event.constraint;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectCollection;
import com.melvirel.cpc.bsf.busobject.BusObjectManager;
import com.melvirel.cpc.bsf.busobject.exception.BsfConstraintViolationException;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.TransactionConstraintEvent;
import com.melvirel.cpc.bsf.event.general.BsfEventObject;
import com.melvirel.cpc.bsf.util.Message;
import com.eibus.localization.IStringResource;

public class TransactionConstraintEventImpl extends BsfEventObject implements TransactionConstraintEvent
{
    private final BusObjectManager  m_objectManager;
    /**
     * May be null, and that choice decides whether errors are collected or thrown.
     */
    private final IErrorHandler     m_errorHandler;

    public TransactionConstraintEventImpl(BusObjectManager objectManager,
            BusObject object,
            EventTrigger[] triggers,
            IErrorHandler errorHandler ) {
        super(object, triggers);
        m_objectManager = objectManager;
        m_errorHandler = errorHandler;
    }

    public BusObjectCollection getUpdatedObjects()
    {
        // Takes the objects from the manager's transaction scope.
        return m_objectManager.getObjects(BusObjectManager.SCOPE_TRANSACTION);
    }

    public BusObjectManager getObjectManager()
    {
        return m_objectManager;
    }

    public void addError(BusObject object, String attribute, String message)
    {
        if (m_errorHandler != null)
        {
            // A missing object means the error applies to the event's source object.
            if (object == null)
                object = getObject();
            m_errorHandler.addError(object, attribute, message);
        }
        else
        {
            // Without a handler there is nowhere to collect the error, so it fails the operation
            // right away.
            throw new BsfConstraintViolationException(message);
        }
    }

    public void addError(BusObject object,  String message)
    {
        // A null attribute marks an error on the object as a whole.
        addError( object, null, message );
    }
    
    /**
     * Adds a localizable error message for the attribute of an object.
     */
    public void addError (BusObject object, String attribute, IStringResource message, Object[] messageParams)
    {
        addLocalizableErrorMessage( object, attribute, message, messageParams );
    }

    /**
     * Adds a localizable error message for the object.
     */    
    public void addError (BusObject object, IStringResource message, Object[] messageParams)
    {
        addLocalizableErrorMessage( object, null, message, messageParams );
    }
    
    public boolean hasErrors()
    {
       // Without a handler any error would already have thrown, so false is the only possible
       // answer there.
       if (m_errorHandler != null)
       {
           return m_errorHandler.hasErrors();
       }
       else
       {
           return false;
       }
    }

    
    private void addLocalizableErrorMessage( BusObject object, String attribute, IStringResource message, Object[] messageParams )
    {
        if (m_errorHandler != null)
        {
            // Uses the same fallback to the event's object as the plain-text addError.
            if (object == null)
                object = getObject();
            
            // text message
            m_errorHandler.addError(object, attribute, Message.format(message, messageParams) );
            
            // localized message
            m_errorHandler.setLocalizableMessage(message, messageParams);            
        }
        else
        {
            BsfConstraintViolationException exception = new BsfConstraintViolationException(Message.format(message, messageParams));
            // The thrown exception carries both the formatted text and the resource with its
            // parameters.
            exception.setLocalizableMessage( message, messageParams );
            throw exception;
        }
        
    }
}
