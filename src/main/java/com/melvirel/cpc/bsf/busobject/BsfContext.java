/*
 * Holds the state of one transaction: the user name, that user's credentials, a BusObjectManager,
 * an optional connector transaction, and the identifier BSF assigns when it registers the context.
 * Each of the three constructors takes its credentials from a different source: the configured
 * default user, an existing manager, or the current SOAP transaction. BSF keys contexts by thread
 * and calls _setIdentifier from registerContext.
 */
package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.connector.BsfConnectorTransaction;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.soap.SOAPTransaction;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.spy.Spy;
import com.eibus.xml.nom.Document;

/**
 * Stores the context to be used for a transaction.
 * */
public class BsfContext
{
    /**
     * Null until BSF.registerContext stores the registering thread here.
     */
    private Object m_identifier;
    private String m_user;
    private AccessControlObject m_userCredentials;
    private BusObjectManager m_objectManager;
    private BsfConnectorTransaction m_connectorTransaction;
    
    /**
     * Logger for the class
     */
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(BsfContext.class);
    

    /**
     * Default constructor. Uses the default user credentials.
     * 
     * @param document
     *            the document for the platform
     */
    public BsfContext(Document document)
    {
        // The user name is the organizational user of the default-user credentials, which BSF
        // fetches through its shared ACL registration.
        m_userCredentials = BSF.getDefaultUserCredentials(document);
        m_user = m_userCredentials.getOrganizationalUser();
        m_objectManager = new BusObjectManager(null, document, m_userCredentials);
    }

    /**
     * Construct a new context for the specified bus object manager.
     * 
     * @param busObjectManager the BusObjectManager which will be set for the context.
     */
    public BsfContext(BusObjectManager busObjectManager)
    {
        // A null manager is logged at ERROR and rejected with a localized BsfRuntimeException. A
        // manager without credentials gives an empty user name instead of failing.
        if (busObjectManager == null)
        {
            if (Logger.isEnabled(Severity.ERROR)) Logger.log(Severity.ERROR, "BusObjectManager cannot be null");
            BsfRuntimeException bre=new BsfRuntimeException("BusObjectManager cannot be null");
            bre.setLocalizableMessage(WsAppServerAlertMessages.BUS_OBJECT_MANGER_CANNOT_BE_NULL);
            throw bre;
        }
        m_objectManager = busObjectManager;
        m_userCredentials = busObjectManager.getUserCredentials();
        if (m_userCredentials == null)
        {
            m_user = "";
        }
        else
        {
            m_user = m_userCredentials.getOrganizationalUser();
        }
    }

    public BsfContext(BsfConnectorTransaction connectorTransaction, Document doc)
    {
        try
        {
            // Credentials come from the current SOAP transaction. The connector transaction is
            // assigned last, so if any earlier step fails it stays null, along with every field
            // not yet set.
            m_userCredentials = SOAPTransaction.getCurrentSOAPTransaction().getUserCredentials();
            m_user = m_userCredentials.getOrganizationalUser();
            m_objectManager = new BusObjectManager(null, doc, m_userCredentials);
            m_connectorTransaction = connectorTransaction;
        }
        catch (Throwable e)
        {
            // Any Throwable is logged at ERROR and swallowed, and the stack trace is printed only
            // when BSF.debug() is true, so construction never fails from this path.
            if (Logger.isEnabled(Severity.ERROR)) Logger.log(Severity.ERROR, new Exception(e));
            if (BSF.debug())
            {
                e.printStackTrace();
            }
        }
    }

    public Object getIdentifier()
    {
        return m_identifier;
    }

    public void _setIdentifier(Object identifier)
    {
        m_identifier = identifier;
    }

    public String toString()
    {
        return "BsfContext[identifier=" + m_identifier + ", user=" + m_user + "]";
    }

    public BusObjectManager getObjectManager()
    {
        return m_objectManager;
    }

    public String getUser()
    {
        return m_user;
    }

    public AccessControlObject getUserCredentials()
    {
        return m_userCredentials;
    }

    private void log(String s)
    {
        if (Spy.active)
        {
            Spy.send("BSF", s);
        }
    }

    public BsfConnectorTransaction getConnectorTransaction()
    {
        return m_connectorTransaction;
    }

    /**
     * BSF.getConnector and BSF.getConnectorTransaction read through whatever is set here.
     */
    public void setConnectorTransaction(BsfConnectorTransaction connectorTransaction)
    {
        m_connectorTransaction = connectorTransaction;
    }
}
