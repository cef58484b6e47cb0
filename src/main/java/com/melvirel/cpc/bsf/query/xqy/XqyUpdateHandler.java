package com.melvirel.cpc.bsf.query.xqy;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.Config;
import com.melvirel.cpc.bsf.busobject.DDLStatement;
import com.melvirel.cpc.bsf.busobject.QueryObject;
import com.melvirel.cpc.bsf.busobject.StateBusObject;
import com.melvirel.cpc.bsf.busobject.StoredProcedure;
import com.melvirel.cpc.bsf.busobject.exception.BsfObjectChangedException;
import com.melvirel.cpc.bsf.busobject.exception.BsfUpdateException;
import com.melvirel.cpc.bsf.busobject.exception.ConfigurationException;
import com.melvirel.cpc.bsf.query.IAttributeValueIntegrity;
import com.melvirel.cpc.bsf.query.IAttributeValueIntegrityContainer;
import com.melvirel.cpc.bsf.query.IBusObjectIntegrityInfo;
import com.melvirel.cpc.bsf.query.IMapClassStrategy;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.XMLException;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class is responsible for updating BusObjects in the database using Xqy.
 */
public class XqyUpdateHandler
{
	/**
	 * @variable Logger The logger for this class.
	 */
	private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(XqyUpdateHandler.class);

	/**
	 * @variable traceRequest Set to true if you want to dump the Xqy data for transactions.
	 */
	public static boolean traceRequest = false;

	/**
	 * @variable traceResponse Set to true if you want to dump the Xqy response for transactions.
	 */
	public static boolean traceResponse = false;

	/**
	 * @variable m_document The document that is used to create the new Xqy nodes in.
	 */
	private Document      m_document = BSF.getXMLDocument();
    
    private XqyConnection m_connection;
    /**
     * check if there are attributes value integrity to keep.
     */
    private IAttributeValueIntegrityContainer m_integrityContainer;

	/**
	 * This method creates a XqyUpdateHandler instance.
	 */
	public XqyUpdateHandler(Config configuration)
	{
		int dso = 0;
		try
		{
			// Any failure to resolve the DSO, including errors, is wrapped in a
			// ConfigurationException that carries a localizable message.
			dso = configuration._getDSONode();
		}
		catch (Throwable t)
		{
			if (Logger.isEnabled(Severity.ERROR))
				Logger.log(Severity.ERROR, "Parsing DSO failed (" + configuration.getDSO() + ")");
			ConfigurationException exception = new ConfigurationException(
					"Parsing DSO failed (" + configuration.getDSO() + ")", t);
			exception.setLocalizableMessage(WsAppServerAlertMessages.PARSING_DSO_FAILED, configuration.getDSO(), t.toString());
			throw exception;
		}

        m_connection = new XqyConnection(dso);
	}
    
    /**
     * This method retrieves the XQYConnection used by the Update handler.
     * @return XqyConnection
     */
    public XqyConnection getXqyConnection()
    {
        return m_connection;
    }

	/**
	 * This method stores the data as is. Committing the database is optional and depends on the
	 * value of the <code>doFinalCommit</code> parameter. <strong>Note:</strong> No further modifications
	 * are done on the vector.
	 * 
	 * @param changes The list of changed BusObjects to update.
	 * @param doFinalCommit If set to true, the data is automatically committed.
	 * @param acl 
	 */
	public void commit(Vector changes, boolean doFinalCommit, AccessControlObject acl)
	{
        int resultAllInOne = 0;
		
		if (changes == null || changes.size() == 0)
		{
			// With no changes, a final commit is still honoured so that work done earlier on the
			// connection is flushed.
			if(doFinalCommit)
				m_connection.commit();
			return;
		}
		// The combined request never commits on its own, so a partial failure can still be aborted
		// as a whole. A non-zero result is the retained failed request, which this method then
		// owns.
		resultAllInOne = handleAllInOne(changes, false, acl);
        boolean doCommit;
		// Zero means the combined request succeeded. A non-retriable failure never returns here,
		// because handleXqyResponse ends in a throw when the request failed.
		if (resultAllInOne == 0)
			doCommit = true;
		else
            try
            {
                doCommit = handleOneByOne(changes, resultAllInOne, acl);
            }
            finally
            {
                // The failed combined request is deleted here, after the one-by-one pass has used
                // it, even when that pass throws.
                if (resultAllInOne>0) Node.delete(resultAllInOne);
            }

		// When doFinalCommit is false, the caller must later commit or call abort() to end the
		// transaction.
		if(doFinalCommit)
		{
			if (doCommit)
				m_connection.commit();
			else
				m_connection.abort();
		}
	}
    
    /**
     * This method stores the data as is. Committing the database is optional and depends on the
     * value of the <code>doFinalCommit</code> parameter. <strong>Note:</strong> No further modifications
     * are done on the vector.
     * 
     * @param changes The list of changed BusObjects to update.
     * @param integrityContainer Attribute value integrity container.
     * @param doFinalCommit If set to true, the data is automatically committed.
     * @param acl 
     */
    public void commit(Vector changes, IAttributeValueIntegrityContainer integrityContainer, boolean doFinalCommit, AccessControlObject acl)
    {
        if (null != integrityContainer && 0 != integrityContainer.size())
        {
            try
            {
                // The field is read by the request builders and retriableError during the nested
                // commit. It is set only for this call and cleared in finally, so later plain
                // commits do not send integrity data.
                m_integrityContainer = integrityContainer;
                // The sort works on a copy, so the caller's vector keeps its order; sync_ids and
                // responses refer to positions in sortedChanges.
                Vector sortedChanges = new Vector(changes);
                // Weights from IntegrityComparator put sources first and unrelated objects last.
                // For example, unrelated A, destination B and source C become C, B, A.
                // Collections.sort is stable, so objects of equal weight keep their relative
                // order.
                Collections.sort(sortedChanges, new IntegrityComparator(m_integrityContainer));
                commit(sortedChanges, doFinalCommit, acl);
            }
            finally
            {
                m_integrityContainer = null;
            }
        }
        else
        {
            commit(changes, doFinalCommit, acl);
        }
    }
    
    /**
     * Get the connection.
     * 
     * @return
     */
    protected XqyConnection getConnection()
    {
        return m_connection;
    }

	/**
	 * This is an optimized method to handle all the updates in an all-in-one manner. The parameter
	 * is the list of objects to be committed.
	 * 
	 * @param changes
	 * @return int XML for objects that could not be committed.
	 */
	private int handleAllInOne(Vector changes, boolean doFinalCommit, AccessControlObject acl)
	{
		if (Logger.isEnabled(Severity.INFO))
			Logger.log(Severity.INFO, "handleAllInOne()");

		int request = 0;
		boolean ok = false;

		/* First prepare a single request for committing all changes */
		request = prepareXqyRequest(changes);
		if (Logger.isEnabled(Severity.INFO))
			Logger.log(Severity.INFO, "request :" + Node.writeToString(request, true));

		/* Execute that one request */
		ok = executeXqyRequest(request, doFinalCommit, acl);

		/* If not OK, a retriable error is returned so that each object is processed individually */
		if (ok)
		{
			try
			{
				/* Handle the response for all objects */
				handleXqyResponse(changes, request, ok);
			}
			finally
			{
				Node.delete(request);
			}
			return 0;
		}
		// Only the first error element is inspected to decide whether the whole batch is retried
		// object by object.
		boolean isRetriable = retriableError(request);
		if (isRetriable)
		{
			if (Logger.isEnabled(Severity.DEBUG))
				Logger.log(Severity.DEBUG, "UpdateALL failed): "
						+ Node.writeToString(request, true));
		}
		else if (Logger.isEnabled(Severity.ERROR))
			Logger.log(Severity.ERROR, "UpdateALL failed): "
							+ Node.writeToString(request, true));
		if (traceResponse)
			System.out.println("UpdateALL failed): "
					+ Node.writeToString(request, true));

		if (isRetriable)
		{
			// The caller takes ownership of the request node, which carries the per-tuple errors
			// used to choose which objects to retry.
			return request;
		}
		try
		{
			/* Handle the response for all objects */
			handleXqyResponse(changes, request, ok);
		}
		finally
		{
			Node.delete(request);
		}
		return 0;
	}

	/**
	 * This is a method to handle updates of a list of BusObjects one by one. The second parameter
	 * contains the response of the failed all-in-one request. The BusObjects whose tuples contain
	 * an error are updated individually; the response tuple of each individual request replaces
	 * the corresponding tuple in <code>totalResult</code>.
	 * <p>
	 * The rounds over the remaining BusObjects are repeated as long as at least one BusObject
	 * succeeds in a round. A non-retriable error ends the current round and marks the whole
	 * update as failed. Finally the combined response is handled, which throws an exception
	 * when the update failed.
	 */
	private boolean handleOneByOne(Vector changes, int totalResult, AccessControlObject acl)
	{
		int[] errors;
		int i;
		int nrChanges;
		int syncId;
		String syncId_s;

		nrChanges = changes.size();
		BusObject[] toBeDone = new BusObject[nrChanges];
		int nrToBeDone=0;

		/* Prefill the toBeDone array with the errored items */
		errors = Find.match(totalResult, "?<tuple><error>parent");
		for (i = 0; i < errors.length; i++)
		{
			int error = errors[i];
			syncId_s = Node.getAttribute(error, "sync_id", "-1");
			// A non-numeric sync_id makes parseInt throw NumberFormatException.
			syncId = Integer.parseInt(syncId_s);
			if (syncId >= 0 && syncId < nrChanges)
			{
				toBeDone[syncId] = (BusObject) changes.elementAt(syncId);
				nrToBeDone++;
			}
		}

		boolean succeeded = true;
		/* retry object updates as long as they succeed */
		while (nrToBeDone > 0)
		{
			// Each round retries every object still pending, so an object rejected by a
			// foreign-key check can succeed once the object it refers to has been written earlier
			// in the same uncommitted transaction. A round must clear at least one object or the
			// loop ends, so it runs at most nrChanges rounds.
			boolean atLeast1Successful = false;
			/* Loop on all objects */
			for (i = 0; i < nrChanges; i++)
			{
				BusObject busObject = toBeDone[i];
				/* If we need to do this change, then just do it */
				/* If it is successful, clear it in toBeDone and replace its response in totalResult */
				/* If it is not successful handle the error */
				if (busObject == null)
					continue;

				// The slot index is reused as sync_id, so the response tuple lines up with the
				// same sync_id in totalResult.
				int request = prepareXqyRequest(busObject, i);
				if (request == 0)
				{
					// nothing to do
					toBeDone[i] = null;
					nrToBeDone--;
					continue;
				}

				try
				{
					// Single-object requests never commit. The final commit or abort is left to
					// commit().
					boolean ok = executeXqyRequest(request, false, acl);
					
						if (Logger.isEnabled(Severity.ERROR))
							Logger.log(Severity.ERROR, "Update result (" + (ok ? "succeeded" : "failed") + "): " + Node.writeToString(request, true));
					


					if (traceResponse)
						System.out.println("Update result (" + (ok ? "succeeded" : "failed") + "): " + Node.writeToString(request, true));
					
					boolean isRetriableError = ok ? false : retriableError(request);
					// change the response node in the response for all objects

					String pattern = "?<tuple sync_id=\"" + i + "\">";
					// The per-object tuple replaces the old one in the combined result, so the
					// final handleXqyResponse sees the latest outcome for each sync_id.
					int responseInAll = Find.firstMatch(totalResult, pattern); // get old response node
					if(responseInAll != 0)
					{
						int parentNode = Node.getParent(responseInAll);
						// replace it with the new one
						Node.unlink(responseInAll);
						Node.delete(responseInAll);
						
						// The new tuple is unlinked from the single request so that deleting the
						// request in the finally block does not destroy it after it has been moved
						// into totalResult.
						int response = Find.firstMatch(request, pattern); // the new response
						if (response != 0) 
						{
							Node.unlink(response);
						}									
						Node.appendToChildren(response, parentNode);  // create new connection
					}
					
					if (ok)
					{
						toBeDone[i] = null;
						nrToBeDone--;
						atLeast1Successful = true;
					}
					else if (!isRetriableError)
					{
						/* non-retriable error */
						succeeded = false;
						break;
					}
				}
				finally
				{
					Node.delete(request);
				}
			}
			// A round with no success ends the retries, and the update counts as failed.
			if (!atLeast1Successful)
			{
				succeeded = false;
				break;
			}
		}
		
		// assign responses and throw exceptions if necessary
		handleXqyResponse (changes, totalResult, succeeded);
		
		return succeeded;
	}

	private static String[] s_errorPatterns =
	{
		"DB_E_INTEGRITYVIOLATION", "FOREIGN KEY", "ORA-02291", "ORA-02292", "conflict occurred in database"
	};
	
	/**
	 * Attribute commandUpdate for an Xqy request element
	 */
	private static final String XQY_COMMAND_UPDATE =  "commandUpdate";
	
	/**
	 * Value yes for Attribute commandUpdate for an Xqy request element
	 */
	private static final String XQY_COMMAND_UPDATE_YES =  "yes";
	
	/**
	 * Attribute reply for an Xqy request element
	 */
	private static final String XQY_REPLY =  "reply";
	
	/**
	 * Value no for Attribute reply for an Xqy request element
	 */
	private static final String XQY_REPLY_NO =  "no";
	
	/**
	 * Pattern signaling that object changed by other user
	 */
	private static final String PATTERN_OBJECT_CHANGED =  "Tuple is changed by other user";
	
	/**
	 * Pattern signaling an error message
	 */
	private static final String PATTERN_ERROR_MESSAGE =  "Error message:";

	private boolean retriableError(int request)
	{
		int errorNode = Find.firstMatch(request, "?<error>");
		String errorDescription = Node.writeToString(errorNode, false); 
		// Matching is by substring anywhere after the first character of the serialized error.
		for (int i = 0; i < s_errorPatterns.length; i++)
		{
			if (errorDescription.indexOf(s_errorPatterns[i]) > 0) return true;
		}
		// This status counts as retriable only in integrity mode, where the sorted one-by-one
		// retry can resolve ordering between related objects.
		if(null != m_integrityContainer && errorDescription.indexOf("DBSTATUS_E_INTEGRITYVIOLATION") > 0)
		{
		    return true;
		}
		return false;
	}

	/**
	 * This method can be called to free up all resources that this update handler needs (like the
	 * database connection). When this method is not used after calling
	 * <code>commit(__boolean)</code> with false, a resource leak will occur. Calling this method
	 * is only useful when the <code>commit()</code> method is used as <code>commit(false)</code>.
	 */
	public void abort()
	{
		m_connection.abort();
	}

	/**
	 * This method prepares a new Xqy Request for the list of BusObjects (all must belong to the
	 * same Xqy Object Manager).
	 * 
	 * @param changes
	 * @return int XQY request for the given BusObjects.
	 */
	private int prepareXqyRequest(Vector changes)
	{
		int request = m_document.createElement("dataset");
		int update = m_document.createElement("update", request);
		if(null != m_integrityContainer)
		{
		    // related="yes" marks a request whose tuples may reference each other through id and
		    // ref attributes.
		    Node.setAttribute(update, "related", "yes");
		}
		int nrChanges = changes.size();
		for (int i = 0; i < nrChanges; i++)
		{
			BusObject busObject = (BusObject) changes.elementAt(i);
			// append the new or modified tuple to the update node
			int tuple = makeXqyUpdateTuple(busObject, i);
			if (tuple != 0)
			{
				// there was an actual operation
				Node.appendToChildren(tuple, update);
			}
		}
        // This runs after every tuple has been built and attached to the container, so each
        // destination can find its source tuple when references are added.
        addAdditionalDataToUpdateRequest(update, changes);
		return request;
	}

	/**
	 * This method prepares a new Xqy Request for the given BusObjects.
	 * 
	 * @param busObject
	 * @param syncId
	 * @return int XQY request for the given BusObject before commit.
	 */
	private int prepareXqyRequest(BusObject busObject, int syncId)
	{
		int request;
		int update;
		// The tuple is built first. When there is nothing to write, no dataset is created and 0 is
		// returned, which the caller treats as done.
		int tuple = makeXqyUpdateTuple(busObject, syncId);
		if (tuple != 0)
		{
			request = m_document.createElement("dataset");
			update = m_document.createElement("update", request);
			Node.appendToChildren(tuple, update);
			if(null != m_integrityContainer)
	        {
	            IBusObjectIntegrityInfo integrityInfo = m_integrityContainer.getBusObjectIntegrityInfo(busObject);
	            if(null != integrityInfo)
	            {
	                // Only this object's integrity data is added, because the single request holds
	                // just its tuple.
	                addAdditionalDataForIntegrity(integrityInfo);
	            }
	        }
			return request;
		}
		return 0;
	}
    
    /**
     * This method creates a tuple XML for the changes represented by the BusObject to committed.
     * 
     * @param busObject
     * @param syncId
     * @return the tuple XQY node.
     */
    private int makeXqyUpdateTuple(BusObject busObject, int syncId)
    { 
        int tuple = makeXqyTuple( busObject);
        if (tuple != 0)
        {
            // Specify the sync_id
            Node.setAttribute(tuple, "sync_id", "" + syncId);
            if(null != m_integrityContainer)
            {
                // This registers the tuple with the container, which is where
                // addAdditionalDataForIntegrity later reads the tuple and object data from.
                m_integrityContainer.attachTupleOfXqy(busObject, tuple);
            }
        }
        return tuple;
    }
    
    /**
     * Add additional data like the reply, commandUpdate and preserveSpace attributes to the xqy request.
     * 
     * @param updateRequest
     * @param changes
     */
    private void addAdditionalDataToUpdateRequest(int updateRequest, Vector changes)
    { 
        // Evaluate the noReply and commandUpdate attributes.
        BusObject object = (BusObject) (changes.isEmpty() ? null : changes.firstElement());
        if (object != null)
        {
            if (object.getObjectManager().getNoReply())
            {
                Node.setAttribute(updateRequest, XQY_REPLY, XQY_REPLY_NO);
            }
    
            if (object.getObjectManager().getCommandUpdate())
            {
                Node.setAttribute(updateRequest, XQY_COMMAND_UPDATE, XQY_COMMAND_UPDATE_YES);
            }
        }
        
        // Evaluate the preserveSpace attribute
        if (object.getObjectManager().getPreserveSpace())
        {
            Node.setAttribute(updateRequest, "preserveSpace", "true");
        }
        if(null != m_integrityContainer)
        {
            Iterator it = m_integrityContainer.iteratorBusObjectIntegrityInfo();
            while(it.hasNext())
            {
                IBusObjectIntegrityInfo integrityInfo = (IBusObjectIntegrityInfo) it.next();
                addAdditionalDataForIntegrity(integrityInfo);
            }
        }
    }
    
    /**
     * Adds the integrity ids and references between related tuples to the xqy request.
     * 
     * @param integrityInfo
     */
    private void addAdditionalDataForIntegrity(IBusObjectIntegrityInfo integrityInfo)
    {
        // get the node index for record
        if(m_integrityContainer.isSourceObject(integrityInfo.getBusObject()))
        {
            // A source tuple gets an id equal to its integrity index, which destination properties
            // point to through their ref attribute.
            Node.setAttribute(integrityInfo.getTupleOfXqy(), "id", "" + integrityInfo.getIndexForIntegrity());
        }
        // if current object is a dependency of others
        if(m_integrityContainer.isDestinationObject(integrityInfo.getBusObject()))
        {
            int objectDataForXqy = integrityInfo.getObjectDataOfXqy();
            Iterator itIntegrities = integrityInfo.getIntegrityIterator();
            while(itIntegrities.hasNext())
            {
                IAttributeValueIntegrity integrity = (IAttributeValueIntegrity) itIntegrities.next();
                
                if(integrity.isDestinationObject(integrityInfo.getBusObject()))
                {
                    // get source node
                    IBusObjectIntegrityInfo sourceIntegrityInfo = m_integrityContainer.getBusObjectIntegrityInfo(integrity.getSourceObject());
                    int sourceObjectDataForXqy = sourceIntegrityInfo.getObjectDataOfXqy();
                    
                    for(int i=0; i < integrity.getNrOfMappings(); i++)
                    {
                        // set ref for destination
                        String attribute = integrity.getDestinationAttribute(i);
                        IMapClassStrategy dbMapper = integrityInfo // Get the database mapper if one is configured.
                                .getBusObject()._classInfo().getMappingStrategy();
                        // A null column name means the attribute is not mapped, and the mapping is
                        // skipped.
                        attribute = dbMapper.getColumnName(attribute);
                        if(null != attribute)
                        {
                            int property = Node.getElement(objectDataForXqy, attribute);
                            if(0 == property)
                            {
                                // The destination column is created when absent, so the reference
                                // or copied value has an element to sit on.
                                property = Node.createElement(attribute, objectDataForXqy);
                            }
                            boolean bSetReference = false;
                            String sourceAttribute = integrity.getSourceAttribute(i);
                            sourceAttribute = sourceIntegrityInfo.getBusObject()._classInfo().getMappingStrategy().getColumnName(sourceAttribute);
                            if(null != sourceAttribute)
                            {
                            	int sourceProperty = Node.getElement(sourceObjectDataForXqy, sourceAttribute);
                            	// When the source column is absent or has no data, a ref/src pair
                            	// is set so the value is taken from the source tuple. When the
                            	// source value is known, it is copied and any earlier ref/src is
                            	// removed.
                            	if(0 == sourceProperty)
                            	{
                            		bSetReference = true;	
                            	}
                            	else
                            	{
                            		//check if source property is empty
                            		String sourceData = Node.getDataElement(sourceObjectDataForXqy, sourceAttribute, null);
                            		if(null == sourceData)
                            		{
                            			bSetReference = true;
                            		}
                            		else
                            		{
                            			//if not, remove the reference and set the value manually
                            			int dataNode = Node.getFirstDataNode(property);
                            			if(0 == dataNode)
                            			{
                            				Node.setDataElement(objectDataForXqy, attribute, sourceData);
                            			}
                            			else
                            			{
                            				Node.setData(dataNode, sourceData);
                            			}
                            			Node.removeAttribute(property, "ref");
                            			Node.removeAttribute(property, "src");
                            			
                            		}
                            	}
                            	if(bSetReference)
	                            {
	                                Node.setAttribute(property, "ref", "" + sourceIntegrityInfo.getIndexForIntegrity());
	                                Node.setAttribute(property, "src", sourceAttribute);
	                            }
                            }
                        }
                    }
                }
            }
        }   
    }

	/**
	 * This method updates the database according to the provided request messaage. According to the
	 * second parameter a commit is performed on the database.
	 * 
	 * @param request This is an Xqy Node whose first child is the "update" node.
	 * @param doCommit If true then the operator for this object will be commited.
	 * @param acl 
	 * @return Flag indicating if the update succeeded.
	 */
	private boolean executeXqyRequest(int request, boolean doCommit, AccessControlObject acl)
	{
		if (Logger.isEnabled(Severity.INFO))
			Logger.log(Severity.INFO, "Update request (" + (doCommit ? "with" : "without")
							+ " commit): " + Node.writeToString(request, true));
		if (traceRequest)
			System.out.println("Update request (" + (doCommit ? "with" : "without") + " commit): "
					+ Node.writeToString(request, true));

		// Only the update child is sent. The response is expected back inside the request tree,
		// which handleXqyResponse reads as requestWithResponse.
		int result = m_connection.update(Node.getFirstChildElement(request), doCommit, acl, false);

		// Any non-negative result counts as success.
		return result >= 0;
	}

	/**
	 * This method handles the response of the Xqy request and does error handling too. It also
	 * updates the original data of all objects that are completed correctly.
	 * 
	 * @param changes
	 * @param requestWithResponse The original request, with response information added.
	 * @param requestOK Keeps track of the result of the update.
	 */
	private void handleXqyResponse(Vector changes, int requestWithResponse, boolean requestOK)
	{
		int i;
		int nrChanges;
		int responseTupleNew;
		int tupleNode;
		int oldNode;
		int oldChild;

		if (Logger.isEnabled(Severity.INFO))
			Logger.log(Severity.INFO,
					"Update result (" + (requestOK ? "succeeded" : "failed") + "): "
							+ Node.writeToString(requestWithResponse, true));

		if (traceResponse)
			System.out.println("Update result (" + (requestOK ? "succeeded" : "failed") + "): "
					+ Node.writeToString(requestWithResponse, true));

		// quick return for no associated response update records
		if (requestWithResponse == 0)
		{
			return;
		}

		// For a successful response update the objects with the returned data
		if (requestOK)
		{
			nrChanges = changes.size();

			for (i = 0; i < nrChanges; i++)
			{
				BusObject busObject = (BusObject) changes.elementAt(i);
				int objectData = 0;
				// find the response node information of the given sync_id,
                // find the specific result nodes for the BusObject
                responseTupleNew = Find.firstMatch(requestWithResponse, "?<tuple sync_id=\"" + i + "\"><new>");
    
                // Check if an object was updated.
                if (responseTupleNew != 0)
                {
                    tupleNode = Node.getParent(responseTupleNew);
                    // child of responseTupleNewNode, if not empty node, is the new object data that is returned by
                    // XQY
                    objectData = Node.getFirstChildElement(responseTupleNew);
    
                    // unlink the object data so that other stuff can be deleted
                    if (objectData != 0)
                    {
                        // The returned object data is unlinked before its tuple is deleted, so it
                        // survives and can be handed to the mapper or the object.
                        Node.unlink(objectData);
                    }
    
                    // delete the tuple
                    Node.delete(tupleNode);
                }
                
                IMapClassStrategy dbMapper =  busObject._classInfo() // Get the database mapper if one is configured.
                .getMappingStrategy();
                if (dbMapper != null)
                {
                    // Calls back the user code to update the object based on the data 
                    // returned from database
                    dbMapper.updateObjectDataOnSuccess(busObject, objectData);
                }
                else
                {
                    busObject._setObjectStateOnCommit(objectData);
                }
			}
			return; // quick return
		}

		// The Xqy request was handled as not successful. This means that if
		// individual objects are committed to the database at a later moment
		// then things will go wrong. This is because the original Xqy data is not
		// updated by this method.
		BsfUpdateException bsfException = null; // Buffer in which we put all errors.
		// If there is a specific BusObject that was updated
		nrChanges = changes.size();
		for (i = 0; i < nrChanges; i++)
		{
			// Get the associated BusObject
			BusObject busObject = (BusObject) changes.elementAt(i);

			// Try find the node mentioning the BusObject
			int responseTuple = Find.firstMatch(requestWithResponse, "?<tuple sync_id=\"" + i + "\">");
			if (responseTuple == 0) continue;

			//get the old data node
			oldNode = Find.firstMatch(responseTuple, "fChild<old>");
			if(oldNode != 0)
			{
			    oldChild = Node.getFirstChildElement(oldNode);
			    // The old data is cloned because the request tree is deleted by the caller after
			    // this method throws.
			    int xqyReturnedObjectData = Node.clone(oldChild, true);
			    // remove sync id
			    Node.removeAttribute(xqyReturnedObjectData, "sync_id");
			    
			    IMapClassStrategy dbMapper =  busObject._classInfo() // Get the database mapper if one is configured.
	                .getMappingStrategy();
			    if (dbMapper != null)
			    {
			        // Calls back the user code to update the object given the data 
	                // returned from database.
			        dbMapper.updateObjectDataOnError(busObject, xqyReturnedObjectData);
			    }
			    else		    
			    {
			        busObject._setObjectDataOnError(xqyReturnedObjectData);
			    }
			}
			// Handle the BusObject responseTuple
			bsfException = handleError(responseTuple, busObject, bsfException);
		}
		// Handle errors not associated with a BusObject
		bsfException = handleError(requestWithResponse, null, bsfException);
		// Throw the collected update exception
		throw bsfException;
	}

	/**
	 * This method creates a tuple XML for the changes represented by the BusObject to committed.
	 * 
	 * @param busObject
	 * @return the tuple XQY node.
	 */
	private int makeXqyTuple(BusObject busObject)
	{
        int tuple = 0;
        // Only StateBusObject instances with a mapping strategy produce tuples. Any other object
        // yields 0 and is treated as having nothing to write.
        if (busObject instanceof StateBusObject)
        {
            IMapClassStrategy dbMapper =  busObject._classInfo() // Get the database mapper if one is configured.
            .getMappingStrategy();
            if (dbMapper == null)
                return 0;
            
            // Index 0 holds the old data and index 1 the new data. When both are 0, no tuple is
            // written.
            int[] objectData = dbMapper.getObjectData(busObject, m_document);
            int dataOld = objectData[0];
            int dataNew = objectData[1];
            if(dataNew == 0 && dataOld == 0)
                return 0;

            tuple = m_document.createElement("tuple");
            if (dataOld != 0)
            {
            	int oldNode = m_document.createElement("old", tuple);
            	Node.appendToChildren(dataOld, oldNode);
            }
            if (dataNew != 0)
            {
            	int newNode = m_document.createElement("new", tuple);
            	Node.appendToChildren(dataNew, newNode);
            	if(dataOld == 0)
            	{
            	    // Only tuples with new data and no old data are cleaned of null elements.
            	    removeNullElements(Node.getFirstChildElement(newNode));
            	}
            }
        }
		if (Logger.isEnabled(Severity.INFO))
			Logger.log(Severity.INFO, "MakeXqyTuple: " + Node.writeToString(tuple, true));
		return tuple;
	}

	/**
	 * Remove null elements for update operation
	 * @param objectData
	 */
	private void removeNullElements(int objectData)
	{
	    if(objectData == 0) return;
	    int currNode = Node.getFirstChildElement(objectData);
	    // Only null-marked elements with empty data are candidates for deletion. A null-marked
	    // element that has data loses its null mark instead.
	    while(currNode > 0)
	    {
	        int nodeToDelete = 0;
	        if(BusObject._isNull(currNode))
	        {
	            if(Node.getDataWithDefault(currNode, "").equals(""))
	            {
	                nodeToDelete = currNode;
	            }
	            else
	            {
	                BusObject._makeNotNull(currNode);
	            }
	        }
	        // The next element is fetched before the candidate is deleted, so iteration can
	        // continue past it.
	        currNode = Node.getNextElement(currNode);
	        // only internally marked empty null elements are removed
	        if(nodeToDelete > 0 && "true".equals(Node.getAttribute(nodeToDelete, "internal", null)))
	        {
	            Node.delete(nodeToDelete);
	        }
	    }
	}
	
	/**
	 * This method handles errors in an Xqy operation result.
	 * 
	 * @param response
	 * @param busObject error to be handled (may be null if the error is not related to a specific
	 *            object).
	 * @param bsfException the current exception containing the errors.
	 * @return BsfUpdateException Aggregation of all dbupdate errors.
	 */
	private BsfUpdateException handleError(int response, BusObject busObject, BsfUpdateException bsfException)
	{
		// Once any exception exists, errors not tied to a BusObject are not added.
		if (bsfException != null && busObject == null) return bsfException;
		int[] errorNodes = Find.match(response, "?<error>");
		for (int j = 0; j < errorNodes.length; j++)
		{
			int errorNode = errorNodes[j]; // Select the error.
			String errorDescription = null;
			String errorCode = null;
			// If this error is not associated to a BusObject
			if (busObject == null)
			{
				if (bsfException == null)
				{
					errorDescription = Node.writeToString(errorNode, true);
					bsfException = new BsfUpdateException(errorDescription, errorCode);
				}
				bsfException.addError
							(null, 0, 0, 
							  errorNode, 
							  "Response=\n"
							+ Node.writeToString(response, true)
							+ "\n"
							+ "Error=\n" 
							+ Node.writeToString(errorNode, true));
			}
			else
			{
				// Check if the error is an update error.
				String errorMsg = Node.getData(Find.firstMatch(errorNode, "<error><elem>"), null);
				// An "object changed" message makes the aggregate a BsfObjectChangedException, but
				// only if it is the first error seen.
				if (errorMsg != null && errorMsg.startsWith(PATTERN_OBJECT_CHANGED))
				{
					if (bsfException == null)
					{
						errorDescription = errorMsg;
						// use correct exception
						bsfException = new BsfObjectChangedException(errorDescription);
					}
				}
				else if (bsfException == null)
				{
					errorDescription = getErrorDescription(errorNode);
					bsfException = new BsfUpdateException(errorDescription, errorCode);
				}

				// Add the object to the exception so that the user is able to see which objects were faulty in the commit.
				int tupleNode = Node.getParent(errorNode);
				
				// Add error to exception
				bsfException.addError(busObject, 
									  Node.clone(Find.firstMatch(tupleNode,"<tuple><old>fChild"), true), 
									  Node.clone(Find.firstMatch(tupleNode,"<tuple><new>fChild"), true),
									  Node.clone(errorNode, true), 
									  Node.writeToString(errorNode, true));
			}
		}
		return bsfException;
	}

	/**
	 * This method returns the error description in the error node either using the ErrorTuple/elem
	 * or it uses the entire error node. In the first case only the actual error messages are
	 * returned. These all begin with "Error message:".
	 * 
	 * @param errorNode
	 * @return The error description
	 */
	private String getErrorDescription(int errorNode)
	{
		String errorMessage = "";

		int[] elems = Find.match(errorNode, "fChild<elem>");
		for (int i = 0; i < elems.length; i++)
		{
			String txt = Node.getData(elems[i]);
			// For example, an elem "Error message: Duplicate key" contributes "Duplicate key\n".
			// When no elem matches, the whole error node is serialized.
			if (txt.startsWith(PATTERN_ERROR_MESSAGE))
			{
				errorMessage += txt.substring(PATTERN_ERROR_MESSAGE.length()).trim() + "\n";
			}
		}

		if (errorMessage.length() == 0) errorMessage = Node.writeToString(errorNode, true);
		return errorMessage;
	}

	/**
	 * This method generates a table definition from an IAudit instance
	 * 
	 * @param iAudit the table definition
	 * @return the result of the connection's createAuditTable call.
	 */
	public int createAuditTable(int iAudit)
	{
	    return m_connection.createAuditTable(iAudit);
	}
	
	/**
	 * execute xqy ddl query.
	 * @param ddlStatement
	 * @return boolean
	 * @throws XqyException
	 */
	public boolean execute(DDLStatement ddlStatement) throws XqyException
	{
	    int xqyReqNode = ddlStatement.toXqyNode();
	    if(xqyReqNode == 0)
	    {
	        throw new XqyException("Invalid state for xqy ddl statement call");
	    }
	    // Only a result of exactly 0 counts as success.
	    return m_connection.executeDDL(xqyReqNode, true) == 0;
	}
	
	/**
	 * execute xqy procedure.
	 * @param sp
	 * @param acl
	 * @return int the request node with the response
	 * @throws XqyException
	 */
	public int execute(StoredProcedure sp, AccessControlObject acl) 
	    throws XqyException
	{
	    int xqyReqNode = sp.toXqyNode();
	    if(xqyReqNode == 0)
	    {
	        throw new XqyException("Invalid state for xqy procedure call");
	    }
	    // Only the constructor element is sent. The response is then checked on the whole request
	    // node, which is returned and owned by the caller.
	    m_connection.query(Find.firstMatch(xqyReqNode, "<><constructor>"), acl, true);
	    m_connection.checkErrors(xqyReqNode, "Error while executing stored procedure : " + sp.getName());
	    return xqyReqNode;
	}
	
    /**
     * Executes a DML statement (create schema, for example).
     * 
     * @param queryObject
     * @throws UnsupportedEncodingException 
     * @throws XMLException 
     */
    public void executeDML(com.melvirel.cpc.bsf.busobject.QueryObject queryObject)
     throws UnsupportedEncodingException, XMLException
    {
		String dmlStatement = XqyQueryBuilder.makeDMLQuery(queryObject);
	
		int dml = BSF.getXMLDocument().parseString(dmlStatement);

		// Perform the actual update
		m_connection.update(dml, false, null, true);
	    // The response is unlinked before the parsed request is deleted, so it outlives that
	    // deletion until the error check is done.
	    int response = Node.unlink(Node.getFirstElement(dml));
        Node.delete(dml);
	    // Handle the results of the query
	    m_connection.checkErrors(response, "");
        Node.delete(response);
    }

	public void release()
	{
		m_connection.release();
	}
    
    /**
     * 
     * comparator for integrity infos.
     */
    private class IntegrityComparator implements Comparator
    {
        private IAttributeValueIntegrityContainer m_con;
        
        public IntegrityComparator(IAttributeValueIntegrityContainer con)
        {
            m_con = con;
        }
        
        
        /* (non-Javadoc)
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(Object o1, Object o2)
        {
            // The ordering depends only on weight, so equal weights compare as 0 and keep their
            // original order under a stable sort.
            int w1 = getWeight(o1);
            int w2 = getWeight(o2);
            if(w1 < w2)
            {
                return -1;
            }
            else if(w1 > w2)
            {
                return 1;
            }
            else
            {
                return 0;
            }
        }
        
        /**
         * @param obj
         * @return int
         */
        private int getWeight(Object obj)
        {
            // Weights are 1 for source only, 2 for source and destination, 3 for destination only,
            // 4 for unrelated BusObjects and 5 for null or non-BusObject entries.
            if(null != obj && obj instanceof BusObject)
            {
                if(m_con.isSourceObject((BusObject) obj))
                {
                    if(m_con.isDestinationObject((BusObject) obj))
                    {
                        return 2;
                    }
                    else
                    {
                        return 1;
                    }    
                }
                else if(m_con.isDestinationObject((BusObject) obj))
                {
                    return 3;
                }
                else
                {
                    return 4;
                }
            }
            else
            {
                return 5;
            }
        }
    }

}
