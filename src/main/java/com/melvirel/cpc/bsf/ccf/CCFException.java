package com.melvirel.cpc.bsf.ccf;

/**
 * This exception may be thrown by the CCF if something goes wrong. The exception contains all information required by the GUI to be able to show
 * an description of the problem.
 *
 */
public class CCFException extends Exception
{
    /**
     * Constructor. <br>
     * Creates a new CCFException without a message, and without parent exception.
     */
    public CCFException()
    {
        // The detail message and the cause both stay null, so the GUI has nothing but the
        // exception class to describe the problem.
        super();
    }

    /**
     * Constructor. <br>
     * Creates a new CCFException with the given message as detail message and without parent exception.
     * 
     * @param message The detail message to use for this exception.
     */
    public CCFException(String message)
    {
        super(message);
    }

    /**
     * Constructor. <br>
     * Creates a new CCFException with the given message as detail message and with the given parent exception.
     * 
     * @param message The detail message to use for this exception.
     * @param exception The parent exception.
     */
    public CCFException(String message, Throwable exception)
    {
        // The parent exception becomes the cause, so its stack trace is reported along with this
        // one.
        super(message, exception);
    }

    /**
     * Constructor. <br>
     * Creates a new CCFException with the given parent exception.
     * 
     * @param exception The parent exception.
     */
    public CCFException(Throwable exception)
    {
        // The detail message becomes the cause's toString(), or null when the cause is null.
        super(exception);
    }
}
