package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.busobject.exception.BsfForceRetryException;
import com.melvirel.cpc.bsf.busobject.exception.BsfInvalidTransactionException;
import com.melvirel.cpc.bsf.busobject.exception.BsfRetriableException;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.busobject.exception.BsfTransactionAlreadyStartedException;
import com.melvirel.cpc.bsf.busobject.exception.BsfTransactionNotStartedException;
import com.melvirel.cpc.bsf.busobject.exception.BsfTransactionRetryExceededException;
import com.melvirel.cpc.bsf.event.BsfEventListener;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.ITransactionConstraintListener;
import com.melvirel.cpc.bsf.event.ITransactionErrorListener;
import com.melvirel.cpc.bsf.event.Listeners;
import com.melvirel.cpc.bsf.event.StdTriggers;
import com.melvirel.cpc.bsf.event.TransactionErrorEvent;
import com.melvirel.cpc.bsf.event.constraint.ConstraintHandler;
import com.melvirel.cpc.bsf.event.constraint.IErrorHandler;
import com.melvirel.cpc.bsf.event.constraint.TransactionErrorEventImpl;
import com.melvirel.cpc.bsf.event.general.EventListeners;
import com.melvirel.cpc.bsf.query.QueryHandler;
import com.melvirel.cpc.bsf.query.UpdateHandler;
import com.melvirel.cpc.bsf.runtime.BsfClassRegistryException;
import com.melvirel.cpc.bsf.runtime.ClassRegistry;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 
 * BusObjectManager provides the operations to manage BusObjects. All
 * BO related operations and state are managed by the BO Manager.
 *
 */

public class BusObjectManager
{
    // Logger.
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(BusObjectManager.class);

    private Config                  m_configuration;
    private QueryHandler            m_queryHandler;
    private UpdateHandler           m_updateHandler;
    private BusObjectRegistration   m_registration;

    /**
     * The AC object of the user that is executing this transaction.
     */
    private AccessControlObject m_userCredentials;

    // Transaction related.

    private boolean m_transactionActive = false;
    private String  m_transactionId;

    /**
     * Stores the last exception that was thrown since a transaction was started.
     */
    private Throwable m_transactionException;

    private boolean m_noReply;
    private boolean m_commandUpdate;
    private boolean m_preserveSpace = false;

    boolean              m_beforeCommitDone;

    // Retry related.

    private static int          s_defaultTestRetry = 0;
    private static int          s_defaultMaxRetry = 5;
    private BsfRetriableException   m_retryException;
    private int             m_testRetry = s_defaultTestRetry;
    private int             m_maxRetry = s_defaultMaxRetry;
    private int             m_currRetry;

    private Document        m_document;

    public static int SCOPE_TRANSACTION = 1;
    public static int SCOPE_LOADED = 2;
    public static int SCOPE_SOAP_REQUEST = 3;
    
    private BusObjectCollectionImpl transactionalObjectCollection = null;
    private BusObjectCollectionImpl loadedObjectCollection = null;
    private BusObjectCollectionImpl soapObjectCollection = null;
    private Vector soapObjectsList;
    
    /**
     * 
     * @param configuration The configuration for this BusObjectManager.
     * @param document An XML document to use for BusObject-related XML operations.
     */
    public BusObjectManager (Config configuration, Document document)
    {
        if (configuration == null)
        {
            configuration = Config.getDefaultConfig(document);
        }

        m_configuration = configuration;
        m_document = document;

        for (Enumeration<ITransactionConstraintListener> listenerEnum = m_configuration._getTransactionConstraintListeners();
             listenerEnum != null && listenerEnum.hasMoreElements();)
        {
            Listeners.registerConstraintListener(this, listenerEnum.nextElement());
        }

        m_registration = new BusObjectRegistration();
    }

    /**
     * 
     * @param configuration The configuration for this BusObjectManager.
     * @param document An XML document to use for BusObject-related XML operations.
     * @param userCredentials The SOAP user's AC object.
     */
    public BusObjectManager (Config configuration, Document document, AccessControlObject userCredentials)
    {
        this (configuration, document);
        m_userCredentials = userCredentials;
    }

    /**
     * Returns the AC object of the user that is executing this transaction,
     * or <code>null</code> if none was given.
     * 
     * @return the user's AC object
     */
    public AccessControlObject getUserCredentials()
    {
        return m_userCredentials;
    }

    // Returns query handler;
    // creates one the 1st time.
    protected QueryHandler getQueryHandler ()
    {
        if (m_queryHandler == null)
            m_queryHandler = new QueryHandler(this, m_configuration);

        return m_queryHandler;
    }

    // Returns xqy handler;
    // creates one the 1st time.
    protected UpdateHandler getXqyHandler ()
    {
        return getUpdateHandler(true);
    }

    public UpdateHandler getUpdateHandler (boolean create)
    {
        if (m_updateHandler == null)
            if (create)
                m_updateHandler = new UpdateHandler(m_transactionId, m_configuration);
        return m_updateHandler;
    }

    // This can return null.
    public UpdateHandler getUpdateHandler ()
    {
        return m_updateHandler;
    }

    public BusObjectRegistration _getRegistration ()
    {
        return m_registration;
    }

    /**
     * Return an iterator over all the objects that were modified by the
     * last transaction.
     * 
     * If no objects were modified, an iterator over an empty list is 
     * returned. The iterator's hasMoreElements() method returns false.
     */
    public BusObjectIterator getUpdatedObjects ()
    {
        if (m_updateHandler == null)
            return new BusObjectArray(new Vector(0));
        return m_updateHandler.getUpdatedObjects();
    }

    /**
     *  This function creates a new instance of the BusObject subclass
     *  of the given tagName and namespace, whose objectdata points to the
     *  DOM data structure gottern from executing the XFL query.
     *  It does not check if the object already exists; it always
     *  creates a new BusObject.
     *
     * @param tagName the tag name of the object 
     * @param namespace  the namespace of the object
     * @param objectdata The DOM tree of the current object.
     *   objectdata is referenced inside the bus object so it should
     *   have a lifespan longer than the object's.
     * @return a new BusObject.
     */
    public BusObject _createBusObjectForExistingObject (String tagName, String namespace,
                                                        int objectdata)
    {
        return createBusObjectForType(tagName, namespace, objectdata, BusObjectConfig.LOADED_OBJECT);
    }

    /**
     *  This function creates a new instance of the BusObject subclass
     *  whose objectdata points to the
     *  DOM data structure gottern from executing the XFL query.
     *
     * @param clazz the BusObject subclass
     * @param objectdata The DOM tree of the current object.
     *   objectdata is referenced inside the bus object so it should
     *   have a lifespan longer than the object's.
     * @return a new BusObject.
     */
    public BusObject _createBusObjectForExistingObject (Class clazz, int objectdata)
    {
        return createBusObjectForType(clazz, objectdata, BusObjectConfig.LOADED_OBJECT);
    }

    /**
     * This function creates a new instance of the BusObject subclass
     * of the given tag name and namespace.
     * The caller must set the m_persistent_uid inside the object.
     * @param tagName the tag name of the object 
     * @param namespace the namespace fo the object
     *
     * @return a new BusObject
     */
    public BusObject _createBusObjectForNewObject (String tagName, String namespace)
    {
        return createBusObjectForType(tagName, namespace, 0, BusObjectConfig.NEW_OBJECT);
    }

    /**
     * This function creates a new instance of the BusObject subclass.
     * The caller must set the m_persistent_uid inside the object.
     *
     * @param clazz the BusObject subclass
     * @return a new BusObject
     */
    public BusObject _createBusObjectForNewObject (Class clazz)
    {
        return createBusObjectForType(clazz, 0, BusObjectConfig.NEW_OBJECT);
    }

    /**
     * This function creates a new transient instance of the BusObject subclass
     * of the given tag name and namespace, whose objectdata points to the
     * DOM data structure gottern from executing the XFL query.
     * @param tagName the tag name of the object 
     * @param namespace the namesapce of the object
     * @param objectdata The DOM tree of the current object.
     * Caution: objectdata is referenced inside the bus object so it should
     * have a lifespan longer than the object's.
     *
     * @return a new transient BusObject
     */
    public BusObject _createBusObjectForTransientObject (String tagName, String namespace,
                                                         int objectdata)
    {
        return createBusObjectForType(tagName, namespace, objectdata, BusObjectConfig.TRANSIENT_OBJECT);
    }

    /**
     * This function creates a new transient instance of the BusObject subclass
     * of the given subclass, whose objectdata points to the
     * DOM data structure gottern from executing the XFL query.
     * @param clazz  the BusObject subclass
     * @param objectdata The DOM tree of the current object.
     * Caution: objectdata is referenced inside the bus object so it should
     * have a lifespan longer than the object's.
     *
     * @return a new transient BusObject
     */
    public BusObject _createBusObjectForTransientObject (Class clazz,
                                                         int objectdata)
    {
        return createBusObjectForType(clazz, objectdata, BusObjectConfig.TRANSIENT_OBJECT);
    }

    private BusObject createBusObjectForType (String tagName, String namespace,
                                              int objectData, int objectType)
    {
        Class clazz = null;
        try {
          clazz = ClassRegistry.getClassForTagAndNamespace(tagName, namespace);
        }
        catch (BsfClassRegistryException bcre) {

          BsfRuntimeException ex =
            new BsfRuntimeException("CreateBusObject failed",bcre);
          if (bcre.getLocalizableMessageID() != null)
            ex.setLocalizableMessage(bcre.getLocalizableMessageID(),
                                     bcre.getMessageParameters());
          throw ex;
        }

        return createBusObjectForType(clazz, objectData, objectType);
    }

    private BusObject createBusObjectForType (Class clazz,
                                              int objectData, int objectType)
    {
        return BusObject.sys_createBusObject(clazz, new BusObjectConfig(this, objectData, objectType));
    }

    public void _changeObject (BusObject object)
            throws BsfTransactionNotStartedException
    {
        if (object.sys_isInnerObject()) {
            _changeObject(object.sys_getOuterObject());
        }
        else if (object.isPersistent()) {
            checkTransactionIsOn();
            getUpdateHandler(true).changeObject(object);
        }
    }

    /**
     * <Funcdoc>
     * <Name> insertObject </Name>
     * <Desc> Insert the object (newly created) </Desc>
     * <Param type="BusObject"> object: object to be inserted</Param>
     * <Return type=" void"> none</Return>
     * </Funcdoc>
     */
    public void insertObject (BusObject object)
            throws BsfTransactionNotStartedException
    {
        _insertObjectDirect(object);
    }

    public void _insertObjectDirect (BusObject object)
    {
        getUpdateHandler(true).insertObject(object);
    }

    /**
     * <Funcdoc>
     * <Name> updateObject </Name>
     * <Desc> Updates the object (keep the UID). </Desc>
     * <Param type="BusObject"> object: object to be updated </Param>
     * <Return type=" void"> none</Return>
     * </Funcdoc>
     */
    public void updateObject (BusObject object)
            throws BsfTransactionNotStartedException
    {
        _updateObjectDirect(object);
    }

    public void _updateObjectDirect (BusObject object)
    {
        getUpdateHandler(true).updateObject(object);
    }

    /**
     * <Funcdoc>
     * <Name> deleteObject </Name>
     * <Desc> deletes the object (keep the UID).</Desc>
     * <Param type="BusObject"> object: object to be deleted </Param>
     * <Return type=" void"> none</Return>
     * </Funcdoc>
     */
    public void deleteObject (BusObject object)
            throws BsfTransactionNotStartedException
    {
        _deleteObjectDirect(object);
    }

    public void _deleteObjectDirect (BusObject object)
    {
        getUpdateHandler(true).deleteObject(object);
    }
    
    /**
     * Register an order imposed on two objects that have been inserted during one
     * transaction.
     * @param before A newly created object that must be created before object "after".
     * @param after A newly created object that must be created after "before" but
     *              before any other newly created object.
     */
    public void _forceOrderInTransaction(BusObject before, BusObject after)
    {
        UpdateHandler updateHandler = getUpdateHandler(false);
        if (updateHandler != null) {
            updateHandler.forceOrderInTransaction(before,after);
        }
    }
    

    /**
     * This can be used to clear the object registration between transactions.
     */
    public void clearObjectRegistration ()
    {
        if (m_registration == null) 
            return;
        else
            m_registration.clearAllObjects();
    }

    public Config getConfiguration ()
    {
        return m_configuration;
    }

    /**
     * <Funcdoc>
     * <Name> startTransaction </Name>
     * <Desc> Starts a transaction, an open transaction is to be committed or aborted
     * before closing the session</Desc>
     * <Param type="int"> transactionId : Transaction Number</Param>
     * <Param signature="BsfTransactionAlreadyStartedException"> throws: if a attempt
     * is made to start a transaction when one is already active </Param>
     * <Return type=" void"> none</Return>
     * </Funcdoc>
     */
    public void startTransaction (int transactionId)
            throws BsfTransactionAlreadyStartedException
    {
        startTransaction(String.valueOf(transactionId));
    }


    /**
     * <Funcdoc>
     * <Name> commitTransaction </Name>
     * <Desc> Commits the currently started transaction. Throws exception if there is no
     * transaction in progress or when the transaction Id passed ain't the current
     * transactionId. Transaction constraints are checked before the commit
     * unless this already happened for a final commit.</Desc>
     * <Param type="int"> transactionId : Transaction Number</Param>
     * <Param type="boolean"> isFinalCommit: is this the final commit?</Param>
     * <Param signature="BsfTransactionNotStartedException"> throws: If no transaction
     * was started</Param>
     * <Param signature="BsfInvalidTransactionException"> throws : If the transaction commit operation is attempted for 
     * a different transactionId</Param>
     * <Return type=" void"> none</Return>
     * </Funcdoc>
     */

    public void commitTransaction (int transactionId, boolean isFinalCommit)
            throws BsfTransactionNotStartedException,
            BsfInvalidTransactionException
    {
        commitTransaction(String.valueOf(transactionId), isFinalCommit, null);
    }

    /**
     * <Funcdoc>
     * <Name> commitTransaction </Name>
     * <Desc> Commits the currently started transaction. Throws exception if there is no
     * transaction in progress or when the transaction Id passed ain't the current
     * transactionId. Transaction constraints are checked before the commit
     * unless this already happened for a final commit.</Desc>
     * <Param type="int"> transactionId : Transaction Number</Param>
     * <Param type="boolean"> isFinalCommit: is this the final commit?</Param>
     * <Param type="IErrorHandler"> errorHandler: handler for constraint errors, can be null</Param>
     * <Param signature="BsfTransactionNotStartedException"> throws: If no transaction
     * was started</Param>
     * <Param signature="BsfInvalidTransactionException"> throws : If the transaction commit operation is attempted for 
     * a different transactionId</Param>
     * <Return type=" void"> none</Return>
     * </Funcdoc>
     */

    public void commitTransaction (int transactionId, boolean isFinalCommit, IErrorHandler errorHandler)
            throws BsfTransactionNotStartedException,
            BsfInvalidTransactionException
    {
        commitTransaction(String.valueOf(transactionId), isFinalCommit, errorHandler);
    }

    public Throwable getTransactionException()
    {
        return m_transactionException;
    }

    public void setTransactionException(Throwable transactionException)
    {
        m_transactionException = transactionException;
    }

    private void notifyAfterCommit ()
    {
        UpdateHandler updateHandler = getUpdateHandler(false);
        if (updateHandler != null)
            updateHandler.notifyAfterCommit();
    }

    /**
     * Notifies the update handler and then the transaction constraint listeners.
     *
     * @param errorHandler can be <code>null</code>
     * @return <code>true</code> if the transaction is to be resumed.
     */
    private boolean notifyBeforeCommit(IErrorHandler errorHandler)
    {
        UpdateHandler updateHandler = getUpdateHandler(false);
        if (updateHandler != null) {
            updateHandler.notifyBeforeCommit();
        }

        return ConstraintHandler.handleTransactionConstraints(this, s_transactionConstraintTriggers, errorHandler);
    }

    private void notifyBeforeAbort ()
    {
        UpdateHandler updateHandler = getUpdateHandler(false);
        if (updateHandler != null)
            updateHandler.notifyBeforeAbort();
    }

    /**
     * This executes the commit without executing the notifyBeforeCommit.
     * This is likely to lead to errors if accessesd directly unless you
     * know what you are doing.
     * 
     * @param isFinalCommit
     */
    public void _commitTransactionDirect (boolean isFinalCommit)
    {
        UpdateHandler updateHandler = getUpdateHandler(false);
        if (updateHandler != null) {
            updateHandler.commit(isFinalCommit, 
            		m_userCredentials==null?BSF.getMyContext().getUserCredentials():m_userCredentials);
        }
    }

    /**
     * <Funcdoc>
     * <Name> abortTransaction </Name>
     * <Desc> Aborts the ongoing transaction.
     * Put the object state back and set the transaction flags to false </Desc>
     * <Param type="int" name="transactionId"> transaction identifier </Param>
     * <Param><Paramname>BsfInvalidTransactionException</Paramname> throws </Param>
     * <Return type=" void"> none</Return>
     * </Funcdoc>
     */
    public void abortTransaction (int transactionId)
            throws BsfInvalidTransactionException
    {
        abortTransaction(transactionId, null);
    }

    /**
     * Aborts the ongoing transaction.
     * Put the object state back and set the transaction flags to false.
     * 
     * @param transactionId
     * @param reason An in exception that has forced the abort.
     * @throws BsfInvalidTransactionException
     */
    public void abortTransaction (int transactionId, Throwable reason)
            throws BsfInvalidTransactionException
    {
        abortTransaction(String.valueOf(transactionId), reason);
    }

    /**
     * Aborts the ongoing transaction.
     * Do not set the transaction flags to false.
     */
    public void _abortTransactionDirect ()
    {
        UpdateHandler updateHandler = getUpdateHandler(false);
        if (updateHandler != null)
            updateHandler.abort();
    }

    /** 
     * Remove the given object from the UpdateHandler's various update collections.
     */
    public void removeFromTransaction(BusObject busObject)
    {
        UpdateHandler updateHandler = getUpdateHandler(false);
        if (updateHandler != null) {
            updateHandler.removeFromTransaction(busObject);
        }
    } 

    private void clearTransaction ()
    {
        m_transactionActive         = false;
        // the before-commit notification has to run again for the next transaction
        m_beforeCommitDone = false;
    }

    private boolean m_inPrepareCommit = false;

    public boolean getPrepareCommit()
    {
        return m_inPrepareCommit;
    }

    public boolean _setPrepareCommit(boolean inPrepareCommit)
    {
        boolean old = m_inPrepareCommit;
        m_inPrepareCommit = inPrepareCommit;

        return old;
    }

    /** 
     * Returns true if a transaction has been started.
     */
    public boolean getTransactionStarted()
    {
        return m_transactionActive;
    }

    /**
     * This method tests if a transaction is active and throws an appropriate
     * exception if it isn't.
     *
     * @throws BsfTransactionNotStartedException If there is no transaction in progress
     */
    public void checkTransactionIsOn () throws BsfTransactionNotStartedException
    {
        if (!m_transactionActive)
        {
            BsfTransactionNotStartedException ex = new BsfTransactionNotStartedException();
            ex.setLocalizableMessage(WsAppServerAlertMessages.TRANSACTION_NOT_STARTED);
            throw ex;
        }
    }

    // Retry related members and methods.

    public int getTestRetry ()
    {
        return m_testRetry;
    }

    public void setTestRetry (int testRetry)
    {
        m_testRetry = testRetry;
    }

    public int getMaxRetry ()
    {
        return m_maxRetry;
    }

    public void setMaxRetry (int maxRetry)
    {
        m_maxRetry = maxRetry;
    }

    public static int getDefaultTestRetry ()
    {
        return s_defaultTestRetry;
    }

    public static void setDefaultTestRetry (int defaultTestRetry)
    {
        s_defaultTestRetry = defaultTestRetry;
    }

    public static int getDefaultMaxRetry ()
    {
        return s_defaultMaxRetry;
    }

    public static void setDefaultMaxRetry (int defaultMaxRetry)
    {
        s_defaultMaxRetry = defaultMaxRetry;
    }

    /**
     * If an exception occurs and the transaction should be retried, then
     * this method should be called. It stores the offending exception
     * and aborts the transaction, so that retryTransaction can decide
     * afterwards whether the transaction is to be re-executed.
     * 
     * @param transactionId
     * @param retriable
     * @throws BsfInvalidTransactionException
     * 
     * @see #retryTransaction(int)
     */
    public void setRetry (int transactionId, BsfRetriableException retriable) throws BsfInvalidTransactionException
    {
        setRetry(String.valueOf(transactionId), retriable);
    }

    /**
     * This method must be called after aborting a transaction.
     * It returns true if the transaction abort was expected as the
     * result of an excepion that should cause this method to
     * reexecute prior to the transaction being either committed or
     * finally aborted.  
     * 
     * @param transactionId
     * @return true if the transaction should be retried
     * 
     * @see #setRetry(int, BsfRetriableException)
     */
    public boolean retryTransaction (int transactionId)
    {
        return retryTransaction(String.valueOf(transactionId));
    }

    private void resetRetryParams ()
    {
        m_retryException = null;
        m_currRetry = 0;
    }

    /**
     * <Funcdoc>
     * <Name> checkTransaction </Name>
     * <Desc> Function checks the following
     *  - Is transaction started successfully
     *  - Was the transaction request for the started transaction Id?
     * </Desc>
     * <Param type="String" name = "transactionId"> transaction identifier</Param>
     * <Param signature="BsfTransactionNotStartedException"> throws:if no
     * transaction was started</Param>
     * <Param signature="BsfInvalidTransactionException"> throws: transactionId
     * passed is not that of current transaction</Param>
     * <Return type="void"> none</Return>
     * </Funcdoc>
     */
    private void checkTransaction (String transactionId)
            throws BsfTransactionNotStartedException,
            BsfInvalidTransactionException
    {
        checkTransactionIsOn();
        checkTransactionId(transactionId);
    }


    private void checkTransactionId (String transactionId)
            throws BsfInvalidTransactionException
    {
        if (!m_transactionId.equals(transactionId))
        {
            BsfInvalidTransactionException ex =
                    new BsfInvalidTransactionException("Transaction has been started with different ID");
            ex.setLocalizableMessage(WsAppServerAlertMessages.INVALID_TRANSACTION, m_transactionId);
            throw ex;
        }
    }

    /** 
     * Return the XML document to be used to perform operations on 
     * the objects managed by this BusObjectManager. 
     */
    public Document _getXMLDocument()
    {
        return m_document;
    }

    /**
     * This is used by user methods to indicate that no reply should be
     * constructed for the current soap method call.  It is false by default.
     */
    public void setNoReply(boolean value)
    {
        m_noReply = value;
    }

    /**
     * This gets the value for whether the user is not supposed to construct
     * a SOAP reply to this method call.  By default, it is false, so a reply
     * is constructed.
     */
    public boolean getNoReply()
    {
        return m_noReply;
    }
    
    /**
     * Returns whether the objects in this transaction came from a method that was flagged with commandUpdate update.
     * @return <code>true</code> if the objects were obtained by a commandUpdate update; <code>false</code> otherwise.
     */
    public boolean getCommandUpdate()
    {
      return m_commandUpdate;
    }
    
    /**
     * This sets whether the objects that affected in this transaction originated from a method that
     * was flag as commandUpdate update. The default value is <code>false</code>.
     * @param commandUpdate <code>true</code> if the next method is executing an commandUpdate update; <code>false</code> if it is not.
     */
    public void setCommandUpdate(boolean commandUpdate)
    {
      this.m_commandUpdate = commandUpdate;
    }

    public boolean getPreserveSpace ()
    {
        return m_preserveSpace;
    }

    public void setPreserveSpace (boolean preserveSpace)
    {
        m_preserveSpace = preserveSpace;
    }

    public void release ()
    {
        if (m_queryHandler != null)
        {
            m_queryHandler.release();
            m_queryHandler = null;
        }

        if (m_updateHandler != null)
        {
            m_updateHandler.release();
            m_updateHandler = null;
        }
    }

    public BusObjectCollection getObjects(int scope)
    {
      if (scope == SCOPE_TRANSACTION) {
        Vector v = new Vector();
        BusObjectIterator enumeration = getUpdatedObjects().elements();
        while (enumeration.hasMoreElements()) {
          BusObject currObj = enumeration.nextElement();
          v.add(currObj);
        }
        return new BusObjectCollectionImpl(v);
      } else if (scope == SCOPE_LOADED) {
        Vector v = new Vector();
        BusObjectIterator enumeration = m_registration.getObjects().elements();
        while (enumeration.hasMoreElements()) {
          BusObject currObj = enumeration.nextElement();
          v.add(currObj);
        }
        return new BusObjectCollectionImpl(v);
      } else if (scope == SCOPE_SOAP_REQUEST) {
          soapObjectCollection = new BusObjectCollectionImpl(soapObjectsList);
          return soapObjectCollection;
      }
      return null;
    }
    
    public BusObjectCollection getBusObjectCollection(Vector busObjectCollection) {
        return new BusObjectCollectionImpl(busObjectCollection);
    }
    
    private class BusObjectCollectionImpl implements BusObjectCollection
    {
      Vector m_objects;
      public BusObjectCollectionImpl(Vector v)
      {
        this.m_objects = v;
      }
      
      public BusObjectIterator getObjectsByType(Class aClass)
      {
          Vector v = new Vector();
          for (int i=0; i<m_objects.size(); i++) {
            BusObject currObj = (BusObject) m_objects.elementAt(i);
            if (aClass.isInstance(currObj)) {
              v.add(currObj);
            }
          }
          return new BusObjectArray(v);
      }

      public BusObject getObjectByUID(BusObjectUID busObjectUID)
      {
          for (int i=0; i<m_objects.size(); i++) {
            BusObject currObj = (BusObject) m_objects.elementAt(i);
            if (currObj._getUID().equals(busObjectUID)) {
              return currObj;
            }
          }
          return null;
      }

      public BusObjectIterator getObjects()
      {
          return new BusObjectArray(m_objects);
      }
    }

    public void _setSoapObjectsList(Vector objectsList)
    {
        this.soapObjectsList = objectsList;
    }

    public static final int _CONSTRAINT_LISTENER         = 0;
    private static final int NR_LISTENERS               = 2;
	public static final int _TRANSACTION_ERROR_LISTENER = 1;

    private Vector[] m_allListeners;


    public void _registerListener(int listenerIndex, BsfEventListener listener)
    {
        Vector listeners = null;
        if (m_allListeners == null) {
            // need to create a new array
            m_allListeners = new Vector[NR_LISTENERS];
        }

        if (  m_allListeners[listenerIndex] != null && m_allListeners[listenerIndex].size() > 0
           && ( m_allListeners[listenerIndex].contains(listener)
                || alreadyRegistered(m_allListeners[listenerIndex], listener.getClass())))

            // do not do anything
            return;
        else
            m_allListeners[listenerIndex] = EventListeners.addListener(m_allListeners[listenerIndex], listener);
    }

    private boolean alreadyRegistered(Vector listeners, Class aClass)
    {
        Enumeration lEnum = listeners.elements();

        if (lEnum != null)
        {
            while (lEnum.hasMoreElements())
            {
                Object o = lEnum.nextElement();

                if (o.getClass().isAssignableFrom(aClass))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public void _unregisterListener(int listenerIndex, BsfEventListener listener)
    {
        if (m_allListeners != null) {
            EventListeners.removeListener(m_allListeners[listenerIndex], listener);
        }
    }

    public Enumeration _getListeners(int listenerIndex)
    {
        // Returns null giving less overhead whenever listener list is empty.
        //
        if (m_allListeners != null)
            return EventListeners.getListeners(m_allListeners[listenerIndex]);

        return null;
    }

    // The following constraints define the triggers to be used to check for transaction constraints
    private static final EventTrigger[] s_transactionConstraintTriggers = { StdTriggers.VALIDATE_CONSTRAINTS,
                                                                            StdTriggers.COMMIT };

    public void startTransaction(String transactionId)
            throws BsfTransactionAlreadyStartedException
    {
        if (m_transactionActive)
        {
            BsfTransactionAlreadyStartedException exception =
                    new BsfTransactionAlreadyStartedException("Transaction : " + transactionId + " is already started");
            exception.setLocalizableMessage(WsAppServerAlertMessages.TRANSACTION_ALREADY_STARTED, transactionId);
            throw exception;
        }
        m_transactionActive = true;
        m_transactionId     = transactionId;
        m_transactionException = null;
    }

    public void commitTransaction(String transactionId, boolean isFinalCommit)
            throws BsfTransactionNotStartedException,
            BsfInvalidTransactionException
    {
        commitTransaction(transactionId, isFinalCommit, null);
    }

    public void commitTransaction(String transactionId, boolean isFinalCommit, IErrorHandler errorHandler)
            throws BsfTransactionNotStartedException,
            BsfInvalidTransactionException
    {
        checkTransaction(transactionId);

        if (m_currRetry < m_testRetry)
        {
            m_currRetry++;
            BsfForceRetryException exception =
                    new BsfForceRetryException("TestRetry (try " + (m_currRetry+1) +
                                               " of " + m_testRetry + ")");
            exception.setLocalizableMessage(WsAppServerAlertMessages.FORCE_RETRY_EXCEPTION,
                                      Integer.toString(m_currRetry + 1), Integer.toString(m_testRetry));
            throw exception;
        }

        // Prepare updated objects for the commit operation.
        prepareObjectsForTransaction();

        if (!isFinalCommit || !m_beforeCommitDone)
        {
            // Process constraints etc. before the updates are executed.
            if (!notifyBeforeCommit(errorHandler))
            {
                return;
            }
            m_beforeCommitDone = true;
        }

        // Commit the transaction.
        _commitTransactionDirect(isFinalCommit);

        // Clear the transaction
        if (isFinalCommit)
        {
            clearTransaction();
        }

        resetRetryParams();

        // Notify listeners after the commit.
        if (isFinalCommit)
        {
            notifyAfterCommit();
        }

        m_transactionException = null;
    }

    public void abortTransaction(String transactionId, Throwable exception)
            throws BsfInvalidTransactionException
    {
        checkTransaction(transactionId);

        if (exception != null)
        {
            m_transactionException = exception;
        }

        notifyBeforeAbort();

        _abortTransactionDirect();
        clearTransaction();

        m_transactionException = null;
    }

    public void abortTransaction(String transactionId)
            throws BsfInvalidTransactionException
    {
        abortTransaction(transactionId,null);
    }


    public void setRetry(String transactionId, BsfRetriableException retriable)
            throws BsfInvalidTransactionException
    {
        checkTransaction(transactionId);
        m_retryException = retriable;
        abortTransaction(transactionId);
    }

    public boolean retryTransaction (String transactionId)
    {
        if (m_transactionActive)
        {
            return false;
        }

        // Note: do not check transaction.
        checkTransactionId(transactionId);

        if (m_retryException == null)
        {
            return false;
        }

        if (m_currRetry < m_maxRetry)
        {
            m_currRetry++;
            return true;
        }

        BsfTransactionRetryExceededException exception =
                new BsfTransactionRetryExceededException("Maximum number of retries (" + m_maxRetry +
                                                         ") exceeded ", m_retryException);
        exception.setLocalizableMessage(WsAppServerAlertMessages.TRANSACTION_RETRY_EXCEEDED, m_maxRetry+"",
                                  m_retryException);
        resetRetryParams();
        throw exception;
    }

    private void prepareObjectsForTransaction()
    {
        UpdateHandler updateHandler = getUpdateHandler();

        if (updateHandler != null)
        {
            BusObjectIterator updatedObjectsIterator = updateHandler.getUpdatedObjects();

            while (updatedObjectsIterator.hasMoreElements())
            {
                // Fetch the object
                BusObject transactionalObject = updatedObjectsIterator.nextElement();

                // Prepare the object for commit.
                transactionalObject._prepareForTransaction();
            }
        }
    }

	public boolean handleTransactionErrorListeners(Throwable transactionException)
	{
		boolean customized = false;

		this.m_transactionException = transactionException;

		// Notify listeners in case of an error ...
		Enumeration listeners = _getListeners(BusObjectManager._TRANSACTION_ERROR_LISTENER);
		if (listeners != null)
        {
			// search for an updated object in the cache
			BusObjectIterator updatedObjectsIterator = getUpdatedObjects();

    		if (updatedObjectsIterator.hasMoreElements())
    		{
    			BusObject transactionalObject = updatedObjectsIterator.nextElement();

				TransactionErrorEvent event = new TransactionErrorEventImpl(this, transactionalObject, s_transactionConstraintTriggers, getTransactionException());

				while (listeners.hasMoreElements())
				{
					ITransactionErrorListener listener = (ITransactionErrorListener) listeners.nextElement();

					try
					{
						// notify listener
						listener.onTransactionError(event);
					}
					catch (Throwable t)
					{
			             // simply log this, there's not real use on throwing this further ...
	                    if(Logger.isEnabled(Severity.ERROR))
	                    {
	                        Logger.log(Severity.ERROR, t.getLocalizedMessage(), t);
	                    }
					}
					finally
					{
						if (!customized)
						{
							customized = ((TransactionErrorEventImpl)event).isSOAPFaultCustomized();
						}
					}
				}
    		}
        }

		return customized;
	}
}
