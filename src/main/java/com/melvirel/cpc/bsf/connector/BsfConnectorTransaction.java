package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.BsfContext;
import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectManager;
import com.melvirel.cpc.bsf.busobject.CustomBusObject;
import com.melvirel.cpc.bsf.busobject.QueryObject;
import com.melvirel.cpc.bsf.busobject.exception.BsfApplicationRuntimeException;
import com.melvirel.cpc.bsf.busobject.exception.BsfConstraintViolationException;
import com.melvirel.cpc.bsf.busobject.exception.BsfEventException;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.busobject.exception.BsfTransactionAbortedException;
import com.melvirel.cpc.bsf.busobject.exception.BsfUpdateException;
import com.melvirel.cpc.bsf.busobject.exception.WSAppsSOAPFault;
import com.melvirel.cpc.bsf.event.constraint.ExceptionErrorHandler;
import com.melvirel.cpc.bsf.event.constraint.IErrorHandler;
import com.melvirel.cpc.bsf.event.constraint.ObjectDataErrorHandler;
import com.melvirel.cpc.bsf.event.constraint.ObjectsErrorHandler;
import com.melvirel.cpc.bsf.runtime.ClassRegistry;
import com.melvirel.cpc.bsf.wrac.BsfClassLoader;
import com.eibus.soap.ApplicationTransaction;
import com.eibus.soap.BodyBlock;
import com.eibus.soap.MethodDefinition;
import com.eibus.soap.SOAPFault;
import com.eibus.soap.SOAPTransaction;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.system.Native;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Vector;

/**
 * This <code>BsfConnectorTransaction</code> implements
 * {@link ApplicationTransaction}. As the name indicates, it handles a
 * transaction.
 */
public class BsfConnectorTransaction implements ApplicationTransaction
{
    /**
     * For the logger
     */
    private static MelvirelLogger Logger = MelvirelLogger
            .getMelvirelLogger(com.melvirel.cpc.bsf.connector.BsfConnectorTransaction.class);

    /**
     * The connector this transaction belongs to.
     */
    private BsfConnector m_connector;

    /**
     * The name of the method implementation type for java calls.
     */
    public static final String BSF_JAVACALL = "BsfJavaCall";

    /**
     * Handled exactly like BSF_JAVACALL: both take the Java call path in process().
     */
    public static final String JAVACALL = "JavaCall";

    /**
     * The name of the method implementation type for update calls.
     */
    public static final String BSF_UPDATE = "BsfUpdate";

    /**
     * Validates the objects of a request and answers without committing anything.
     */
    public static final String BSF_VALIDATE = "BsfValidate";

    /**
     * Handles GetTables, GetTableInfo and query validate requests.
     */
    public static final String BSF_METADATA = "BsfMetaData";

    /**
     * Reply attribute in the Update request
     */
    private static final String UPDATE_REPLY = "reply";

    /**
     * No means to not have a reply for update
     */
    private static final String UPDATE_REPLY_NO = "no";

    /**
     * Yes means to have a reply for update
     */
    private static final String UPDATE_REPLY_YES = "yes";

    /**
     * Constant to indicate the command update support
     */
    private static final String COMMAND_UPDATE = "commandUpdate";

    /**
     * Constant to turn on the preserve space support
     */
    private static final String PRESERVE_SPACE = "preserveSpace";

    /**
     * Name of the Update Insert Impl 
     */
    public static final String IMPL_TYPE_INSERT = "insert";
    
    /**
     * Name of the Update Update Impl
     */
    public static final String IMPL_TYPE_UPDATE = "update";
    
    /**
     * Name of the Update Delete Impl
     */
    public static final String IMPL_TYPE_DELETE = "delete";
    
    /**
     * Name of the reload class registry Impl
     */
    public static final String IMPL_TYPE_RELOADREG = "ReloadClassRegistry";
    
    /**
     * Name of the relaod class loader impl
     */
    public static final String IMPL_TYPE_RELOADCLS = "ReloadClasses";
    
    /**
     * For access to the used context
     */
    private BsfContext m_context = null;

    /**
     * The guid assigned to this transaction.
     */
    private String m_transactionId;

    /**
     * Indication whether this transaction has been started.
     */
    private boolean m_transactionStarted;

    /**
     * SOAP transaction that this BsfConnnectorTransaction belongs to
     */
    private SOAPTransaction m_soapTransaction;

    /**
     * The global response block, used for errors that occur on commit.
     */
    private BodyBlock globalResponse;
    
    
    /**
     * All UpdateInfos for this transaction.
     */
    private Vector m_updateInfos;

    /**
     * The failure of the last process() or commit() call. abort() hands it on as the reason for
     * the rollback.
     */
    private Throwable m_transactionException;

    /**
     * A single shared instance is thrown for every constraint failure, so process() can recognise
     * it by identity. Its stack trace is the one captured when the class was initialised, not the
     * one of the failing call.
     */
    private static BsfConstraintViolationException s_constraintViolationException = new BsfConstraintViolationException(
            "Constraint(s) violated during Update");

    /**
     * When set, it becomes the thread context class loader for each request.
     */
    private BsfClassLoader classLoader = null;
    
    /**
     * Create a transaction for a connector.
     *
     * @param connector The Connector that this is the transaction of.
     */
    public BsfConnectorTransaction(BsfConnector connector)
    {
        m_connector = connector;
    }

    /**
     * Create a transaction for a connector.
     *
     * @param connector The Connector that this is the transaction of.
     * @param loader is the BsfClassLoader 
     */
    public BsfConnectorTransaction(BsfConnector connector, BsfClassLoader loader)
    {
        this(connector);
        this.classLoader= loader;
    }
    
    /**
     * Indicates whether or not this transaction can process a specific method implementation type.
     *
     * @param type Indicates the type of the method implementation.
     *
     * @return True if this transaction can process that type of method implementation, false otherwise.
     */
    public boolean canProcess(String type)
    {
        // Besides the fixed types, any type the EIS process object accepts is handled by
        // delegation in process().
        return (BSF_JAVACALL.equals(type) || JAVACALL.equals(type)
                   || BSF_UPDATE.equals(type) || BSF_VALIDATE.equals(type)
                   || BSF_METADATA.equals(type)
                   || "XasRuntime".equals(type))
               || (m_connector._getEISProcessObject() != null && m_connector._getEISProcessObject()
                                                                           .canProcess(type));
    }

    /**
     * Process BSF Java Call and BSF Update requests.
     * 
     * @param request  The request block.
     * @param response The response block.
     *
     * @return True if the processing was successful, false otherwise.
     */
    public boolean process(BodyBlock request, BodyBlock response)
    {
        String type = request.getMethodDefinition().getType();

        //Store the global response 
        globalResponse = response.getResponseBodyBlock();
        m_soapTransaction = request.getSOAPTransaction();

        if (Logger.isEnabled(Severity.INFO))
        {
            Logger.log(Severity.INFO,
                       "Request is : Request is : " +
                        Node.writeToString(request.getXMLNode(), true));
        }
        
        if(this.classLoader != null)
        {
        	if (Logger.isEnabled(Severity.INFO))
            {
	        	Logger.log(Severity.INFO,
	                       "Setting the current thread context classloader ");
            }  
        	// Set before any handler runs, so classes resolved through the thread context class
        	// loader come from this loader.
        	Thread.currentThread().setContextClassLoader(classLoader);
        }
        boolean result;
        Vector updateInfos = null;
        Throwable throwable = null;
        boolean isSOAPFaultCustomized = false;
        try
        {
            // The context is created once, from the document of the first request. Later requests
            // of this transaction reuse it, and it stays registered with BSF until release()
            // unregisters it.
            if (m_context == null)
            {
                m_context = new BsfContext(this, Node.getDocument(request.getXMLNode()));
                m_context.setConnectorTransaction(this);
                BSF.registerContext(m_context);
            }

            // The EIS process object is asked before the built-in types, so it takes over even
            // types this class knows. Its result is returned directly, which skips the
            // open-transaction check and the fault composition below.
            if (m_connector._getEISProcessObject() != null &&
                    m_connector._getEISProcessObject().canProcess(type))
            {
                //Delegate to the other processor
                return m_connector._getEISProcessObject().process(request, response);
            }
            if (BSF_UPDATE.equals(type))
            {
                log("Update request");
                // This vector lets process() report per-tuple errors when the update fails.
                updateInfos = new Vector();

                result = handleUpdate(request, response, updateInfos);
            }
            else if (BSF_VALIDATE.equals(type))
            {
                log("Validate request");
                result = handleValidate(request, response);
            }
            else if (BSF_METADATA.equals(type))
            {
                log("Metadata request");
                result = handleMetaData(request, response);
            }
            else if ("XasRuntime".equals(type))
            {
                log("XAS Runtime request");
                result = handleXASRuntime(request, response);
            }
            else
            {
                log("Java Call");

                result = handleJavaCall(request, response);
            }
        }
        catch (Throwable t)
        {
            BusObjectManager bom = getObjectManager();
            //Handle errors via error mechanism if available
            if(bom != null)
            {
                // Error listeners may swap the exception for the one kept on the object manager.
                // That replacement is what gets turned into the fault.
                isSOAPFaultCustomized = bom.handleTransactionErrorListeners(t);
                t = (isSOAPFaultCustomized) ? bom.getTransactionException() : t;
            }
            if (BSF.debug())
            {
                t.printStackTrace();
            }

            throwable = t;

            result = false;
        }

        // Abort the application transaction a handler left open, even when the handler reported
        // success. This only happens while no BSF transaction of this object is started. The
        // request always ends as failed, and the original throwable goes to BSF.abortTransaction
        // as the cause.
        if (!m_transactionStarted && BSF.getTransactionStarted())
        {
            // Abort an application transaction that was left open.
            Throwable abortThrowable = null;

            try
            {
                log("Aborting the transaction");
                BSF.abortTransaction(throwable);
            }
            catch (Throwable t)
            {
                abortThrowable = t;
            }
            // The original failure is replaced by this exception, so the response shows the
            // unended transaction. The cause is the failure of the abort itself, and it is null
            // when the abort succeeded.
            throwable = new BsfTransactionAbortedException("Application transaction was not ended; BsfJavaCallHandler has aborted the application transaction", abortThrowable);

            result = false;
        }

        if (!result)
        {
            if (isSOAPFaultCustomized)
            {
                // The cast relies on the object manager returning a WSAppsSOAPFault whenever a
                // transaction error listener reported that it customised the fault.
                composeSOAPFault(response, (WSAppsSOAPFault) throwable);
            }
            else
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, "Failed");
                }
                if (throwable != null)
                {
                    if (Logger.isEnabled(Severity.ERROR))
                    {
                        Logger.log(Severity.ERROR, new Exception(findRelevantException(throwable)));
                    }
                }
                
                int responseXML = response.getXMLNode();
                // Reuse an existing fault, otherwise create one
                int detail = Find.firstMatch(responseXML, "?<SOAP:Fault><SOAP:detail>");
                if ( detail != 0)
                {
                    detail = responseXML;
                }
                else
                {
                	// A new fault is composed from the innermost relevant cause only when the
                	// response has no fault detail yet.
                	detail = composeSOAPFault(response, findRelevantException(throwable));
                }
                if (updateInfos != null)
                {
                    // This is an identity comparison with the shared static instance that
                    // handleUpdate throws on validation or prepare errors. Any other exception,
                    // even another BsfConstraintViolationException, takes the update-exception
                    // path.
                    if (throwable == s_constraintViolationException)
                    {
                        handleValidateException(detail, updateInfos);
                    }
                    else
                    {
                        handleUpdateException(throwable, updateInfos, detail);
                    }
                }

                // The stack trace is added unless an exception element is already present in the
                // detail.
                if (throwable != null && !exceptionDetailsAdded(detail))
                {
                    addExceptionDetails(detail, throwable);
                }
            }
        }

        // Kept so that abort() can pass the failure of the last request to the object manager when
        // the transaction is rolled back.
        m_transactionException = throwable;

        return result;
    } // End of BsfConnectorTransaction.process.


    /**
     * Final commit of the BSF transaction that process() prepared. Update response tuples are
     * built only after the commit succeeds, so they reflect the committed objects. A failure
     * becomes a fault with a stack trace in the global response block. The object manager is
     * always released afterwards.
     */
    public void commit()
    {
        try
        {
            if (m_context != null)
            {
                commitBsfTransaction();

                if (m_updateInfos != null)
                {
                    // m_updateInfos may hold the tuples of several update requests of the same
                    // transaction. It is cleared so that a later commit does not repeat them.
                    composeResponse(m_updateInfos);

                    m_updateInfos = null;
                }
            }
        }
        catch (Throwable t)
        {
            // The per-request response may already be sent. That is why a commit failure goes into
            // the global response block kept by process().
            composeSOAPFault(globalResponse, findRelevantException(t), true);

            if (Logger.isEnabled(Severity.ERROR))
            {
                Logger.log(Severity.ERROR, "Commit failed : " + t.getMessage());
            }

            m_transactionException = t;
            if (BSF.debug())
            {
                t.printStackTrace();
            }
        }
        finally
        {
            release("commit");
        }
    } // End of BsfConnectorTransaction.commit.


    /**
     * Abort any open transaction.
     *
     */
    public void abort()
    {
        try
        {
            if (m_context != null)
            {
                // Passes the failure recorded by the last request or commit as the reason for the
                // rollback.
                abortBsfTransaction(m_transactionException);
            }
        }
        catch (Throwable t)
        {
            if (Logger.isEnabled(Severity.ERROR))
            {
                Logger.log(Severity.ERROR, "Abort failed " + t.getMessage());
            }
        }
        finally
        {
            release("abort");
        }
    } // End of BsfConnectorTransaction.abort.


    /**
     * Release the transaction
     *
     * @param info the information indicating who is calling this method
     */
    private void release(String info)
    {
        if (m_context != null)
        {
            // Releasing the object manager and unregistering the context are guarded separately,
            // so the context is still unregistered when the release throws.
            try
            {
                BusObjectManager bom = m_context.getObjectManager();
                if (bom != null)
                {
                    bom.release();
                }
            }
            catch (Throwable t)
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, "Release(" + info + ") failed " + t.getMessage());
                }
            }
            try
            {
                BSF.unregisterContext(m_context);
            }
            catch (Throwable t)
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, "UnregisterContext(" + info + ") failed " + t.getMessage());
                }
                if (BSF.debug())
                {
                    t.printStackTrace();
                }
            }
        }
    } // End of BsfConnectorTransaction.release.


    /**
     * Get the connector accociated with this transaction.
     */
    public BsfConnector getConnector()
    {
        return m_connector;
    } // End of BsfConnectorTransaction.getConnector.


    /******************************* PRIVATE ***********************************/

    /**
     * inner class for handling update info
     */
    private class UpdateInfo
    {
        /**
         * Ties one request tuple to the object built from it, so that a response or error tuple
         * can be produced after commit or failure.
         */
        BusObject m_busObject;

        /**
         * Node of the tuple's old element. It is 0 for inserts.
         */
        int m_oldNode;

        /**
         * Node of the tuple's new element. It is 0 for deletes.
         */
        int m_newNode;

        int m_tuple;

        /**
         * Response node that makeResponse appends the finished tuple to.
         */
        int m_iResponseDoc;

        private RequestTags m_requestTags;

        public UpdateInfo(int tuple, int oldNode, int newNode, int responseDoc, BusObject busObject,
                          RequestTags requestTags)
        {
            m_tuple = tuple;
            m_oldNode = oldNode;
            m_newNode = newNode;
            m_iResponseDoc = responseDoc;
            m_busObject = busObject;
            m_requestTags = requestTags;
        }

        public void makeResponse()
        {
            int responseTuple = makeResponseTuple();
            Node.appendToChildren(responseTuple, m_iResponseDoc);
        }

        public int makeResponseTuple()
        {
            // Create a new response.
            int responseTuple = Node.clone(m_tuple, false);
            Node.removeAttribute(responseTuple, "xmlns");

            // Display values are taken from the new object data, so they are applied only when the
            // tuple had new data.
            if (m_newNode != 0)
            {
                ObjectHandler.handleDisplay(m_busObject, Node.getFirstChild(m_newNode));
            }

            if (m_requestTags != null)
            {
                ObjectHandler.handleChoices(m_busObject, m_requestTags);
            }

            ObjectHandler.makeTupleContentForSOAPResponse(m_busObject, m_oldNode, m_newNode,
                                                          responseTuple);

            return responseTuple;
        }


        public BusObject getObject()
        {
            return m_busObject;
        }


        public int getTuple()
        {
            return m_tuple;
        }


        public int getOldNode()
        {
            return m_oldNode;
        }


        public int getNewNode()
        {
            return m_newNode;
        }
    }

    /**
     * Handle Update
     *
     * @param request    The request block.
     * @param response   The response block.
     * @param updateInfos container for update info
     *
     * @return True if the processing was successful, false otherwise.
     */
    private boolean handleUpdate(BodyBlock request, BodyBlock response, Vector updateInfos)
    {
        int responseDoc = response.getXMLNode();
        int requestXML = request.getXMLNode();

        if (!m_transactionStarted)
        {
            startBsfTransaction(true);
        }

        int implementation = request.getMethodDefinition().getImplementation();
        int updateNode = Node.getFirstChild(implementation);

        {
            // An implementation attribute of "no" switches replies off. The request attribute is
            // read afterwards and can switch them off or back on, so the request wins.
            if (UPDATE_REPLY_NO.equals(Node.getAttribute(updateNode, UPDATE_REPLY)))
            {
                getObjectManager().setNoReply(true);
            }

            if (UPDATE_REPLY_NO.equals(Node.getAttribute(requestXML, UPDATE_REPLY)))
            {
                getObjectManager().setNoReply(true);
            }
            else if (UPDATE_REPLY_YES.equals(Node.getAttribute(requestXML, UPDATE_REPLY)))
            {
                getObjectManager().setNoReply(false);
            }

            // Nulling the local reference makes registerUpdate record nothing and leaves
            // m_updateInfos without entries from this request. The caller's vector stays empty.
            if (getObjectManager().getNoReply())
            {
                updateInfos = null;
            }
        }

        {
            String attributeValueInImpl = Node.getAttribute(updateNode, COMMAND_UPDATE);
            String attributeValueInRequest = Node.getAttribute(requestXML, COMMAND_UPDATE);

            // The implementation can only switch command update on. The request can switch it on
            // or off, and because it is applied last it wins. Values other than yes, true, no or
            // false (any case) leave the setting as it was.
            if ("yes".equalsIgnoreCase(attributeValueInImpl) ||
                    "true".equalsIgnoreCase(attributeValueInImpl))
            {
                getObjectManager().setCommandUpdate(true);
            }
            if ("yes".equalsIgnoreCase(attributeValueInRequest) ||
                       "true".equalsIgnoreCase(attributeValueInRequest))
            {
            	getObjectManager().setCommandUpdate(true);
            }
            else if ("no".equalsIgnoreCase(attributeValueInRequest) ||
                       "false".equalsIgnoreCase(attributeValueInRequest))
            {
            	getObjectManager().setCommandUpdate(false);
            }
        }

        //To get the preserve_space value
        {
            String attributeValueInImpl = Node.getAttribute(updateNode, PRESERVE_SPACE);
            String attributeValueInRequest = Node.getAttribute(requestXML, PRESERVE_SPACE);

            // Same precedence as commandUpdate: the implementation can only enable preserve space,
            // and the request can enable or disable it.
            if ("yes".equalsIgnoreCase(attributeValueInImpl) ||
                    "true".equalsIgnoreCase(attributeValueInImpl))
            {
            	getObjectManager().setPreserveSpace(true);
            }
            if ("yes".equalsIgnoreCase(attributeValueInRequest) ||
                       "true".equalsIgnoreCase(attributeValueInRequest))
            {
            	getObjectManager().setPreserveSpace(true);
            }
            else if ("no".equalsIgnoreCase(attributeValueInRequest) ||
                       "false".equalsIgnoreCase(attributeValueInRequest))
            {
            	getObjectManager().setPreserveSpace(false);
            }
        }

        int[] tuples = Find.match(requestXML, "fChildE<tuple>");

        Vector soapRequestObjects = loadObjectsFromSOAPRequest(tuples, updateInfos, responseDoc);

        ObjectsErrorHandler transactionErrorHandler = new ObjectsErrorHandler();

        boolean globalOK = true;

        // Every object is validated, even after one has failed, so that each error handler
        // collects its errors before the single throw below.
        for (int i = 0; i < soapRequestObjects.size(); i++)
        {
            IContainerInstance oInstance = (IContainerInstance) (soapRequestObjects.elementAt(i));
            BusObject object = oInstance.getBusObject();

            //Get the error handler
            IErrorHandler errorHandler = getErrorHandler(oInstance);

            if (errorHandler != null)
            {
                transactionErrorHandler.addErrorHandler(object, errorHandler);
            }

            boolean ret = true;

            switch (oInstance.getState())
            {
                case IContainerInstance.STATE_INSERT: // insert
                    ret = object._insertWithValidate(errorHandler);
                    break;
                case IContainerInstance.STATE_UPDATE: // update
                    ret = object._updateWithValidate(errorHandler);
                    break;
                case IContainerInstance.STATE_DELETE: // delete
                    ret = object._deleteWithValidate(errorHandler);
                    break;
            }

            if (!ret)
            {
                globalOK = false;
            }
        }

        if (!globalOK)
        {
            throw s_constraintViolationException;
        }

        // First phase only: the transaction is prepared and its errors are collected in the
        // handler. The final commit happens in commit().
        prepareBsfTransaction(transactionErrorHandler);

        // A prepare error fails the whole request with the same shared exception used for
        // validation errors.
        if (transactionErrorHandler.hasErrors())
        {
            throw s_constraintViolationException;
        }

        // The tuples of successive update requests in one transaction are accumulated here and
        // composed together after the commit.
        if (m_updateInfos == null)
        {
            m_updateInfos = updateInfos;
        }
        else if (updateInfos != null)
        {
            m_updateInfos.addAll(updateInfos);
        }

        return true;
    }

    /**
     * get the error handler for the object instance
     *
     * @param oInstance
     * @return
     */
    private IErrorHandler getErrorHandler(IContainerInstance oInstance)
    {
        // Returns null when the instance has no request tags. With constraint requests present,
        // errors are collected in the object data. Otherwise the exception handler is used.
        IErrorHandler errorHandler = null;
        BusObject object = oInstance.getBusObject();

        RequestTags requestTags = oInstance.getRequestTags();

        if (requestTags != null)
        {
            Iterator constraints = requestTags.getConstraintRequests();

            if (constraints != null && constraints.hasNext())
            {
                //Register the object data error handler
                errorHandler = ObjectDataErrorHandler.getHandler(object);
            }
            else
            {
                //Register the exception error handler
                errorHandler = ExceptionErrorHandler.getHandler(object);
            }
        }

        return errorHandler;
    }

    /**
     * Handle Validate Exception
     *
     * @param detail      detail
     * @param updateInfos UpdateInfo
     */
    private void handleValidateException(int detail, Vector updateInfos)
    {
        // Every recorded tuple is rebuilt from its object and added to the fault detail, whether
        // or not that tuple itself failed validation.
        for (int i = 0; i < updateInfos.size(); i++)
        {
            UpdateInfo info = (UpdateInfo) updateInfos.elementAt(i);
            int tuple = info.makeResponseTuple();
            Node.appendToChildren(tuple, detail);

            // need to add <error optimisticlockfailed="false"/> to the tuple
            int errorNode = Node.createElement("error", tuple);
            // The same error marker, with optimisticlockfailed set to false, is attached to every
            // tuple.
            Node.setAttribute(errorNode, "optimisticlockfailed", "false");
        }
    }

    /**
     * Handle update exception
     *
     * @param throwable to get exception from
     * @param updateInfos UpdateInfo
     * @param detail      detail
     */
    private void handleUpdateException(Throwable throwable, Vector updateInfos, int detail)
    {
        // Builds one detail tuple for each recorded update. A BsfUpdateException error is matched
        // to the UpdateInfo whose object failed. A CustomBusObject matches when it contains the
        // failing object.
        Document doc = Node.getDocument(detail);
        String errorDescription = null;
        
        //The old data taken from the BsfUpdateException
        int oldDataFromError = 0;
        
        int errorData = 0;
        String errorCode = null;
        boolean isCustom = false;

        //Denotes per error of the update exception whether it has already
        //been matched to an UpdateInfo; the others are added afterwards.
        boolean[] applicationLogicObjects = null;
        
        //The first BsfUpdateException seen
        BsfUpdateException bsfUpdateException = null;
        
        //The first BsfEventException seen
        BsfEventException bsfEventException = null;
        
        for (int i = 0; i < updateInfos.size(); i++)
        {
            boolean foundError = false;
            UpdateInfo info = (UpdateInfo) updateInfos.elementAt(i);
            BusObject updateObject = info.getObject();

            isCustom = false;

            if (updateObject instanceof CustomBusObject)
            {
                isCustom = true;
            }

            if (throwable instanceof BsfEventException)
            {
                BsfEventException bee = (BsfEventException) throwable;
                errorDescription = bee.getMessage();

                if (bsfEventException == null)
                {
                    bsfEventException = bee;
                }
            }
            else if (throwable instanceof BsfUpdateException)
            {
                BsfUpdateException bue = (BsfUpdateException) throwable;

                if (bsfUpdateException == null)
                {
                    bsfUpdateException = bue;
                }

                int nrErrors = bue.getNrErrors();

                // Sized from the first exception seen. Every iteration inspects the same
                // throwable, so the size fits every pass.
                if (applicationLogicObjects == null)
                {
                    applicationLogicObjects = new boolean[nrErrors];
                }

                for (int j = 0; j < nrErrors; j++)
                {
                    BusObject objectWithError = bue.getObject(j);

                    if (isCustom)
                    {
                        if (((CustomBusObject) updateObject).sys_contains(objectWithError))
                        {
                            errorDescription = "Unable to update the Object";

                            int old = bue.getOldObjectData(j);

                            if (old != 0)
                            {
                                oldDataFromError = doc.createElement("old");
                                Node.appendToChildren(Node.clone(old, true), oldDataFromError);
                            }

                            errorData = bue.getErrorData(0);
                            errorCode = bue.getErrorCode();

                            foundError = true;

                            // Marks this error as matched. Errors left unmatched are written after
                            // the loop as separate tuples.
                            applicationLogicObjects[j] = true;

                            //The object was found in the nested list of the CustomBusObject;
                            //continue with the next UpdateInfo.
                            break;
                        }
                    }
                    else
                    {
                        if (isSameObject(objectWithError, updateObject))
                        {
                            errorDescription = "Unable to update the database";

                            int old = bue.getOldObjectData(j);

                            if (old != 0)
                            {
                                oldDataFromError = doc.createElement("old");
                                Node.appendToChildren(Node.clone(old, true), oldDataFromError);
                            }

                            errorData = bue.getErrorData(j);
                            errorCode = bue.getErrorCode();


                            foundError = true;

                            applicationLogicObjects[j] = true;

                            //Similar to above a busobject reference has been found here.  Simply break out
                            //from the loop.
                            break;
                        }
                    }
                }
            }

            int tuple = Node.clone(info.getTuple(), false);
            Node.appendToChildren(tuple, detail);
            // A matched error shows the old data carried by the exception. Otherwise the request's
            // own old data is copied.
            int oldData = (foundError) ? oldDataFromError : Node.clone(info.getOldNode(), true);

            if (oldData != 0)
            {
                Node.appendToChildren(oldData, tuple);
            }

            int newData = Node.clone(info.getNewNode(), true);

            if (newData != 0)
            {
                Node.appendToChildren(newData, tuple);
            }

            if (foundError)
            {
                if (errorData != 0)
                {
                    Node.appendToChildren(Node.clone(errorData, true), tuple);
                }

                // The description and the code are added to the detail node, not to the tuple.
                if (errorDescription != null)
                {
                    doc.createTextElement("errordescription", errorDescription, detail);
                }

                if (errorCode != null)
                {
                    doc.createTextElement("errorcode", errorCode, detail);
                }
            }
        }
        
        // Errors that matched no UpdateInfo are added as extra tuples with old, new and error
        // data. Only errors that carry error data are written.
        if(bsfUpdateException!= null)
        {
            if(applicationLogicObjects != null && applicationLogicObjects.length >0)
            {
                for(int i=0;i<applicationLogicObjects.length;i++)
                {
                    if(applicationLogicObjects[i] == false)
                    {
                        int errorNode = bsfUpdateException.getErrorData(i);
                        int newObjectNode = bsfUpdateException.getNewObjectData(i);
                        int oldObjectNode = bsfUpdateException.getOldObjectData(i);

                        //need to add these to the SOAP response
                        //these need to be added as application data
                        int tupleNode = 0;

                        if(errorNode != 0)
                        {
                            tupleNode = doc.createElement("tuple", detail);
                            
                            if(oldObjectNode != 0)
                            {
                                int oldElemNode = doc.createElement("old", tupleNode);
                                Node.appendToChildren(Node.clone(oldObjectNode, true), oldElemNode);
                            }
                            
                            if(newObjectNode != 0)
                            {
                                int newElemNode = doc.createElement("new", tupleNode);
                                Node.appendToChildren(Node.clone(newObjectNode, true), newElemNode);
                            }

                            Node.appendToChildren(Node.clone(errorNode, true), tupleNode);
                        }
                    }
                }
            }
        }
        
        // An event exception leaves every tuple unmatched. Its stack trace is added once, after
        // all tuples.
        if(bsfEventException != null)
        {
            //Add the exception, exception stack trace information to the SOAP response
            addExceptionDetails(detail, findRelevantException(bsfEventException));
        }
    }

    /**
     * Check whether two BusObjects are the same object instance or not
     *
     * @param object1
     * @param object2
     * @return true for same object instance, otherwise false
     */
    private boolean isSameObject(BusObject object1, BusObject object2)
    {
        // This compares identity only. equals() is deliberately not used, so two equal but
        // distinct objects never match.
        return object1 == object2;
    }

    /**
     * Handle to the 'validate' impl type
     *
     * @param request  The request block.
     * @param response The response block.
     * @return True if the processing was successful, false otherwise.
     */
    private boolean handleValidate(BodyBlock request, BodyBlock response)
    {
        // Validation runs in its own transaction. The response is composed immediately, then the
        // objects are made transient and the transaction is aborted, so nothing is committed.
        log("In handleValidate()");
        log("Validate request: " + Node.writeToString(request.getXMLNode(), true));

        int responseDoc = response.getXMLNode();
        Vector updateInfos = new Vector();

        log("Starting Bsf Transaction");

        // This is called unconditionally and always creates a new transaction id.
        startBsfTransaction(true);

        RequestTags requestTags = new RequestTags();

        int[] tuples = Find.match(request.getXMLNode(), "fChildE<tuple>");

        for (int i = 0; i < tuples.length; i++)
        {
            int oldObjectData = 0, newObjectData = 0;
            int tuple = tuples[i];
            int oldNode = Node.getElement(tuple, "old");
            int newNode = Node.getElement(tuple, "new");

            BusObject object;

            if (oldNode != 0)
            {
                oldObjectData = Node.getFirstChild(oldNode);

                //Create a copy of the object data, might be used later in the routine after further changes
                int cloneObjectData = Node.clone(oldObjectData, true);

                object = getObjectManager()._createBusObjectForExistingObject(getObjectTag(oldObjectData), getObjectNamespace(oldObjectData), cloneObjectData);

                if (newNode != 0)
                {
                    newObjectData = Node.getFirstChild(newNode);
                    ObjectHandler.applyPropertiesForUpdate(object, oldObjectData, newObjectData,
                                                           true, requestTags);
                }
                else
                {
                    ObjectHandler.findRequestTags(object, true, requestTags);
                }
            }
            else if (newNode != 0)
            {
                newObjectData = Node.getFirstChild(newNode);
                object = getObjectManager()._createBusObjectForNewObject(getObjectTag(newObjectData), getObjectNamespace(newObjectData));
                ObjectHandler.applyPropertiesForNew(object, newObjectData, true, requestTags);
            }
            else
            {
                // A tuple with neither old nor new data is skipped.
                continue;
            }

            // Validate the object against the request.
            ObjectHandler.handleValidateRequest(object, newObjectData, requestTags);
            // Add the object to be updated to the transaction.
            registerUpdate(updateInfos, tuple, oldNode, newNode, responseDoc, object, requestTags);
        }

        composeResponse(updateInfos);

        log("Validate response: " + Node.writeToString(response.getXMLNode(), true));

        // The objects must be made transient before the abort below.
        removeObjectsFromTransaction(updateInfos);
        abortBsfTransaction(null);

        return true;

    } // End of BsfConnectorTransaction.handleValidate.


    /**
     * Get the object tag.
     *
     * @param objectData object tag for the object
     * @return object tag
     */
    private String getObjectTag(int objectData)
    {
        return Node.getName(objectData);
    }

    /**
     * Get the namespace URI
     *
     * @param objectData namespace for the object
     * @return namespace
     */
    private String getObjectNamespace(int objectData)
    {
        return Node.getNamespaceURI(objectData);
    }

    /**
     * Handle the metadata request.
     *
     * @param request  The request block.
     * @param response The response block.
     * @return True if the processing was successful, false otherwise.
     */
    private boolean handleMetaData(BodyBlock request, BodyBlock response)
    {
        // GetTables and GetTableInfo are matched ignoring case, but validate is matched exactly.
        // Any other request name produces neither a query nor a response tuple.
        Document doc = BSF.getXMLDocument();
        log("In handleMetadata()");
        log("Metadata request: " + Node.writeToString(request.getXMLNode(), true));

        int responseDoc = response.getXMLNode();

        log("Starting Bsf Transaction");

        startBsfTransaction(true);

        String requestName = Node.getName(request.getXMLNode());

        int iMetadata = 0;
        boolean ok;

        QueryObject query = new QueryObject("");
        int result = 0;
        int error = 0;
        try
        {
            if ("GetTables".equalsIgnoreCase(requestName))
            {
                iMetadata = getGetTablesRequest(doc, request.getXMLNode());
                result = query.getMetaData(iMetadata);
                error = Find.firstMatch(result, "?<error>");
            }
            else if ("GetTableInfo".equalsIgnoreCase(requestName))
            {
                iMetadata = getGetTableInfoRequest(doc, request.getXMLNode());
                result = query.getMetaData(iMetadata);
                error = Find.firstMatch(result, "?<error>");
            }
            else if ("validate".equals(requestName))
            {
                iMetadata = getValidateRequest(doc, request.getXMLNode());
                result = query.validateQuery(iMetadata);
                // The validate query writes its errors into the metadata tree itself, so the
                // search runs from the root of that tree, not from the result.
                error = Find.firstMatch(Node.getRoot(iMetadata), "?<error>");                

                if (error > 0)
                {
                    response.createSOAPFault("Query is invalid", Node.writeToString(error, false));
                    // An invalid query is reported as a SOAP fault while the method still returns
                    // true. process() therefore adds no exception details to it.
                    return true;
                }
                Node.duplicateAndAppendToChildren(iMetadata, iMetadata, responseDoc);
            }

            // A metadata error is also returned as a fault with true.
            if (error > 0)
            {
                response.createSOAPFault("Server.Error", Node.writeToString(error, false));
                return true;
            }

            log("Error : " + Node.writeToString(error, true));

            log(Node.writeToString(result, true));

            int responseTuple = 0;
            try
            {
                // The tuple is built in the shared BSF document. The metadata result is moved
                // under its old element.
                int iTuple = doc.load ("<tuple><old/></tuple>".getBytes());

                if ("GetTables".equalsIgnoreCase(requestName))
                {
                    int iTables = Find.firstMatch(result, "?<Tables>");
                    Node.appendToChildren(iTables, Find.firstMatch(iTuple, "?<old>"));
                    responseTuple = iTuple;
                }
                else if ("GetTableInfo".equalsIgnoreCase(requestName))
                {
                    int iTables = Find.firstMatch(result, "?<TableInfo>");
                    Node.appendToChildren(iTables, Find.firstMatch(iTuple, "?<old>"));
                    responseTuple = iTuple;
                }
                log("Response : " + Node.writeToString(responseTuple, true));

                // A copy goes into the response, so the tuple itself can be deleted in the finally
                // block.
                Node.duplicateAndAppendToChildren(responseTuple, responseTuple, responseDoc);

                ok = true;
            }
            catch (Exception e)
            {
                if (BSF.debug())
                {
                    e.printStackTrace();
                }

                abortBsfTransaction(e);

                ok = false;
            }
            finally
            {
                // A copy of the tuple is already in the response, so the tuple itself is deleted
                // here.
                Node.delete(responseTuple);

                log("Validate response: " + Node.writeToString(response.getXMLNode(), true));

                // Metadata requests always end by aborting, so they never commit anything.
                abortBsfTransaction(null);
            }

            return ok;
        }
        finally
        {
            // Deletes the whole tree built from the request. For validate, that includes the
            // dataset element around the validate node.
            if (iMetadata != 0)
            {
                Node.delete(Node.getRoot(iMetadata));
            }
        }
    } // End of handleMetaData


    /**
     * Create an XML doc based on validate operation that returns a status code
     * to indicate if the query is valid
     *
     * @param doc Document
     * @param req a request from which data can be fetched
     * @return an XML stream
     */
    private int getValidateRequest(Document doc, int req)
    {
        int dataSetNode = doc.createElement("dataset");
        int validateNode = doc.createElement("validate", dataSetNode);
        doc.createTextElement ("query", Node.getData(Find.firstMatch(req, "?<query>")), validateNode);
        // The validate node is returned while the dataset element stays its parent. The caller
        // frees both through the root.
        return validateNode;
    }

    /**
     * Converts SOAP SQL GetTable request payload to a triplet Metadata table
     */

    private int getGetTablesRequest(Document doc, int req)
    {
        int request = doc.createElement("gettables");
        Node.setAttribute(request, "requestType", "getTables");
        Node.setAttribute(request, "tableCatalog", Node.getData(Find.firstMatch(req, "?<tableCatalog>")));
        Node.setAttribute(request, "tableSchema", Node.getData(Find.firstMatch(req, "?<tableSchema>")));
        // The table name is always sent empty for GetTables. Only GetTableInfo passes one on.
        Node.setAttribute(request, "tableName", "");
        Node.setAttribute(request, "tableType", Node.getData(Find.firstMatch(req, "?<tableType>")));
        log("gettables : " + Node.writeToString(request, true));
        return request;

    }

    /**
     * Converts SOAP SQL GetTableInfo request payload to a triplet Metadata table
     */

    private int getGetTableInfoRequest(Document doc, int req)
    {
        int request = doc.createElement("gettableinfo");
        Node.setAttribute(request, "requestType", "getTableInfo");
        Node.setAttribute(request, "tableCatalog", Node.getData(Find.firstMatch(req, "?<tableCatalog>")));
        Node.setAttribute(request, "tableSchema", Node.getData(Find.firstMatch(req, "?<tableSchema>")));
        Node.setAttribute(request, "tableName", Node.getData(Find.firstMatch(req, "?<tableName>")));
        Node.setAttribute(request, "tableType", Node.getData(Find.firstMatch(req, "?<tableType>")));
        Node.setAttribute(request, "format", Node.getData(Find.firstMatch(req, "?<format>")));
        log("GetTableInfo : " + Node.writeToString(request, true));
        return request;
    }


    /**
     * Handle BsfJavaCall requests.
     *
     * @param request  The request block.
     * @param response The response block.
     *
     * @return True if the processing was successful, false otherwise.
     */
    private boolean handleJavaCall(BodyBlock request, BodyBlock response)
    {
        // Create the BSF Transaction if required.
        if (!m_transactionStarted)
        {
            // A transaction is started only on the first Java call of this transaction, and only
            // when the implementation allows it.
            initializeBsfTransaction(request);
        }

        int responseNode = response.getXMLNode();
        int requestNode = request.getXMLNode();
        int implementation = request.getMethodDefinition().getImplementation();
        
        //To get the preserve_space value
        String attributeValueInImpl = Node.getAttribute(implementation, PRESERVE_SPACE);
        String attributeValueInRequest = Node.getAttribute(requestNode, PRESERVE_SPACE);

        // Same preserve space precedence as in handleUpdate. Here the attribute is read from the
        // implementation node itself, not from its first child.
        if ("yes".equalsIgnoreCase(attributeValueInImpl) ||
                "true".equalsIgnoreCase(attributeValueInImpl))
        {
        	getObjectManager().setPreserveSpace(true);
        }
        if ("yes".equalsIgnoreCase(attributeValueInRequest) ||
                   "true".equalsIgnoreCase(attributeValueInRequest))
        {
        	getObjectManager().setPreserveSpace(true);
        }
        else if ("no".equalsIgnoreCase(attributeValueInRequest) ||
                   "false".equalsIgnoreCase(attributeValueInRequest))
        {
        	getObjectManager().setPreserveSpace(false);
        }
        
        try
        {
            BsfMethodParamHandler methodParamHandler = getMethodParamHandler(request.getMethodDefinition());
            BsfMethodCall call = new BsfMethodCall(responseNode, methodParamHandler);

            int classNode = Find.firstMatch(implementation, "fChild<class>");
            call.setClass(classNode);

            int methodNode = Find.firstMatch(implementation, "fChild<method>");
            call.setMethod(methodNode);

            int parameters = Find.firstMatch(implementation, "fChild<parameters>");
            call.setParameters(parameters, requestNode);

            // A class node without a target attribute means a static call. A target object is
            // resolved only for instance calls that have a parameter handler.
            boolean isStaticCall = (Node.getAttribute(classNode, "target", null) == null);

            if (!isStaticCall && methodParamHandler != null)
            {
                Object target = methodParamHandler.getTargetObject(requestNode, call.getTargetClass());
                call.setTarget(target);
            }

            call.invoke(requestNode);
        }
        catch (NoSuchMethodException nsme)
        {
            if (Logger.isEnabled(Severity.ERROR))
            {
                Logger.log(Severity.ERROR, nsme);
            }

            // Each failure composes its own fault with a stack trace and returns false. process()
            // finds that existing fault and adds no second one. The transaction is then not
            // prepared.
            composeJavaCallSOAPFault(response, nsme, true);

            return false;
        }
        catch (IllegalAccessException iae)
        {
            if (Logger.isEnabled(Severity.ERROR))
            {
                Logger.log(Severity.ERROR, iae);
            }

            composeJavaCallSOAPFault(response, iae, true);

            return false;
        }
        catch (InvocationTargetException ite)
        {
            if (Logger.isEnabled(Severity.ERROR))
            {
                Logger.log(Severity.ERROR, ite);
            }

            // The reflection wrapper is unwrapped, so the fault names the exception the invoked
            // method threw.
            composeJavaCallSOAPFault(response, findRelevantException(ite), true);

            return false;
        }
        catch (Throwable t)
        {
            if (Logger.isEnabled(Severity.ERROR))
            {
                Logger.log(Severity.ERROR, "Exception in JavaCall handler : " + t.getMessage());
            }

            composeJavaCallSOAPFault(response, findRelevantException(t), true);

            return false;
        }

        // First phase only after a successful call. The final commit happens in commit().
        prepareBsfTransaction(null);

        return true;
    } // End of BsfConnectorTransaction.handleJavaCall.


    /**
     * Register the update in this transaction.
     */
    private void registerUpdate(Vector updateInfos, int tuple, int oldNode, int newNode,
                                int responseDoc, BusObject busObject, RequestTags requestTags)
    {
        // A null vector means no reply is wanted, and nothing is recorded.
        if (updateInfos != null)
        {
            UpdateInfo info =
                    new UpdateInfo(tuple, oldNode, newNode, responseDoc, busObject, requestTags);
            updateInfos.addElement(info);
        }
    } // End of BsfConnectorTransaction.registerUpdate.


    /**
     * Check the method implementation for a <code>transaction</code> node
     * and start a transaction unless its <code>start</code> element is false.
     *
     * @param request The incoming request for which to check for starting
     *                a transaction.
     */
    private void initializeBsfTransaction(BodyBlock request)
    {
        int implementation = request.getMethodDefinition().getImplementation();
        int transactionNode = Find.firstMatch(implementation, "fChild<transaction>");

        // The start value defaults to "true". Any text other than "true" (any case) results in no
        // transaction being started.
        startBsfTransaction(new Boolean(Node.getDataElement(transactionNode, "start", "true")));

    } // End of BsfConnectorTransaction.initializeBsfTransaction.


    /**
     * Start the BSF Transaction.
     *
     * @param start Whether or not to start a transaction.
     */
    private void startBsfTransaction(boolean start)
    {
        if (start)
        {
            // A new GUID identifies the transaction in the object manager. The same id is used for
            // prepare, commit and abort.
            m_transactionId = Native.createGuid();

            getObjectManager().startTransaction(m_transactionId);

            m_transactionStarted = true;
        }
        else
        {
            m_transactionStarted = false;
        }
    } // End of BsfConnectorTransaction.startBsfTransaction.


    /**
     * Prepare the current BSF transaction.
     *
     * @param errorHandler the error handler
     */
    private void prepareBsfTransaction(IErrorHandler errorHandler)
    {
        if (m_transactionStarted)
        {
            // Prepare phase: commitTransaction is called with false. It does nothing when no
            // transaction was started.
            getObjectManager().commitTransaction(m_transactionId, false, errorHandler);
        }
    } // End of BsfConnectorTransaction.prepareBsfTransaction.


    /**
     * Commit the current BSF transaction.
     */
    private void commitBsfTransaction()
    {
        if (m_transactionStarted)
        {
            // The flag is cleared only after a successful final commit. If the commit throws, the
            // transaction is still marked started, so a later abort() can roll it back.
            getObjectManager().commitTransaction(m_transactionId, true);
            m_transactionStarted = false;
        }
    } // End of BsfConnectorTransaction.commitBsfTransaction.


    /**
     * Abort the current BSF transaction.
     */
    private void abortBsfTransaction(Throwable transactionException)
    {
        if (m_transactionStarted)
        {
            getObjectManager().abortTransaction(m_transactionId, transactionException);
            m_transactionStarted = false;
        }
    } // End of BsfConnectorTransaction.abortBsfTransaction.


    /**
     * Returns the method param handler to handle the method execution parameters.
     *
     * @param methodDefinition the method definition
     * @return the param handler
     */
    protected BsfMethodParamHandler getMethodParamHandler(MethodDefinition methodDefinition)
    {
        // Subclasses can override this to supply their own parameter handler.
        return new BsfMethodParamHandlerImpl(methodDefinition);
    }

    /**
     * Compose the response after a successfull commit.
     * Iterate all the <code>UpdateInfo</code> vector
     * to generate the responses.
     *
     * @param updateInfos the vector updateInfo
     */
    private void composeResponse(Vector updateInfos)
    {
        // Builds one response tuple for each recorded update, in the order the updates were
        // registered.
        int nrUpdateInfos = updateInfos.size();

        for (int i = 0; i < nrUpdateInfos; i++)
        {
            ((UpdateInfo) (updateInfos.elementAt(i))).makeResponse();
        }
    } // End of BsfConnectorTransaction.composeResponse.


    /**
     * Compose the SOAP Fault to indicate the error.
     *
     * @param response          the response body block
     * @param throwable         to get exception from
     * @param exceptionDetails boolean to indicate whether to get exception details or not
     */
    private void composeSOAPFault(BodyBlock response, Throwable throwable,
                                  boolean exceptionDetails)
    {
        // The detail node returned by the fault gets the stack trace only when exceptionDetails is
        // true.
        int detail = composeSOAPFault(response, throwable);

        if (exceptionDetails)
        {
            addExceptionDetails(detail, throwable);
        }
    }


    /**
     * Compose the SOAP Fault for java call and add exceptionDetails to response
     *
     * @param response          the response body block
     * @param throwable         to get exception from
     * @param exceptionDetails boolean to indicate whether to get exception details or not
     */
    private void composeJavaCallSOAPFault(BodyBlock response, Throwable throwable,
                                          boolean exceptionDetails)
    {
        Document document = Node.getDocument(response.getXMLNode());
        String faultCode = "BSF.Exception";
        String faultString = "The operation failed";

        if (throwable != null)
        {
            String exceptionName = throwable.getClass().getName();
            // Keeps the simple class name. Example: "a.b.FooException" becomes "FooException", and
            // a name without a dot is kept whole, since lastIndexOf gives -1 and the substring
            // starts at 0.
            exceptionName = exceptionName.substring((exceptionName.lastIndexOf('.') + 1));

            faultCode = exceptionName;
            faultString = throwable.getMessage();

            // A SOAPFault provides its own code and string, which replace the class name and
            // message.
            if (throwable instanceof SOAPFault)
            {
                SOAPFault sFault = (SOAPFault) throwable;
                faultCode = sFault.getFaultCode();
                faultString = sFault.getFaultString();
            }
        }

        int detail = response.createSOAPFault(faultCode, faultString);

        if (exceptionDetails)
        {
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            document.createTextElement("exception", sw.getBuffer().toString(), detail);
        }
    }

    /**
     * Compose the SOAP Fault to indicate the error.
     *
     * @param response          the response body block
     * @param throwable         to get exception from
     */
    private int composeSOAPFault(BodyBlock response, Throwable throwable)
    {
        String title = null, message = null;

        if(throwable == null)
        {
            title = "BSF.Exception";
            message = "The operation failed";
        }
        else
        {
            // Same simple class name rule as for Java call faults. A null throwable yields the
            // generic BSF.Exception fault.
            String exceptionName = throwable.getClass().getName();
            exceptionName = exceptionName.substring((exceptionName.lastIndexOf('.') + 1));
            title = exceptionName;
            message = throwable.getMessage();
            if (BSF.debug())
            {
                throwable.printStackTrace();
            }
        }
        return composeSOAPFault(response, title, message);
    }

    /**
     * Compose the SOAP Fault to indicate the error.
     *
     * @param response the response body block
     * @param title the title of the Fault
     * @param message the reason message of the Fault
     *
     */
    private int composeSOAPFault(BodyBlock response, String title, String message)
    {
        return response.createSOAPFault(title, message);
    }

    /**
     * Compose the SOAP Fault to indicate the error.
     *
     * @param response          the response body block
     * @param soapFault         WSAppsSOAPFault
     */
    private int composeSOAPFault(BodyBlock response, WSAppsSOAPFault soapFault)
    {
        int detail = response.createSOAPFault(soapFault.getFaultCode(), soapFault.getFaultString());
        Document d = Node.getDocument(detail);
        // The actor is added beside the detail element, under the fault, with the detail's
        // namespace prefix. Example: prefix "SOAP" gives "SOAP:actor".
        String prefix = Node.getPrefix(detail) + ":";
        if (soapFault.getDetail() != null)
        {
            Node.createTextElement("exception", soapFault.getDetail(), detail);
        }

        if (soapFault.getActor() != null)
        {
            d.createTextElement(prefix + "actor", soapFault.getActor(), Node.getParent(detail));
        }

        return detail;
    }

    /**
     * find the exception that indicates the error
     *
     * @param exception the throwable
     * @return null or throwable
     */
    private Throwable findRelevantException(Throwable exception)
    {
        // Unwraps BsfRuntimeException nested exceptions and InvocationTargetException targets
        // until another type is reached. Example: an InvocationTargetException holding a
        // BsfRuntimeException that holds an SQLException yields the SQLException. A null input
        // yields null.
        Throwable lastT = null;

        while (exception != null)
        {
            lastT = exception;

            // This test must come before the BsfRuntimeException test, so an application exception
            // is reported as it is and is not unwrapped further.
            if (exception instanceof BsfApplicationRuntimeException)
            {
                break;
            }

            if (exception instanceof BsfRuntimeException)
            {
                exception = ((BsfRuntimeException) exception).getNestedException();
                continue;
            }

            if (exception instanceof InvocationTargetException)
            {
                exception = ((InvocationTargetException) exception).getTargetException();
                continue;
            }

            break;
        }

        // When a wrapper has no nested exception, the last non-null wrapper seen is returned
        // instead of null.
        if (exception == null)
        {
            exception = lastT;
        }

        return exception;
    }

    /**
     * check whether the exception details has been added to the error response
     *
     * @param detail
     * @return true or false
     */
    private boolean exceptionDetailsAdded(int detail)
    {
        // Checks for an exception element under the detail node, so that a stack trace is added
        // only once.
        int exceptionNode = Find.firstMatch(detail, "<><exception>");

        if (exceptionNode > 0)
        {
            return true;
        }

        return false;
    }


    /**
     * Add exception details
     *
     * @param detail
     * @param exception
     */
    private void addExceptionDetails(int detail, Throwable exception)
    {
        StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));

        String sStackTrace = sw.getBuffer().toString();

        // The full stack trace becomes the text of an exception element under the detail node.
        Node.createTextElement("exception", sStackTrace, detail);
    }

    /**
     * Remove the objects that are part of this transaction.
     * This helps in cleanup purpose
     *
     * @param updateInfos the vector of updateinfo
     */
    private void removeObjectsFromTransaction(Vector updateInfos)
    {
        int nrUpdateInfos = updateInfos.size();

        for (int i = 0; i < nrUpdateInfos; i++)
        {
            BusObject object = ((UpdateInfo) updateInfos.elementAt(i)).getObject();
            // Validation objects are made transient before the transaction is aborted.
            object.makeTransient();
        }
    }

    /**
     * Load objects from SOAP request
     *
     * @param tuples the nodes under the request
     * @param updateInfos the vector of update info
     * @param responseDoc the response doc
     *
     * @return a vector which will have instance containers
     * @see com.melvirel.cpc.bsf.connector.IContainerInstance
     */
    private Vector loadObjectsFromSOAPRequest(int[] tuples, Vector updateInfos, int responseDoc)
    {
        // The containers keep the state and the request nodes of each object, in request order.
        // The plain object list is handed to the object manager.
        Vector soapObjectsListInternal = new Vector();
        Vector soapObjectsList = new Vector();

        for (int i = 0; i < tuples.length; i++)
        {
            RequestTags requestTags = null;
            int state;
            int tuple = tuples[i];
            int oldNode = Node.getElement(tuple, "old");
            int newNode = Node.getElement(tuple, "new");
            int oldObjectData, newObjectData;
            BusObject object;

            // Old and new data mean update, only old data means delete, only new data means
            // insert. A tuple with neither is skipped.
            if (oldNode != 0)
            {
                oldObjectData = Node.getFirstChild(oldNode);

                //Create a copy of the object data, might be used later in the routine after further changes
                int cloneObjectData = Node.clone(oldObjectData, true);

                object = getObjectManager()._createBusObjectForExistingObject(
                        getObjectTag(oldObjectData),
                        getObjectNamespace(oldObjectData),
                        cloneObjectData);

                if (newNode != 0)
                {
                    // update
                    state = IContainerInstance.STATE_UPDATE;
                    newObjectData = Node.getFirstChild(newNode);

                    requestTags = new RequestTags();
                    ObjectHandler.applyPropertiesForUpdate(object, oldObjectData, newObjectData,
                                                           false, requestTags);
                    registerUpdate(updateInfos, tuple, oldNode, newNode, responseDoc, object, requestTags);
                }
                else
                {
                    // delete
                    state = IContainerInstance.STATE_DELETE;

                    requestTags = new RequestTags();
                    // For a delete there is no new data. The request tags are taken from the old
                    // object data only.
                    ObjectHandler.getRequestTags(object, null, Node.getFirstChild(oldNode), false, requestTags);
                    registerUpdate(updateInfos, tuple, oldNode, 0, responseDoc, object, requestTags);

                    // Delete the object
                    m_context.getObjectManager()._changeObject(object);
                }
            }
            else if (newNode != 0)
            {
                // insert
                state = IContainerInstance.STATE_INSERT;
                newObjectData = Node.getFirstChild(newNode);
                object = getObjectManager()._createBusObjectForNewObject(getObjectTag(newObjectData), getObjectNamespace(newObjectData));
                requestTags = new RequestTags();
                ObjectHandler.applyPropertiesForNew(object, newObjectData, false, requestTags);
                registerUpdate(updateInfos, tuple, 0, newNode, responseDoc, object, requestTags);
            }
            else
            {
                continue;
            }

            soapObjectsList.add(object);
            soapObjectsListInternal.add(new InstanceContainerImpl(object, state, tuple, oldNode, newNode, requestTags));
        }

        // This list is set even when it is empty.
        getObjectManager()._setSoapObjectsList(soapObjectsList);

        return soapObjectsListInternal;
    }

    /**
     * Handler for the XAS Runtime
     * 
     * @param request
     *            is the soap request
     * @param response
     *            is the soap response
     * @return true if successful, otherwise false
     */
    private boolean handleXASRuntime(BodyBlock request, BodyBlock response)
    {
        int requestNode = request.getXMLNode();

        String methodName = Node.getLocalName(requestNode);

        // An unknown method name is ignored, and the request still succeeds.
        if (IMPL_TYPE_RELOADREG.equals(methodName))
        {
            reloadClassRegistry();
        }
        else if (IMPL_TYPE_RELOADCLS.equals(methodName))
        {
            m_connector.reloadCurrentClassLoader();
        }

        return true;
    }

    /**
     * Reload the class registry
     */
    private void reloadClassRegistry()
    {
        ClassRegistry.reload();
    }

    /**
     * Get the associated object manager
     * 
     * @return the object manager
     */
    private BusObjectManager getObjectManager()
    {
        BusObjectManager bom = null;
        // The context's own object manager is preferred. The global one from BSF is used before a
        // context exists or when the context has none.
        if (m_context != null)
        {
            bom = m_context.getObjectManager();
        }

        if (bom == null)
        {
            bom = BSF.getObjectManager();
        }

        return bom;
    }

    /**
     * PrintLogStatement
     * 
     * @param msg
     */
	private void log(String msg) {
		if (Logger.isEnabled(Severity.INFO)) {
			Logger.log(Severity.INFO, msg);
		}
	}

} // End of class BsfConnectorTransaction
