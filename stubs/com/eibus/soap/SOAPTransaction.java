// Stand-in for the host platform's SOAP transaction: the caller's credentials and locale for one
// SOAP envelope. The processor binds it to the thread that handles the envelope.
package com.eibus.soap;

import com.eibus.security.ac.AccessControlObject;

import java.util.Locale;

public class SOAPTransaction
{
    private static final ThreadLocal<SOAPTransaction> CURRENT = new ThreadLocal<>();

    private final AccessControlObject m_credentials;
    private final Locale m_locale;

    public SOAPTransaction(AccessControlObject credentials, Locale locale)
    {
        m_credentials = credentials;
        m_locale = locale;
    }

    /** The transaction bound to the current thread, or null outside a transaction. */
    public static SOAPTransaction getCurrentSOAPTransaction()
    {
        return CURRENT.get();
    }

    static void setCurrentSOAPTransaction(SOAPTransaction transaction)
    {
        if (transaction == null)
        {
            CURRENT.remove();
        }
        else
        {
            CURRENT.set(transaction);
        }
    }

    public AccessControlObject getUserCredentials()
    {
        return m_credentials;
    }

    public Locale getLocale()
    {
        return m_locale;
    }
}
