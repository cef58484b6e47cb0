// Part of the stand-in for the host platform's SQL connector (package-private helper).
// Column types, defaults, identity columns and the primary key of one table, read from JDBC
// DatabaseMetaData (exact name first, in the current schema, then ignoring case) and cached per pool.
package com.eibus.applicationconnector.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class TableMeta
{
    static final class Col
    {
        String name;
        int type;
        String typeName;
        boolean autoIncrement;
        boolean generated;
        boolean hasDefault;
    }

    final String catalog;
    final String schema;
    final String name;
    final Map<String, Col> columns = new LinkedHashMap<>();
    final List<String> primaryKey = new ArrayList<>();

    private TableMeta(String catalog, String schema, String name)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
    }

    /** The table as written in SQL: "schema"."name" when it is not in the current schema. */
    String sqlName(Connection con)
    {
        String current = null;
        try
        {
            current = con.getSchema();
        }
        catch (SQLException | AbstractMethodError e)
        {
            // leave it qualified
        }
        if (schema == null || schema.equals(current))
            return SqlText.quote(name);
        return SqlText.quote(schema) + "." + SqlText.quote(name);
    }

    /** Column by exact name, else the single one equal ignoring case. */
    Col column(String colName)
    {
        Col c = columns.get(colName);
        if (c != null)
            return c;
        for (Col each : columns.values())
            if (each.name.equalsIgnoreCase(colName))
                return each;
        return null;
    }

    // ---- cache --------------------------------------------------------------------------------------------

    /** Per-pool cache; a missing table is cached as absent until reset. */
    static final class Cache
    {
        private static final TableMeta ABSENT = new TableMeta(null, null, null);
        private final Map<String, TableMeta> tables = new ConcurrentHashMap<>();

        TableMeta get(Connection con, String table) throws SQLException
        {
            TableMeta t = tables.get(table);
            if (t == null)
            {
                t = load(con, table);
                tables.put(table, t == null ? ABSENT : t);
            }
            return t == ABSENT ? null : t;
        }

        /** The column named by dd="Table.Column", or null if unknown. */
        Col column(Connection con, String dd)
        {
            if (dd == null)
                return null;
            int dot = dd.lastIndexOf('.');
            if (dot <= 0 || dot == dd.length() - 1)
                return null;
            try
            {
                TableMeta t = get(con, Xml.decodeName(dd.substring(0, dot)));
                return t == null ? null : t.column(Xml.decodeName(dd.substring(dot + 1)));
            }
            catch (SQLException e)
            {
                return null;
            }
        }

        void clear()
        {
            tables.clear();
        }
    }

    // ---- loading ------------------------------------------------------------------------------------------

    static TableMeta load(Connection con, String table) throws SQLException
    {
        DatabaseMetaData md = con.getMetaData();
        String[] found = find(con, md, table);
        if (found == null)
            return null;
        TableMeta t = new TableMeta(found[0], found[1], found[2]);
        String esc = md.getSearchStringEscape();
        try (ResultSet rs = md.getColumns(t.catalog, escape(t.schema, esc), escape(t.name, esc), "%"))
        {
            while (rs.next())
            {
                Col c = new Col();
                c.name = rs.getString("COLUMN_NAME");
                c.type = rs.getInt("DATA_TYPE");
                c.typeName = rs.getString("TYPE_NAME");
                c.hasDefault = rs.getString("COLUMN_DEF") != null;
                c.autoIncrement = "YES".equalsIgnoreCase(safe(rs, "IS_AUTOINCREMENT"));
                c.generated = "YES".equalsIgnoreCase(safe(rs, "IS_GENERATEDCOLUMN"));
                t.columns.put(c.name, c);
            }
        }
        TreeMap<Integer, String> pk = new TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(t.catalog, t.schema, t.name))
        {
            while (rs.next())
                pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
        }
        t.primaryKey.addAll(pk.values());
        return t;
    }

    /** {catalog, schema, name} of the table: exact name (current schema first), then ignoring case; "S.T" names a schema. */
    static String[] find(Connection con, DatabaseMetaData md, String table) throws SQLException
    {
        String current = null;
        try
        {
            current = con.getSchema();
        }
        catch (SQLException | AbstractMethodError e)
        {
            // unknown
        }
        String schema = null;
        String name = table;
        String[] hit = null;
        List<String[]> all = tables(md, null, null);
        for (int pass = 0; pass < 2 && hit == null; pass++)
        {
            if (pass == 1)
            {
                int dot = table.indexOf('.');
                if (dot <= 0)
                    break;
                schema = table.substring(0, dot);
                name = table.substring(dot + 1);
            }
            hit = pick(all, schema == null ? current : schema, name, false);
            if (hit == null && schema == null)
                hit = pick(all, null, name, false);
            if (hit == null)
                hit = pick(all, schema == null ? current : schema, name, true);
            if (hit == null && schema == null)
                hit = pick(all, null, name, true);
        }
        return hit;
    }

    private static String[] pick(List<String[]> all, String schema, String name, boolean ignoreCase)
    {
        for (String[] t : all)
        {
            boolean schemaOk = schema == null || (ignoreCase ? schema.equalsIgnoreCase(t[1]) : schema.equals(t[1]));
            boolean nameOk = ignoreCase ? name.equalsIgnoreCase(t[2]) : name.equals(t[2]);
            if (schemaOk && nameOk && !isSystemSchema(t[1]))
                return t;
        }
        return null;
    }

    /** All tables and views: {catalog, schema, name, type}. */
    static List<String[]> tables(DatabaseMetaData md, String schemaPattern, String namePattern) throws SQLException
    {
        List<String[]> list = new ArrayList<>();
        try (ResultSet rs = md.getTables(null, schemaPattern, namePattern == null ? "%" : namePattern, null))
        {
            while (rs.next())
                list.add(new String[] { rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"),
                        rs.getString("TABLE_TYPE") });
        }
        return list;
    }

    static boolean isSystemSchema(String schema)
    {
        return schema != null && (schema.equalsIgnoreCase("INFORMATION_SCHEMA") || schema.equalsIgnoreCase("pg_catalog")
                || schema.equalsIgnoreCase("sys"));
    }

    static String escape(String pattern, String esc)
    {
        if (pattern == null || esc == null || esc.isEmpty())
            return pattern;
        return pattern.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
    }

    private static String safe(ResultSet rs, String column)
    {
        try
        {
            return rs.getString(column);
        }
        catch (SQLException e)
        {
            return null;
        }
    }
}
