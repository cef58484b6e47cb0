/*
 * Checked exception base that holds a localizable message ID and parameters next to the plain
 * message; BsfException builds on it.
 */
package com.melvirel.cpc.bsf.busobject.exception;

import com.eibus.localization.IStringResource;

public class WSAppServerException extends Exception implements ILocalizableException
{
    /**
     * Both stay null until setLocalizableMessage is called; no constructor sets them, so they are
     * independent of getMessage.
     */
    private IStringResource messageID = null;
    private Object [] messageParameters = null;

    public WSAppServerException()
    {
        super();
    }

    public WSAppServerException(String message)
    {
        super(message);
    }

    public WSAppServerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public WSAppServerException(Throwable cause)
    {
        super(cause);
    }

    public void setLocalizableMessage(IStringResource messageID, Object ... messageParameters)
    {
        this.messageID = messageID;
        // The varargs array is kept as passed, so a call with no parameters stores an empty array,
        // not null.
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
        return messageParameters;
    }
}
