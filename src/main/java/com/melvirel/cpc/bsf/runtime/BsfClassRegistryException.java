package com.melvirel.cpc.bsf.runtime;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerException;

/**
 *  Exception type raised for class registry errors.
 *
 */
public class BsfClassRegistryException extends WSAppServerException
{
    /**
     *  Constructor, empty
     */
    public BsfClassRegistryException() {
    }

    /**
     *  Constructor, must contain a message text.
     *
     *  @param _messageText Message text.
     */
    public BsfClassRegistryException(String _messageText) {
        // The message is handed unchanged to WSAppServerException; the empty constructor leaves
        // the message to that superclass.
        super( _messageText);
    }
}
