package com.melvirel.cpc.bsf.event.constraint;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.AttributeConstraintEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.ObjectConstraintEvent;
import com.melvirel.cpc.bsf.event.general.AttributeListenerEventImpl;
import com.melvirel.cpc.bsf.util.DataConverter;
import com.melvirel.cpc.bsf.util.Message;
import com.eibus.localization.IStringResource;

public class ConstraintEventImpl extends AttributeListenerEventImpl implements
        AttributeConstraintEvent, ObjectConstraintEvent
{
    /**
     * the constraint violations error handler which is used to record
     * violations
     */
    private IErrorHandler m_errorHandler;
    /**
     * the value of the attribute which is to be externally checked
     */
    private Object        m_attributeValue;
    /**
     * indicates whether the value was provided as a string and whether it has
     * been converted to its customized version yet
     */
    private boolean m_asString;
    private boolean m_converted;

    /**
     * indicates whether or not null values should trigger an error if the
     * attribute must have a value
     */
    private boolean m_ignoreNullValue = false;
    /**
     * indicates whether or not only object contraints should be processed
     */
    private boolean m_objectConstraintsOnly = false;

    /**
     * constructs a general ConstraintEventImpl
     */
    public ConstraintEventImpl(BusObject object, EventTrigger[] trigger,
            IErrorHandler errorHandler, boolean ignoreNullValue, boolean objectConstraintsOnly)
    {
        // The attribute starts as null for object-level checks; setAttributeValue fills it in for
        // each attribute later.
        super(object, null, trigger);
        m_errorHandler = errorHandler;
        m_ignoreNullValue = ignoreNullValue;
        m_objectConstraintsOnly = objectConstraintsOnly;
    }

    /**
     * constructs a ConstraintEventImpl for checking a single attribute value
     */
    public ConstraintEventImpl(BusObject object, String attributeName, EventTrigger[] trigger,
            Object attributeValue, boolean asString, IErrorHandler errorHandler,
            boolean ignoreNullValue)
    {
        this(object, trigger, errorHandler, ignoreNullValue, false);
        setAttributeValue(attributeName, attributeValue, asString);
    }

    /**
     * constructs a ConstraintEventImpl for another object, copying the settings
     * of an existing ConstraintEventImpl
     */
    public ConstraintEventImpl(BusObject object, ConstraintEventImpl originalContext)
    {
        // Inner objects share the triggers, error handler and both flags. The value is copied as
        // held. If the original already converted it, the copy holds that object, and getValue
        // returns it unchanged because it is no longer a String.
        this(object, originalContext.getTriggers(), originalContext.getErrorHandler(),
                originalContext.getIgnoreNullValue(), originalContext.getObjectConstraintsOnly());
        setAttributeValue(originalContext.getAttribute(), originalContext.m_attributeValue, originalContext.m_asString);
    }

    /**
     * @return returns the error handler of this constraint validation
     */
    private IErrorHandler getErrorHandler()
    {
        return m_errorHandler;
    }

    /**
     * {@inheritDoc}
     */
    public void addError(BusObject object, String attribute, String message)
    {
        getErrorHandler().addError(object, attribute, message);
    }

    /**
     * {@inheritDoc}
     */
    public void addError(BusObject object, String message)
    {
        getErrorHandler().addError(object, null, message);
    }

    /* {@inheritDoc} */
    @Override
	public void addError(BusObject object, String attribute,
			IStringResource message, Object[] messageParams) {
		addError(object, attribute, Message
				.format(message, messageParams));		
		getErrorHandler().setLocalizableMessage(message, messageParams);
	}
	
    /* {@inheritDoc} */
    @Override
	public void addError(BusObject object, IStringResource message,
			Object[] messageParams) {
		addError(object, Message.format(message, messageParams));
		getErrorHandler().setLocalizableMessage(message, messageParams);
	}
	
    /* {@inheritDoc} */
    @Override
    public boolean hasErrors()
    {
        // Fully delegated. An ExceptionErrorHandler always answers false here because it throws
        // instead of collecting errors.
        return getErrorHandler().hasErrors();
    }

    public void resetErrors()
    {
        getErrorHandler().resetErrors();
    }

    /**
     * sets the attribute and the value which is to be checked; asString
     * indicates that the value still has to be converted when it is requested
     */
    public void setAttributeValue(String attribute, Object value, boolean asString)
    {
        m_attributeValue = value;
        setAttribute(attribute);
        m_asString = asString;
        // A non-string value counts as converted at once; a string value is converted on the first
        // getValue call.
        m_converted = !asString;
    }

    /* {@inheritDoc} */
    @Override
    public Object getValue()
    {
        if (!m_converted)
        {
            // Only String values are converted. Null and other objects pass through, and the flag
            // is still set, so conversion is tried only once.
            if (m_attributeValue instanceof String)
            {
                m_attributeValue = DataConverter.convertAttribute(getObject(), getAttribute(),
                        (String) m_attributeValue);
            }
            m_converted = true;
        }
        return m_attributeValue;
    }

    /**
     * @return the flag indicating whether or not null values should trigger an
     *         error if the attribute must have a value
     */
    boolean getIgnoreNullValue()
    {
        return m_ignoreNullValue;
    }

    /**
     * @return the flag indicating whether or not only object contraints should
     *         be processed
     */
    boolean getObjectConstraintsOnly()
    {
        return m_objectConstraintsOnly;
    }

    /**
     * @return returns the string version of the current value
     * 
     */
    public String getValueAsString()
    {
        // Ignores the conversion state. A String is returned as it is, null stays null, and any
        // other object goes through DataConverter.Object2String.
        if (m_attributeValue != null && !(m_attributeValue instanceof String))
        {
            return DataConverter.Object2String(m_attributeValue);
        }
        return (String) m_attributeValue;

    }

}
