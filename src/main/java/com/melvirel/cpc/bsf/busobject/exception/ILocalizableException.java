package com.melvirel.cpc.bsf.busobject.exception;

import com.eibus.localization.IStringResource;

/**
 * Lets an exception carry a message resource and its parameters beside the plain text, so the
 * message can be rendered in another language later.
 */
public interface ILocalizableException
{
    /**
     * Sets the localizable message for this exception that should be shown when rendered in a UI.
     * @param messageID The message ID.
     * @param messageParameters The parameters for the message (may be empty or null);
     */
    public void setLocalizableMessage(IStringResource messageID, Object ... messageParameters);
    
    /**
     * Returns the message ID for this exception.
     * @return The messageID.
     */
    public IStringResource getLocalizableMessageID();
    
    /**
     * Returns the message parameters for this message.
     * @return The message parameters.
     */
    public Object[] getMessageParameters();
}
