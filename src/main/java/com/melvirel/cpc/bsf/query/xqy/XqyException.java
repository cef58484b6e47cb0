package com.melvirel.cpc.bsf.query.xqy;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Node;

import java.util.Vector;

/**
 * XqyException is thrown whenever a XQuery Service call fails.
 */
public class XqyException extends WSAppServerRunTimeException
{
	/**
     * Holds the error nodes.
     */
    private Vector m_errors;
    /**
     * Holds the throwable (if any).
     */
    private Throwable m_exception;

    /**
     * Constructor.
     *
     * @param msg Message describing the exception
     */
    public XqyException(String msg)
    {
        super(msg);
        setLocalizableMessage(WsAppServerAlertMessages.XQY_EXCEPTION, msg);
    }

    /**
     * Constructor with throwable argument.
     *
     * @param msg       Error message.
     * @param t         Throwable.
     */
    protected XqyException(String msg, Throwable t)
    {
        this(msg);
        // The cause is kept only in m_exception, where getInnerException and toString read it.
        m_exception = t;
    }
	
    /** 
     * Adds one error to the errors list.
     *
     * @param error Error node.
     */
    protected void addError(int error)
    {
        // The list is created on the first error, so an exception with no errors holds no Vector.
        if (m_errors == null)
        {
            m_errors = new Vector();
        }
        m_errors.addElement(new Integer(error));
    }

    /**
     * Adds an array of errors to the errors list.
     *
     * @param errors    The errors.
     */
    protected void addError(int[] errors)
    {
        // A null array throws NullPointerException.
        for (int i = 0; i < errors.length; i++)
        {
            addError(errors[i]);
        }
    }

    /**
     * Gets the inner exception, if any.
     *
     * @return  The inner exception, or a throwable that caused the error.
     */
    public Throwable getInnerException()
    {
        return m_exception;
    }

    /**
     * Gets the error nodes in the order in which they were added.
     *
     * @return  The errors that occurred in the XQY Service call.
     */
    public int[] getErrors()
    {
        // A new array is built on each call, and it is empty when no errors were added.
        int nrErrors = m_errors == null ? 0 : m_errors.size();
        int[] errors = new int[nrErrors];
        for (int i = 0; i < nrErrors; i++)
        {
            errors[i] = ((Integer)m_errors.elementAt(i)).intValue();
        }

        return errors;
    }

    /**
     * Returns this exception's detail message string.
     *
     * @return  A detailed message string.
     */
    public String toString()
    {
        String txt = "";
        txt += this.getMessage();
        if (m_exception != null)
        {
            txt += "\nInner exception: " + m_exception.toString(); 
        }
        int[] errors = getErrors();
        for (int i = 0; i < errors.length; i++)
        {
            // The errors are node handles, so they must still be valid when toString runs.
            txt += "\nError[" + i + "] " + Node.writeToString(errors[i], true);
        }
        return txt;
    }
}
