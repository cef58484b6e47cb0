package com.melvirel.cpc.bsf.busobject.exception;

import com.melvirel.cpc.bsf.util.Message;
import com.eibus.localization.IStringResource;

/**
 * Reports a violated constraint. These constructors take message parameters as an explicit array,
 * not as varargs.
 */
public class BsfConstraintViolationException extends BsfRuntimeException
{
    public BsfConstraintViolationException(String message)
    {
        this(message, null);
    }

    public BsfConstraintViolationException(String message, Throwable t)
    {
        super(message, t);
    }
    
    /**
     * Constructor.
     * @param message The message which is thrown
     * @param messageParams The parameters of the message.
     */
    public BsfConstraintViolationException(IStringResource message, Object[] messageParams)
    {
        // Overloading so we have the opportunity to format the string and pass this to the
        // super class.
        this(Message.format(message, messageParams));
        // The formatted text serves getMessage(). The resource and parameters are kept so the
        // message can be localized later.
        setLocalizableMessage(message, messageParams);
    }
    
    /**
     * Constructor.
     * @param message The message which is thrown
     * @param arguments The parameters of the message.
     * @param nestedException The nested exception which is the cause of the violation.
     */    
    public BsfConstraintViolationException(IStringResource message, Object[] arguments, Throwable nestedException)
    {
        // Overloading so we have the opportunity to format the string and pass this to the
        // super class.
        this(Message.format(message, arguments), nestedException);
        setLocalizableMessage(message, arguments);
    }    
}
