/*
 * Routes constraint errors to one child handler per business object, held in a map keyed by that
 * object. addError forwards to the matching child, and hasErrors, reportErrors and resetErrors
 * loop over every registered child. An error for a null object, or for an object with no
 * registered handler, throws at once instead of being collected. The map lookup relies on the
 * business object's equals and hashCode.
 */
package com.melvirel.cpc.bsf.event.constraint;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.exception.BsfConstraintViolationException;
import com.eibus.localization.IStringResource;

import java.util.HashMap;
import java.util.Iterator;

public class ObjectsErrorHandler implements IErrorHandler
{
    /**
     * Maps a business object to its IErrorHandler and is filled only through addErrorHandler.
     */
    private HashMap                 m_errorHandlers = new HashMap();

    private IStringResource   _localizableMessage;

    private Object[]          _parameters;

    public void addError(BusObject object, String attribute, String message)
    {
        IErrorHandler errorHandler = null;

        if (object != null)
        {
            errorHandler = (IErrorHandler) m_errorHandlers.get(object);
        }

        // With no child handler to take it, the error becomes an immediate
        // BsfConstraintViolationException carrying only the message, and the attribute is dropped.
        if (errorHandler == null)
        {
            throw new BsfConstraintViolationException(message);
        }
        else
        {
            errorHandler.addError(object, attribute, message);
        }
    }

    public void reportErrors()
    {
        // Children report in HashMap iteration order, which is unspecified.
        Iterator errorHandlers = m_errorHandlers.values().iterator();

        while (errorHandlers.hasNext())
        {
            ((IErrorHandler) errorHandlers.next()).reportErrors();
        }
    }

    public boolean hasErrors()
    {
        Iterator errorHandlers = m_errorHandlers.values().iterator();

        while (errorHandlers.hasNext())
        {
            // Stops at the first child that has errors, so the result is true if any child has
            // one.
            if (((IErrorHandler) errorHandlers.next()).hasErrors()) return true;
        }

        return false;
    }

    public void resetErrors()
    {
        // Resets each child in turn, leaving the map of handlers itself unchanged.
        Iterator errorHandlers = m_errorHandlers.values().iterator();

        while (errorHandlers.hasNext())
        {
            ((IErrorHandler) errorHandlers.next()).resetErrors();
        }
    }

    public void addErrorHandler(BusObject object, IErrorHandler errorHandler)
    {
        // A second put for the same object replaces the earlier handler.
        m_errorHandlers.put(object, errorHandler);
    }

    public IStringResource getLocalizableMessageID()
    {
        return _localizableMessage;
    }

    public Object[] getLocalizableMessageParameters()
    {
        return _parameters;
    }

    public void setLocalizableMessage(IStringResource stringResource, Object... messageParams)
    {
        // The localizable message stays on this object and is not passed on to the child handlers.
        _localizableMessage = stringResource;
        _parameters = messageParams;
    }
}
