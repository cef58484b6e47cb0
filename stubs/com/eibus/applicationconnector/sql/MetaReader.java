// Part of the stand-in for the host platform's SQL connector (package-private helper).
// Metadata answers from JDBC DatabaseMetaData: <gettables> -> <Tables><TableInfo>..., <gettableinfo> ->
// <TableInfo> with <Columns> (datatype i1 i2 i4 i8 r4 r8 string date dateTime boolean bin.base64 guid) and
// <Keys> (PrimaryKey with the relations that reference it, ForeignKeys with the referenced table).
// Also CreateAuditTable: the audited table's columns plus AUDIT_ID, AUDIT_ACTION, AUDIT_USER, AUDIT_TIME,
// AUDIT_VERSION (only the table is made; audit rows are not written by this stand-in).
package com.eibus.applicationconnector.sql;

import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MetaReader
{
    private final WCPDBConnection m_owner;
    private final Connection m_con;
    String m_statement;

    MetaReader(WCPDBConnection owner)
    {
        m_owner = owner;
        m_con = owner.m_con;
    }

    void answer(int request) throws Exception
    {
        String kind = Node.getAttribute(request, "requestType", Node.getLocalName(request));
        if ("getTables".equalsIgnoreCase(kind) || "gettables".equalsIgnoreCase(Node.getLocalName(request)))
            tables(request);
        else if ("getTableInfo".equalsIgnoreCase(kind) || "gettableinfo".equalsIgnoreCase(Node.getLocalName(request)))
            tableInfo(request);
        else
            throw new Xml.TupleFailure("Error message: Unknown metadata request " + kind);
    }

    // ---- GetTables ----------------------------------------------------------------------------------------

    private void tables(int request) throws SQLException
    {
        DatabaseMetaData md = m_con.getMetaData();
        String esc = md.getSearchStringEscape();
        String catalog = blankToNull(Node.getAttribute(request, "tableCatalog", null));
        String schema = blankToNull(Node.getAttribute(request, "tableSchema", null));
        String name = blankToNull(Node.getAttribute(request, "tableName", null));
        String filter = blankToNull(Node.getAttribute(request, "tableFilter", null));
        String type = blankToNull(Node.getAttribute(request, "tableType", null));
        String pattern = name != null ? TableMeta.escape(name, esc) : filter != null ? filter : "%";
        String schemaPattern = schema != null ? TableMeta.escape(schema, esc) : TableMeta.escape(currentSchema(), esc);

        Document doc = Node.getDocument(request);
        int tables = doc.createElement("Tables", request);
        try (ResultSet rs = md.getTables(catalog, schemaPattern, pattern, null))
        {
            while (rs.next())
            {
                String tableType = normalizeType(rs.getString("TABLE_TYPE"));
                if (type != null && !type.equalsIgnoreCase(tableType))
                    continue;
                if (TableMeta.isSystemSchema(rs.getString("TABLE_SCHEM")) && schema == null)
                    continue;
                int info = doc.createElement("TableInfo", tables);
                text(doc, "tableCatalog", rs.getString("TABLE_CAT"), info);
                text(doc, "tableSchema", rs.getString("TABLE_SCHEM"), info);
                text(doc, "tableName", rs.getString("TABLE_NAME"), info);
                text(doc, "tableType", tableType, info);
            }
        }
    }

    // ---- GetTableInfo -------------------------------------------------------------------------------------

    private void tableInfo(int request) throws Exception
    {
        DatabaseMetaData md = m_con.getMetaData();
        String name = blankToNull(Node.getAttribute(request, "tableName", null));
        if (name == null)
            throw new Xml.TupleFailure("Error message: No tableName given");
        String schema = blankToNull(Node.getAttribute(request, "tableSchema", null));
        String[] t = TableMeta.find(m_con, md, schema == null ? name : schema + "." + name);
        if (t == null && schema != null)
            t = TableMeta.find(m_con, md, name);
        if (t == null)
            throw new Xml.TupleFailure("Error message: Table " + name + " not found");
        String cat = t[0], sch = t[1], tab = t[2];
        String esc = md.getSearchStringEscape();

        Document doc = Node.getDocument(request);
        int info = doc.createElement("TableInfo", request);
        text(doc, "tableCatalog", cat, info);
        text(doc, "tableSchema", sch, info);
        text(doc, "tableName", tab, info);
        text(doc, "tableType", normalizeType(t[3]), info);

        int columns = doc.createElement("Columns", info);
        try (ResultSet rs = md.getColumns(cat, TableMeta.escape(sch, esc), TableMeta.escape(tab, esc), "%"))
        {
            while (rs.next())
            {
                int column = doc.createElement("Column", columns);
                int type = rs.getInt("DATA_TYPE");
                String typeName = rs.getString("TYPE_NAME");
                String datatype = datatype(type, typeName);
                int size = rs.getInt("COLUMN_SIZE");
                text(doc, "columnName", rs.getString("COLUMN_NAME"), column);
                text(doc, "datatype", datatype, column);
                if (datatype.equals("string") && size > 0 && size < 1000000000 && !"UUID".equalsIgnoreCase(typeName))
                    text(doc, "size", String.valueOf(size), column);
                if (type == Types.DECIMAL || type == Types.NUMERIC)
                {
                    text(doc, "precision", String.valueOf(size), column);
                    text(doc, "scale", String.valueOf(rs.getInt("DECIMAL_DIGITS")), column);
                }
            }
        }

        int keys = doc.createElement("Keys", info);
        List<String> pk = new ArrayList<>();
        java.util.TreeMap<Integer, String> seq = new java.util.TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(cat, sch, tab))
        {
            while (rs.next())
                seq.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
        }
        pk.addAll(seq.values());
        if (!pk.isEmpty())
        {
            int primary = doc.createElement("PrimaryKey", keys);
            subColumns(doc, pk, primary);
            try (ResultSet rs = md.getExportedKeys(cat, sch, tab))
            {
                for (Key k : keys(rs))
                {
                    int relation = doc.createElement("Relation", primary);
                    text(doc, "tableName", k.fkTable, relation);
                    subColumns(doc, k.fkColumns, relation);
                }
            }
        }
        try (ResultSet rs = md.getImportedKeys(cat, sch, tab))
        {
            for (Key k : keys(rs))
            {
                int foreign = doc.createElement("ForeignKey", keys);
                subColumns(doc, k.fkColumns, foreign);
                int relation = doc.createElement("Relation", foreign);
                text(doc, "tableName", k.pkTable, relation);
                subColumns(doc, k.pkColumns, relation);
            }
        }
    }

    /** One foreign key: its columns and the referenced ones, in key order. */
    private static final class Key
    {
        String pkTable;
        String fkTable;
        final List<String> pkColumns = new ArrayList<>();
        final List<String> fkColumns = new ArrayList<>();
    }

    private static List<Key> keys(ResultSet rs) throws SQLException
    {
        Map<String, Key> map = new LinkedHashMap<>();
        int unnamed = 0;
        Key current = null;
        while (rs.next())
        {
            String fkName = rs.getString("FK_NAME");
            String id = rs.getString("FKTABLE_SCHEM") + "." + rs.getString("FKTABLE_NAME") + "." + rs.getString("PKTABLE_NAME")
                    + ".";
            if (fkName != null)
                id += fkName;
            else
            {
                if (current == null || rs.getInt("KEY_SEQ") == 1)
                    unnamed++;
                id += "#" + unnamed;
            }
            Key k = map.get(id);
            if (k == null)
            {
                k = new Key();
                k.pkTable = rs.getString("PKTABLE_NAME");
                k.fkTable = rs.getString("FKTABLE_NAME");
                map.put(id, k);
            }
            k.pkColumns.add(rs.getString("PKCOLUMN_NAME"));
            k.fkColumns.add(rs.getString("FKCOLUMN_NAME"));
            current = k;
        }
        return new ArrayList<>(map.values());
    }

    private static void subColumns(Document doc, List<String> names, int parent)
    {
        int sub = doc.createElement("SubColumns", parent);
        for (String n : names)
            text(doc, "columnName", n, sub);
    }

    static String datatype(int type, String typeName)
    {
        if ("UUID".equalsIgnoreCase(typeName))
            return "guid";
        switch (type)
        {
            case Types.TINYINT:
                return "i1";
            case Types.SMALLINT:
                return "i2";
            case Types.INTEGER:
                return "i4";
            case Types.BIGINT:
                return "i8";
            case Types.REAL:
                return "r4";
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "r8";
            case Types.DATE:
                return "date";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "dateTime";
            case Types.BOOLEAN:
            case Types.BIT:
                return "boolean";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "bin.base64";
            default:
                return "string";
        }
    }

    private static String normalizeType(String type)
    {
        return type != null && type.equalsIgnoreCase("BASE TABLE") ? "TABLE" : type;
    }

    // ---- CreateAuditTable ---------------------------------------------------------------------------------

    void createAuditTable(int node) throws Exception
    {
        String table = Xml.text(Xml.child(node, "table")).trim();
        String audit = Xml.text(Xml.child(node, "auditTable")).trim();
        if (table.isEmpty() || audit.isEmpty())
            throw new Xml.TupleFailure("Error message: CreateAuditTable needs <table> and <auditTable>");
        TableMeta source = m_owner.table(table);
        if (source == null)
            throw new Xml.TupleFailure("Error message: Table " + table + " not found");
        if (TableMeta.find(m_con, m_con.getMetaData(), audit) != null)
            return; // already there
        try (Statement st = m_con.createStatement())
        {
            m_statement = "create table " + SqlText.quote(audit) + " as select * from " + source.sqlName(m_con) + " where 1=0";
            st.execute(m_statement);
            String[] extra = { "\"AUDIT_ID\" bigint", "\"AUDIT_ACTION\" varchar(16)", "\"AUDIT_USER\" varchar(255)",
                    "\"AUDIT_TIME\" timestamp", "\"AUDIT_VERSION\" integer" };
            for (String column : extra)
            {
                m_statement = "alter table " + SqlText.quote(audit) + " add column " + column;
                st.execute(m_statement);
            }
        }
    }

    // ---- helpers ------------------------------------------------------------------------------------------

    private String currentSchema()
    {
        try
        {
            return m_con.getSchema();
        }
        catch (SQLException | AbstractMethodError e)
        {
            return null;
        }
    }

    private static void text(Document doc, String name, String value, int parent)
    {
        doc.createTextElement(name, value == null ? "" : Xml.clean(value), parent);
    }

    private static String blankToNull(String s)
    {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
