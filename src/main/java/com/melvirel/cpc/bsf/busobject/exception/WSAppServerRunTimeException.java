/*
 * Unchecked twin of WSAppServerException with the same localizable ID and parameter storage,
 * inherited by BsfRuntimeException and its subclasses.
 */
package com.melvirel.cpc.bsf.busobject.exception;

import com.eibus.localization.IStringResource;

public class WSAppServerRunTimeException extends RuntimeException implements ILocalizableException
{
    private IStringResource messageID = null;
    private Object [] messageParameters = null;

    public WSAppServerRunTimeException()
    {
        super();
    }

    public WSAppServerRunTimeException(String message)
    {
        super(message);
    }

    public WSAppServerRunTimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public WSAppServerRunTimeException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Subclasses such as BsfApplicationRuntimeException call this right after their constructor
     * formats the plain message, so both forms describe one error.
     */
    public void setLocalizableMessage(IStringResource messageID, Object ... messageParameters)
    {
        this.messageID = messageID;
        this.messageParameters = messageParameters;
    }
    
    public IStringResource getLocalizableMessageID()
    {
        return messageID;
    }
    
    /**
     * Returns the message parameters for this exception.
     * @return The message parameters.
     */
    public Object [] getMessageParameters()
    {
        // Returns the stored array itself, so changes made to it are seen by later callers.
        return messageParameters;
    }
    
}
