package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.busobject.exception.QueryException;
import com.melvirel.cpc.bsf.busobject.internal.BusObjectDataSet;
import com.melvirel.cpc.bsf.event.AccessMode;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.StdTriggers;
import com.melvirel.cpc.bsf.event.access.AccessHandler;
import com.melvirel.cpc.bsf.query.Cursor;
import com.melvirel.cpc.bsf.query.xqy.XqyQueryBuilder;
import com.melvirel.cpc.bsf.query.xqy.XqyResultSet;
import com.melvirel.cpc.bsf.runtime.BsfClassRegistryException;
import com.melvirel.cpc.bsf.runtime.ClassRegistry;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.security.ac.AccessControlObject;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.xpath.XPath;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The QueryObject class. A query object contains the query text, the list of parameters and the
 * class the query should return.
 */
public class QueryObject
{
    /** Message used when the type of the source mapping entries cannot be determined */
    private static final String EX_MSG_SRC_MAP = "Exception in determining the type of source mapping entries";

    /** Class level logger */
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(QueryObject.class);
    /** String paramter type */
    public static final int PARAM_STRING = 1;
    /** Integer parameter type */
    public static final int PARAM_INT = 2;
    /** Date paramter type */
    public static final int PARAM_DATE = 3;

    /** BigDecimal type */
    public static final int PARAM_BIGDECIMAL = 4;

    /** double parameter type */
    public static final int PARAM_DOUBLE = 5;
    /** Boolean parameter type */
    public static final int PARAM_BOOLEAN = 6;
    /** Xml Parameter type */
    public static final int PARAM_XML = 7;
    /** BusObject parameter type */
    public static final int PARAM_BUSOBJECT = 8;

    /** Mapping type equal */
    public static final int MAP_EQUAL = 0;
    /** Mapping type flatten */
    public static final int MAP_FLATTEN = 1;
    /** Mapping type specified */
    public static final int MAP_SPECIFIED = 2;
    /** Mapping type custom */
    public static final int MAP_CUSTOM = 3;

    /** If the request type is get */
    public static final int GET = 4;

    /** If the request type is get list */
    public static final int GETLIST = 5;

    /**
     * Holds -1 until _setRequestType is called; GET and GETLIST are the values defined here.
     */
    private int operationType = -1;

    /** The query text */
    private String m_queryText;

    /** The parameters */
    private Hashtable m_parameters;

    /** The associations */
    private Hashtable m_associations;

    /** The classname of the objects this query will return */
    private Class m_resultClass;

    /** The type of the mapping. Identifies selection of the mapping */
    private int m_resultMappingType = MAP_EQUAL;

    /** The mapping */
    private String[][] m_resultMapping;

    /** The cursor */
    private Cursor m_cursor;

    /** If true indicates that the objects should not be stored */
    private boolean m_transientResult;

    /** The load trigger used to access load objects */
    private static final EventTrigger[] s_loadTrigger = {StdTriggers.LOAD_OBJECT};

    /**
     * When null, _getCCFClass and _getMapInfo fall back to the class registry for the result
     * class.
     */
    private String ccfClass = null;
    private String ccfmap = null;

    /**
     * Create a new query object.
     * 
     * @param queryText The query text.
     */
    public QueryObject(String queryText)
    {
        m_queryText = queryText;
    }

    /**
     * Set the class of the objects this query will return
     * 
     * @param clazz The class of the objects for this query.
     */
    public void setResultClass(Class clazz)
    {
        m_resultClass = clazz;
    }

    /**
     * Get the class of the objects this query will return
     * 
     * @return Get the class of the objects this query will return
     */
    public Class getResultClass()
    {
        return m_resultClass;
    }

    /**
     * Add a parameter to the query.
     */
    public void addParameter(String paramName, String columnName, int type)
    {
        // A second parameter with the same name replaces the first, including any value already
        // set.
        QueryParameter param = new QueryParameter(paramName, columnName, type);
        if (m_parameters == null)
        {
            m_parameters = new Hashtable();
        }
        m_parameters.put(paramName, param);
    }

    /**
     * Add a parameter to the query.
     */
    public void addParameter(String paramName, String columnName, int type, Object value)
    {
        // Registering first guarantees that setParameterValue finds the name.
        addParameter(paramName, columnName, type);
        setParameterValue(paramName, value);
    }

    /**
     * Set the value of a parameter.
     * 
     * @param paramName The name of the parameter.
     * @param value The value of the parameter.
     */
    public void setParameterValue(String paramName, Object value)
    {
        // An unknown name throws QueryException, also when no parameter was ever added.
        if (m_parameters != null)
        {
            QueryParameter param = (QueryParameter) m_parameters.get(paramName);
            if (param != null)
            {
                param.setValue(value);
                return;
            }
        }
        QueryException exception = new QueryException("Unknown parameter " + paramName);
        exception.setLocalizableMessage(WsAppServerAlertMessages.QUERY_EXCEPTION_UNKNOWN_PARAMETER,
            paramName);
        throw exception;
    }

    /**
     * Add an association to the query.
     */
    public void addAssociationQuery(AssociationQueryObject associationQuery)
    {
        if (m_associations == null)
        {
            m_associations = new Hashtable();
        }
        // Ids are "outer_inner", then "outer_inner2", "outer_inner3" and so on, so adding the same
        // pair three times gives three distinct ids. The chosen id is written back into the
        // association.
        String baseAssociationId = associationQuery.getOuterType() + "_"
            + associationQuery.getInnerType();
        String associationId = baseAssociationId;
        int tryCounter = 2;
        while (m_associations.get(associationId) != null)
        {
            associationId = baseAssociationId + tryCounter;
            tryCounter++;
        }
        associationQuery.setAssociationId(associationId);
        m_associations.put(associationId, associationQuery);
    }

    /**
     * Get the query text.
     * 
     * @return The query text.
     */
    public String getQueryText()
    {
        return m_queryText;
    }

    /**
     * Get the associations.
     * 
     * @return Enumeration The associations.
     */
    public Enumeration getAssociationQueries()
    {
        // Returns null, not an empty enumeration, when no association was added.
        return m_associations != null ? m_associations.elements() : null;
    }

    /**
     * Set the input cursor to use.
     * 
     * @param cursor The cursor to use when making the query.
     */
    public void setCursor(Cursor cursor)
    {
        m_cursor = cursor;
    }

    /**
     * Get the cursor that was used when the query was made.
     * 
     * @return cursor The cursor that was used when the query was made. null if no cursor was used.
     */
    public Cursor getCursor()
    {
        return m_cursor;
    }

    /**
     * Get all the parameters of the query.
     * 
     * @return Enumeration The parameters of the query.
     */
    public Enumeration getParameters()
    {
        // Returns null, not an empty enumeration, when no parameter was added.
        return m_parameters == null ? null : m_parameters.elements();
    }

    /**
     * Set the mapping of the result field names to the object field names.
     * 
     * @param resultMappingType The mapping type
     * @param mapping The mapping of the result field names to the object field names.
     */
    public void setResultMapping(int resultMappingType, String[][] mapping)
    {
        m_resultMappingType = resultMappingType;
        m_resultMapping = mapping;
    }

    /**
     * Sets whether or not the resulting objects should be stored.
     * 
     * @param asTransient The result will be transient if true.
     */
    public void setTransientResult(boolean asTransient)
    {
        m_transientResult = asTransient;
    }

    /**
     * Get the mapping of the result field names to the object field names.
     * 
     * @return The mapping of the result field names to the object field names.
     */
    public String[][] getResultMapping()
    {
        return m_resultMapping;
    }

    /**
     * Get the mapping type
     * 
     * @return int The mapping type possible values are {@link #MAP_EQUAL}, {@link #MAP_FLATTEN},
     *         {@link #MAP_SPECIFIED}
     */
    public int getResultMappingType()
    {
        return m_resultMappingType;
    }

    /**
     * Perform the query and return the result.
     * 
     * @return BusObjectArray The result of the query.
     */
    public BusObjectIterator getObjects()
    {
        return getObjects(BSF.getObjectManager());
    }

    /**
     * Perform the query and return the result.
     * 
     * @param bom The BusObjectManager to use for performing the query.
     * @return BusObjectArray The result of the query.
     */
    public BusObjectIterator getObjects(BusObjectManager bom)
    {
        // The default is stored on this object, so later calls and the mapping helpers also see
        // AnonymousBusObject.
        if (m_resultClass == null)
        {
            m_resultClass = AnonymousBusObject.class;
        }
        BusObjectDataSet queryResult = performQuery(bom);

        Vector objects = new Vector();
        boolean objectFilteredOut = false;

        while (queryResult.hasMoreElements())
        {
            int objectData = queryResult.nextElement();
            Object object = makeBusObject(bom, objectData);
            if (object != null)
            {
                objects.addElement(object);
            }
            else
            {
                objectFilteredOut = true;
            }
        }
        // Objects hidden by the access check can leave the page short of the cursor's row count.
        // More rows are read only when there is a cursor whose id is not "-1" and whose row count
        // is positive.
        if (objectFilteredOut)
        {
            Cursor c = getCursor();
            if ((c != null) && !(c.getId().equals("-1")) && (c.getNumRows() > 0))
            {
                readMoreRows(bom, objects);
            }
        }
        return new BusObjectArray(objects);
    }

    /**
     * This method reads more rows if an object is filtered out so that it can meet the numRows
     * specified in cursor
     * 
     * @param bom the management for the objects
     * @param objects the vector to which objects has to be added
     */
    private void readMoreRows(BusObjectManager bom, Vector objects)
    {
        // The target size is the cursor's row count when refilling starts. The loop stops once the
        // vector holds that many objects or one of the breaks below is reached.
        int numObjects = getCursor().getNumRows();
        while (objects.size() < numObjects)
        {
            BusObjectDataSet queryResult = performQuery(bom);
            // Counts down once per row taken from this batch, so after the inner loop it holds how
            // many rows of the batch were left unread.
            int toBeProcessed = getCursor().getNumRows();
            while (queryResult.hasMoreElements() && (objects.size() < numObjects))
            {
                int objectData = queryResult.nextElement();
                BusObject object = makeBusObject(bom, objectData);
                if (object != null)
                {
                    objects.addElement(object);
                }
                toBeProcessed--;
            }
            // An id of "-1" or "0" means there are no further rows. numRows is cut to the number
            // actually collected so the caller sees the real count.
            if ((getCursor().getId().equals("-1")) || (getCursor().getId().equals("0")))
            {
                getCursor().setNumRows(objects.size());
                break;
            }
            else if (objects.size() != numObjects)
            {
                // not enough objects yet and the cursor
                // has more rows
                continue;
            }
            else
            {
                // The vector filled before this batch ran out, so rows that were fetched but not
                // turned into objects are given back. The cursor id becomes "-1" and its position
                // moves back by the unused count. With a batch of 10 rows and the vector full
                // after 7, toBeProcessed is 3 and the position moves back 3.
                if (toBeProcessed > 0)
                {
                    // if objects array is full and has more rows which are unprocesed then we need
                    // to adjust cursor
                    // accordingly
                    Cursor c = getCursor();
                    c.setId("-1");
                    c.setPosition(c.getPosition()
                        - toBeProcessed);
                }
                // The remaining rows of the batch belong to no BusObject, so they are deleted here
                // rather than left in the document.
                while (queryResult.hasMoreElements())
                {
                    int objectData = queryResult.nextElement();
                    Node.delete(objectData);
                }
                break;
            }
        }
    }

    /**
     * Execute the query and return the single result, if there is one.
     * 
     * @return BusObject The single result of the query or null.
     */
    public BusObject getObject()
    {
        return getObject(BSF.getObjectManager());
    }

    /**
     * Execute the query and return the single result, if there is one.
     * 
     * @param bom The BusObjectManager to use.
     * @return BusObject The single result of the query or null.
     */
    public BusObject getObject(BusObjectManager bom)
    {
        if (m_resultClass == null)
        {
            m_resultClass = AnonymousBusObject.class;
        }
        BusObjectDataSet queryResult = performQuery(bom);
        // Take only the first object
        if (queryResult.hasMoreElements())
        {
            // Only the first row is used, and the rest are deleted before the object is built. If
            // that object is hidden, null is returned even when later rows existed.
            int objectData = queryResult.nextElement();
            // delete the remaining result
            while (queryResult.hasMoreElements())
            {
                Node.delete(queryResult.nextElement());
            }
            return makeBusObject(bom, objectData);
        }
        else
        {
            return null;
        }
    }

    /**
     * Perform the query and return the result.
     */
    private BusObjectDataSet performQuery(BusObjectManager bom)
    {
        // The manager's credentials are used when set; otherwise those of the current context are
        // used.
        AccessControlObject acl = bom.getUserCredentials() == null ? BSF.getMyContext()
            .getUserCredentials() : bom.getUserCredentials();
        return bom.getQueryHandler().query(this,
            acl);
    }

    /**
     * Executes the Select or Update query and returns the result.
     * 
     * @return XqyResultSet contains the query result
     */
    public XqyResultSet execute()
    {
        int result = BSF.getObjectManager().getQueryHandler().queryEx(this,
            BSF.getMyContext().getUserCredentials());
        // The constructor element is removed from the result before it is wrapped.
        int iConstructor = Find.firstMatch(result, "?<constructor>");
        Node.delete(iConstructor);

        // The result is detached from its parent only when a node came back; 0 is passed on as is.
        if (result != 0)
        {
            Node.unlink(result);
        }
        return new XqyResultSetImpl(result);
    }

    /**
     * Make a returnobject for the object data.
     * 
     * @param bom The BusObjectManager that should be used.
     * @param objectData The object data.
     */
    private BusObject makeBusObject(BusObjectManager bom, int objectData)
    {
        // MAP_EQUAL and any unknown type leave the data as is. MAP_CUSTOM only renames the root
        // element in place, while FLATTEN and SPECIFIED replace the root node.
        switch (m_resultMappingType)
        {
            case MAP_FLATTEN:
                objectData = flattenObjectData(objectData);
                break;
            case MAP_SPECIFIED:
                objectData = mapObjectData(objectData);
                break;
            case MAP_CUSTOM:
                setRoot(objectData);
                break;
        }
        int objectMode = m_transientResult ? BusObjectConfig.TRANSIENT_OBJECT : BusObjectConfig.LOADED_OBJECT;
        BusObjectConfig config = new BusObjectConfig(bom, objectData, objectMode);
        config.setApplyAfterLoad(true);
        BusObject object = BusObject.sys_createBusObject(m_resultClass, config);

        // The object is built before the access check. A HIDE result yields null, which getObjects
        // counts as filtered out.
        AccessMode access = AccessHandler.getObjectAccess(object, s_loadTrigger);
        if (access == AccessMode.HIDE)
        {
            return null;
        }
        else
        {
            return object;
        }
    }

    /**
     * Renames the object's root element to the tag registered for the result class, or to the
     * AnonymousBusObject class name when no specific class is set. A registry failure is logged
     * and rethrown as QueryException, keeping its localizable message.
     */
    private void setRoot(int objectData)
    {
        String rootTag;
        if ((m_resultClass != null) && !m_resultClass.equals(AnonymousBusObject.class))
        {
            try
            {
                rootTag = ClassRegistry.getTagForClassName(m_resultClass.getName());
            }
            catch (BsfClassRegistryException e)
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, e);
                }
                QueryException exception = new QueryException("Couldn't find tag name for "
                    + m_resultClass.getName(), e);
                if (e.getLocalizableMessageID() != null)
                {
                    exception.setLocalizableMessage(e.getLocalizableMessageID(), e
                        .getMessageParameters());
                }
                throw exception;
            }
        }
        else
        {
            rootTag = AnonymousBusObject.class.getName();
        }

        Node.setName(objectData, rootTag);
    }

    /**
     * Flatten the object data by getting rid of all intermediate nodes.
     */
    private int flattenObjectData(int objectData)
    {
        // The new root is created in the same document as objectData. Only the leaves are moved
        // over before the old tree is deleted, so callers must use the returned node.
        int rootNode = makeRootNode(Node.getDocument(objectData));
        flattenObjectDataInternal(rootNode, objectData);
        Node.delete(objectData);
        return rootNode;
    }

    /**
     * Do the internal part of the flattening.
     * 
     * @param rootNode The root node for the new object data.
     * @param objectData The object data node to flatten.
     */
    private void flattenObjectDataInternal(int rootNode, int objectData)
    {
        // The next sibling is taken first because moving or deleting node detaches it from
        // objectData.
        int node = Node.getFirstElement(objectData);
        while (node != 0)
        {
            int next = Node.getNextElement(node);
            // Elements without child elements are leaves and move under rootNode in document
            // order. Elements with children are recursed into and then deleted. For
            // <a><b><c>1</c></b><d>2</d></a> the root receives <c> and <d>. Leaves of the same
            // name from different branches are all kept.
            if (Node.getFirstElement(node) == 0)
            {
                Node.appendToChildren(node, rootNode);
            }
            else
            {
                flattenObjectDataInternal(rootNode, node);
                Node.delete(node);
            }
            node = next;
        }
    }

    /**
     * Make the root node for an xml document
     * 
     * @param doc The document to use.
     * @return int The root node created in the document.
     */
    private int makeRootNode(Document doc)
    {
        // Uses the same tag rule as setRoot, but a registry failure surfaces as "Flatten object
        // failed".
        String rootTag;
        if ((m_resultClass != null) && !m_resultClass.equals(AnonymousBusObject.class))
        {
            try
            {
                rootTag = ClassRegistry.getTagForClassName(m_resultClass.getName());
            }
            catch (BsfClassRegistryException e)
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, e);
                }
                QueryException exception = new QueryException("Flatten object failed", e);
                if (e.getLocalizableMessageID() != null)
                {
                    exception.setLocalizableMessage(e.getLocalizableMessageID(), e
                        .getMessageParameters());
                }
                throw exception;
            }
        }
        else
        {
            rootTag = AnonymousBusObject.class.getName();
        }
        return doc.createElement(rootTag);
    }

    /**
     * Get the xqy query.
     */
    public String getXqyQuery()
    {
        return XqyQueryBuilder.makeXqyQuery(this);
    }

    /**
     * Map the object data according to the result mapping.
     * 
     * @param objectData The object data node to map.
     * @return int The root node of the mapped object data.
     */
    private int mapObjectData(int objectData)
    {
        // A specified mapping without entries behaves like MAP_FLATTEN.
        if ((m_resultMapping == null) || (m_resultMapping.length == 0))
        {
            // In this case treat like the behaviour is for flatten
            return flattenObjectData(objectData);
        }
        int rootNode = makeRootNode(Node.getDocument(objectData));
        // Flat sources are copied one by one into the fresh root. Nested sources keep their tree,
        // which is moved under the new root and renamed in place.
        if (flatSourceEntries())
        {
            // In this case, we have some transformation/mapping to be done
            mapObjectData1(rootNode, objectData);
        }
        else
        {
            // In this case, we just need to flatten the nested tags up to the concerned level and
            // rename it to respective name.
            Node.appendToChildren(Node.getFirstChild(objectData), 0, rootNode);
            renameObjectTags(rootNode);
        }
        Node.delete(objectData);
        return rootNode;
    }

    /**
     * This method gives weather mapping entries contains nested tag locations or flattened tag
     * locations.
     * 
     * @return boolean - true only if the mapping entries are flattened otherwise false
     */
    public boolean flatSourceEntries()
    {
        // Returns true when no source path contains '/', including for an empty mapping. Entries
        // whose row or source cannot be read are logged and treated as flat. The mapping must not
        // be null.
        int length = m_resultMapping.length;
        for (int i = 0; i < length; i++)
        {
            try
            {
                String src = m_resultMapping[i][0];
                if (src.indexOf('/') < 0)
                {
                    continue;
                }
                else
                {
                    return false;
                }
            }
            catch (Throwable t)
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, new BsfRuntimeException(EX_MSG_SRC_MAP + t));
                }
            }
        }
        return true;
    }

    /**
     * This method will be used for mapping if source entries are nested.
     * 
     * @param rootNode The root node of source xml.
     */
    private void renameObjectTags(int rootNode)
    {
        boolean isFlattenedMapping = false;
        // Entries are applied from last to first. Each entry renames or deletes nodes, so changing
        // the order can change what later XPaths match.
        for (int i = m_resultMapping.length - 1; i >= 0; i--)
        {
            isFlattenedMapping = false;
            int diffOfLevels = 0;
            try
            {
                String src = m_resultMapping[i][0];
                String tgt = m_resultMapping[i][1];
                // Entries with the same number of '/' steps on both sides are a rename. Otherwise
                // the matched element is dissolved and its leaves are moved up. For src "a/b/c"
                // and tgt "x" the levels are 3 and 1, so diffOfLevels is 2: the leaves of each c
                // go into its a, and c is deleted.
                String[] srcEntries = src.split("/");
                String[] tgtEntries = tgt.split("/");
                int noOfSrcLevels = (srcEntries != null) ? srcEntries.length : -1;
                int noOfTgtLevels = (tgtEntries != null) ? tgtEntries.length : -1;
                if (noOfSrcLevels > 0)
                {
                    if (noOfSrcLevels == noOfTgtLevels)
                    {
                        isFlattenedMapping = false;
                    }
                    else
                    {
                        isFlattenedMapping = true;
                        if (noOfTgtLevels > 0)
                        {
                            diffOfLevels = noOfSrcLevels - noOfTgtLevels;
                        }
                    }
                }
                // The "//" prefix matches the source path at any depth below rootNode.
                XPath srcXPath = new XPath("//" + src);
                if (tgt.indexOf('/') >= 0)
                {
                    // Only the last step of the target path is used as the new element name.
                    tgt = tgt.substring(tgt.lastIndexOf('/') + 1);
                }
                int[] elementNodes = srcXPath.selectElementNodes(rootNode);
                for (int j = 0; j < elementNodes.length; j++)
                {
                    if (!isFlattenedMapping)
                    {
                        Node.setName(elementNodes[j], tgt);
                    }
                    else
                    {
                        // In this case, handling is done in the same way as earlier where we just
                        // have to flatten all child tags by not taking the parent tags into
                        // consideration.
                        int parentNode = Node.getParent(elementNodes[j]);
                        // With diffOfLevels of 0 or 1 the leaves go to the immediate parent. Each
                        // level above that climbs one more ancestor.
                        if (diffOfLevels > 0)
                        {
                            for (int k = 1; k < diffOfLevels; k++)
                            {
                                parentNode = Node.getParent(parentNode);
                            }
                        }
                        if (parentNode != 0)
                        {
                            flattenObjectDataInternal(parentNode, elementNodes[j]);
                        }
                        else
                        {
                            flattenObjectDataInternal(rootNode, elementNodes[j]);
                        }
                        Node.delete(elementNodes[j]);
                    }
                }
            }
            catch (Throwable t)
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, new BsfRuntimeException(t));
                }
            }
        }
    }

    /**
     * Do the internal part of the mapping.
     * 
     * @param rootNode The root node for the new object data.
     * @param objectData The object data node to flatten.
     */
    public void mapObjectData1(int rootNode, int objectData)
    {
        // Each entry is mapped on its own; an entry that throws is logged and the rest still run.
        for (int i = 0; i < m_resultMapping.length; i++)
        {
            try
            {
                String src = m_resultMapping[i][0];
                String tgt = m_resultMapping[i][1];
                mapObjectDataInternal(src, tgt, rootNode, objectData);
            }
            catch (Throwable t)
            {
                if (Logger.isEnabled(Severity.ERROR))
                {
                    Logger.log(Severity.ERROR, new BsfRuntimeException(t));
                }
            }
        }
    }

    /**
     * Do the internal part of the mapping.
     * 
     * @param src The source path (relative).
     * @param tgt The target path.
     * @param rootNode The root node for the new object data.
     * @param objectData The object data node that's currently being processed.
     */
    private void mapObjectDataInternal(String src, String tgt, int rootNode, int objectData)
    {
        // A null target keeps the source name.
        if (tgt == null)
        {
            tgt = src;
        }
        if ((src == null) || (src.length() <= 0))
        {
            return;
        }
        // "*" copies every leaf of the current node, flattened, into the target root.
        if (src.equals("*"))
        {
            // Add all branches
            flattenObjectDataInternal(rootNode, objectData);
            return;
        }
        // Each step before the last selects the first direct child of that name. If a step is
        // missing, the entry maps nothing and no error is raised.
        int pos = src.indexOf('/');
        if (pos >= 0)
        {
            String name = src.substring(0, pos);
            int subNode = Find.firstMatch(objectData, "fChild<" + name + ">");
            if (subNode != 0)
            {
                String rest = src.substring(pos + 1);
                mapObjectDataInternal(rest, tgt, rootNode, subNode);
            }
        }
        else
        {
            // Only the first matching node is mapped.
            int node = Find.firstMatch(objectData, "?<" + src + ">");
            if (node != 0)
            {
                addToTarget(node, rootNode, src, tgt);
            }
        }
    }

    /**
     * Add a node to the target.
     * 
     * @param srcNode The source node.
     * @param targetParent The target parent.
     * @param source The source path (relative, used to delete the node if it is found).
     * @param target The target path (relative).
     */
    private void addToTarget(int srcNode, int targetParent, String source, String target)
    {
        // Intermediate target elements are reused when present, so "addr/city" and "addr/zip" end
        // up under one <addr>.
        int pos = target.indexOf('/');
        if (pos >= 0)
        {
            String name = target.substring(0, pos);
            int subNode = Find.firstMatch(targetParent, "fChild<" + name + ">");
            if (subNode == 0)
            {
                subNode = Node.createElementWithParentNS(name, null, targetParent);
            }
            if (subNode != 0)
            {
                String rest = target.substring(pos + 1);
                addToTarget(srcNode, subNode, source, rest);
            }
        }
        else
        {
            // With an empty target, or one equal to the source name, the node is moved with its
            // attributes and children. Otherwise a new element gets the source data, only the
            // "null" attribute is carried over, and the source node is deleted.
            if ((target == null) || (target.length() <= 0) || target.equals(source))
            {
                Node.appendToChildren(srcNode, targetParent);
            }
            else
            {
                int targetNode = Node.createElementWithParentNS(target, Node.getData(srcNode),
                    targetParent);
                String isNull = Node.getAttribute(srcNode, "null");
                if ("true".equals(isNull))
                {
                    Node.setAttribute(targetNode, "null", "true");
                }
                Node.delete(srcNode);
            }
        }
    }

    /**
     * This method is used to validate the query.
     * 
     * @param iValidate The node of processvalidate.
     * @return int.
     */
    public int validateQuery(int iValidate)
    {
        // Always uses the current context's object manager and credentials, unlike
        // getObjects(bom).
        return BSF.getObjectManager().getQueryHandler().validateQuery(iValidate,
            BSF.getMyContext().getUserCredentials());
    }

    /**
     * This method is used to get the metadata of the query.
     * 
     * @param metadata The node getmetadata.
     * @return int.
     */
    public int getMetaData(int metadata)
    {
        return BSF.getObjectManager().getQueryHandler().getMetaData(metadata,
            BSF.getMyContext().getUserCredentials());
    }
    public void _setRequestType(int operationtype)
    {
        this.operationType = operationtype;
    }
    public int _getRequestType()
    {
        return this.operationType;
    }
    public void _setCCFClass(String ccfClassName)
    {
        this.ccfClass = ccfClassName;
    }
    /**
     * An explicit value wins. Otherwise the registry is asked for a non-anonymous result class,
     * and null is returned when none is set.
     */
    public String _getCCFClass() throws BsfClassRegistryException
    {
        if(ccfClass == null)
        {
            if ((m_resultClass != null) && !m_resultClass.equals(AnonymousBusObject.class))
            {
                return ClassRegistry.getCCFClassName(m_resultClass.getName());
            }
            else
            {
                return null;
            }
        }
        else
        {
            return this.ccfClass;
        }
    }
    public void _setMapInfo(String ccfMap)
    {
        this.ccfmap = ccfMap;
    }
    public String _getMapInfo() throws BsfClassRegistryException
    {
        if(ccfmap == null)
        {
        
            if ((m_resultClass != null) && !m_resultClass.equals(AnonymousBusObject.class))
            {
                return ClassRegistry.getMapName(m_resultClass.getName());
            }
            else
            {
                return null;
            }
        }
        else
        {
            return this.ccfmap;
        }
    }
    /**
     * Returns null for a null key, or when the result class is unset or AnonymousBusObject.
     */
    public String _getAdditionalInfo(String key) throws BsfClassRegistryException
    {
        if(key!=null)   
        {
        if ((m_resultClass != null) && !m_resultClass.equals(AnonymousBusObject.class))
        {
            return ClassRegistry.getPropertyOfClass(m_resultClass.getName(), key);
        }
        else
        {
            return null;
        }
        }
        else
        {
        return null;
        }
    }
}
