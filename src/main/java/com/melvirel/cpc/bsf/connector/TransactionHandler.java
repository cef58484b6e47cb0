package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.BsfContext;
import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectManager;
import com.melvirel.cpc.bsf.busobject.Config;
import com.melvirel.cpc.bsf.busobject.CustomBusObject;
import com.melvirel.cpc.bsf.busobject.QueryObject;
import com.melvirel.cpc.bsf.busobject.QueryValidator;
import com.melvirel.cpc.bsf.busobject.StoredProcedure;
import com.melvirel.cpc.bsf.busobject.exception.BsfApplicationRuntimeException;
import com.melvirel.cpc.bsf.busobject.exception.BsfConstraintViolationException;
import com.melvirel.cpc.bsf.busobject.exception.BsfEventException;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.busobject.exception.BsfUpdateException;
import com.melvirel.cpc.bsf.busobject.exception.ILocalizableException;
import com.melvirel.cpc.bsf.busobject.exception.WSAppsSOAPFault;
import com.melvirel.cpc.bsf.event.IUpdateBodyBlockListener;
import com.melvirel.cpc.bsf.event.Listeners;
import com.melvirel.cpc.bsf.event.UpdateRequestEvent;
import com.melvirel.cpc.bsf.event.UpdateRequestEventImpl;
import com.melvirel.cpc.bsf.event.constraint.ExceptionErrorHandler;
import com.melvirel.cpc.bsf.event.constraint.IErrorHandler;
import com.melvirel.cpc.bsf.event.constraint.ObjectDataErrorHandler;
import com.melvirel.cpc.bsf.event.constraint.ObjectsErrorHandler;
import com.melvirel.cpc.bsf.query.xqy.XqyException;
import com.melvirel.cpc.bsf.query.xqy.XqyResultSet;
import com.melvirel.cpc.bsf.runtime.BsfClassRegistryException;
import com.melvirel.cpc.bsf.runtime.ClassRegistry;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.directory.soap.LDAPDirectory;
import com.eibus.localization.IStringResource;
import com.eibus.security.ac.ACLException;
import com.eibus.security.ac.ACLReaderForLDAP;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.security.ac.AccessControlRequest;
import com.eibus.security.ac.Registration;
import com.eibus.soap.MethodDefinition;
import com.eibus.soap.SOAPFault;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.system.Native;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.XMLException;
import com.eibus.xml.xpath.XPath;
import com.eibus.xml.xpath.XPathMetaInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class deals with the low level SOAP communication.
 */
public abstract class TransactionHandler
{
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(TransactionHandler.class);
    /**
     * Java invocation.
     */
    private static final String JAVACALL = "JavaCall";

    /**
     * Java invocation.
     */
    private static final String BSF_JAVACALL = "BsfJavaCall";

    /**
     * Update operation.
     */
    private static final String BSF_UPDATE = "BsfUpdate";

    /**
     * Validation.
     */
    private static final String BSF_VALIDATE = "BsfValidate";

    /**
     * Metadata request.
     */
    private static final String BSF_METADATA = "BsfMetaData";

    /**
     * Stored procedure.
     */
    private static final String BSF_PROCEDURE = "BsfProcedure";

    /**
     * Prevent creation of reply message.
     */
    private static final String UPDATE_REPLY = "reply";
    /**
     * No reply.
     */
    private static final String UPDATE_REPLY_NO = "no";
    /**
     * yes reply.
     */
    private static final String UPDATE_REPLY_YES = "yes";

    /**
     * A single shared instance is thrown for every constraint failure, and its localizable message
     * is overwritten just before each throw. handleUpdate tells constraint failures apart from
     * other errors by comparing against this exact reference, so a freshly created instance would
     * be treated as an ordinary update error.
     */
    private static BsfConstraintViolationException s_constraintViolationException = new BsfConstraintViolationException(
            "Constraint(s) violated during Update");
    /**
     * This inner class stores information in the object. This information is later used to create
     * the client response.
     */
    private class UpdateInfo
    {
        /**
         * Object that is registered.
         */
        BusObject m_busObject;
        /**
         * Old node.
         */
        int m_oldNode = 0;
        /**
         * New node.
         */
        int m_newNode = 0;
        /**
         * Tuple.
         */
        int m_tuple = 0;
        /**
         * Response document.
         */
        int m_iResponseDoc;
        private RequestTags m_requestTags;

        /**
         * Constructor for the UpdateInfo.
         * 
         * @param tuple Tuple
         * @param oldNode Old node
         * @param newNode New node
         * @param aiResponseDoc Response Document
         * @param busObject Business Object corresponding to the Object that is being Updated
         */
        public UpdateInfo(int tuple, int oldNode, int newNode, int aiResponseDoc,
                BusObject busObject, RequestTags requestTags)
        {
            // Holds one tuple's nodes and its bus object, so the response or the fault detail can
            // be rebuilt after processing.
            m_tuple = tuple;
            m_oldNode = oldNode;
            m_newNode = newNode;
            m_iResponseDoc = aiResponseDoc;
            m_busObject = busObject;
            m_requestTags = requestTags;
        }

        /**
         * This method copies the registered information to the SOAP response.
         */
        public void makeResponse()
        {
            // Tuples are appended in the order they were registered.
            int responseTuple = makeResponseTuple();
            Node.appendToChildren(responseTuple, m_iResponseDoc);
        }

        /**
         * This method copies the registered information to a single tuple.
         * 
         * @return The tuple that is created.
         */
        public int makeResponseTuple()
        {
            // Copies the tuple element without children; the old/new content is rebuilt from the
            // object.
            int responseTuple = Node.clone(m_tuple, false);

            // Display handling applies only when the tuple has new data, that is, for insert and
            // update.
            if (m_newNode != 0)
            {
                ObjectHandler.handleDisplay(m_busObject, Node.getFirstChildElement(m_newNode));
            }

            if (m_requestTags != null)
            {
                ObjectHandler.handleChoices(m_busObject, m_requestTags);
            }

            ObjectHandler.makeTupleContentForSOAPResponse(m_busObject, m_oldNode, m_newNode,
                    responseTuple);
            return responseTuple;
        }

        /**
         * This method returns the Bsf object whose informationwas previously registered.
         * 
         * @return Object
         */
        public BusObject getObject()
        {
            return m_busObject;
        }

        /**
         * This method returns a tuple.
         * 
         * @return tuple
         */
        public int getTuple()
        {
            return m_tuple;
        }

        /**
         * This method returns a old node.
         * 
         * @return old node
         */
        public int getOldNode()
        {
            return m_oldNode;
        }

        /**
         * This method returns the new node.
         * 
         * @return new node
         */
        public int getNewNode()
        {
            return m_newNode;
        }
    }

    /**
     * Method to retrieve the object manager.
     * 
     * @return
     *         <ul>
     *         <li><code>com.melvirel.cpc.bsf.busobject.BusObjectManager</code> representing the
     *         current object manager</li>
     *         <li><code>null</code> in case the current object manager could not be retrieved</li>
     *         </ul>
     */
    private BusObjectManager getObjectManager()
    {
        // The context's manager takes precedence. BSF.getObjectManager() is used when there is no
        // context or it has no manager.
        BusObjectManager bom = null;
        // If m_context is not null, then get the object manager from context
        if (m_context != null)
        {
            bom = m_context.getObjectManager();
        }
        // If bom is still null, then get the object manager from BSF
        if (bom == null)
        {
            bom = BSF.getObjectManager();
        }
        return bom;
    }

    /**
     * This method starts the Bsf transaction.
     * 
     * @param start Should the transaction really be started (true), this can be controlled by
     *            reading the currect configuration from the SOAP request.
     */
    private void startBsfTransaction(boolean start)
    {
        if (start)
        {
            onBeforeStartTransaction();
            // Each started transaction gets a fresh GUID as its id. The flag is set only after the
            // manager started the transaction, so a failure there leaves none marked as started.
            m_transactionId = Native.createGuid();
            getObjectManager().startTransaction(m_transactionId);
            m_transactionStarted = true;
            onAfterStartTrasaction();
        }
        else
        {
            m_transactionStarted = false;
        }
    }

    /**
     * This method ends the BSF transaction.
     */
    private void prepareBsfTransaction(final IErrorHandler errorHandler)
    {
        // Does nothing when no transaction was started, and leaves m_transactionStarted set.
        if (m_transactionStarted)
        {
            getObjectManager().commitTransaction(m_transactionId, false, errorHandler);
        }
    }

    /**
     * This method returns the object tag, i.e. the local name of the object data.
     * 
     * @param objectData The XML data of the object to be handled.
     * @return Returns the local name of the object data.
     */
    private String getObjectTag(int objectData)
    {
        return Node.getLocalName(objectData);
    }

    private String getObjectNamespace(int objectData)
    {
        return Node.getNamespaceURI(objectData);
    }

    /**
     * This method registers the information into the update information Vector.
     * 
     * @param updateInfos This contains information that needs to be used to create the response.
     * @param tuple Tuple
     * @param oldNode Old node
     * @param newNode New node
     * @param responseDoc Response Document
     * @param busObject Business Object corresponding to the Object that is being Updated
     */
    private void registerUpdate(Vector updateInfos, int tuple, int oldNode, int newNode,
            int responseDoc, BusObject busObject, RequestTags requestTags)
    {
        // A null vector means no reply was requested, and nothing is recorded.
        if (updateInfos != null)
        {
            UpdateInfo info = new UpdateInfo(tuple, oldNode, newNode, responseDoc, busObject, requestTags);
            updateInfos.addElement(info);
        }
    }

    /**
     * This method returns an ErrorHandler for object data
     * 
     * @param oInstance
     * @return the error handler, or <code>null</code> if the instance has no request tags
     */
    private IErrorHandler getErrorHandler(IContainerInstance oInstance)
    {
        // Objects whose request carries constraint requests get an ObjectDataErrorHandler, others
        // an ExceptionErrorHandler. Without request tags the result is null.
        IErrorHandler errorHandler = null;

        BusObject object = oInstance.getBusObject();
        RequestTags requestTags = oInstance.getRequestTags();

        if (requestTags != null)
        {
            Iterator constraints = requestTags.getConstraintRequests();
            if (constraints != null && constraints.hasNext())
            {
                errorHandler = ObjectDataErrorHandler.getHandler(object);
            }
            else
            {
                errorHandler = ExceptionErrorHandler.getHandler(object);
            }
        }

        return errorHandler;
    }

    /**
     * This can be overridden in a sub class if you want to use a custem method argument handler.
     * The default implementation uses a BsfMethodParamHandlerImpl object.
     * 
     * @param methodDefinition The method definition XML.
     * @return a BsfMethodParamHandlerImpl instance.
     */
    protected BsfMethodParamHandler getMethodParamHandler(MethodDefinition methodDefinition)
    {
        // Subclasses can return another handler; handleJavaCall calls this once per request.
        return new BsfMethodParamHandlerImpl(methodDefinition);
    }

    /**
     * Get the class name to instantiate or use for static method invocation.
     * 
     * @param tuple The tuple that has the class name defined
     * @return a string with the (fully-qualified) class name or <code>null</code> if none is
     *         defined
     */
    public String getClassName(int tuple)
    {
        // Default null, so the class is found from the object's tag and namespace. Subclasses can
        // return a class name per tuple.
        return null;
    }

    /**
     * This method loads objects from the SOAP request.
     * 
     * @param tuples The tuples from which the objects need to be loaded.
     * @param updateInfos The update information vector
     * @param responseDoc The response document
     * @param entityName The entity name to load.
     * @return The list of business objects loaded from the SOAP request.
     */
    private Vector loadObjectsFromSOAPRequest(int[] tuples, Vector updateInfos, int responseDoc,
            String entityName)
    {
        // Two parallel lists are built. soapObjectsList holds the bus objects and is handed to the
        // object manager. The returned list wraps each object with its state, tuple and nodes for
        // the loop in handleUpdate. Skipped tuples appear in neither.
        Vector soapObjectsListInternal = new Vector();
        Vector soapObjectsList = new Vector();
        int tuple;
        int oldNode;
        int newNode;

        // Loop through all the tuples and perform the update.
        for (int i = 0; i < tuples.length; i++)
        {
            RequestTags requestTags = null;
            // Prefixes are stripped from the tuple, old/new and object elements, so the response
            // and error copies use bare local names. old and new themselves are still looked up in
            // the request namespace.
            tuple = tuples[i];
            // Correct the namespace
            Node.setName(tuple, Node.getLocalName(tuple));
            oldNode = Node.getElementNS(tuple, "old", reqNamespace);
            newNode = Node.getElementNS(tuple, "new", reqNamespace);

            // Check if the class has been specified in the tuple
            String className = getClassName(tuple);
            Class clazz = null;
            boolean classIdentified = false;

            if (className != null)
            {
                try
                {
                    // A class named by getClassName takes precedence over the tag and namespace
                    // lookup. If it cannot be loaded, the error is logged and the lookup by tag is
                    // used.
                    clazz = Class.forName(className);
                    classIdentified = true;
                }
                catch (ClassNotFoundException e)
                {
                    if (Logger.isEnabled(Severity.ERROR))
                    {
                        Logger.log(Severity.ERROR, e);
                    }
                }
            }
            String objectNamespace = null;
            BusObject object; // For update & insert
            int state;

            // Handle the old nodes first
            if (oldNode != 0)
            {
                // An old or new element without an object child fails the whole request, not just
                // this tuple.
                int oldObjectData = Node.getFirstChildElement(oldNode);
                if (oldObjectData == 0)
                {
                    BsfRuntimeException tupleProViolation = new BsfRuntimeException();
                    tupleProViolation.setLocalizableMessage(
                            WsAppServerAlertMessages.MISSING_OBJECT_IN_TUPLE, "tuple/old");
                    throw tupleProViolation;
                }

                // Check if the entity name matches the designated one
                validateEntity(entityName, Node.getLocalName(oldObjectData));

                // If old holds no object element in the request namespace, the tuple is kept only
                // when the class registry maps the object's tag and namespace to the request
                // namespace. Otherwise it is skipped silently.
                objectNamespace = Node.getNamespaceURI(oldObjectData);

                // Is this really going to be an update??
                // Check on old tag first, request sample
                // <old><ObjectName xmlns="Namespace">
                if (Node.getElementNS(oldNode, Node.getLocalName(oldObjectData), reqNamespace) == 0)
                {
                    // Still this can be valid case, if old tag content does not have namespace
                    // information.
                    // <ObjectName xmlns="Namespace">
                    // Do extra processing to check if subject has same object and namespace as
                    // under which object is deployed
                    if (!isValidRequest(Node.getLocalName(oldObjectData), objectNamespace,
                            reqNamespace))
                    {
                        // Ignore this request as it is not for class handled by this container.
                        continue;
                    }
                }

                // Fix the name space of old and oldObjectData nodes
                Node.setName(oldNode, Node.getLocalName(oldNode));
                Node.setName(oldObjectData, Node.getLocalName(oldObjectData));

                // Fix the name of all child elements as well
                renameChild(oldObjectData);

                // Clone the dom tree as it needs to be kept after it has been used to create the
                // new object.
                int cloneObjectData = Node.clone(oldObjectData, true);
                // The object is built from a deep clone, leaving oldObjectData in the request for
                // the property comparison below and for the response.
                if (!classIdentified)
                {
                    object = getObjectManager()._createBusObjectForExistingObject(
                            getObjectTag(oldObjectData), objectNamespace, cloneObjectData);
                }
                else
                {
                    object = getObjectManager()._createBusObjectForExistingObject(clazz,
                            cloneObjectData);
                }

                // Old and new both present means update; old only means delete; new only means
                // insert.
                if (newNode != 0)
                {
                    // Update
                    state = IContainerInstance.STATE_UPDATE;
                    int newObjectData = Node.getFirstChildElement(newNode);
                    if (newObjectData == 0)
                    {
                        BsfRuntimeException tupleProViolation = new BsfRuntimeException();
                        tupleProViolation.setLocalizableMessage(
                                WsAppServerAlertMessages.MISSING_OBJECT_IN_TUPLE, "tuple/new");
                        throw tupleProViolation;
                    }

                    // Check if the entity name matches the designated one
                    validateEntity(entityName, Node.getLocalName(newObjectData));

                    objectNamespace = Node.getNamespaceURI(newObjectData);
                    if (Node.getElementNS(newNode, Node.getLocalName(newObjectData), reqNamespace) == 0)
                    {
                        if (!isValidRequest(Node.getLocalName(newObjectData), objectNamespace,
                                reqNamespace))
                        {
                            // Ignore this request as it is not for class handled by this
                            continue;
                        }
                    }

                    Node.setName(newNode, Node.getLocalName(newNode));

                    // A new RequestTags per tuple; it decides the error handler in getErrorHandler
                    // and the choices written to the response.
                    requestTags = new RequestTags();
                    // Copy the properties from the new to the current object
                    ObjectHandler.applyPropertiesForUpdate(object, oldObjectData, newObjectData,
                            false, requestTags);
                    registerUpdate(updateInfos, tuple, oldNode, newNode, responseDoc, object, requestTags);
                }
                else
                {
                    // Delete
                    state = IContainerInstance.STATE_DELETE;
                    // Get the request tags that may be applicable when deleting the object
                    requestTags = new RequestTags();
                    ObjectHandler.getRequestTags(object, null, Node.getFirstChildElement(oldNode),
                            false, requestTags);
                    registerUpdate(updateInfos, tuple, oldNode, 0, responseDoc, object, requestTags);
                    // Delete applies no properties, so the object is passed to _changeObject
                    // directly.
                    m_context.getObjectManager()._changeObject(object);
                }
            }
            else if (newNode != 0)
            {
                // Insert
                state = IContainerInstance.STATE_INSERT;
                int newObjectData = Node.getFirstChildElement(newNode);
                if (newObjectData == 0)
                {
                    BsfRuntimeException tupleProViolation = new BsfRuntimeException();
                    tupleProViolation.setLocalizableMessage(
                            WsAppServerAlertMessages.MISSING_OBJECT_IN_TUPLE, "tuple/new");
                    throw tupleProViolation;
                }

                // Check if the entity name matches the designated one
                validateEntity(entityName, Node.getLocalName(newObjectData));

                // Is this really going to be an insert?
                objectNamespace = Node.getNamespaceURI(newObjectData);
                if (Node.getElementNS(newNode, Node.getLocalName(newObjectData), reqNamespace) == 0
                        && !isValidRequest(Node.getLocalName(newObjectData), objectNamespace,
                                reqNamespace))
                {
                    // Ignore this request as it is not for class handled by this
                    continue;
                }

                Node.setName(newNode, Node.getLocalName(newNode));

                // Create busObject
                if (!classIdentified)
                {
                    // Class is not specified, use binding table
                    object = getObjectManager()._createBusObjectForNewObject(
                            getObjectTag(newObjectData), objectNamespace);
                }
                else
                {
                    object = getObjectManager()._createBusObjectForNewObject(clazz);
                }
                // Apply the properties to the object
                requestTags = new RequestTags();
                ObjectHandler.applyPropertiesForNew(object, newObjectData, false, requestTags);
                registerUpdate(updateInfos, tuple, 0, newNode, responseDoc, object, requestTags);
            }
            else
            {
                // A tuple with neither old nor new is dropped without error.
                continue; // Tuple without old and new, ignore it
            }
            soapObjectsList.add(object);
            soapObjectsListInternal.add(new InstanceContainerImpl(object, state, tuple, oldNode,
                    newNode, requestTags));
        }
        // Replaces the manager's list with the objects of this request only.
        getObjectManager()._setSoapObjectsList(soapObjectsList);
        return soapObjectsListInternal;
    }

    /**
     * This method checks if the given class request belongs to the namespace which is under
     * container management.
     * 
     * @param objectTag
     * @param objectNamespace
     * @param requestNamespace
     * @return true- if the package namespace of the object equals the request namespace
     */
    private static boolean isValidRequest(String objectTag, String objectNamespace,
            String requestNamespace)
    {
        try
        {
            // A registry lookup failure counts as a different namespace, so the tuple is skipped
            // rather than failing the request.
            String packageNamespace = ClassRegistry.getPackageNamespaceForTagAndNamespace(objectTag,
                    objectNamespace);
            if (packageNamespace == null || !packageNamespace.equals(requestNamespace))
            {
                return false;
            }
            return true;
        }
        catch (BsfClassRegistryException e)
        {
            return false;
        }
    }

    /**
     * This method validates the object name
     * 
     * @param entityName
     * @throws BsfRuntimeException in case of name mismatch
     */
    private static void validateEntity(final String entityName, final String objectName)
    {
        // A null entityName turns the check off. Otherwise the local name must match exactly, case
        // included, and a mismatch fails the whole request.
        if (entityName != null && !objectName.equals(entityName))
        {
            BsfRuntimeException exception = new BsfRuntimeException(
                    "Invalid Object Name, Expected object name was " + entityName);
            exception.setLocalizableMessage(WsAppServerAlertMessages.INVALID_OBJECT, entityName);
            throw exception;
        }
    }

    /**
     * This method fixes the namespace inside the document. Fix the names of all child elements
     */
    public static void renameChild(int parent)
    {
        // Fix the name of all child elements as well
        for (int node = Node.getFirstElement(parent); node != 0; node = Node
                .getNextElement(node))
        {
            // Recurses through every descendant element, so recursion depth equals the nesting
            // depth of the object data. Only element names change.
            Node.setName(node, Node.getLocalName(node));
            renameChild(node);
        }
    }

    /**
     * This method composes the response of the SOAP call.
     * 
     * @param updateInfos The registered information that needs to be copied to the response.
     */
    private void composeResponse(Vector updateInfos)
    {
        // A null vector, meaning no reply, writes nothing.
        if (updateInfos == null)
        {
            return;
        }
        int nrUpdateInfos = updateInfos.size();

        for (int i = 0; i < nrUpdateInfos; i++)
        {
            ((UpdateInfo) updateInfos.elementAt(i)).makeResponse();
        }
    }

    /**
     * This method initializes the Bsf transaction.
     * 
     * @param mDefinition The method definition XML.
     */
    private void initializeBsfTransaction(MethodDefinition mDefinition)
    {
        int implementation = mDefinition.getImplementation();
        int transactionNode = Find.firstMatch(implementation, "fChild<transaction>");
        startBsfTransaction(new Boolean(Node.getDataElement(transactionNode, "start", "true"))
                .booleanValue());
    }

    /**
     * This method removes the objects from the Bsf transaction.
     * 
     * @param updateInfos A Vector containing the update information.
     */
    private void removeObjectsFromTransaction(Vector updateInfos)
    {
        // The vector must not be null here; handleValidate always passes its own non-null vector.
        int nrUpdateInfos = updateInfos.size();

        for (int i = 0; i < nrUpdateInfos; i++)
        {
            BusObject object = ((UpdateInfo) updateInfos.elementAt(i)).getObject();
            object.makeTransient();
        }
    }

    /**
     * This method aborts the Bsf transaction.
     * 
     * @param transactionException Exception containg the transaction exception details
     */
    private void abortBsfTransaction(Throwable transactionException)
    {
        // Does nothing when no transaction was started, so it can safely be called twice.
        if (m_transactionStarted)
        {
            onBeforeAbortTransaction();
            getObjectManager().abortTransaction(m_transactionId, transactionException);
            // Cleared before the after-abort hook runs.
            m_transactionStarted = false;
            onAfterAbortTrasaction();
        }
    }

    /**
     * This method returns the audit request.
     * 
     * @param doc The DOM document.
     * @param req The request.
     * @return The document.
     */
    private int getAuditRequest(Document doc, int req)
    {
        // Missing elements read as "", and whitespace-only names count as missing. Example: table
        // Orders and auditTable OrdersAudit give
        // <dataset><CreateAuditTable><table>Orders</table><auditTable
        // version="1">OrdersAudit</auditTable></CreateAuditTable></dataset>.
        String namespace = Node.getNamespaceURI(req);
        String tableName = getDataElement(req, "table", namespace);
        String auditTableName = getDataElement(req, "auditTable", namespace);
        if (tableName == null || tableName.trim().length() == 0)
        {
            throw new BsfRuntimeException(
                    "Table that needs to be audited has not been specified");
        }
        if (auditTableName == null || auditTableName.trim().length() == 0)
        {
            throw new BsfRuntimeException("Audit Table not specified");
        }
        int dataSetNode = doc.createElement("dataset");
        int createAuditTableNode = doc.createElement("CreateAuditTable", dataSetNode);
        doc.createTextElement("table", tableName, createAuditTableNode);
        int iAuditTable = doc.createTextElement("auditTable", auditTableName, createAuditTableNode);
        Node.setAttribute(iAuditTable, "version", "1");
        return dataSetNode;
    }

    /**
     * This method returns the request to fetch the table names in the datasource.
     * 
     * @param doc The DOM document.
     * @param req The request.
     * @return The document.
     */
    private int getGetTablesRequest(Document doc, int req)
    {
        // Every attribute is always set; an element missing from the request gives an empty
        // attribute value.
        int request = doc.createElement("gettables");
        Node.setAttribute(request, "requestType", "getTables");

        String namespace = Node.getNamespaceURI(req);

        Node.setAttribute(request, "tableCatalog", getDataElement(req, "tableCatalog", namespace));
        Node.setAttribute(request, "tableSchema", getDataElement(req, "tableSchema", namespace));
        Node.setAttribute(request, "tableFilter", getDataElement(req, "tableFilter", namespace));
        Node.setAttribute(request, "tableName", getDataElement(req, "tableName", namespace));
        Node.setAttribute(request, "tableType", getDataElement(req, "tableType", namespace));

        return request;
    }

    private String getDataElement(int req, String nodeName, String namespace)
    {
        // The child is looked up in the given namespace, with "" as the default value.
        return Node.getDataWithDefault(Node.getElementNS(req, nodeName, namespace), "");
    }

    /**
     * This method returns the request to fetch information about the table.
     * 
     * @param doc The DOM document.
     * @param req The request.
     * @return The document.
     */
    private int getGetTableInfoRequest(Document doc, int req)
    {
        int request = doc.createElement("gettableinfo");
        Node.setAttribute(request, "requestType", "getTableInfo");

        String namespace = Node.getNamespaceURI(req);

        Node.setAttribute(request, "tableCatalog", getDataElement(req, "tableCatalog", namespace));
        Node.setAttribute(request, "tableSchema", getDataElement(req, "tableSchema", namespace));
        Node.setAttribute(request, "tableName", getDataElement(req, "tableName", namespace));
        Node.setAttribute(request, "tableType", getDataElement(req, "tableType", namespace));
        Node.setAttribute(request, "format", getDataElement(req, "format", namespace));

        return request;
    }

    /**
     * Find the most relevant exception.
     * 
     * @param exception The current exception to inspect.
     * @return The most relevant exception.
     */
    public Throwable findRelevantException(Throwable exception)
    {
        // Unwraps BsfRuntimeException and InvocationTargetException layers until it reaches a
        // BsfApplicationRuntimeException or any other type. Example: InvocationTargetException ->
        // BsfRuntimeException -> SQLException yields the SQLException. A BsfRuntimeException whose
        // nested exception is null yields that BsfRuntimeException itself, and null input yields
        // null.
        Throwable lastT = null;
        while (exception != null)
        {
            lastT = exception;

            if (exception instanceof BsfApplicationRuntimeException)
            {
                break; // no better exception to be found
            }
            else if (exception instanceof BsfRuntimeException)
            {
                // go one level deeper
                exception = ((BsfRuntimeException) exception).getNestedException();
            }
            else if (exception instanceof InvocationTargetException)
            {
                // go one level deeper
                exception = ((InvocationTargetException) exception).getTargetException();
            }
            else
            {
                // not one of the above, so quit
                break;
            }
        }
        // lastT has the most appropriate exception
        if (exception == null)
        {
            // The chain ended in null, so the last non-null layer is returned.
            exception = lastT;
        }
        return exception;
    }

    /**
     * Adds the stack trace to the detail node in FaultRelatedException element.
     * 
     * @param detail The detail tag of fault.
     * @param exception The exception to be added.
     */
    private void addExceptionDetails(int detail, Throwable exception)
    {
        // The full printed stack trace, including causes, becomes the text of a
        // FaultRelatedException element under detail.
        StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        String sStackTrace = sw.getBuffer().toString();
        Node.createTextElement("FaultRelatedException", sStackTrace, detail);
    }

    /**
     * Detects if the detailed exception info has been added in the soap fault.
     * 
     * @param detail The detail tag of fault.
     */
    private boolean exceptionDetailsAdded(int detail)
    {
        // Looks for a FaultRelatedException child of detail, as written by addExceptionDetails.
        int exceptionNode = Find.firstMatch(detail, "<><FaultRelatedException>");
        if (exceptionNode > 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean isSameObject(BusObject object1, BusObject object2)
    {
        return object1 == object2;
    }

    /**
     * Returns the new detail element; faultcode and faultstring are left out when null.
     */
    private int createSOAPFault(String faultCode, String faultString)
    {
        int faultNode = m_document.createElement("Fault");
        if(faultCode != null)
            Node.createTextElement("faultcode", faultCode, faultNode);
        if(faultString != null)
            Node.createTextElement("faultstring", faultString, faultNode);
        return Node.createElement("detail", faultNode);
    }
    
    
    /**
     * Builds a Fault element from a fixed template and returns its detail child; callers append
     * the detail's parent to the response. A stack trace is always added under detail.
     */
    public int createFaultXML(Throwable t)
    {
        // Template order is faultcode, faultstring, faultactor, then
        // detail/FaultDetails/LocalizableMessage/MessageCode. The fill-ins below look these
        // elements up by name.
        String fault = "<Fault><faultcode/><faultstring/><faultactor/><detail><FaultDetails><LocalizableMessage><MessageCode/></LocalizableMessage></FaultDetails></detail></Fault>";
        int faultXML = 0;
        int detailXML = 0;
        int faultDetailsXML = 0;
        int localizableMsg = 0;
        IStringResource defaultMessage = WsAppServerAlertMessages.WSAPPS_DEFAULT_ERROR;
        String defaultFaultString = "Error Occured in WS-AppServer";
        String defaultFaultActor = "";
        // A null message keeps the generic fault string, which then also becomes the Insertion
        // text for the default message.
        if(t.getMessage() != null)
            defaultFaultString = t.getMessage();
        try
        {
            faultXML = m_document.parseString(fault);
            detailXML = Find.firstMatch(faultXML, "?<detail>");
            faultDetailsXML = Find.firstMatch(faultXML, "?<FaultDetails>");
            localizableMsg = Find.firstMatch(faultDetailsXML, "?<LocalizableMessage>");
        }
        catch (UnsupportedEncodingException e)
        {
            if(Logger.isEnabled(Severity.ERROR))
                Logger.log(Severity.ERROR, "Failed To Create Fault XML", e);
        }
        catch (XMLException e)
        {
            if(Logger.isEnabled(Severity.ERROR))
                Logger.log(Severity.ERROR, "Failed To Create Fault XML", e);
        }
        Node.setDataElement(faultXML, "faultcode", "Server");
        Node.setDataElement(faultXML, "faultstring", defaultFaultString);
        Node.setDataElement(faultXML, "faultactor", defaultFaultActor);
        
        // Checked before WSAppsSOAPFault, so a throwable that is both takes this branch.
        if(ILocalizableException.class.isAssignableFrom(t.getClass()))
        {
            ILocalizableException exception = (ILocalizableException) t;
            IStringResource message = exception.getLocalizableMessageID();
            if(message != null)
            {
                Node.setDataElement(localizableMsg, "MessageCode", message.getResourceID());
                Object[] parameters = exception.getMessageParameters();
                for(int i=0;i<parameters.length;i++)
                {
                    m_document.createTextElement("Insertion", parameters[i].toString(), localizableMsg);
                }
            }
            else
            {
                Node.setDataElement(localizableMsg, "MessageCode", defaultMessage.getResourceID());
                m_document.createTextElement("Insertion", defaultFaultString, localizableMsg);
                // The exception itself is given the default message, so later readers of it see
                // the same code as the fault.
                exception.setLocalizableMessage(defaultMessage, defaultFaultString);
            }
        }
        else if(t instanceof WSAppsSOAPFault)
        {
            WSAppsSOAPFault wsAppsFault = (WSAppsSOAPFault) t;
            Node.setDataElement(faultXML, "faultstring", wsAppsFault.getFaultString());
            if(wsAppsFault.getActor() != null)
                Node.setDataElement(faultXML, "faultactor", wsAppsFault.getActor());
            if(wsAppsFault.getDetail() != null)
                Node.setDataElement(detailXML, "error", wsAppsFault.getDetail());
            if(wsAppsFault.isLocalizable())
            {
                // Localizable faults replace the Server fault code with the local part of their
                // QName.
                Node.setDataElement(faultXML, "faultcode", wsAppsFault.getQName().getLocalPart());
                Node.setDataElement(localizableMsg, "MessageCode", wsAppsFault.getMessageID().getResourceID());
                Object[] parameters = wsAppsFault.getParameters();
                for(int i=0;i<parameters.length;i++)
                {
                    m_document.createTextElement("Insertion", parameters[i].toString(), localizableMsg);
                }
            }
            else
            {
                Node.setDataElement(localizableMsg, "MessageCode", defaultMessage.getResourceID());
                m_document.createTextElement("Insertion", wsAppsFault.getFaultString(), localizableMsg);
            }
        }
        else
        {
            Node.setDataElement(localizableMsg, "MessageCode", defaultMessage.getResourceID());
            m_document.createTextElement("Insertion", defaultFaultString, localizableMsg);
        }
        addExceptionDetails(detailXML, t);
        return detailXML;
    }
    
    /**
     * This method handles the throwable in case an exception is thrown during update.
     */
    private void handleUpdateException(Throwable throwable, Vector updateInfos, int detail,
            int updateNode)
    {
        // Writes one tuple per registered update under updateNode, each with the tuple's
        // attributes plus its old and new data. For a BsfUpdateException, the first error whose
        // object is this update's object also writes an error description and code. That object
        // match is by identity, or by containment in a CustomBusObject. Errors matched by no
        // object are added afterwards as tuples of their own.
        Document doc = Node.getDocument(detail);
        String errorDescription = null;
        int oldDataFromError = 0;
        int errorData = 0;
        String errorCode = null;
        boolean isCustom = false;
        boolean[] applicationLogicObjects = null;
        BsfUpdateException bsfUpdateException = null;
        BsfEventException bsfEventException = null;

        for (int i = 0; i < updateInfos.size(); i++)
        {
            boolean foundError = false;
            UpdateInfo info = (UpdateInfo) updateInfos.elementAt(i);
            BusObject updateObject = info.getObject();

            isCustom = false; // Reset isCustom
            if (updateObject instanceof CustomBusObject)
            {
                isCustom = true;
            }

            // For event exceptions only the message is kept and no error is matched per object, so
            // each tuple is written without error elements.
            if (throwable instanceof BsfEventException)
            {
                BsfEventException bee = (BsfEventException) throwable;
                errorDescription = bee.getMessage(); // Use the exception message as it will
                                                     // be (most likely) used by the
                                                     // client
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
                if (applicationLogicObjects == null)
                {
                    // Sized once from the first BsfUpdateException seen; the throwable is the same
                    // in every iteration, so the count does not change.
                    applicationLogicObjects = new boolean[nrErrors];
                }

                for (int j = 0; j < nrErrors; j++)
                {
                    BusObject objectWithError = bue.getObject(j);
                    if (isCustom)
                    {
                        // The object is a custom object
                        // So let's check if the error applies to me
                        if (((CustomBusObject) updateObject).sys_contains(objectWithError))
                        {
                            errorDescription = "Unable to update the Object";
                            int old = bue.getOldObjectData(j);
                            if (old != 0)
                            {
                                oldDataFromError = doc.createElement("old");
                                Node.appendToChildren(Node.clone(old, true),
                                        oldDataFromError);
                            }
                            errorData = bue.getErrorData(j);
                            errorCode = bue.getErrorCode();
                            foundError = true;
                            applicationLogicObjects[j] = true;
                            // Only the first matching error is used for an object.
                            break;
                        }
                    }
                    else
                    {
                        // Since the objects just points to the same memory location, I can use a
                        // simple == operator
                        if (isSameObject(objectWithError, updateObject))
                        {
                            errorDescription = "Unable to update the database";
                            int old = bue.getOldObjectData(j);
                            if (old != 0)
                            {
                                oldDataFromError = doc.createElement("old");
                                Node.appendToChildren(Node.clone(old, true),
                                        oldDataFromError);
                            }
                            errorData = bue.getErrorData(j);
                            errorCode = bue.getErrorCode();
                            foundError = true;
                            applicationLogicObjects[j] = true;
                            break;
                        }
                    }
                }
            }
            // Create a detail subtag for each object to be updated
            int tuple = Node.clone(info.getTuple(), false);
            // When an error matched, the old data is taken from the error, wrapped in a new old
            // element, instead of from the request.
            int oldData = foundError ? oldDataFromError : Node.clone(info.getOldNode(), true);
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
                int errorNode = 0;
                // Without error data, the description and code go directly under updateNode, not
                // inside the tuple.
                int errorParent = updateNode;
                // Error data is cloned into the tuple, and the description and code are added
                // inside that error element.
                if (errorData != 0)
                {
                    errorNode = Node.clone(errorData, true);
                    Node.appendToChildren(errorNode, tuple);
                    errorParent = errorNode;
                }
                Node.appendToChildren(tuple, updateNode);
                if (errorDescription != null)
                {
                    doc.createTextElement("errordescription", errorDescription, errorParent);
                }
                if (errorCode != null)
                {
                    doc.createTextElement("errorcode", errorCode, errorParent);
                }
            }
            else
            {
                Node.appendToChildren(tuple, updateNode);
            }

        }
        // Add errors for non-application logic errors from BsfUpdateException and add them to new
        // tuples
        if (bsfUpdateException != null && applicationLogicObjects != null
                && applicationLogicObjects.length > 0)
        {
            // Example: errors for objects A, B and C, with update infos only for A and C, leave
            // index 1 unmarked. B's error data then gets its own tuple with its old and new data.
            for (int i = 0; i < applicationLogicObjects.length; i++)
            {
                if (!applicationLogicObjects[i])
                {
                    int errorNode = bsfUpdateException.getErrorData(i);
                    int newObjectNode = bsfUpdateException.getNewObjectData(i);
                    int oldObjectNode = bsfUpdateException.getOldObjectData(i);
                    int tupleNode = 0;
                    // Errors without error data are not reported here.
                    if (errorNode != 0)
                    {
                        tupleNode = doc.createElement("tuple", updateNode);

                        if (oldObjectNode != 0)
                        {
                            int oldElemNode = doc.createElement("old", tupleNode);
                            Node.appendToChildren(Node.clone(oldObjectNode, true),
                                    oldElemNode);
                        }

                        if (newObjectNode != 0)
                        {
                            int newElemNode = doc.createElement("new", tupleNode);
                            Node.appendToChildren(Node.clone(newObjectNode, true),
                                    newElemNode);
                        }

                        Node.appendToChildren(Node.clone(errorNode, true), tupleNode);
                    }
                }
            }
        }

        // Add errors for non-application logic errors from BsfEventException under FaultDetail
        // element only if we do not attach a cause exception. If we have a cause type of fault
        // it had already been added to the soap-fault detail.
        if (bsfEventException != null && !exceptionDetailsAdded(detail))
        {
            // The unwrapped cause's trace is added only if detail holds none yet. createFaultXML
            // always adds one to this detail, so a second trace is not written here.
            addExceptionDetails(detail, this.findRelevantException(bsfEventException));
        }
    }

    /**
     * Method that handles exceptions during validation.
     * 
     * @param updateNode The update node.
     * @param updateInfos The UpdateInfo vector.
     */
    private void handleValidateException(int updateNode, Vector updateInfos)
    {
        // Each tuple is rebuilt from its UpdateInfo, as in a normal response, and gets an error
        // element with optimisticlockfailed="false".
        for (int i = 0; i < updateInfos.size(); i++)
        {
            UpdateInfo info = (UpdateInfo) updateInfos.elementAt(i);
            int tuple = info.makeResponseTuple();
            int errorNode = Node.createElement("error", tuple);
            Node.setAttribute(errorNode, "optimisticlockfailed", "false");
            Node.appendToChildren(tuple, updateNode);
        }
    }

    // Container implementors can override below call back methods to write
    // their transaction management code.
    /**
     * Call back method for initialization prior to starting a transaction.
     */
    protected abstract void onBeforeStartTransaction();

    /**
     * Call back method after the transaction is started.
     */
    protected abstract void onAfterStartTrasaction();

    /**
     * Call back method before commiting the transaction.
     */
    protected abstract void onBeforeCommitTransaction();

    /**
     * Call back method after commiting the transaction.
     */
    protected abstract void onAfterCommitTrasaction();

    /**
     * Call back method before aborting the transaction.
     */
    protected abstract void onBeforeAbortTransaction();

    /**
     * Call back method after aborting the transaction has finished
     */
    protected abstract void onAfterAbortTrasaction();

    /**
     * Call back method during exception processing of an update request.
     */
    protected abstract void onUpdateException(Throwable throwable);

    /**
     * Call back method during exception processing of a validate request.
     */
    protected abstract void onValidateException(Throwable throwable);

    /**
     * Call back method during exception processing of a metadata request.
     */
    protected abstract void onMetadataException(Throwable throwable);

    /**
     * Call back method during exception processing of a java call.
     */
    protected abstract void onJavaCallException(Throwable throwable);

    /**
     * Call back method during exception processing of a procedure call.
     */
    protected abstract void onProcedureCallException(Throwable throwable);

    /**
     * Call back method during exception processing.
     */
    protected abstract void onException(Throwable throwable);

    /**
     * This method handles a Bsf update.
     * 
     * @param iRequest The SOAP request.
     * @param iResponse The SOAP response.
     * @throws Throwable when an exception occurs during the update.
     */
    public void handleUpdate(final int iRequest, final int iResponse) throws Throwable
    {
        handleUpdate(iRequest, iResponse, null);
    }

    /**
     * This method handles a Bsf update.
     * 
     * @param iRequest The SOAP request.
     * @param iResponse The SOAP response.
     * @param entityName The Object tag of the expected object
     * @throws Throwable when an exception occurs during the update.
     */
    private void handleUpdate(final int iRequest, final int iResponse, final String entityName)
            throws Throwable
    {
        // Keep track of this vector, it might be the case that a bsf exception occurs,
        // while it is not possible to set pass it on to a SOAPFault, because the fault
        // is set in the superclass. So in the case of an exception the updateInfo vector
        // might be used to get the tuple, old and new nodes to add to the response.
        Vector updateInfos = new Vector();
        int responseDoc = 0;

        try
        {
            // Example: a request element ns:UpdateOrder gives a response element
            // UpdateOrderResponse that declares the request namespace as default and drops
            // xmlns:ns. Only the element itself is copied, without children.
            responseDoc = Node.clone(iRequest, false);
            Node.setName(responseDoc, Node.getLocalName(iRequest) + "Response");
            String prefix = Node.getPrefix(iRequest);
            if (prefix != null)
            {
                Node.removeAttribute(responseDoc, "xmlns:" + prefix);
                Node.setNSDefinition(responseDoc, null, Node.getNamespaceURI(iRequest));
            }
            // The response element is attached to iResponse before any work is done, so a failure
            // must remove it again; the catch block does that.
            Node.appendToChildren(responseDoc, responseDoc, iResponse);
            // An already running transaction is joined. Either way this method never does the
            // final commit; that is left to commit().
            if (!m_transactionStarted)
            {
                // Start a transaction if none is running yet
                startBsfTransaction(true);
            }

            // The reply attribute of the request overrides what execute() set from the
            // implementation. "no" turns replies off, "yes" turns them back on, and any other
            // value leaves the setting as it was. When the manager ends in no-reply mode,
            // updateInfos becomes null. Then no UpdateInfo is recorded, no response tuples are
            // composed, and a fault carries no per-tuple detail.
            String attributeValueInRequest = Node.getAttribute(iRequest, UPDATE_REPLY, null);
            if (attributeValueInRequest != null && attributeValueInRequest.length() > 0)
            {
                if ("no".equals(attributeValueInRequest))
                {
                    getObjectManager().setNoReply(true);
                }
                else if ("yes".equals(Node.getAttribute(iRequest, UPDATE_REPLY)))
                {
                    getObjectManager().setNoReply(false);
                }
            }

            // Make updateInfos null only if no reply was requested
            if (m_manager.getNoReply())
            {
                // No reply was requested
                updateInfos = null;
            }

            // commandUpdate and preserveSpace accept yes/true and no/false; other values leave the
            // setting from execute() unchanged.
            attributeValueInRequest = Node.getAttribute(iRequest, "commandUpdate", null);
            if (attributeValueInRequest != null && attributeValueInRequest.length() > 0)
            {
                if ("yes".equals(attributeValueInRequest) || "true".equals(attributeValueInRequest))
                {
                    getObjectManager().setCommandUpdate(true);
                }
                else if ("no".equals(attributeValueInRequest)
                        || "false".equals(attributeValueInRequest))
                {
                    getObjectManager().setCommandUpdate(false);
                }
            }

            attributeValueInRequest = Node.getAttribute(iRequest, "preserveSpace", null);
            if (attributeValueInRequest != null && attributeValueInRequest.length() > 0)
            {
                if ("yes".equals(attributeValueInRequest) || "true".equals(attributeValueInRequest))
                {
                    getObjectManager().setPreserveSpace(true);
                }
                else if ("no".equals(attributeValueInRequest)
                        || "false".equals(attributeValueInRequest))
                {
                    getObjectManager().setPreserveSpace(false);
                }
            }

            // Get the namespace of the request
            reqNamespace = Node.getNamespaceURI(iRequest);
            // Get the tuples of the request
            XPathMetaInfo xpathMetaInfoObj = new XPathMetaInfo();
            xpathMetaInfoObj.addNamespaceBinding("wsapps", Node.getNamespaceURI(iRequest));
            // Only direct tuple children of the request, in the request's own namespace, are
            // processed, in document order.
            int[] tuples = XPath.getMatchingNodes("wsapps:tuple", xpathMetaInfoObj, iRequest);
            xpathMetaInfoObj.delete();
            Vector soapRequestObjects = loadObjectsFromSOAPRequest(tuples, updateInfos,
                    responseDoc, entityName);

            // Before proceessing of the update request start received the Update request
            // body block and give the access to application through a listener.
            handleUpdateBodyBlockListeners(soapRequestObjects);

            // Loop through all the tuples and perform the update.
            ObjectsErrorHandler transactionErrorHandler = new ObjectsErrorHandler();
            boolean globalOK = true;
            IStringResource message = null;
            Object[] parameters = null;

            // Every object is validated before the request fails, so each failing object's error
            // handler receives its errors. When several objects fail, the message and parameters
            // of the last failing one are reported.
            for (int i = 0; i < soapRequestObjects.size(); i++)
            {
                IContainerInstance oInstance = (IContainerInstance) soapRequestObjects.elementAt(i);
                BusObject object = oInstance.getBusObject();
                // Check if a transaction handler needs to be created for every object
                IErrorHandler errorHandler = this.getErrorHandler(oInstance);

                // Each object's handler is also registered with the combined handler that the
                // non-final commit reports to.
                if (errorHandler != null)
                {
                    transactionErrorHandler.addErrorHandler(object, errorHandler);
                }

                boolean ret = true;
                // 1 = insert, 2 = update, 3 = delete
                switch (oInstance.getState())
                {
                    case IContainerInstance.STATE_INSERT:
                        ret = object._insertWithValidate(errorHandler);
                        break;
                    case IContainerInstance.STATE_UPDATE:
                        ret = object._updateWithValidate(errorHandler);
                        break;
                    case IContainerInstance.STATE_DELETE:
                        ret = object._deleteWithValidate(errorHandler);
                        break;
                }
                if (!ret)
                {
                    globalOK = false;
                    message = errorHandler.getLocalizableMessageID();
                    parameters = errorHandler.getLocalizableMessageParameters();
                }
            }
            if (!globalOK)
            {
                TransactionHandler.s_constraintViolationException.setLocalizableMessage(message,
                        parameters);

                throw TransactionHandler.s_constraintViolationException;
            }

            // Runs the non-final commit, passing false, with the combined handler so per-object
            // errors are reported to the handlers registered above. The final commit with true
            // happens only in commit(). Nothing is done when no transaction was started.
            this.prepareBsfTransaction(transactionErrorHandler);

            if (!transactionErrorHandler.hasErrors())
            {
                // In WS-AppServer processor mode the response is not written yet. The infos are
                // queued in m_updateInfos and composed by commit() once the final commit succeeds.
                // Otherwise the response tuples are written right away.
                if (BSF.isWSAppServerProcessor())
                {
                    if (updateInfos != null)
                    {
                        m_updateInfos.addAll(updateInfos);
                    }
                    else
                    {
                        Logger.log(Severity.DEBUG, "reply=no might be set hence updateInfos is null");
                    }
                }
                else
                {
                    composeResponse(updateInfos);
                }
            }
            else
            {
                // Errors reported during the non-final commit are raised through the same shared
                // exception, so the catch block routes them to handleValidateException as well.
                TransactionHandler.s_constraintViolationException.setLocalizableMessage(
                        transactionErrorHandler.getLocalizableMessageID(),
                        transactionErrorHandler.getLocalizableMessageParameters());
                throw TransactionHandler.s_constraintViolationException;
            }
        }
        catch (Throwable e)
        {
            Throwable t = e;
            int detail = 0;
            BusObjectManager bom = this.getObjectManager();
            // Listeners see the original throwable before anything is removed from the response.
            boolean isSOAPFaultCustomized = bom.handleTransactionErrorListeners(t);

            // Removes the partly built ...Response element, so the Fault is the only content
            // appended to iResponse.
            if (responseDoc > 0)
            {
                Node.delete(responseDoc);
            }
            if (isSOAPFaultCustomized)
            {
                t = bom.getTransactionException();
                // A transaction error listener replaced the fault. The cast requires
                // getTransactionException() to return a WSAppsSOAPFault in that case, and no
                // per-tuple detail is added.
                detail = createFaultXML(((WSAppsSOAPFault)t));
                
            }
            else
            {
                // The fault text comes from the unwrapped cause, while handleUpdateException and
                // the hooks still receive the original throwable.
                detail = createFaultXML(findRelevantException(t));
                if (updateInfos != null)
                {
                    // Shallow copy of the request element placed under detail; the per-tuple error
                    // entries are added to it.
                    int updateNode = Node.clone(iRequest, false);
                    Node.appendToChildren(updateNode, detail);
                    // Constraint failures are recognized by identity with the shared
                    // s_constraintViolationException. They get one tuple per registered update,
                    // marked optimisticlockfailed="false". Every other throwable is matched
                    // against the individual objects in handleUpdateException.
                    if (t == TransactionHandler.s_constraintViolationException)
                    {
                        handleValidateException(updateNode, updateInfos);
                    }
                    else
                    {
                        handleUpdateException(t, updateInfos, detail, updateNode);
                    }
                }

                // createFaultXML already appends a FaultRelatedException stack trace, so this adds
                // one only if that element is missing.
                if (!exceptionDetailsAdded(detail))
                {
                    addExceptionDetails(detail, t);
                }    

            }
            // createFaultXML returns the detail element; its parent Fault element is what goes
            // into the response.
            Node.appendToChildren(com.eibus.xml.nom.Node.getParent(detail), iResponse);

            onUpdateException(t);
            onException(t);
            throw t;
        }
        finally
        {
            // Runs on success and failure alike, after the response or fault has been built.
            BSF.clearObjectRegistration();
        }

    }

    /**
     * This method handles a Bsf validate.
     * 
     * @param iRequest The SOAP request.
     * @param iResponse The SOAP response.
     * @throws Throwable when an exception occurs during the update.
     */
    public void handleValidate(int iRequest, int iResponse) throws Throwable
    {
        // Validate builds the same objects as an update, validates them and writes the response.
        // It then makes the objects transient and aborts the transaction, so nothing is committed
        // on success.
        Vector updateInfos = new Vector();
        // Save the response document, this might be needed to construct the response in case of an
        // exception.
        int responseDoc = 0;

        try
        {

            if (Logger.isEnabled(Severity.INFO))
            {

                Logger.log(Severity.INFO, "In handleValidate()");
                Logger.log(Severity.INFO, "Validate request: "
                        + Node.writeToString(iRequest, true));
            }

            responseDoc = Node.clone(iRequest, false);
            String prefix = Node.getPrefix(iRequest);
            Node.setName(responseDoc, Node.getLocalName(iRequest) + "Response");
            if (prefix != null)
            {
                Node.removeAttribute(responseDoc, "xmlns:" + prefix);
                Node.setNSDefinition(responseDoc, null, Node.getNamespaceURI(iRequest));
            }

            Node.appendToChildren(responseDoc, responseDoc, iResponse);

            if (Logger.isEnabled(Severity.INFO))
            {
                Logger.log(Severity.INFO, "Starting Bsf Transaction");
            }
            if (!m_transactionStarted)
            {
                // Start a transaction if none is running yet
                startBsfTransaction(true);
            }
            // A single RequestTags is shared by all tuples, unlike handleUpdate, which creates one
            // per tuple.
            RequestTags requestTags;

            // Validate always rolls back the transaction at the end.
            requestTags = new RequestTags();
            int oldNode, newNode;
            // Get the namespace of the request
            reqNamespace = Node.getNamespaceURI(iRequest);
            // Get the tuples of the request
            XPathMetaInfo xpathMetaInfoObj = new XPathMetaInfo();
            xpathMetaInfoObj.addNamespaceBinding("wsapps", Node.getNamespaceURI(iRequest));
            int[] tuples = XPath.getMatchingNodes("wsapps:tuple", xpathMetaInfoObj, iRequest);
            xpathMetaInfoObj.delete();
            // Loop through all the tuples and validate them.
            for (int i = 0; i < tuples.length; i++)
            {
                int oldObjectData = 0;
                int newObjectData = 0;
                int tuple = tuples[i];
                Node.setName(tuple, Node.getLocalName(tuple));
                oldNode = Node.getElementNS(tuple, "old", reqNamespace);
                newNode = Node.getElementNS(tuple, "new", reqNamespace);
                
                // Check if the class has been specified in the tuple
                String className = getClassName(tuple);
                Class clazz = null;
                boolean classIdentified = false;

                if (className != null)
                {
                    try
                    {
                        clazz = Class.forName(className);
                        classIdentified = true;
                    }
                    catch (ClassNotFoundException e)
                    {
                        if (Logger.isEnabled(Severity.ERROR))
                        {
                            Logger.log(Severity.ERROR, e);
                        }
                    }
                }
                String objectNamespace = null;
                BusObject object; // For update & insert
                if (oldNode != 0)
                {
                    // Update
                    oldObjectData = Node.getFirstChildElement(oldNode);
                    if (oldObjectData == 0)
                    {
                        BsfRuntimeException tupleProViolation = new BsfRuntimeException();
                        tupleProViolation.setLocalizableMessage(
                                WsAppServerAlertMessages.MISSING_OBJECT_IN_TUPLE, "tuple/old");
                        throw tupleProViolation;
                    }

                    objectNamespace = Node.getNamespaceURI(oldObjectData);
                    // Is this really going to be an update??
                    if (Node.getElementNS(oldNode, Node.getLocalName(oldObjectData), reqNamespace) == 0)
                    {
                        if (!isValidRequest(Node.getLocalName(oldObjectData), objectNamespace,
                                reqNamespace))
                        {
                            // Ignore this request as it is not for class handled
                            // by this
                            continue;
                        }
                    }

                    // Fix the name space of old and oldObjectData nodes
                    Node.setName(oldNode, Node.getLocalName(oldNode));
                    Node.setName(oldObjectData, Node.getLocalName(oldObjectData));

                    // Fix the name of all child elements as well
                    renameChild(oldObjectData);

                    // Clone the oldObject temporarily so it can be used later on
                    int cloneObjectData = Node.clone(oldObjectData, true);
                    if (!classIdentified)
                    {
                        object = getObjectManager()._createBusObjectForExistingObject(
                                getObjectTag(oldObjectData), objectNamespace, cloneObjectData);
                    }
                    else
                    {
                        object = getObjectManager()._createBusObjectForExistingObject(clazz,
                                cloneObjectData);
                    }

                    if (newNode != 0)
                    {
                        newObjectData = Node.getFirstChildElement(newNode);
                        if (newObjectData == 0)
                        {
                            BsfRuntimeException tupleProViolation = new BsfRuntimeException();
                            tupleProViolation.setLocalizableMessage(
                                    WsAppServerAlertMessages.MISSING_OBJECT_IN_TUPLE, "tuple/new");
                            throw tupleProViolation;
                        }

                        objectNamespace = Node.getNamespaceURI(newObjectData);
                        if (Node.getElementNS(newNode, Node.getLocalName(newObjectData),
                                reqNamespace) == 0)
                        {
                            if (!isValidRequest(Node.getLocalName(newObjectData),
                                    objectNamespace, reqNamespace))
                            {
                                // Ignore this request as it is not for class
                                // handled by this
                                continue;
                            }
                        }
                        Node.setName(newNode, Node.getLocalName(newNode));

                        // Copy the properties from the new to the
                        // current object
                        ObjectHandler.applyPropertiesForUpdate(object, oldObjectData,
                                newObjectData, true, requestTags);
                    }
                    else
                    {
                        //Get Tag from OldTuple
                        ObjectHandler.findRequestTags(object, true, requestTags);
                    }
                }
                else if (newNode != 0)
                {
                    // Insert
                    newObjectData = Node.getFirstChildElement(newNode);
                    if (newObjectData == 0)
                    {
                        BsfRuntimeException tupleProViolation = new BsfRuntimeException();
                        tupleProViolation.setLocalizableMessage(
                                WsAppServerAlertMessages.MISSING_OBJECT_IN_TUPLE, "tuple/new");
                        throw tupleProViolation;
                    }

                    // Is this really going to be an insert?
                    objectNamespace = Node.getNamespaceURI(newObjectData);
                    if (Node.getElementNS(newNode, Node.getLocalName(newObjectData), reqNamespace) == 0)
                    {
                        if (!isValidRequest(Node.getLocalName(newObjectData), objectNamespace,
                                reqNamespace))
                        {
                            // Ignore this request as it is not for class handled
                            // by this
                            continue;
                        }
                    }

                    Node.setName(newNode, Node.getLocalName(newNode));
                    if (!classIdentified)
                    {
                        // Create busObject
                        object = getObjectManager()._createBusObjectForNewObject(
                                getObjectTag(newObjectData), objectNamespace);
                    }
                    else
                    {
                        object = getObjectManager()._createBusObjectForNewObject(clazz);
                    }

                    // Apply the propertie to the object
                    ObjectHandler.applyPropertiesForNew(object, newObjectData, true, requestTags);
                }
                else
                {
                    continue;
                }

                // Runs for insert, update and delete tuples; for a delete, newObjectData is still
                // 0.
                ObjectHandler.handleValidateRequest(object, newObjectData, requestTags);

                registerUpdate(updateInfos, tuple, oldNode, newNode, responseDoc, object,
                        requestTags);
            }

            // At this point we know that an exception has not occurred, so we can
            // compose the response and process the interim response node.
            composeResponse(updateInfos);

            if (Logger.isEnabled(Severity.INFO))
            {
                Logger.log(Severity.INFO, "Validate response: "
                        + Node.writeToString(iResponse, true));
            }
            // Objects are made transient before the abort. The abort also ends a transaction that
            // was already running when this method was called.
            removeObjectsFromTransaction(updateInfos);
            abortBsfTransaction(null);
        }
        catch (Throwable e)
        {
            Throwable t = e;
            int detail = 0;
            BusObjectManager bom = this.getObjectManager();
            boolean isSOAPFaultCustomized = bom.handleTransactionErrorListeners(t);

            if (responseDoc > 0)
            {
                Node.delete(responseDoc);
            }
            if (isSOAPFaultCustomized)
            {
                t = bom.getTransactionException();
                detail = createFaultXML(((WSAppsSOAPFault)t));
                
            }
            else
            {
                detail = createFaultXML(findRelevantException(t));
                if (!exceptionDetailsAdded(detail))
                {
                    addExceptionDetails(detail, t);
                }
            }
            Node.appendToChildren(Node.getParent(detail), iResponse);

            onValidateException(t);
            onException(t);
            throw t;
        }
        finally
        {
            BSF.clearObjectRegistration();
        }
    }

    /**
     * This method handles a Bsf metadata request.
     * 
     * @param iRequest The SOAP request.
     * @param iResponse The SOAP response.
     * @throws Throwable when an exception occurs during the update.
     */
    public void handleMetadata(int iRequest, int iResponse) throws Throwable
    {
        // Metadata requests always end with the transaction aborted in the finally below,
        // including a transaction that was already running. Nothing is committed.
        int error = 0;
        int iMetadata = 0;
        try
        {
            Document doc = BSF._getXMLDocument();

            if (Logger.isEnabled(Severity.INFO))
            {
                Logger.log(Severity.INFO, "In handleMetadata()");
                Logger.log(Severity.INFO, "Metadata request: "
                        + Node.writeToString(iRequest, true));
            }

            int responseDoc = 0;
            responseDoc = Node.clone(iRequest, false);
            Node.setName(responseDoc, Node.getLocalName(iRequest) + "Response");
            String prefix = Node.getPrefix(iRequest);
            if (prefix != null)
            {
                Node.removeAttribute(responseDoc, "xmlns:" + prefix);
                Node.setNSDefinition(responseDoc, null, Node.getNamespaceURI(iRequest));
            }

            Node.appendToChildren(responseDoc, responseDoc, iResponse);
            if (Logger.isEnabled(Severity.INFO))
            {
                Logger.log(Severity.INFO, "Starting Bsf Transaction");
            }
            if (!m_transactionStarted)
            {
                // Start a transaction if none is running yet
                startBsfTransaction(true);
            }
            // Get the method name
            String requestName = Node.getLocalName(iRequest);
            // Dummy object to get access to BSF metadata API
            QueryObject query = new QueryObject("");
            int result = 0;
            // GetTables and GetTableInfo match in any case, while validate and CreateAuditTable
            // must match exactly. Any other name builds no request and no response tuple.
            if ("GetTables".equalsIgnoreCase(requestName))
            {
                iMetadata = getGetTablesRequest(doc, iRequest);
                result = query.getMetaData(iMetadata);
                // An error element anywhere in the result is turned into a BsfRuntimeException
                // below.
                error = Find.firstMatch(result, "?<error>");
            }
            else if ("GetTableInfo".equalsIgnoreCase(requestName))
            {
                iMetadata = getGetTableInfoRequest(doc, iRequest);
                result = query.getMetaData(iMetadata);
                error = Find.firstMatch(result, "?<error>");
            }
            else if ("validate".equals(requestName))
            {
                String NameSpace = Node.getNamespaceURI(iRequest);
                String queryString = Node.getDataElementNS(iRequest, "query", NameSpace, "");
                QueryValidator validator = new QueryValidator(queryString);
                result = validator.validate();
                // The validation result is placed in the response directly.
                Node.appendToChildren(result, result, responseDoc);
            }
            else if ("CreateAuditTable".equals(requestName))
            {
                try
                {
                    iMetadata = getAuditRequest(doc, iRequest);
                    result = BSF.getMyContext().getObjectManager().getUpdateHandler(true).createAuditTable(
                            iMetadata);
                }
                catch (XqyException e)
                {
                    // With iMetadata cleared, the outer finally does not delete the audit request
                    // after this failure.
                    iMetadata = 0;
                    throw e;
                }
            }
            if (error > 0)
            {
                throw new BsfRuntimeException("Could not retrieve metadata");
            }

            if (Logger.isEnabled(Severity.INFO))
            {
                Logger.log(Severity.INFO, Node.writeToString(result, true));
            }

            int responseTuple = 0;
            try
            {
                int iTuple = 0;
                if ("GetTables".equalsIgnoreCase(requestName))
                {
                    // The Tables or TableInfo element is moved from the result under a new
                    // <tuple><old/></tuple>.
                    iTuple = doc.load("<tuple><old/></tuple>".getBytes());
                    int iTables = Find.firstMatch(result, "?<Tables>");
                    Node.appendToChildren(iTables, Find.firstMatch(iTuple, "?<old>"));
                    responseTuple = iTuple;
                }
                else if ("GetTableInfo".equalsIgnoreCase(requestName))
                {
                    iTuple = doc.load("<tuple><old/></tuple>".getBytes());
                    int iTables = Find.firstMatch(result, "?<TableInfo>");
                    Node.appendToChildren(iTables, Find.firstMatch(iTuple, "?<old>"));
                    responseTuple = iTuple;
                }

                if (Logger.isEnabled(Severity.INFO))
                {
                    Logger.log(Severity.INFO,
                            "Response : " + Node.writeToString(responseTuple, true));
                }
                // A copy goes into the response because responseTuple is deleted in the finally.
                Node.duplicateAndAppendToChildren(responseTuple, responseTuple, responseDoc);
            }
            catch (Exception e)
            {
                if (BSF.debug())
                {
                    e.printStackTrace();
                }
                // Aborted here and again in the finally. The second call does nothing because the
                // flag is already cleared.
                abortBsfTransaction(e);
                throw e;
            }
            finally
            {
                Node.delete(responseTuple);
                if (Logger.isEnabled(Severity.INFO))
                {
                    Logger.log(Severity.INFO, "Validate response: "
                            + Node.writeToString(iResponse, true));
                }
                abortBsfTransaction(null);
            }
        }
        catch (Throwable t)
        {
            // Unlike update, there is no listener customization or unwrapping here; the fault is
            // built from the throwable as caught.
            int detail = createFaultXML(t);
            if (!exceptionDetailsAdded(detail))
            {
                addExceptionDetails(detail, t);
            }  
            Node.appendToChildren(Node.getParent(detail), iResponse);

            onMetadataException(t);
            onException(t);
            throw t;
        }
        finally
        {
            if (iMetadata != 0)
            {
                // The whole document holding the generated request is deleted.
                Node.delete(Node.getRoot(iMetadata));
            }
        }
    }

    /**
     * This method handles a Bsf java call.
     * 
     * @param iRequest The SOAP request.
     * @param iResponse The SOAP response.
     * @throws Throwable when an exception occurs during the update.
     */
    public void handleJavaCall(int iRequest, int iResponse, MethodDefinition mDefinition)
            throws Throwable
    {
        int responseNode = 0;
        try
        {
            if (!m_transactionStarted)
            {
                // Only here can the method definition decline a transaction. <transaction><start>
                // is parsed with Boolean semantics, so only "true" in any case starts one; "yes"
                // does not. When start is absent, the default "true" applies. Without a
                // transaction, prepareBsfTransaction does nothing.
                initializeBsfTransaction(mDefinition);
            }

            responseNode = Node.clone(iRequest, false);
            Node.setName(responseNode, Node.getLocalName(iRequest) + "Response");

            String prefix = Node.getPrefix(iRequest);
            if (prefix != null)
            {
                Node.removeAttribute(responseNode, "xmlns:" + prefix);
                Node.setNSDefinition(responseNode, null, Node.getNamespaceURI(iRequest));
            }

            Node.appendToChildren(responseNode, responseNode, iResponse);
            int requestNode = iRequest;

            int implementation = mDefinition.getImplementation();
            // The implementation can only turn preserveSpace on. The request attribute is applied
            // afterwards and can turn it on or off.
            String attributeValueInImpl = Node.getAttribute(implementation, "preserveSpace", null);
            if (attributeValueInImpl != null && attributeValueInImpl.length() > 0)
            {
                if ("yes".equals(attributeValueInImpl) || "true".equals(attributeValueInImpl))
                {
                    getObjectManager().setPreserveSpace(true);
                }
            }
            String attributeValueInRequest = Node.getAttribute(requestNode, "preserveSpace", null);
            if (attributeValueInRequest != null && attributeValueInRequest.length() > 0)
            {
                if ("yes".equals(attributeValueInRequest) || "true".equals(attributeValueInRequest))
                {
                    getObjectManager().setPreserveSpace(true);
                }
                else if ("no".equals(attributeValueInRequest)
                        || "false".equals(attributeValueInRequest))
                {
                    getObjectManager().setPreserveSpace(false);
                }
            }
            try
            {
                BsfMethodParamHandler methodParamHandler = getMethodParamHandler(mDefinition);
                BsfMethodCall call = new BsfMethodCall(responseNode, methodParamHandler);
                // A target attribute on the class element makes this an instance call on the
                // object the parameter handler supplies. Without it the method is called
                // statically.
                int classNode = Find.firstMatch(implementation, "fChild<class>");
                call.setClass(classNode);
                int methodNode = Find.firstMatch(implementation, "fChild<method>");
                call.setMethod(methodNode);

                int parameters = Find.firstMatch(implementation, "fChild<parameters>");
                call.setParameters(parameters, requestNode);

                // The call is static unless a target is specified on the class node
                boolean isStaticCall = Node.getAttribute(classNode, "target", null) == null;
                // Any target object has been passed in parameter
                if (!isStaticCall && methodParamHandler != null)
                {
                    Object target = methodParamHandler
                            .getTargetObject(requestNode, call.getTargetClass());
                    call.setTarget(target);
                }

                // Invoke the Method.
                call.invoke(requestNode);
            }
            catch (NoSuchMethodException nsme)
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, nsme, nsme);
                }
                throw nsme;
            }
            catch (IllegalAccessException iae)
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, iae, iae);
                }
                throw iae;
            }
            catch (InvocationTargetException ite)
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, ite, ite);
                }
                // The invoked method's own exception is rethrown instead of the reflection
                // wrapper; other throwables are unwrapped the same way.
                throw findRelevantException(ite);
            }
            catch (Throwable t)
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, "Exception in JavaCall handler : " + t.getMessage(),
                            t);
                }
                throw findRelevantException(t);
            }
            // Runs only after the method returned normally.
            this.prepareBsfTransaction(null);
        }
        catch (Throwable e)
        {
            Throwable t = e;
            if (responseNode > 0)
            {
                Node.delete(responseNode);
            }

            BusObjectManager bom = this.getObjectManager();
            // A listener may replace the throwable; that replacement is what the hooks see and
            // what is rethrown.
            boolean isSOAPFaultCustomized = bom.handleTransactionErrorListeners(t);

            if (isSOAPFaultCustomized)
            {
                t = bom.getTransactionException();
            }

            int detail = createFaultXML(findRelevantException(t));
            Node.appendToChildren(Node.getParent(detail), iResponse);

            onJavaCallException(t);
            onException(t);
            throw t;
        }
        finally
        {
            BSF.clearObjectRegistration();
        }
    }

    /**
     * This method handles a Bsf procedure.
     * 
     * @param iRequest The SOAP request.
     * @param iResponse The SOAP response.
     * @throws Throwable when an exception occurs during the update.
     */
    public void handleProcedureCall(int iRequest, int iResponse, MethodDefinition mDefinition)
            throws Throwable
    {
        try
        {
            // No response element or fault is built on failure here; the throwable only goes
            // through the hooks and is rethrown.
            if (!m_transactionStarted)
            {
                startBsfTransaction(true);
            }
            // Get the implementation node for the procedure
            int impl = mDefinition.getImplementation();

            // Get the name of the stored procedure to be executed.
            StoredProcedure s = new StoredProcedure(Node.getData(Find.first(impl, "name")));

            // Get the StoredProcedure call statement construct
            int query = Find.first(impl, "query");
            s.prepareCall(Node.getData(query));

            // Get the name of the return parameter. If there is any
            // That will be put in the result set
            s.setReturnParameter(Node.getData(Find.first(impl, "returnParam")));
            // Get the collection of parameter definitions for the parameters
            // of the Stored Procedure call.
            int params = Find.first(impl, "parameters");
            // Get the first parameter defn
            int parameterDef = Node.getFirstChildElement(params);
            String pName, pVal;
            // While there are more parameters, loop
            int next;
            // Each element under parameters names a parameter. Its value is the text of the first
            // element with that name in the request.
            while (parameterDef != 0)
            {
                next = Node.getNextElement(parameterDef);
                pName = Node.getLocalName(parameterDef);
                // Get the value of the parameter from the method node.
                pVal = Node.getData(Find.first(iRequest, pName));
                s.setParameter(pName, pVal);
                parameterDef = next;
            }
            int responseNode = 0;
            responseNode = Node.clone(iRequest, false);
            Node.setName(responseNode, Node.getLocalName(iRequest) + "Response");
            String prefix = Node.getPrefix(iRequest);
            if (prefix != null)
            {
                Node.removeAttribute(responseNode, "xmlns:" + prefix);
                Node.setNSDefinition(responseNode, null, Node.getNamespaceURI(iRequest));
            }
            Node.appendToChildren(responseNode, responseNode, iResponse);
            XqyResultSet oXQYResultSet = s.execute();
            // Commit and move the resulting tuples to the response
            if (oXQYResultSet != null)
            {
                // The transaction is committed only when execute returned a result set.
                getObjectManager()._commitTransactionDirect(false);
                int resultNode = oXQYResultSet.getDatasetNode();
                int[] tuples = Find.match(resultNode, "<dataset><tuple>");
                for (int i = 0; i < tuples.length; i++)
                {
                    // Tuples are unlinked from the dataset and moved into the response, then the
                    // emptied dataset is deleted.
                    int iTuple = Node.unlink(tuples[i]);
                    Node.appendToChildren(iTuple, iTuple, responseNode);
                }
                Node.delete(resultNode);
                iResponse = responseNode;
            }
        }
        catch (Throwable t)
        {
            onProcedureCallException(t);
            onException(t);
            throw t;
        }
    }

    /**
     * Namespace of the request being handled; set by handleUpdate and handleValidate and read
     * while loading tuples.
     */
    private String reqNamespace;
    private BusObjectManager m_manager;
    private Document m_document;
    private BsfContext m_context;
    private String m_transactionId;
    /**
     * True from startBsfTransaction(true) until a commit or abort. The handlers start a new
     * transaction only while it is false.
     */
    private boolean m_transactionStarted;
    /** Update information that is collected and sent back in the response. */
    private Vector m_updateInfos = new Vector();

    private static LDAPDirectory ldapDirectory;
    private static ACLReaderForLDAP aclReader;
    private static Registration aclRegistration;

    /**
     * Asks the ACL registration whether the caller may execute the method name under the method
     * namespace. An evaluation error and a denial both raise Client.AccessDenied.
     */
    private void checkAccess(int iRequest) throws SOAPFault
    {

        AccessControlObject userCredentials = m_manager.getUserCredentials();
        String stMethodNamespace = Node.getNamespaceURI(iRequest);
        String stMethodName = Node.getName(iRequest);

        AccessControlRequest acr = new AccessControlRequest(m_document);
        int soapNodeAccess = acr.getRootObject();
        int namespaceAccess = acr.addObject(stMethodNamespace, soapNodeAccess);
        int methodAccess = acr.addObject(stMethodName, namespaceAccess);
        acr.setMethod("execute");

        try
        {
            aclRegistration.evaluate(userCredentials, acr);
        }
        catch (ACLException ae)
        {
            throw new SOAPFault("Client.AccessDenied", "Could not check method access");
        }
        if (!acr.isOpen(methodAccess))
        {
            throw new SOAPFault("Client.AccessDenied",
                    "Access denied on method  GetCustomerObject");
        }
    }

    private static final String COMMAND_UPDATE = "commandUpdate";
    private static final String PRESERVE_SPACE = "preserveSpace";
    /**
     * Processor mode reuses the processor's registration; otherwise a registration is read from
     * LDAP. Any exception leaves the fields as they were and is not reported.
     */
    static
    {
        try
        {
            if (!BSF.isWSAppServerProcessor())
            {
                ldapDirectory = new LDAPDirectory();

                aclReader = new ACLReaderForLDAP(ldapDirectory);

                aclRegistration = new Registration(aclReader, "any", new Document());
            }
            else
            {
                aclRegistration = BsfConnector.PROCESSOR.getRegistration();
            }
        }
        catch (Exception exception)
        {
            // Cannot do much if Registration could not be established
        }
    }

    /**
     * Every constructor registers its context with BSF. commit() and abort() call release(), which
     * unregisters it.
     */
    public TransactionHandler(AccessControlObject acoObject)
    {
        m_document = new Document();
        Config config = Config.getDefaultConfig(m_document);
        m_manager = new BusObjectManager(config, m_document, acoObject);
        m_context = new BsfContext(m_manager);
        BSF.registerContext(m_context);
    }

    public TransactionHandler(AccessControlObject acoObject, Config config)
    {
        m_document = new Document();
        m_manager = new BusObjectManager(config, m_document, acoObject);
        m_context = new BsfContext(m_manager);
        BSF.registerContext(m_context);
    }

    public TransactionHandler(AccessControlObject acoObject, Document dDoc)
    {
        m_document = dDoc;
        Config config = Config.getDefaultConfig(dDoc);
        m_manager = new BusObjectManager(config, m_document, acoObject);
        m_context = new BsfContext(m_manager);
        BSF.registerContext(m_context);
    }

    public TransactionHandler(AccessControlObject acoObject, Config config, Document dDoc)
    {
        m_document = dDoc;
        m_manager = new BusObjectManager(config, m_document, acoObject);
        m_context = new BsfContext(m_manager);
        BSF.registerContext(m_context);
    }

    /**
     * This method handles a SOAP request.
     * 
     * @param iRequest The SOAP request.
     * @param iResponse The SOAP response.
     * @param mDefinition The method definition.
     * @throws Throwable Things can go wrong.
     */
    public void execute(int iRequest, int iResponse, MethodDefinition mDefinition) throws Throwable
    {

        // Check the access
        if (!BSF.isWSAppServerProcessor())
        {
            // Access is checked only outside WS-AppServer processor mode.
            checkAccess(iRequest);
        }

        String stType = mDefinition.getType();

        // Types not listed here are ignored, with no response and no error; canProcess lists the
        // same types.
        if (BSF_UPDATE.equals(stType))
        {
            String entityName = null;
            if (mDefinition != null)
            {
                int implementation = mDefinition.getImplementation();
                // The reply, commandUpdate and preserveSpace attributes are read from the first
                // child element of the implementation. entityName comes from its object element;
                // it stays null when absent, which turns the entity check off.
                int updateNode = Node.getFirstChildElement(implementation);
                // Get object tag for business class
                entityName = Node.getDataElement(implementation, "object", null);

                // The implementation can only switch reply off, and commandUpdate and
                // preserveSpace only on. The request attributes read in handleUpdate are applied
                // afterwards and can set them either way.
                String attributeValueInImpl = Node.getAttribute(updateNode, UPDATE_REPLY, null);
                if (attributeValueInImpl != null && attributeValueInImpl.length() > 0)
                {
                    if (UPDATE_REPLY_NO.equals(attributeValueInImpl))
                    {
                        getObjectManager().setNoReply(true);
                    }
                }

                attributeValueInImpl = Node.getAttribute(updateNode, COMMAND_UPDATE, null);
                if (attributeValueInImpl != null && attributeValueInImpl.length() > 0)
                {
                    if ("yes".equals(attributeValueInImpl) || "true".equals(attributeValueInImpl))
                    {
                        getObjectManager().setCommandUpdate(true);
                    }
                }
                attributeValueInImpl = Node.getAttribute(updateNode, PRESERVE_SPACE, null);
                if (attributeValueInImpl != null && attributeValueInImpl.length() > 0)
                {
                    if ("yes".equals(attributeValueInImpl) || "true".equals(attributeValueInImpl))
                    {
                        getObjectManager().setPreserveSpace(true);
                    }
                }
            }
            handleUpdate(iRequest, iResponse, entityName);
        }
        else if (BSF_VALIDATE.equals(stType))
        {
            handleValidate(iRequest, iResponse);
        }
        else if (BSF_JAVACALL.equals(stType) || JAVACALL.equals(stType))
        {
            handleJavaCall(iRequest, iResponse, mDefinition);
        }
        else if (BSF_METADATA.equals(stType))
        {
            handleMetadata(iRequest, iResponse);
        }
        else if (BSF_PROCEDURE.equals(stType))
        {
            this.handleProcedureCall(iRequest, iResponse, mDefinition);
        }
    }

    /**
     * This method indicates if a transaction has been started or not.
     * 
     * @return Is the transaction started.
     */
    public boolean isTransactionStarted()
    {
        return m_transactionStarted;
    }

    /**
     * This method commits the Bsf transaction.
     */
    public void commit()
    {
        // release() runs even when the commit throws, so the context is unregistered either way.
        try
        {
            this.commit(null);
        }
        finally
        {
            release("commit");
        }
    }

    /**
     * This method commit the Bsf transaction
     * 
     * @param errorHandler Indicates whether error handling is required as part of commit (if
     *            implemented by the user)
     */
    public void commit(final IErrorHandler errorHandler)
    {
        if (m_transactionStarted)
        {
            onBeforeCommitTransaction();
            // Final commit, passing true, unlike the false used by prepareBsfTransaction.
            if (errorHandler != null)
            {
                getObjectManager().commitTransaction(m_transactionId, true, errorHandler);
            }
            else
            {
                getObjectManager().commitTransaction(m_transactionId, true);
            }
            // Cleared before the after-commit hook. If the commit throws, the flag stays set and
            // composeResponse is not run.
            m_transactionStarted = false;
            onAfterCommitTrasaction();
            // The response for queued updates is written only after the final commit and the
            // after-commit hook. The vector is then replaced, so a later transaction does not
            // repeat these tuples.
            composeResponse(m_updateInfos);
            m_updateInfos = new Vector();
        }
    }

    /**
     * This method aborts the Bsf transaction.
     * 
     * @param transactionException Exception containg the transaction exception details
     */
    public void abort(Throwable transactionException)
    {
        // release() runs even if the abort throws.
        try
        {
            abortBsfTransaction(transactionException);
        }
        finally
        {
            release("abort");
        }
    }

    public void release(String info)
    {
        // Errors are logged, not thrown, and the context is unregistered even when releasing the
        // manager failed.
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
                Logger.log(Severity.ERROR, "Release(" + info + ") failed "
                        + t.getMessage(), t);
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
                Logger.log(Severity.ERROR, "UnregisterContext(" + info + ") failed "
                        + t.getMessage(), t);
            }
            if (BSF.debug())
            {
                t.printStackTrace();
            }
        }
    }

    /**
     * Checks if BSF can process the given request
     * 
     * @param type the type of the request
     * @return
     *         <ul>
     *         <li><code>true</code> if BSF can process the supported type of request</li>
     *         <li><code>false</code> if BSF can not process the supported type of request</li>
     *         </ul>
     */
    public static boolean canProcess(String type)
    {
        // Must list the same types that execute() dispatches on.
        return BSF_JAVACALL.equals(type) || JAVACALL.equals(type) || BSF_UPDATE.equals(type)
                || BSF_VALIDATE.equals(type) || BSF_METADATA.equals(type)
                || BSF_PROCEDURE.equals(type);
    }

    /**
     * Get the current TransactionId that is applicable for the current TransactionHandler
     * 
     * @return the current transaction id
     */
    public String getTransactionId()
    {
        // Holds the last id; it is not cleared when the transaction ends.
        return m_transactionId;
    }

    /**
     * Notify to listener before processing any Update block .
     * 
     * @param soapRequestObjects Update block object
     * @return true - if successful false- if not. any unhandled errors are expected to throw the
     *         exceptions
     * @throws WSAppsSOAPFault SOAP fault to be returned back to the client if failure
     * @throws Throwable any the current process will stop. Any WS-AppServer specific code for
     *             exception handling can be done the specific onUpdateException event implementation
     */
    private boolean handleUpdateBodyBlockListeners(Vector<IContainerInstance> soapRequestObjects)
            throws Throwable
    {
        // Without listeners no event is built. Otherwise each non-null listener receives the same
        // event in enumeration order. The first one that throws stops the rest and the update, and
        // its exception is rethrown unchanged.
        Enumeration<IUpdateBodyBlockListener> lEnum = Listeners.getUpdateBodyBlockListeners();
        if (lEnum == null || !lEnum.hasMoreElements())
        {
            // No Listners to receive
            return true;
        }

        UpdateRequestEvent event = new UpdateRequestEventImpl(this.getObjectManager(),
                aclRegistration, soapRequestObjects);

        IUpdateBodyBlockListener listener;
        while (lEnum.hasMoreElements())
        {
            listener = lEnum.nextElement();
            if (listener != null)
            {
                try
                {
                    listener.onReceive(event);
                }
                catch (WSAppsSOAPFault fault)
                {
                    if (Logger.isEnabled(Severity.ERROR))
                    {
                        Logger.log(Severity.ERROR,
                                "Application Error in onReceive() implementation of IUpdateBodyBlockListener",
                                fault);
                    }
                    throw fault;
                }
                catch (Throwable t)
                {
                    if (Logger.isEnabled(Severity.ERROR))
                    {
                        Logger.log(Severity.ERROR,
                                "Uncaught Application error in onReceive() implementation of IUpdateBodyBlockListener",
                                t);
                    }
                    throw t;
                }
            }
        }
        // Returns true whenever it returns normally.
        return true;
    }

}
