/*
 * Collects constraint errors for a single business object. addError marks each message on the
 * target object, falling back to the handler's own object when none is given, then sets a flag and
 * appends the text. reportErrors prints the gathered text to standard output, and resetErrors
 * clears the text and the flag. One localizable message and its parameters are kept alongside,
 * with each new one replacing the last.
 */
package com.melvirel.cpc.bsf.event.constraint;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.eibus.localization.IStringResource;

public class ObjectDataErrorHandler implements IErrorHandler
{
    /**
     * Set by the first addError and cleared only by resetErrors, so hasErrors reports any error
     * since the last reset.
     */
    private boolean     m_hasErrors = false;

    private String      m_errors = "";

    private BusObject   m_object;

    private IStringResource   _localizableMessage;

    private Object[]          _parameters;

    public ObjectDataErrorHandler(BusObject object)
    {
        m_object = object;
    }

    public void addError(BusObject object, String attribute, String message)
    {
        if (object == null)
        {
            // A null object means the error belongs to the object this handler was built for.
            object = m_object;
        }

        object._setMsgError(attribute, message);
        m_hasErrors = true;


            // Each message ends in a newline, so errors "a" and "b" yield "a\nb\n".
            m_errors += message + "\n";
    }

    public void reportErrors()
    {
        if (hasErrors())
        {
            System.out.println("Found some errors " + m_errors);
        }
        else
        {
            System.out.println("No errors");
        }
    }

    public boolean hasErrors()
    {
        return m_hasErrors;
    }

    public void resetErrors()
    {
        // The localizable message and its parameters are left in place here.
        m_errors = "";
        m_hasErrors = false;
    }

    public static ObjectDataErrorHandler getHandler(BusObject object)
    {
        // Each call builds a fresh handler, so errors are not shared between two results of
        // getHandler.
        return new ObjectDataErrorHandler(object);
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
        _localizableMessage = stringResource;
        // The parameter array is kept as passed, and a later call replaces both values.
        _parameters = messageParams;
    }
}
