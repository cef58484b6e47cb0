/*
 * Static entry point that ties each calling thread to a BsfContext and forwards user, connector,
 * document and transaction calls to that context. Contexts sit in a shared table keyed by the
 * current Thread. registerContext, which both initBsfContext forms call, must run on a thread
 * before getMyContext or any method built on it is used there, and unregisterContext drops the
 * entry. The class also sets up the XQY connection pool, JMX settings and a lazily created ACL
 * registration that supplies default-user credentials. The no-argument transaction methods use the
 * default id "1".
 */
package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.busobject.exception.BsfNoContextException;
import com.melvirel.cpc.bsf.busobject.exception.BsfRetriableException;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.connector.BsfConnector;
import com.melvirel.cpc.bsf.connector.BsfConnectorTransaction;
import com.melvirel.cpc.bsf.event.general.EventListenerRegistration;
import com.melvirel.cpc.bsf.management.BSFPerformanceCounterManager;
import com.melvirel.cpc.bsf.management.BSFProcessorSettings;
import com.melvirel.cpc.bsf.query.xqy.XqyConnection;
import com.melvirel.cpc.bsf.query.xqy.XqyConnectionPoolManager;
import com.melvirel.cpc.bsf.util.BSFAlertDefinitions;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.directory.soap.DirectoryException;
import com.eibus.directory.soap.LDAPDirectory;
import com.eibus.directory.soap.LDAPUtil;
import com.eibus.localization.IStringResource;
import com.eibus.management.IManagedComponent;
import com.eibus.security.ac.ACLReader;
import com.eibus.security.ac.ACLReaderForLDAP;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.security.ac.Registration;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.spy.Spy;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.util.Hashtable;

public class BSF
{
    /**
     * The default document object used to initialize the Access control
     * information.
     */
    private static Document s_document = null;
    /**
     * Set only through the synchronized debug(boolean) method; when true, connection-pool failures
     * print their stack trace.
     */
    private static boolean _debug = false;
    /**
     * Assigned by sys_initializeJMX and by the two-argument sys_initializeConnectionPool, and
     * stays null until one of them runs.
     */
    private static IManagedComponent WSAppServerManagedComponent;
    private static IManagedComponent ApplicationManagedComponent;

    /**
     * Logger for the class.
     */
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(BSF.class);
    
    
    /**
     * The ID that is used to start and commit transactions. The transaction id
     * to be used for the default transaction.
     */
    public static final int DEFAULT_TRANSACTION_ID = 1;
    
    /**
     * The string value for default transaction id.
     */
    public static final String ST_DEFAULT_TRANSACTION_ID = "1";
    
    //Error message strings
    /**
     * String for authenticated user exception.
     */
    private static final String AUTH_ER_MSG = "Exception in retrieving aunthenticated user";
    /**
     * String for Default user credential exception.
     */
    private static final String ACO_ER_MSG = "Exception in retrieving AcessControlObject";
    
    /**
     * The no-argument transaction methods forward to the String-id overloads near the end of the
     * class, using ST_DEFAULT_TRANSACTION_ID.
     */
    public static void startTransaction()
    {
        startTransaction(ST_DEFAULT_TRANSACTION_ID);
    }
    
    public static void commitTransaction()
    {
        commitTransaction(ST_DEFAULT_TRANSACTION_ID);
    }
    
    public static void abortTransaction()
    {
        abortTransaction(ST_DEFAULT_TRANSACTION_ID);
    }
    
    public static void abortTransaction(Throwable cause)
    {
        abortTransaction(ST_DEFAULT_TRANSACTION_ID, cause);
    }
    
    public static void setRetry(BsfRetriableException retry)
    {
        setRetry(ST_DEFAULT_TRANSACTION_ID, retry);
    }
    
    public static boolean retryTransaction()
    {
        return retryTransaction(ST_DEFAULT_TRANSACTION_ID);
    }
    
    /**
     * Like every method that goes through getMyContext, this throws BsfNoContextException when the
     * calling thread has no registered context.
     */
    public static boolean getTransactionStarted()
    {
        return getObjectManager().getTransactionStarted();
    }

    /**
     * The config is built from s_document, which stays null until an initBsfContext call creates
     * it.
     */
    public static String getDefaultUser()
    {
        return Config.getDefaultConfig(s_document).getDefaultUser();
    }

    /**
     * Returns the text after the first ",o=", without its leading comma: user "cn=u1,o=org1,cn=c1"
     * gives index 5, and substring(6) gives "o=org1,cn=c1". It returns null when the user contains
     * no ",o=".
     */
    public static String getOrganization()
    {
        String s = null;
        String user = getUser();
        int ix = user.indexOf(",o=");
        if (ix >= 0)
        {
            s = user.substring(ix + 1);
        }
        return s;
    }

    public static String getUser()
    {
        return getMyContext().getUser();
    }

    /**
     * Prefers the directory of the current connector's processor. Any Throwable there falls back
     * to a new LDAPDirectory, and that includes the NullPointerException raised when getConnector
     * returns null. If that constructor also fails, the result is null.
     */
    public static LDAPDirectory getLDAPDirectory()
    {
        try
        {
            return getConnector().getProcessor().getDirectory();
        }
        catch (Throwable e)
        {
            try
            {
                return new LDAPDirectory();
            }
            catch (DirectoryException err)
            {
                return null;
            }
        }
    }

    public static String getAuthenticatedUser()
    {
        try
        {
            // Reads the "authenticationuser" attribute of the current user's directory entry, with
            // "" as the default. Any exception, including one from a null directory, is logged at
            // DEBUG and gives null.
            return LDAPUtil.getStringValue(getLDAPDirectory().read(getUser()), "authenticationuser","");
        }
        catch (Exception e)
        {
        	Logger.log(Severity.DEBUG,AUTH_ER_MSG,e);
            return null;
        }
    }

    public static BusObjectManager getObjectManager()
    {
        return getMyContext().getObjectManager();
    }

    public static void clearObjectRegistration()
    {
        // When the thread has no context, getMyContext throws BsfNoContextException instead of
        // returning null. A context whose manager is null is skipped without error.
        BsfContext bc = getMyContext();
        if (bc == null)
        {
            return;
        }
        BusObjectManager bom = getObjectManager();
        if (bom == null)
        {
            return;
        }
        bom.clearObjectRegistration();
    }

    /**
     * Both document getters return the same document, taken from the current thread's object
     * manager.
     */
    public static Document _getXMLDocument()
    {
        return getMyContext().getObjectManager()._getXMLDocument();
    }
    
    public static Document getXMLDocument()
    {
        return getMyContext().getObjectManager()._getXMLDocument();
    }

    /**
     * One registry is shared by all threads for the lifetime of the class.
     */
    private static EventListenerRegistration s_eventListenerRegistration = new EventListenerRegistration();

    public static EventListenerRegistration getEventListenerRegistration()
    {
        return s_eventListenerRegistration;
    }

    /**
     * Maps each registering Thread to its BsfContext. Hashtable synchronizes each single put, get
     * and remove, and an entry stays until unregisterContext removes it.
     */
    private static Hashtable s_contexts = new Hashtable();

    public static void registerContext(BsfContext context)
    {
        // The thread is stored on the context so that unregisterContext can find the key later. A
        // second registration on the same thread replaces the earlier context in the table.
        Object ci = getContextIdentifier();
        context._setIdentifier(ci);
        s_contexts.put(ci, context);
        if (Spy.active)
        {
            Spy.send("BSF", "registerContext = " + context);
        }
    }

    public static void unregisterContext(BsfContext context)
    {
        if (Spy.active)
        {
            Spy.send("BSF", "unregisterContext = " + context);
        }
        // Removes by the identifier stored in the context, not by the current thread, so the call
        // works from any thread.
        s_contexts.remove(context.getIdentifier());
    }

    public static BsfContext getMyContext()
    {
        Object ci = getContextIdentifier();
        BsfContext context = (BsfContext) s_contexts.get(ci);
        if (context == null)
        {
            IStringResource message = WsAppServerAlertMessages.NO_CONTEXT;
            // The thread's toString is both the exception text and the message argument, which
            // identifies the thread that lacked a context.
            BsfNoContextException nce = new BsfNoContextException(ci.toString());
            nce.setLocalizableMessage(WsAppServerAlertMessages.NO_CONTEXT,ci.toString());
            throw  nce;
        }
        return context;
    }

    private static Object getContextIdentifier()
    {
        // Using the Thread object as the key is what makes contexts per thread.
        return Thread.currentThread();
    }
    
    /**
     * Guards lazy creation of the shared s_document and, in initBsfContext(), the connection-pool
     * setup.
     */
    private static Object syncObject = new Object();
    
	/**
	 * Creates the shared document if needed and initializes the connection pool under the lock,
	 * then registers a new context through initBsfContext(""). The pool setup runs on every call.
	 * Any Exception from either step is rethrown as BsfRuntimeException with
	 * CONTEXT_INITIALIZATION_FAILURE.
	 */
	public static BsfContext initBsfContext(){
        try
        {
            //initialize connection pool, then create the context
            synchronized (syncObject)
            {
                if (s_document == null)
                {
                    s_document = new Document();
                }
                sys_initializeConnectionPool(s_document);
            }
            return initBsfContext("");
        }catch(Exception e){
			BsfRuntimeException ce = new BsfRuntimeException("WSAppServer failed to initialize DB Connection Pool",e);
			ce.setLocalizableMessage(WsAppServerAlertMessages.CONTEXT_INITIALIZATION_FAILURE);			
			throw ce;
        }
	}
    
    /**
     * Ensures the shared document exists, then builds a context with the default user's
     * credentials and registers it for the current thread. This form does not touch the connection
     * pool.
     */
    public static BsfContext initBsfContext(String namespace)
    {
        synchronized (syncObject)
        {
            if (s_document == null)
                s_document = new Document();
        }
        BsfContext bc = new BsfContext(s_document);
        registerContext(bc);
        return bc;
    }

    private static Object s_aclRegistrationLock = new Object();
    /**
     * Created once, on the first default-user lookup, and then shared by every later lookup.
     */
    private static Registration s_aclRegistration = null;

    /**
     * This method retrieves the credentials of the configured default user.
     * @param document Document for processing the data
     * @return
     */
    public static AccessControlObject getDefaultUserCredentials(Document document)
    {
    	AccessControlObject aco = null;
    	try
        {
            String defaultUserDN = getDefaultUser();
            
            // Double-checked creation with the soap node DN "any". The credentials fetched inside
            // the lock are overwritten by the lookup after it, so every call ends with one lookup
            // on the shared registration.
            if (s_aclRegistration == null)
            {
                synchronized (s_aclRegistrationLock)
                {
                    if (s_aclRegistration == null)
                    {
                        String soapNodeDN = "any";
                        LDAPDirectory ldapDirectory = getLDAPDirectory();
                        ACLReader aclr = new ACLReaderForLDAP(ldapDirectory);
                        Registration aclr4ldapDirectory = new Registration(aclr, soapNodeDN, document);
                        aco = aclr4ldapDirectory.getAccessControlObject(defaultUserDN);
                        s_aclRegistration = aclr4ldapDirectory;
                    }
                }
            }
            
            aco = s_aclRegistration.getAccessControlObject(defaultUserDN);
        }
        catch (Exception e)
        {
        	// Any failure, including one while building the registration, is logged at DEBUG, and
        	// the method returns null.
        	Logger.log(Severity.DEBUG,ACO_ER_MSG , e);
        }
        
        return aco;
    }

    public static BsfConnector getConnector()
    {
        // Returns null instead of throwing, both when the thread has no context and when the
        // context has no connector transaction, because the resulting NullPointerException is
        // caught.
        try
        {
            return getMyContext().getConnectorTransaction().getConnector();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static BsfConnectorTransaction getConnectorTransaction()
    {
        // Unlike getConnector, this throws when no context exists, and it returns null if the
        // context has no connector transaction.
        return getMyContext().getConnectorTransaction();
    }

    public static void sys_initializeConnectionPool(Document document)
    {
        Config cfg = Config.getDefaultConfig(document);
        int configNode = 0;
        try
        {
            // The DSO string is parsed and a connection is created only when _initDBEnabled is
            // true. Otherwise configNode stays 0.
            if (cfg._initDBEnabled())
            {
                configNode = document.parseString(cfg.getDSO());
                new XqyConnection(configNode);
            }
        }
        catch (IllegalStateException ise)
        {
            // An IllegalStateException prints its stack trace only in debug mode. Both catch
            // branches rethrow as WSAppServerRunTimeException with
            // CONNECTION_POOL_INITIALIZATION_FAILED.
            if (BSF.debug())
            {
                ise.printStackTrace();
            }
            WSAppServerRunTimeException wsE = new WSAppServerRunTimeException(ise.getMessage());
            wsE.setLocalizableMessage(WsAppServerAlertMessages.CONNECTION_POOL_INITIALIZATION_FAILED, ise);
            throw wsE;
        }
        catch (Exception e)
        {
        	WSAppServerRunTimeException wsE = new WSAppServerRunTimeException(e.getMessage());
        	wsE.setLocalizableMessage(WsAppServerAlertMessages.CONNECTION_POOL_INITIALIZATION_FAILED, e);
            throw wsE;
        }
        finally
        {
            // The parsed configuration node is deleted whether setup succeeds or fails. It is
            // still 0 when nothing was parsed.
            Node.delete(configNode);
        }
    }
    
    public static boolean debug()
    {
        return _debug;
    }
    
    public static synchronized void debug(boolean debug)
    {
        _debug = debug;
    }
    
    public static boolean isWSAppServerProcessor()
    {
        // Reports true when BsfConnector.PROCESSOR has been set.
        return (BsfConnector.PROCESSOR != null);
    }
    
    public static int getActiveContextCount()
    {
        // The number of threads that currently have a registered context.
        return s_contexts.size();
    }
    
    public static void sys_initializeJMX(IManagedComponent iAppMc)
    {
        BSFProcessorSettings bsfProcessorSettings = new BSFProcessorSettings();
        WSAppServerManagedComponent = iAppMc;
        // Each cold setting's path is this prefix plus its own element; for example, ruleEnabled
        // is read from "SPConf:<configurations><configuration><ruleEnabled>".
        String dsConfig = "SPConf:<configurations><configuration>";
        WSAppServerManagedComponent.getSettingsCollection().defineColdSetting("ruleEnabled",WsAppServerAlertMessages.RULE_ENABLED_DESCRIPTION,dsConfig+"<ruleEnabled>",Boolean.class);
        WSAppServerManagedComponent.getSettingsCollection().defineColdSetting("auditEnabled",WsAppServerAlertMessages.AUDIT_ENABLED_DESCRIPTION,dsConfig+"<auditEnabled>",Boolean.class);
        WSAppServerManagedComponent.getSettingsCollection().defineColdSetting("customInitializer",WsAppServerAlertMessages.CUSTOM_INITIALIZER_DESCRIPTION,dsConfig+"<customInitializer>",String.class);
        BSFPerformanceCounterManager bsfPerformanceCounterManager = new BSFPerformanceCounterManager(WSAppServerManagedComponent);
        bsfPerformanceCounterManager.registerPerformanceCounters();
        // Until this line runs, getApplicationManagedComponent returns null.
        ApplicationManagedComponent = WSAppServerManagedComponent.createSubComponent("Applications", "Applications", WsAppServerAlertMessages.GENERAL_CONNECTOR_DESCRIPTION, bsfProcessorSettings);
    }
    
    public static IManagedComponent getWSAppServerManagedComponent()
    {
        return WSAppServerManagedComponent;
    }
    
    public static IManagedComponent getApplicationManagedComponent()
    {
        return ApplicationManagedComponent;
    }

    /**
     * Unlike the one-argument form, this form always parses the DSO and creates a connection. It
     * first stores the managed component and sets alerts on it. The component goes to the
     * connection only when JMX is enabled and the component is not null.
     */
    public static void sys_initializeConnectionPool(Document document,IManagedComponent iAppMc)
    {
        Config cfg = Config.getDefaultConfig(document);
        int configNode = 0;
        try
        {
        	WSAppServerManagedComponent = iAppMc;
        	
        	BSFAlertDefinitions.setAlerts(WSAppServerManagedComponent);
        	
            XqyConnection connection = null;
            
            configNode = document.parseString(cfg.getDSO());
            if (cfg._isJMXEnabled() && (WSAppServerManagedComponent != null))
            {
                connection = new XqyConnection(configNode, WSAppServerManagedComponent);
            }
            else
            {
                connection = new XqyConnection(configNode);
            }

            
        }
        catch (IllegalStateException ise)
        {
        	WSAppServerRunTimeException wsE = new WSAppServerRunTimeException(ise.getMessage());
        	wsE.setLocalizableMessage(WsAppServerAlertMessages.CONNECTION_POOL_INITIALIZATION_FAILED, ise);
            throw wsE;
        }
        catch (Exception e)
        {
        	WSAppServerRunTimeException wsE = new WSAppServerRunTimeException(e.getMessage());
        	wsE.setLocalizableMessage(WsAppServerAlertMessages.CONNECTION_POOL_INITIALIZATION_FAILED, e);
            throw wsE;
        }
        finally
        {
            Node.delete(configNode);
        }
    }

    /**
     * Parses the DSO and fetches the connection pool for it. Any failure is only logged at ERROR
     * and is not rethrown.
     */
    public static void sys_createProblemRegistryThread(Document doc)
    {
        try
        {
            int cfgNode = doc.parseString(Config.getDefaultConfig(doc).getDSO());
            XqyConnectionPoolManager.getConnectionPool(cfgNode);
            if (Logger.isEnabled(Severity.INFO)) Logger.log(Severity.INFO, "Problem registry thread created");
            
        }
        catch (Exception e)
        {
        	if (Logger.isEnabled(Severity.ERROR)) Logger.log(Severity.ERROR, "" + e);
        }
    }
    
    public static void startTransaction(String id)
    {
        getObjectManager().startTransaction(id);
    }
    
    public static void commitTransaction(String id)
    {
        // Commits through the object manager, always passing true as the second argument.
        getObjectManager().commitTransaction(id,true);
    }
    
    public static void abortTransaction(String id)
    {
        getObjectManager().abortTransaction(id);
    }
    
    public static void abortTransaction(String id, Throwable cause)
    {
        getObjectManager().abortTransaction(id, cause);
    }
    
    public static void setRetry(String id, BsfRetriableException retry)
    {
        getObjectManager().setRetry(id, retry);
    }
    
    public static boolean retryTransaction(String id)
    {
        return getObjectManager().retryTransaction(id);
    }
    
}
