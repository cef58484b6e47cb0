package com.melvirel.cpc.bsf.busobject.exception;

import com.melvirel.cpc.bsf.util.Message;
import com.eibus.localization.IStringResource;

/**
 * This is a type of Exception that is thrown by applications for business logic.
 */

public class BsfApplicationRuntimeException extends BsfRuntimeException
{
    /**
     * The plain message is used as given, with no localizable message attached.
     */
    public BsfApplicationRuntimeException(String msg)
    {
        super(msg);
    }

    public BsfApplicationRuntimeException(String msg, Throwable nestedException)
    {
        super(msg, nestedException);
    }
    
    /**
     * Constructor.
     * @param message The message which is thrown
     * @param messageParams The parameters of the message.
     */
    public BsfApplicationRuntimeException(IStringResource message, Object ... messageParams)
    {
        // Overloading so we have the opportunity to format the string and pass this to the
        // super class.
        this(Message.format(message, messageParams));
        // Formatting has to happen inside this(...) because that call must come first. The
        // resource and raw parameters are then kept so a UI can render the message in its own
        // locale.
        setLocalizableMessage(message, messageParams);
    }
    
    /**
     * Constructor.
     * @param message The message which is thrown
     * @param nestedException The nested exception which is the cause.
     * @param arguments The parameters of the message.
     */
    public BsfApplicationRuntimeException(IStringResource message, Throwable nestedException, Object ... arguments)
    {
        // Overloading so we have the opportunity to format the string and pass this to the
        // super class.
        this(Message.format(message, arguments), nestedException);
        // The cause is stored as the nested exception. The resource and arguments are recorded
        // after formatting, as in the constructor above.
        setLocalizableMessage(message, arguments);
    }    
}
