package com.melvirel.cpc.bsf.query;

import com.melvirel.cpc.bsf.busobject.BSF;
import com.melvirel.cpc.bsf.busobject.BusObjectManager;
import com.melvirel.cpc.bsf.busobject.Config;
import com.melvirel.cpc.bsf.busobject.QueryObject;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.busobject.internal.BusObjectDataSet;
import com.melvirel.cpc.bsf.ccf.ICCF;
import com.melvirel.cpc.bsf.connector.ConnectorFrameworks;
import com.melvirel.cpc.bsf.query.xqy.XqyQueryHandler;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

/**
 * This class handles the operations to be performed for a query
 * 
 */
public class QueryHandler
{
    /* Start Section: data members */
    /**
     * The logger for the QueryHandler class
     */
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(QueryHandler.class);
    /** Reference to query handler for busobject */
    private XqyQueryHandler m_xqyQueryHandler;
    private BusObjectManager bom = null;

    /* End Section: data members */
    /**
     * Constructors which initializing DB if required and getting reference to query handler
     * 
     * @param configuration
     *            The configuration available for BSF ProcessFlow
     */
    public QueryHandler(Config configuration)
    {
        // Without DB init the handler stays null. Then query() throws, queryEx, validateQuery and
        // getMetaData return 0, and release() does nothing.
        if (configuration._initDBEnabled())
        {
            m_xqyQueryHandler = new XqyQueryHandler(configuration);
        }
        bom = BSF.getMyContext().getObjectManager();
    }

    /**
     * Query configuration
     * 
     * @param bomObject
     *            The BusObjectManager
     * @param configuration
     *            Configuration available
     */
    public QueryHandler(BusObjectManager bomObject, Config configuration)
    {
        if (configuration._initDBEnabled())
        {
            m_xqyQueryHandler = new XqyQueryHandler(configuration);
        }
        bom = bomObject;
    }

    /**
     * Performing the query on provided query object.
     * 
     * @param queryObject
     *            The query object to use for this query
     * @param acl
     *            AccessControl list available for role of current user
     * @return The dataset containing the results of query
     */
    public BusObjectDataSet query(QueryObject queryObject, AccessControlObject acl)
    {
        ICCF ccf = null;
        String ccfClass = null;
        try 
        {
            ccfClass = queryObject._getCCFClass();
            // When the query names a CCF class, that connector answers and the database path is
            // skipped. Only a null class falls through to the XQY handler.
            if(ccfClass != null)
            {
                ccf = ConnectorFrameworks.getCCF(ccfClass, true);
                int[] responseNodes = ccf.handleQuery(queryObject);
                return new BusObjectDataSet(responseNodes);
            }
        } 
        catch (Exception e) 
        {
            if (Logger.isEnabled(Severity.ERROR))
            {
                Logger.log(Severity.ERROR, e);
            }
            if (BSF.debug())
            {
                e.printStackTrace();
            }
            // The try covers only the CCF path. Any failure there is logged and rethrown
            // unchecked, with the cause wrapped.
            throw new RuntimeException(e);
        }
        
        if (m_xqyQueryHandler == null)
        {
            BsfRuntimeException exception = new BsfRuntimeException(
                    "Database is not initialized to retrieve object from the database.");
            exception.setLocalizableMessage(WsAppServerAlertMessages.DATABASE_NOT_INITIALIZED);
            throw exception;
        }

        int queryResult = m_xqyQueryHandler.query(bom, queryObject, acl);
        if (Logger.isEnabled(Severity.INFO))
        {
            Logger.log(Severity.INFO, "Query result : " + Node.writeToString(queryResult, true));
        }
        
        int[] allTuples = Find.match(queryResult,"fChild"+ "<tuple>");
        
        int tuples[] = new int[allTuples.length]; 
        int nrTuples = 0;
        for(int i=0;i<allTuples.length;i++)
        {
            int tuple = allTuples[i];
            // Tuples with an id are targets of href references, resolved by
            // processAssociatedResponse. Only tuples without an id become result objects.
            if(Node.getAttribute(tuple,"id",null)==null)
            {
                // The result object is the first child of the tuple's old element.
                int object = Find.firstMatch(tuple,"<tuple>"+"<old>"+"fChild");
    
                tuples[nrTuples++]=object;
                
                // Detach the object from its tuple and drop the tuple.
                Node.unlink(object);
                // The object is unlinked first, so it survives the deletion of its tuple and later
                // of queryResult.
                Node.delete(tuple);
    
                // Resolution searches queryResult for the id tuples, which stay in place until the
                // final delete below.
                if (queryObject.getAssociationQueries() != null && queryObject.getAssociationQueries().hasMoreElements())
                    processAssociatedResponse(object,queryResult);
            }
        }
        // The array is trimmed to the objects actually kept. Example: 5 tuples, 2 of them with an
        // id, give an array of length 3.
        if(nrTuples<tuples.length)
        {
            int[] newTuples = new int[nrTuples];
            System.arraycopy(tuples,0,newTuples,0,nrTuples);
            tuples = newTuples;
        }
            
        
        Cursor cursor = queryObject.getCursor();
        if (cursor != null)
        {
            // The cursor state returned by the query overwrites the cursor held by the query
            // object.
            int newCursorData = Find.firstMatch(queryResult, "fChild" + "<constructor>" + "<cursor>");
            cursor.updateCursorData(newCursorData);
            if (Logger.isEnabled(Severity.INFO))
            {
                Logger.log(Severity.INFO, "New Cursor Data : " + Node.writeToString(newCursorData, true));
            }
        }
        // This frees the id tuples and everything else left over. The returned objects were
        // unlinked earlier, so they are kept.
        Node.delete(queryResult);
        return new BusObjectDataSet(tuples);
    }

    /**
     * Replaces the href references among the children of the given object by the objects of the
     * referenced tuples in the query result.
     * 
     * @param object 
     *            The object node whose children are resolved
     * @param queryResult
     *            The query result containing the referenced tuples
     */
    public void processAssociatedResponse(int object, int queryResult)
    {
        int nextNode;
        for ( int node = Node.getFirstChildElement(object) ; node != 0 ; node = nextNode)
        {
            // The next sibling is read first because the current node may be deleted below.
            nextNode = Node.getNextElement(node);
            String href = Node.getAttribute(node,"href");
            // The first character of href is dropped before matching, so "#7" looks up the tuple
            // with id "7". An href of length 0 or 1 is ignored.
            if (href != null && href.length()>1)
            {
                href = href.substring(1);
                String match = "fChild"+"<tuple id=\""+href+"\">";
                int refTuple= Find.firstMatch(queryResult,match );
                // References with no matching tuple are left in place unchanged.
                if (refTuple != 0 )
                {
                    // Replace the reference node by the referenced object
                    int objectNode = Node.getParent(node);
                    Node.delete(node);
                    int refTupleObject = Find.firstMatch(refTuple,"<tuple>"+"<old>"+"fChild");
                    // Nested references inside the referenced object are resolved before it is
                    // copied.
                    processAssociatedResponse(refTupleObject,queryResult);
                    // A copy is appended, so one referenced tuple can serve several references.
                    // The copy goes to the end of the children, so the original child order is not
                    // kept.
                    Node.appendToChildren(Node.duplicate(refTupleObject),0,objectNode);
                    //keep old in memory..... will be deleted at root level.
                }
            }
        }
    }

    /**
     * Performing query on provided query object and returning the response. The response will be
     * returned in xml format.
     * 
     * @param queryObject
     *            query object for provided query
     * @param acl
     *            AccessControl list for role of current user
     * @return int containing xml response from query
     */
    public int queryEx(QueryObject queryObject, AccessControlObject acl)
    {
        if (m_xqyQueryHandler == null)
        {
            // Returns 0 instead of throwing when the database is not initialized, unlike query().
            return 0;
        }
        else
        {
            return m_xqyQueryHandler.query(bom, queryObject, acl);
        }

    }

    /**
     * Releasing the resources assocoiated with this query handler.
     */
    public void release()
    {
        if (m_xqyQueryHandler != null)
        {
            m_xqyQueryHandler.release();
        }
    }

    /**
     * Performing validation on provided query
     * 
     * @param iValidate
     *            query which needs to be validated
     * @param acl
     *            AccessControlObject for role of current user
     * @return int containing the response
     */
    public int validateQuery(int iValidate, AccessControlObject acl)
    {
        if (m_xqyQueryHandler == null)
        {
            return 0;
        }
        else
        {
            return m_xqyQueryHandler.validateQuery(iValidate, acl);
        }
    }

    /**
     * Getting the MetaData of the query
     * 
     * @param iMetadata
     *            Query which meta data needs to retireved
     * @param acl
     *            Access control object for role of the current user
     * @return int containing the metadata
     */
    public int getMetaData(int iMetadata, AccessControlObject acl)
    {
        if (m_xqyQueryHandler == null)
        {
            return 0;
        }
        else
        {
            return m_xqyQueryHandler.getMetaData(iMetadata, acl);
        }

    }
}
