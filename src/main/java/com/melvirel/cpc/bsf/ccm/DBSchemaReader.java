package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.ICcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.ICcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmClass;
import com.melvirel.cpc.bsf.model.ccm.ICcmClassifier;
import com.melvirel.cpc.bsf.model.ccm.ICcmForeignKeyAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndex;
import com.melvirel.cpc.bsf.model.ccm.ICcmIndexAttribute;
import com.melvirel.cpc.bsf.model.ccm.ICcmOperation;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmAssociation;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmAssociationEnd;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmClass;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmForeignKeyAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmIndex;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmIndexAttribute;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmMultiplicityRange;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmPackage;
import com.melvirel.cpc.bsf.model.ccm.impl.CcmView;
import com.melvirel.cpc.bsf.soap.SOAPRequestObject;
import com.melvirel.cpc.bsf.util.DataConverter;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.melvirel.cpc.bsf.util.XPathUtil;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;

import java.util.HashMap;

/**
 * Provides the functionality to read the oracle metadata. Queries the OLEDB Metadata Web Service.
 *
 *
 */
public class DBSchemaReader
{
    private static final String OBJECTS = "Objects";
    private static final String TABLE_NAME = "tableName";
    private static final String NAMESPACE_PREFIX = "http://schemas.melvirel.com/bsf/";

    private String m_dataSource;
    private RepositoryReader m_repository;
    private static final String LDAP_1_0_REQUEST_NAMESPACE = "http://schemas.melvirel.com/1.0/ldap";
    /**
     * Both XPaths are built together by createUtilExpression on first use, because the namespace
     * prefix is only known once it is bound at run time. They are shared by all instances.
     */
    private static String tupleOldTableInforEntrynode = null; // contains namespace mapping at run time
    private static String tupleOldTableTableInfoEntrynode = null; // contains namespace mapping at run time

    /**
     * Constructor.
     */
    public DBSchemaReader()
    {
        // Only this constructor creates the repository reader that getBsfPackageFromDBSchema and
        // the type lookups in addColumns use.
        m_repository = new RepositoryReader();
    }

    /**
     * Constructor.
     */
    public DBSchemaReader(String dataSource)
    {
        // This sets only the receiver of the metadata requests. The repository reader stays null,
        // so use such an instance only to send those requests.
        m_dataSource = dataSource;
    }

    /**
     * Reads the table details of all tables of the given data source.
     *
     * @param dataSource The receiver of the metadata requests.
     * @return The node holding the collected TableInfo nodes, or 0 if there are none.
     */
    public static int getDBSchemaForDataSource(String dataSource)
    {
        // This makes two round trips: one GetTables call lists the tables, then one chain of
        // GetTableInfo requests asks for the details of every table.
        DBSchemaReader reader = new DBSchemaReader(dataSource);
        int[] tables = reader.getTablesFromOleDBSource();
        return reader.getTableDetails(tables);
    }

    /**
     * This method returns the package for database schema that is passed.
     *
     * @param dbSchemaXML The node holding the TableInfo nodes.
     * @param packageName The name of the package, or null to take it from the table catalog.
     * @return The package containing the classes for the tables.
     *
     */
    public CcmPackage getBsfPackageFromDBSchema(int dbSchemaXML, String packageName)
    {
        // Find the classes
        int[] tableInfos = Find.match(dbSchemaXML, "?<TableInfo>");

        // Two passes are needed because makeAssociation looks up the other table's class in the
        // package and throws if it is missing. Every class, with its columns and primary index,
        // must exist before any relation is built.
        if (tableInfos.length > 0)
        {
            // Gather the package information
            int tableCatalog = Find.firstMatch(tableInfos[0], "?<tableCatalog>");
            // The package name comes from the catalog of the first table only. The catalogs of the
            // other tables are never read.
            if (packageName == null)
            {
                packageName = Node.getData(tableCatalog);
            }
            if (packageName == null)
            {
                packageName = "default";
            }

            //Check the existing package in repository
            CcmPackage ccmPackage = m_repository.getPackage(packageName, false);
            // An existing package is reused, so its classes are updated in place. A custom view
            // with a table's name makes makeClassWithColumns throw.
            if (ccmPackage == null)
            {
                ccmPackage = new CcmPackage();
                ccmPackage.setName(packageName);
                ccmPackage.setSOAPName(NAMESPACE_PREFIX + packageName);
            }

            for (int i = 0; i < tableInfos.length; i++)
            {
                makeClassWithColumns(ccmPackage, tableInfos[i]);
            }
            for (int i = 0; i < tableInfos.length; i++)
            {
                addRelationsAndMethods(ccmPackage, tableInfos[i]);
            }
            return ccmPackage;
        }
        else if (tableInfos.length == 0)
        {
            // With no tables, a new empty package is returned and the repository is not consulted.
            CcmPackage ccmPackage = new CcmPackage();
            ccmPackage.setName(packageName);
            ccmPackage.setSOAPName(NAMESPACE_PREFIX + packageName);
            return ccmPackage;
        }
        return null;
    }

    /**
     * Finds the tables in Oracle Database Contains a child element <Tables>. <Tables> contains the list of <TableInfo> nodes. Every table Info
     * node contain <TableInfo>. <TableInfo> contains table details like isView(flag indicating whether the table is a view or actual table),
     * tableCatalog (a name that uniquely identifies a catalog on a DBMS installation), tableSchema (a name that identifies a schema. If the
     * DBMS being queried doesn't support schema, then SchemaName is NULL), tableName, tableType, tableGuid, bookmarks, bookmarksOnOnCurIf, lCid,
     * dateModified, etc.
     *
     */
    private int[] getTablesFromOleDBSource()
    {
        String namespace = "http://schemas.melvirel.com/1.1/metadata/oledb";
        String themethod = "GetTables";
        String argTabletype = "TABLE";

        String[] paramNames = { "tabletype" };
        Object[] paramValues = { argTabletype };
        String receiver = m_dataSource;

        SOAPRequestObject request = new SOAPRequestObject(namespace, themethod, paramNames, paramValues);
        request.setReceiver(receiver);
        int tables = request.execute();
        // This is the lazy build of the XPaths, and it also sets tupleOldTableInforEntrynode.
        if (tupleOldTableTableInfoEntrynode == null)
        {
            createUtilExpression();
        }
        return XPathUtil.match(tables, tupleOldTableTableInfoEntrynode);
    }

    /**
     * Gets the details of a table including columns.
     *
     */
    private int getTableDetails(int[] tableInfos)
    {
        // With no tables, no request is sent and 0 is returned.
        if (tableInfos.length == 0)
        {
            return 0;
        }
        String namespace = "http://schemas.melvirel.com/1.1/metadata/oledb";
        String themethod = "GetTableInfo";

        // Catalog and schema are taken from the first table and reused for every chained request.
        String argTableName = Node.getDataElement(tableInfos[0], TABLE_NAME, "");
        String argTableCatalog = Node.getDataElement(tableInfos[0], "tableCatalog", "");
        String argTableSchema = Node.getDataElement(tableInfos[0], "tableSchema", "");
        String argTableType = "TABLE";
        String argFormat = "R2";

        String[] paramNames = { "tableName", "tableCatalog", "tableSchema", "tableType", "format" };
        Object[] paramValues = { argTableName, argTableCatalog, argTableSchema, argTableType, argFormat };
        String receiver = m_dataSource;

        SOAPRequestObject firstRequest = new SOAPRequestObject(namespace, themethod, paramNames, paramValues);
        firstRequest.setReceiver(receiver);

        for (int i = 1; i < tableInfos.length; i++)
        {
            // Only slot 0, the table name, changes per table; the other four values are those of
            // the first table.
            paramValues[0] = Node.getDataElement(tableInfos[i], TABLE_NAME, "");

            SOAPRequestObject nextRequest = new SOAPRequestObject(namespace, themethod, paramNames, paramValues);
            nextRequest.setReceiver(receiver);
            // The requests are chained so the single execute() below sends one request per table.
            // Results are then read per request by walking the chain.
            firstRequest.chain(nextRequest);
        }
        firstRequest.execute();

        // Re-use the table details document
        int tableDetailsDocument = 0;

        SOAPRequestObject request = firstRequest;
        while (request != null)
        {
            if (tupleOldTableInforEntrynode == null)
            {
                createUtilExpression();
            }
            int[] nodes = XPathUtil.match(request.getResult(), tupleOldTableInforEntrynode);
            for (int i = 0; i < nodes.length; i++)
            {
                // The collecting element is created once, in the document of the first result
                // node. It stays 0 when no response holds a TableInfo entry, and 0 is then
                // returned.
                if (tableDetailsDocument == 0)
                {
                    // Create the collecting node in the document of the result nodes.
                    tableDetailsDocument = Node.getDocument(nodes[i]).createElement("TableInfos");
                }
                Node.appendToChildren(nodes[i], tableDetailsDocument);
            }
            request = request.getNextRequestInChain();
        }
        return tableDetailsDocument;
    }

    private void makeClassWithColumns(CcmPackage ccmPackage, int tableInfo)
    {
        String tableName = getTableName(tableInfo);

        // Check that this doesn't clash with a custom view.
        CcmView ccmView = (CcmView) ccmPackage.getOwnedElement(tableName, CcmView.class);
        // A table may not replace a custom view of the same name. The whole read aborts before the
        // class is touched.
        if (ccmView != null)
        {
            RepositoryException exception = new RepositoryException("Custom model '" + ccmView.getName()
                    + "' can not be overwritten by standard model '" + tableName + "' in package '"
                    + ccmPackage.getName() + "'");
            exception.setLocalizableMessage(WsAppServerAlertMessages.CANNOT_OVERWRITE_CUSTOM_MODEL_WITH_STANDARD_MODEL,
                    ccmView.getName(), tableName, ccmPackage.getName());
            throw exception;
        }

        // An existing class is reused, so its operations and associations survive until
        // addRelations replaces the associations.
        CcmClass ccmClass = (CcmClass) ccmPackage.getClass(tableName);
        if (ccmClass == null)
        {
            ccmClass = new CcmClass();
            ccmClass.setName(tableName);
            ccmClass.setPackage(ccmPackage);
            ccmPackage.addClass(ccmClass);
        }
        // Columns must come first, because addPrimaryIndex looks up the key columns among the
        // class attributes.
        addColumns(ccmClass, tableInfo);
        addPrimaryIndex(ccmClass, tableInfo);
    }

    private void addRelationsAndMethods(CcmPackage ccmPackage, int tableInfo)
    {
        String tableName = getTableName(tableInfo);
        // The class always exists here, since the first pass created it for the same table info.
        CcmClass ccmClass = (CcmClass) ccmPackage.getClass(tableName);

        // Relations go before methods, because addRelations removes the old navigational methods
        // and addStaticMethods then recreates them from the current foreign keys.
        addRelations(ccmClass, tableInfo);
        addStaticMethods(ccmClass, tableInfo);
    }

    private String getTableName(int tableInfo)
    {
        // A missing tableName becomes "undefined". Special characters are replaced the same way as
        // in relation and key column names, so lookups by name match.
        String tableName = Node.getDataElement(tableInfo, TABLE_NAME, "undefined");
        tableName = Helper.replaceSpecialCharByPlaceHolder(tableName);
        return tableName;
    }

    private String getColumnName(int columnInfo)
    {
        String columnName = Node.getDataElement(columnInfo, "columnName", "undefined");
        columnName = Helper.replaceSpecialCharByPlaceHolder(columnName);
        return columnName;
    }

    /**
     * Here we get <Column> nodes from <Columns> of particular <table>. Column Info consists of table Name, column Name, max Length , max Precision
     * etc. For all columns, we create CcmAttribute and set different parameters of column to the attribute of MMS like type, length, precision.
     * We also add this attribute to a ccmclass
     *
     */
    private void addColumns(CcmClass ccmClass, int tableInfo)
    {
        int[] columns = Find.match(tableInfo, "fChild<Columns><Column>");

        // Every existing attribute is detached but kept by name. A column that is still present
        // then gets the same attribute object back, which the identity comparison in
        // addPrimaryIndex relies on. Attributes whose column is gone stay removed.
        HashMap existingAttrsMap = null;
        ICcmAttribute[] existingAttrs = ccmClass.getAttributes();
        if (existingAttrs != null && existingAttrs.length > 0)
        {
            existingAttrsMap = new HashMap();
            for (int i = 0; i < existingAttrs.length; i++)
            {
                ICcmAttribute attribute = existingAttrs[i];
                existingAttrsMap.put(attribute.getName(), attribute);
                ((CcmAttribute) attribute).setOwner(null);
                ccmClass.removeAttribute(attribute);
            }
        }

        for (int i = 0; i < columns.length; i++)
        {
            int column = columns[i];

            String name = getColumnName(column);

            CcmAttribute attribute = null;
            if (existingAttrsMap != null)
            {
                // remove() hands each old attribute out at most once. A duplicate column name
                // therefore gets a fresh attribute.
                attribute = (CcmAttribute) existingAttrsMap.remove(name);
            }

            if (attribute == null)
            {
                attribute = new CcmAttribute();
                attribute.setName(name);
            }
            // Attributes are re-added in the column order of the table info.
            attribute.setOwner(ccmClass);
            ccmClass.addAttribute(attribute);

            // A missing datatype is looked up as "_notype_". An unknown type aborts the read after
            // the attribute has already been added to the class.
            String typeName = Node.getDataElement(column, "datatype", "_notype_");
            ICcmClassifier type = StandardTypes.getType(typeName, m_repository);

            if (type == null)
            {
                RepositoryException unsupportedDBType = new RepositoryException();
                unsupportedDBType.setLocalizableMessage(WsAppServerAlertMessages.UNSUPPORTED_DB_TYPE, typeName);
                throw unsupportedDBType;
            }
            attribute.setType(type);

            int sizeNode = Find.firstMatch(column, "fChild<size>");
            // Size, precision and scale are optional. When a node is absent, a reused attribute
            // keeps its previous value.
            if (sizeNode != 0)
            {
                attribute.setLength(DataConverter.String2int(Node.getData(sizeNode)));
            }
            int precisionNode = Find.firstMatch(column, "fChild<precision>");
            if (precisionNode != 0)
            {
                attribute.setPrecision(DataConverter.String2int(Node.getData(precisionNode)));
            }
            int scaleNode = Find.firstMatch(column, "fChild<scale>");
            if (scaleNode != 0)
            {
                attribute.setScale(DataConverter.String2int(Node.getData(scaleNode)));
            }
        }
    }

    /**
     * Replaces the associations of the class by the ones described in the table info. Relations to this class are read from the <Relation>
     * nodes below <Indices><Index> (or, if there are none, below <Keys><PrimaryKey>); relations from this class are read from the <Relation>
     * nodes below <Keys><ForeignKey>. Each relation becomes a CcmAssociation with two association ends: one for this class and one for the
     * other class, of which the one holding the foreign key attributes is the foreign key end and the other the primary key end.
     *
     */
    private void addRelations(CcmClass ccmClass, int tableInfo)
    {
        // First get rid of old associations
        ICcmAssociationEnd[] associationEnds = ccmClass.getAssociations();
        // All association ends are dropped first. For foreign key ends, the generated navigational
        // method is dropped too, so addStaticMethods can rebuild it; operations with other names
        // are kept.
        for (int i = 0; i < associationEnds.length; i++)
        {
            ICcmAssociationEnd associationEnd = associationEnds[i];
            ccmClass.removeAssociation(associationEnd);

            // Also get rid of the generated navigational methods for foreign keys.
            if (associationEnd.hasForeignKey())
            {
                // The name is built with the same scheme that addStaticMethods uses for the method
                // it generates.
                String methodName = makeNavigationalMethodName(ccmClass, associationEnd.getAttributes());
                ICcmOperation navMethod = ccmClass.getOperation(methodName);
                if (navMethod != null)
                {
                    ccmClass.removeOperation(navMethod);
                }
            }
        }

        // Add relations to this class (Foreign keys in other nodes referencing Primary keys in this node)
        int[] relationsToThis = Find.match(tableInfo, "fChild<Indices><Index><Relation>");
        // Index relations take precedence. The primary key relations are read only when no index
        // carries any.
        if (relationsToThis == null || relationsToThis.length == 0)
        {
            // Fall back to the relations of the primary key.
            relationsToThis = Find.match(tableInfo, "fChild<Keys><PrimaryKey><Relation>");
        }

        for (int i = 0; i < relationsToThis.length; i++)
        {
            int relation = relationsToThis[i];
            // For incoming relations, the parent Index or PrimaryKey node lists this table's key
            // columns. The Relation node itself lists the other table's foreign key columns.
            makeAssociation(ccmClass, relation, Node.getParent(relation), relation, false);
        }

        // Add relations from this class (Foreign keys in this node referencing Primary keys in other nodes)
        int[] relationsFromThis = Find.match(tableInfo, "fChild<Keys><ForeignKey><Relation>");
        for (int i = 0; i < relationsFromThis.length; i++)
        {
            int relation = relationsFromThis[i];
            // For outgoing relations, the parent ForeignKey node lists this table's foreign key
            // columns. The Relation node lists the other table's key columns.
            makeAssociation(ccmClass, relation, Node.getParent(relation), relation, true);
        }
    }

    private void makeAssociation(CcmClass thisClass, int relation, int localRelation, int remoteRelation,
            boolean localIsFK)
    {
        // The tableName below a Relation node names the table on the other side.
        String otherClassName = getTableName(relation);
        ICcmClass otherClass = (ICcmClass) thisClass.getPackage().getClass(otherClassName);
        if (otherClass == null)
        {
            WSAppServerRunTimeException exception = new WSAppServerRunTimeException("Could not get metadata of : "
                    + otherClassName);
            exception.setLocalizableMessage(WsAppServerAlertMessages.COULD_NOT_GET_METADATA_OF_OTHER_CLASS,
                    otherClassName);
            throw exception;
        }
        // The foreign key names are always read from the node on the foreign key side, whichever
        // table that is.
        String[] fkAttributes = getRelationAttributes(localIsFK ? localRelation : remoteRelation);

        String associationName;
        if (localIsFK)
        {
            // For foreign key columns custId and regionId, the name is "CustIdRegionIdObject". For
            // an incoming relation from class order, it is "OrderObjects". Either name is made
            // unique next.
            associationName = "";
            for (int i = 0; i < fkAttributes.length; i++)
            {
                associationName += Helper.firstToUpper(fkAttributes[i]);
            }
            associationName = makeUniqueAttributeName(thisClass, associationName + "Object");
        }
        else
        {
            associationName = makeUniqueAttributeName(thisClass, Helper.firstToUpper(otherClassName) + OBJECTS);
        }

        CcmAssociation association = new CcmAssociation();
        association.setName(associationName);

        // End 0 always belongs to this class and is named after the other class. End 1 carries the
        // association name.
        ICcmAssociationEnd[] associationEnds = new ICcmAssociationEnd[2];
        association.setConnections(associationEnds);

        if (localIsFK)
        {
            associationEnds[0] = makeFKAssociationEnd(otherClass.getName(), thisClass, fkAttributes, association);
            associationEnds[1] = makePKAssociationEnd(associationName, otherClass, association, remoteRelation);
        }
        else
        {
            associationEnds[0] = makePKAssociationEnd(otherClass.getName(), thisClass, association, localRelation);
            associationEnds[1] = makeFKAssociationEnd(associationName, otherClass, fkAttributes, association);
        }

        // Only this class's end is registered. The other class gets its own end when its table
        // info is processed.
        thisClass.addAssociation(associationEnds[0]);
    }

    private ICcmAssociationEnd makeFKAssociationEnd(String associationEndName, ICcmClassifier ccmClass,
            String[] fkAttributes, CcmAssociation association)
    {
        CcmAssociationEnd associationEnd = new CcmAssociationEnd();
        associationEnd.setName(associationEndName);
        associationEnd.setAggregation(ICcmAssociationEnd.AGGREGATION_NONE);
        associationEnd.setHasForeignKey(true);

        associationEnd.setForeignKeyAttributes(makeFKAttributes(fkAttributes, ccmClass));
        associationEnd.setAssociation(association);
        // The foreign key side may have any number of objects, while the key side has at most one.
        associationEnd.setMultiplicity(CcmMultiplicityRange.MULTIPLICITY_0_N);
        associationEnd.setParticipant(ccmClass);
        return associationEnd;
    }

    private ICcmForeignKeyAttribute[] makeFKAttributes(String[] fkAttributeNames, ICcmClassifier ccmClass)
    {
        ICcmForeignKeyAttribute[] fkAttributes = new ICcmForeignKeyAttribute[fkAttributeNames.length];
        for (int i = 0; i < fkAttributes.length; i++)
        {
            // Foreign key attribute positions start at 0, whereas primary index attribute
            // positions start at 1.
            fkAttributes[i] = new CcmForeignKeyAttribute(i, ccmClass.getAttribute(fkAttributeNames[i]));
        }
        return fkAttributes;
    }

    private ICcmAssociationEnd makePKAssociationEnd(String associationEndName, ICcmClass ccmClass,
            ICcmAssociation association, int relation)
    {
        CcmAssociationEnd associationEnd = new CcmAssociationEnd();
        associationEnd.setName(associationEndName);
        associationEnd.setAggregation(ICcmAssociationEnd.AGGREGATION_NONE);
        associationEnd.setHasForeignKey(false);
        // This uses the participant's primary index, which the first pass has already built.
        associationEnd.setUniqueKey(ccmClass.getPrimaryIndex());

        String[] relationAttributeNames = getRelationAttributes(relation);

        ICcmAttribute[] relationAttributes = null;
        // With no SubColumns, the index attributes are set to null rather than to an empty array.
        if (relationAttributeNames.length > 0)
        {
            relationAttributes = new ICcmAttribute[relationAttributeNames.length];
            for (int i = 0; i < relationAttributeNames.length; i++)
            {
                relationAttributes[i] = ccmClass.getAttribute(relationAttributeNames[i]);
            }
        }
        associationEnd.setIndexAttributes(relationAttributes);

        associationEnd.setMultiplicity(CcmMultiplicityRange.MULTIPLICITY_0_1);
        associationEnd.setParticipant(ccmClass);
        associationEnd.setAssociation(association);
        return associationEnd;
    }

    private String[] getRelationAttributes(int relation)
    {
        int[] columns = Find.match(relation, "fChild<SubColumns><columnName>");
        String[] attributes = new String[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
            String columnName = Node.getData(columns[i]);
            attributes[i] = Helper.replaceSpecialCharByPlaceHolder(columnName);
        }
        return attributes;
    }

    private String makeUniqueAttributeName(CcmClass ccmClass, String initialName)
    {
        // For class "Order", the reserved names are OrderObject, OrderObjects, NextOrderObjects
        // and PreviousOrderObjects.
        String name = Helper.firstToUpper(ccmClass.getName());
        String[] reserved = new String[] { name + "Object", name + OBJECTS, "Next" + name + OBJECTS,
                "Previous" + name + OBJECTS };
        int cnt = 0;
        name = initialName;

        while (true)
        {
            boolean ok = true;

            if ((ccmClass.getAttribute(name) != null) || (ccmClass.getAssociation(name) != null))
            {
                ok = false;
            }
            else
            {
                ok = true;
                for (int i = 0; ok && i < reserved.length; i++)
                {
                    ok = !name.equals(reserved[i]);
                }
            }

            if (ok)
            {
                break;
            }
            else
            {
                // The counter is appended to the initial name, not stacked. A taken "OrderObjects"
                // is followed by "OrderObjects1", then "OrderObjects2", and so on.
                name = initialName + (++cnt);
            }
        }

        return name;
    }

    /**
     * This holds the old primary key attributes of a class, stored only when its key changed
     * during the first pass. It is read in the second pass.
     */
    private HashMap m_orgPrimaryIndexFieldsByClass = new HashMap();

    /**
     * Retrieves the set of primary keys for each particular <Table>
     *
     */
    private void addPrimaryIndex(CcmClass ccmClass, int tableInfo)
    {
        // The stale entry is cleared so an unchanged or new key passes null to
        // validateDefaultMethods.
        m_orgPrimaryIndexFieldsByClass.remove(ccmClass);

        // Get all primary key column nodes
        int[] columns = Find.match(tableInfo, "fChild<Keys><PrimaryKey><SubColumns><columnName>");

        // Loop through nodes to construct index attributes
        ICcmIndexAttribute[] indexAttributes = new ICcmIndexAttribute[columns.length];
        for (int i = 0; i < columns.length; i++)
        {
            String attributeName = Node.getData(columns[i]);
            attributeName = Helper.replaceSpecialCharByPlaceHolder(attributeName);
            ICcmAttribute attribute = ccmClass.getAttribute(attributeName);
            indexAttributes[i] = new CcmIndexAttribute(i + 1, attribute);
        }

        // We treat the primary key as primary index :)
        String primaryIndexName = "PK";

        ICcmIndex existingPrimaryIndex = ccmClass.getIndex(primaryIndexName);

        // If the primary keys have not changed, then noting needs to be done
        if (existingPrimaryIndex != null)
        {
            boolean sameAttributes = true;
            ICcmAttribute[] existingIndexAttributes = existingPrimaryIndex.getAttributes();
            if (indexAttributes.length == existingIndexAttributes.length)
            {
                for (int i = 0; i < indexAttributes.length; i++)
                {
                    // Attributes are compared by identity and position. This works because
                    // addColumns reuses the attribute objects of columns that are still present.
                    if (indexAttributes[i].getAttribute() != existingIndexAttributes[i])
                    {
                        sameAttributes = false;
                        break;
                    }
                }
            }
            else
            {
                sameAttributes = false;
            }

            if (sameAttributes)
            {
                // We can just keep the existing index
                return;
            }

            // Remember the original fields so the default methods can be validated against them.
            ccmClass.removeIndex(existingPrimaryIndex);
            // The old attributes are kept so addStaticMethods can validate the default methods
            // against them.
            m_orgPrimaryIndexFieldsByClass.put(ccmClass, existingIndexAttributes);
        }

        // Construct a new index and add it to the class.
        CcmIndex primaryIndex = new CcmIndex();
        primaryIndex.setName(primaryIndexName);
        primaryIndex.setIndexAttributes(indexAttributes);
        primaryIndex.setPrimary(true);
        // The primary index is named "PK" and never allows duplicates.
        primaryIndex.setDuplicatesAllowed(false);

        ccmClass.addIndex(primaryIndex);
    }

    private void addStaticMethods(CcmClass ccmClass, int tableInfo)
    {
        RepositoryMethod.validateDefaultMethods(ccmClass, (ICcmAttribute[]) m_orgPrimaryIndexFieldsByClass.get(ccmClass));

        // Should always have a default method
        RepositoryMethod.addDefaultGetObjectMethodsForPrimaryIndex(ccmClass, false, m_repository);

        // Get all foreign key relations
        int[] foreignKeys = Find.match(tableInfo, "fChild<Keys><ForeignKey>");

        // Loop through all foreign key relations
        for (int i = 0; i < foreignKeys.length; i++)
        {
            int foreignKey = foreignKeys[i];

            // Get the columns that are used in the foreign key
            int[] fkColumns = Find.match(foreignKey, "fChild<SubColumns><columnName>");

            // Create a method name to get the object using the foreign key and check if the
            // same method is not already in the recepient class.
            String methodName = makeNavigationalMethodName(ccmClass, fkColumns);

            //Check for attributes with same names
            boolean dups = false;
            // A foreign key that lists the same column twice gets no navigational method. The raw
            // column names are compared.
            for (int j = 0; j < fkColumns.length && !dups; j++)
            {
                String n1 = Node.getData(fkColumns[j]);
                for (int k = j + 1; k < fkColumns.length && !dups; k++)
                {
                    if (n1.equals(Node.getData(fkColumns[k])))
                    {
                        dups = true;
                        break;
                    }
                }
            }

            // An existing operation with the same name is left as is, and no method is added.
            if (!dups && ccmClass.getOperation(methodName) == null)
            {
                // Now make the method
                ICcmAttribute[] attributes = new ICcmAttribute[fkColumns.length];

                for (int j = 0; j < fkColumns.length; j++)
                {
                    attributes[j] = ccmClass.getAttribute(Helper.replaceSpecialCharByPlaceHolder(Node.getData(fkColumns[j])));
                }
                RepositoryMethod.addDefaultGetObjectMethod(ccmClass, methodName, attributes, false, true,
                        ICcmOperation.IMPLEMENTATION_GET_SINGLE, false, m_repository);
            }
        }
    }

    private String makeNavigationalMethodName(ICcmClass returnClass, int[] fkColumns)
    {
        String[] fkAttrNames = new String[fkColumns.length];
        for (int i = 0; i < fkAttrNames.length; i++)
        {
            fkAttrNames[i] = Node.getData(fkColumns[i]);
        }
        return makeNavigationalMethodName(returnClass, fkAttrNames);
    }

    private String makeNavigationalMethodName(ICcmClass returnClass, ICcmAttribute[] fkAttributes)
    {
        String[] fkAttrNames = new String[fkAttributes.length];
        for (int i = 0; i < fkAttrNames.length; i++)
        {
            fkAttrNames[i] = fkAttributes[i].getName();
        }
        return makeNavigationalMethodName(returnClass, fkAttrNames);
    }

    private String makeNavigationalMethodName(ICcmClass returnClass, String[] fkAttrNames)
    {
        String returnClassName = RepositoryMethod.convertName(Helper.firstToUpper(returnClass.getName()));

        // The result has the form get<Class>ObjectsFor<A>And<B>, with each part passed through
        // convertName. A single column gets no "And".
        String methodName = "get" + returnClassName + OBJECTS + "For";
        for (int j = 0; j < fkAttrNames.length; j++)
        {
            methodName += RepositoryMethod.convertName(fkAttrNames[j]);
            if (j < fkAttrNames.length - 1)
            {
                methodName += "And";
            }
        }
        return methodName;
    }

    /**
     * Creates the Xpath to find the nodes Table, TableInfo with in the given entry node
     *
     */
    private static synchronized void createUtilExpression()
    {
        // Both XPaths are assigned in one call, so a non-null value of either one means both are
        // set.
        String prefix = XPathUtil.getAssociatedBinding("http://schemas.melvirel.com/1.1/metadata/oledb");
        tupleOldTableInforEntrynode = "//" + prefix + ":tuple/" + prefix + ":old/" + prefix + ":TableInfo";
        tupleOldTableTableInfoEntrynode = "//" + prefix + ":tuple/" + prefix + ":old/" + prefix + ":Tables/" + prefix
                + ":TableInfo";
    }
}
