package com.melvirel.cpc.bsf.soap;

import com.melvirel.cpc.bsf.busobject.AnonymousBusObject;
import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectConfig;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.busobject.exception.BsfNoContextException;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.busobject.internal.BusObjectDataSet;
import com.melvirel.cpc.bsf.busobject.internal.BusObjectSetIterator;
import com.melvirel.cpc.bsf.util.DataConverter;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.melvirel.cpc.bsf.util.XPathUtil;
import com.eibus.connector.nom.Connector;
import com.eibus.connector.nom.SOAPMessage;
import com.eibus.directory.soap.DirectoryException;
import com.eibus.exception.ExceptionGroup;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.util.spy.Spy;
import com.eibus.util.system.EIBProperties;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

/**
 *  Encapsulates a SOAP request.
 */
public class SOAPRequestObject{
    /** The Melvirel system logger for this class */
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(SOAPRequestObject.class);
    /** Trace the sent SOAP request if this variable is set to true */
    public static boolean traceRequest = false;
    /** Trace the sent SOAP response if this variable is set to true */
    public static boolean traceResponse = false;

    /** Namespace URL of the Web service to be called */
    private String m_namespace;
    /** Method name of the Web service to be called */
    private String m_methodName;
    /** Array of parameternames for the Web service */
    private String[] m_paramNames;
    /** Array of parameter values for the Web service */
    private Object[] m_paramValues;
    /** Business object to serialize as parameter */
    private BusObject m_targetObject;
    /** The SOAP requests receiver object */
    private String m_receiver;
    /** Vector of cloned XML nodes to be added as arguments */
    private Vector m_xmlArgs;

    /** Next SOAP request to execute in a chain of requests */
    private SOAPRequestObject m_nextRequestInChain;
    /** Result node for the SOAP response */
    private int m_result;
    /** The class for the expected result */
    private Class m_resultClass;
    /** The Connector into which the method is created */
    private static Connector m_connector = null;
    /** The organization used when no BSF context is available */
    private String m_sOrganizationWhenNoContext;
    /** The user and organization into which the method must execute (if not null) */
    private String m_user = null;
    /** Static variable for synchronising the connector */
    private static Object oConnectorLock = new Object();

    /**
     * Opens a connector.
     *
     * @param   i_sConnectorName - name of the connector.
     * @exception com.eibus.exception.ExceptionGroup
     * @exception com.eibus.directory.soap.DirectoryException
     */
    private void open(String i_sConnectorName)
        throws com.eibus.exception.ExceptionGroup, com.eibus.directory.soap.DirectoryException {

        //already open, so exit
        if(m_connector != null)
            return;

        // The connector is static and shared by every instance. Only the first successful open
        // sets it, and the lock keeps two threads from opening it twice.
        synchronized(oConnectorLock) {
            if(m_connector == null) {
                Connector connector = Connector.getInstance(i_sConnectorName);
                connector.open();
                m_connector = connector;
            }
        }//end sync
    }//end open

    /**
     * Returns the name of the default connector.
     *
     * @return The default connector name.
     */
    private String getDefaultConnectorName() {
        // The name falls back from bus.component to user.name to "anonymous", then gets "@" and
        // the host name, for example "anonymous@host1". If the host lookup fails, the name has no
        // suffix.
        String connectorName = EIBProperties.getProperty("bus.component");
        if(null == connectorName || connectorName.length() == 0)
            connectorName = EIBProperties.getProperty("user.name");
        if(null == connectorName || connectorName.length() == 0)
            connectorName = "anonymous";
        try {
            connectorName += "@" + InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            if (Logger.isEnabled(Severity.DEBUG))
                Logger.log(Severity.DEBUG, e.getMessage(), e);
        }

        return connectorName;
    }

    /**
     *  Main constructor for <code>SOAPRequestObject</code>.
     *
     *  @param namespace The target Web service (namespace)
     *  @param methodName The target Web service method
     *  @param paramNames The names of the parameters
     *  @param paramValues The values for the parameters
     */
    public SOAPRequestObject(String namespace, String methodName, String[] paramNames, Object[] paramValues) {
        // Null arrays count as zero entries; names and values must pair one to one.
        int nrParamNames = paramNames==null ? 0 : paramNames.length;
        int nrParamValues = paramValues==null ? 0 :  paramValues.length;
        if(nrParamValues != nrParamNames) {
            throw new IllegalArgumentException("Nr param names ("+nrParamNames+") does not match nr param values ("+nrParamValues+")");
        }

        m_namespace = namespace;
        m_methodName = methodName;
        // With no parameters both arrays stay null, which createSOAPMethod and toString check for.
        if (nrParamNames != 0) {
            // Shallow copies, so later changes to the caller's arrays do not affect this request.
            m_paramNames = paramNames.clone();
            m_paramValues = paramValues.clone();
        }

        try {
            if (m_connector == null)
                open(getDefaultConnectorName());
        } catch (Throwable t) {
            // Any failure while opening the connector surfaces as a BsfRuntimeException.
            String msg = "Opening Connector failed : " + t;
            Spy.send("BSF", msg);
            throw new BsfRuntimeException(msg, t);
        }
    }

    /**
     *  Main constructor for <code>SOAPRequestObject</code>.
     *
     * @param organization       Organization used when no BSF context is available.
     * @param namespace          The target Web service (namespace)
     * @param methodName         The target Web service method
     * @param paramNames         The names of the parameters
     * @param paramValues        The values for the parameters
     */
    public SOAPRequestObject(String organization, String namespace, String methodName, String[] paramNames, Object[] paramValues) {
        this(namespace, methodName, paramNames, paramValues);
        this.m_sOrganizationWhenNoContext = organization;
    }

    /**
     * Sets the class for the returned results.
     *
     * @param clazz The result class.
     */
    public void setResultClass(Class clazz) {
        m_resultClass = clazz;
    }

    /**
     * Sets the receiver for the SOAP request.
     *
     * @param receiver The receiver.
     */
    public void setReceiver(String receiver) {
        m_receiver = receiver;
    }

    /**
     * Sets the Melvirel user and organization into which the service is executed.
     *
     * @param user The user.
     */
    public void setUser(String user){
        m_user = user;
    }

    /**
     *  Sets the business object to be serialized as input parameter to the specific Web service.
     *
     *  @param targetObject The business object to be used.
     */
    public void setTargetObject(BusObject targetObject){
        m_targetObject = targetObject;
    }

    /**
     * Adds an XML node as a parameter. The XML node can contain the name of the
     * parameter to be added.
     *
     * @param xml   The XML to be added as a parameter.
     */
    public void addParameterAsXml(int xml) {
        // The node is deep-cloned when added, so the caller keeps ownership of the passed node.
        Integer node = new Integer(Node.clone(xml, true));
        if(m_xmlArgs == null)
            m_xmlArgs = new Vector();
        m_xmlArgs.addElement(node);
    }

    /**
     * Chains this request with another request.
     *
     * @param requestObject The request object.
     */
    public void chain(SOAPRequestObject requestObject){
        // New requests go to the tail, so they are sent and answered in the order they were
        // chained.
        SOAPRequestObject lastRO = this;
        while(lastRO.m_nextRequestInChain != null) {
            lastRO = lastRO.m_nextRequestInChain;
        }
        lastRO.setNextRequestInChain( requestObject);
    }

    /**
     * Returns the next SOAP request that will be executed in the chain after the current one executes.
     *
     * @return The next SOAP request in the chain.
     */
    public SOAPRequestObject getNextRequestInChain() {
        return m_nextRequestInChain;
    }

    /**
     * Sets the SOAP request for executing in the chain after the current one is executed.
     *
     * @param nextRequestObject The next SOAP request.
     */
    private void setNextRequestInChain(SOAPRequestObject nextRequestObject){
        // clean up the SOAP response if the request is set to null
        if (nextRequestObject == null && this.m_nextRequestInChain != null) {
            // Detaching the next request deletes that request's result document.
            cleanAll(m_nextRequestInChain.m_result);
        }
        this.m_nextRequestInChain = nextRequestObject;
    }

    /**
     * Returns the SOAP response.
     *
     * @return The response.
     */
    public int getResult() {
        return m_result;
    }

    /**
     * Sets the response of the the Web service call.
     *
     * @param resultNode    The result of the Web service call.
     */
    private void setResult(int resultNode){
        // clean up the SOAP response before we store new value in the SOAP response
        if (m_result != 0) {
            // Each result owns its own document, so replacing it deletes the previous one.
            cleanAll(m_result);
        }
        m_result = resultNode;
    }

    /**
     * Execute the SOAP call.
     *
     * @return The generated SOAP response.
     */
    public int execute(){
        // An already executed request is not sent again. Its stored result is rechecked for a
        // fault and returned.
        if(m_result != 0) {
            checkSOAPFault( m_result);
            return m_result;
        }

        //create a big call
        SOAPRequestObject RO = this;
        int reqBodyNode = 0;
        // The walk ends at the tail, or at a request whose next link points back to this one.
        while(RO != null && RO.m_nextRequestInChain != this) {
            int node = RO.createSOAPMethod();
            // The first method's parent is the request Body. Each later method is built in its own
            // envelope, moved under that first Body, and its envelope deleted, so the whole chain
            // travels as one request.
            if(reqBodyNode != 0) {
                //delete the envelope
                int envelope = Node.getRoot(node);
                node = Node.unlink(node);
                Node.appendToChildren(node, node, reqBodyNode);
                Node.delete(envelope);
            } else {
                reqBodyNode = Node.getParent(node);
            }
            RO = RO.m_nextRequestInChain;
        }

        if(traceRequest && Logger.isEnabled(Severity.INFO))
            Logger.log(Severity.INFO, "Request " + Node.writeToString(Node.getRoot(reqBodyNode), true));

        //send it away
        int result = 0;
        try {
            result = m_connector.sendAndWait(Node.getParent(reqBodyNode));
            int response = result;
            // The result is zeroed while the fault is checked because checkSOAPFault deletes that
            // document itself before throwing, so the catch block must not delete it again.
            result = 0;
            checkSOAPFault(Node.getFirstElement(SOAPMessage.getBodyNode(response)));
            result = response;

            if (traceResponse) {
                if(Logger.isEnabled(Severity.INFO)) {
                    Logger.log(Severity.INFO, "Result = " + Node.writeToString(Node.getRoot(result), true));
                }
            }
        } catch (Throwable t) {
            cleanAll(result);
            Spy.send("BSF", t);
            BsfRuntimeException exception = new BsfRuntimeException("Execute SOAP method failed", t);
            exception.setLocalizableMessage(WsAppServerAlertMessages.EXECUTE_SOAP_REQUEST_FAILED, t.toString());
            throw exception;
        } finally {
            // The request document is always deleted, whether sending succeeded or failed.
            cleanAll(reqBodyNode);
        }

        //process the result
        processResult( result);
        return m_result;
    }


    /**
     * Processes the result of the Web service call.
     *
     * @param responseNode  Response node from the Web service call.
     */
    private void processResult(int responseNode) {
        // The n-th element of the response Body belongs to the n-th request in the chain. Each is
        // unlinked before the response document is deleted, so it outlives that deletion.
        int cur = Node.getFirstElement(SOAPMessage.getBodyNode(responseNode));
        SOAPRequestObject RO = this;
        while(RO != null) {
            checkSOAPFault(cur);
            int next = Node.getNextElement(cur);
            //deposit the result into this object
            RO.setResult( Node.unlink(cur));
            cur = next;
            RO = RO.m_nextRequestInChain == this ? null : RO.m_nextRequestInChain;
        }
        cleanAll(responseNode);
    }

    /**
     * Clears the DOM nodes for the request.
     *
     * @param node  Node to be removed from the DOM.
     */
    private void cleanAll(int node) {
        // Zero means there is no node. Otherwise the whole document containing the node is
        // deleted.
        if ( node == 0)
            return;
        Node.delete(Node.getRoot(node));
    }


    /**
     * Checks if the Node is a SOAP fault and raises the appropriate exception.
     *
     * @param faultCandidate    Node to be checked.
     */
    private void checkSOAPFault(int faultCandidate){
        String faultCode = "";
        String faultString = "";
        String detail = "";

        String binding = XPathUtil.getAssociatedBinding("http://schemas.xmlsoap.org/soap/envelope/");
        // The fault is searched from the document root, not only under the candidate node. On a
        // fault the whole document is deleted before throwing, so callers must not use or delete
        // it afterwards.
        int soapFaultNode = XPathUtil.firstMatch(Node.getRoot(faultCandidate), ".//"+binding+":Fault");
        if (soapFaultNode != 0) {
            faultCode=Node.getDataElement(soapFaultNode, "faultcode", "");
            faultString=Node.getDataElement( soapFaultNode, "faultstring", "");
            detail=Node.getDataElement(soapFaultNode, "detail", "");
            int rootToClean=Node.getRoot( faultCandidate);
            if (rootToClean != 0)
                Node.delete(rootToClean);

            BsfRuntimeException exception = new BsfRuntimeException(faultString);
            exception.setLocalizableMessage(WsAppServerAlertMessages.EXECUTE_SOAP_REQUEST_FAILED, faultString);
            throw exception;
        }
    }

    /**
     * Formulates the SOAP method.
     *
     * @return The generated SOAP method XML.
     */
    private int createSOAPMethod() {
        int method;
        try {
            String user;
            String organization;
            if (null != m_user) {
                // user name is already set
                user = m_user;
                // This keeps everything after the comma of the first ",o". For "cn=a,o=org" the
                // index is 4, giving "o=org"; with no match the whole string is used.
                organization = user.substring(user.indexOf(",o") + 1, user.length());
            } else {
                try {
                    user = BSF.getUser();
                    organization = BSF.getOrganization();
                } catch (BsfNoContextException bnce) {
                    // With no context and no fallback organization, user and organization are both
                    // passed as null.
                    if (null == m_sOrganizationWhenNoContext || m_sOrganizationWhenNoContext.length() == 0) {
                        user = null;
                        organization = null;
                    } else {
                        user = m_connector.getMiddleware().getDirectory().getOrganizationalUser();
                        // The directory user keeps everything up to and including the comma before
                        // "o=", and the fallback organization is appended. Without "o=" the user
                        // stays unchanged.
                        int pos = user.indexOf(",o=");
                        if (pos >= 0) {
                            user = user.substring(0, pos + 1) + m_sOrganizationWhenNoContext;
                        }
                        organization = m_sOrganizationWhenNoContext;
                    }
                }
            }
            method = m_connector.createSOAPMethodEx(m_namespace, m_methodName, organization, user, m_receiver, null);
        } catch (Throwable t) {
            String msg = "createSOAPMethod failed (" + m_namespace + ":" + m_methodName + "): " + t;
            Spy.send("BSF", msg);
            BsfRuntimeException exception = new BsfRuntimeException(msg, t);
            exception.setLocalizableMessage(WsAppServerAlertMessages.CREATE_SOAP_METHOD_FAILED,
                                            m_namespace, m_methodName, t.toString());
            throw exception;
        }

        // Check if a target object has been added
        if (null != m_targetObject) {
            // The target object is deep-cloned under a target element, leaving its own data in
            // place.
            final int targetNode = Node.createElementWithParentNS("target", null, method);
            Node.appendToChildren(Node.clone(m_targetObject._getObjectData(), true), targetNode);
        }

        if( m_paramNames != null){
            int nrParamNames = m_paramNames.length;
            for(int i=0; i<nrParamNames; i++) {
                Object oParamValue = m_paramValues[i];
                // A business object is written as a name element containing tuple, then old, then
                // a deep copy of its data. The object's own data is not moved.
                if (oParamValue instanceof BusObject) {
                    int parameterNode = Node.getDocument(method).createElementWithParentNS(m_paramNames[i], null, method);
                    BusObject busObject = (BusObject) oParamValue;
                    makeTupleForBusObject(busObject, parameterNode);
                } else if(oParamValue instanceof BusObjectIterator) {
                    int parameterNode = Node.getDocument(method).createElementWithParentNS(m_paramNames[i], null, method);
                    // Writing the parameter consumes the iterator, one tuple per element.
                    BusObjectIterator iter = (BusObjectIterator) oParamValue;
                    while( iter.hasMoreElements())
                        makeTupleForBusObject(iter.nextElement(), parameterNode);
                } else
                    Node.setDataElement(method, m_paramNames[i], DataConverter.Object2String(m_paramValues[i]));
            }
        }
        if( m_xmlArgs != null){
            //these are only appended under the Method element in the order in which they are provided.
            final Enumeration enums=m_xmlArgs.elements();
            while( enums.hasMoreElements()){
                final int argNode = ((Integer)enums.nextElement()).intValue();
                Node.appendToChildren( argNode, method);
            }
        }
        return method;
    }

    /**
     * Gets the first business object by executing the SOAP Web service.
     *
     * @return The first business object in the SOAP response.
     */
    public BusObject getObject() {
        // Without a result class, results become AnonymousBusObject instances.
        if( m_resultClass == null)
            m_resultClass = AnonymousBusObject.class;
        final int result = execute();
        final int tuple = Find.firstMatch(result, "?<tuple>");
        if( tuple != 0){
            // The object is the first element under the first element of the tuple. It is unlinked
            // so it survives deleting the result.
            final int object = Node.getFirstChildElement( Node.getFirstChildElement( tuple));
            if( object != 0){
                Node.unlink( object);
                cleanAll( result);
                // Clearing the result makes the next call send the request again. When no tuple is
                // found, the result stays stored.
                m_result = 0;
                return BusObject.sys_createBusObject( m_resultClass, new BusObjectConfig( BSF.getObjectManager(), object, BusObjectConfig.TRANSIENT_OBJECT));
            }
        }//end if we found a result
        return null;
    }

    /**
     * Gets all the objects in the responses after executing the SOAP Web service.
     *
     * @return An iterator over the objects resulting from the execution of this SOAP request.
     */
    public BusObjectIterator getObjects() {
        if( m_resultClass == null)
            m_resultClass = AnonymousBusObject.class;
        int result = execute();
        // Only the first child of each tuple's old element is kept. These are unlinked before the
        // response is deleted, and the result is cleared so the request is sent again next time.
        int tuples[] = Find.match( result, "?<tuple><old>fChild");
        for( int i=0; i<tuples.length;i++)
            Node.unlink( tuples[i]);
        cleanAll( result);
        //prevent the request from being executed any further!
        m_result = 0;
        return new BusObjectSetIterator(m_resultClass, new BusObjectDataSet(tuples), BSF.getObjectManager(), BusObjectConfig.TRANSIENT_OBJECT);
    }

    /**
     * Makes a tuple with fields in the format of a business object.
     *
     * @param object        The business object to be serialized.
     * @param parentNode    The parent node of the serialized form of the business object.
     */
    private void makeTupleForBusObject(BusObject object, int parentNode) {
        final int objectData = object._getObjectData();
        final int tuple = Node.createElementWithParentNS("tuple", null, parentNode);
        final int old = Node.createElementWithParentNS("old", null, tuple);
        Node.appendToChildren(Node.clone(objectData, true), old);
    }

    /**
     * String representation.
     *
     * @return Returns a string representation for the SOAP request.
     */
    @Override
    public String toString(){
        String ret;

        ret = "SOAPRequest " + m_namespace + ":" + m_methodName + "(";
        if( null != m_paramNames) {
            for( int i=0; i<m_paramNames.length; i++) {
                ret += m_paramNames[i] + "=" + m_paramValues[i];

                if( i < m_paramNames.length - 1) {
                    ret += ",";
                }
            }
            if( null != m_receiver)
                ret += "receiver=" + m_receiver;
        }

        return ret;
    }
}
