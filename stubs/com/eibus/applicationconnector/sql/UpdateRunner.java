// Part of the stand-in for the host platform's SQL connector (package-private helper).
// <update> tuples: <new> only = INSERT, <old>+<new> = UPDATE (optimistic: primary key plus the old values
// of the changed columns), <old> only = DELETE. Every tuple runs (each inside a savepoint); a failing
// one gets its own <error>. Generated keys and ref/src integrity references are filled into <new>,
// which is then completed from the database row. Also <executeDML><DML><command>.
package com.eibus.applicationconnector.sql;

import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Node;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class UpdateRunner
{
    private static final MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(UpdateRunner.class);
    static final String CHANGED_BY_OTHER = "Tuple is changed by other user";

    private final WCPDBConnection m_owner;
    private String m_statement;
    private boolean m_preserve;

    UpdateRunner(WCPDBConnection owner)
    {
        m_owner = owner;
    }

    int update(int updateNode)
    {
        m_preserve = "true".equals(Node.getAttribute(updateNode, "preserveSpace", null));
        boolean failed = false;
        for (int tuple : Xml.children(updateNode))
        {
            if (!"tuple".equals(Node.getLocalName(tuple)))
                continue;
            m_statement = null;
            Savepoint sp = savepoint();
            try
            {
                tuple(tuple);
                release(sp);
            }
            catch (Throwable t)
            {
                rollback(sp);
                failed = true;
                m_owner.noteFailure(t);
                if (Logger.isEnabled(Severity.DEBUG))
                    Logger.log(Severity.DEBUG, "Tuple failed: " + t + (m_statement == null ? "" : " in " + m_statement));
                if (t instanceof Error && !(t instanceof LinkageError))
                    throw (Error) t;
                Xml.addError(tuple, Xml.describe(t, m_statement));
            }
        }
        return failed ? WCPDBConnection.WCP_E_FAILED : 0;
    }

    int executeDML(int executeDMLNode)
    {
        boolean failed = false;
        List<Integer> dmls = "DML".equals(Node.getLocalName(executeDMLNode)) ? List.of(executeDMLNode)
                : Xml.children(executeDMLNode);
        QueryRunner binder = new QueryRunner(m_owner);
        for (int dml : dmls)
        {
            if (!"DML".equals(Node.getLocalName(dml)))
                continue;
            String text = Xml.text(Xml.child(dml, "command"));
            m_statement = text;
            Savepoint sp = savepoint();
            try
            {
                SqlText.Parsed parsed = SqlText.parse(text);
                List<Integer> params = Xml.children(Xml.child(dml, "parameters"));
                try (PreparedStatement ps = m_owner.m_con.prepareStatement(parsed.sql))
                {
                    int nextUnnamed = 0;
                    for (int i = 0; i < parsed.names.size(); i++)
                    {
                        String name = parsed.names.get(i);
                        int el = name == null ? (nextUnnamed < params.size() ? params.get(nextUnnamed++) : 0)
                                : QueryRunner.findParam(params, name);
                        if (el == 0)
                            throw new SQLException("Parameter " + (name == null ? "?" : ":" + name)
                                    + " has no element in <parameters>", "07001");
                        ps.setObject(i + 1, binder.convert(Xml.paramValue(el), Node.getAttribute(el, "dt", null),
                                Node.getAttribute(el, "dd", null), Node.getLocalName(el)));
                    }
                    int rows = ps.executeUpdate();
                    Node.setAttribute(dml, "rowsAffected", String.valueOf(rows));
                }
                release(sp);
            }
            catch (Throwable t)
            {
                rollback(sp);
                failed = true;
                m_owner.noteFailure(t);
                if (t instanceof Error && !(t instanceof LinkageError))
                    throw (Error) t;
                Xml.addError(dml, Xml.describe(t, m_statement));
            }
        }
        return failed ? WCPDBConnection.WCP_E_FAILED : 0;
    }

    // ---- one tuple ----------------------------------------------------------------------------------------

    private void tuple(int tuple) throws Exception
    {
        int oldRow = Node.getFirstChildElement(Xml.child(tuple, "old"));
        int newRow = Node.getFirstChildElement(Xml.child(tuple, "new"));
        if (oldRow == 0 && newRow == 0)
            return;
        String tableName = Xml.decodeName(Node.getLocalName(newRow != 0 ? newRow : oldRow));
        TableMeta table = m_owner.table(tableName);
        if (table == null)
            throw new Xml.TupleFailure("Error message: Table " + tableName + " not found");
        if (newRow != 0)
            resolveReferences(newRow, table);

        Map<String, String> finalRow;
        if (oldRow == 0)
            finalRow = insert(table, newRow);
        else if (newRow == 0)
        {
            delete(table, oldRow);
            finalRow = values(table, oldRow);
        }
        else
            finalRow = update(table, oldRow, newRow);

        String id = Node.getAttribute(tuple, "id", null);
        if (id != null)
            m_owner.m_integrityRows.put(id, finalRow);
    }

    /** Column elements of a row: column -> element (other children are ignored). */
    private static Map<TableMeta.Col, Integer> columns(TableMeta table, int row)
    {
        Map<TableMeta.Col, Integer> map = new LinkedHashMap<>();
        for (int el : Xml.children(row))
        {
            TableMeta.Col col = table.column(Xml.decodeName(Node.getLocalName(el)));
            if (col != null && !map.containsKey(col))
                map.put(col, el);
        }
        return map;
    }

    private static Map<String, String> values(TableMeta table, int row)
    {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<TableMeta.Col, Integer> e : columns(table, row).entrySet())
            map.put(e.getKey().name, Xml.columnValue(e.getValue()));
        return map;
    }

    /** ref="N" src="Col": the value of Col in the row written by tuple id="N" (this request or earlier in the transaction). */
    private void resolveReferences(int newRow, TableMeta table) throws Xml.TupleFailure
    {
        for (int el : Xml.children(newRow))
        {
            String ref = Node.getAttribute(el, "ref", null);
            if (ref == null)
                continue;
            String src = Xml.decodeName(Node.getAttribute(el, "src", Node.getLocalName(el)));
            Map<String, String> source = m_owner.m_integrityRows.get(ref);
            if (source == null || !containsIgnoreCase(source, src))
                throw new Xml.TupleFailure("Error message: Integrity reference " + ref + "." + src + " of column "
                        + Xml.decodeName(Node.getLocalName(el)) + " cannot be resolved", "DBSTATUS_E_INTEGRITYVIOLATION");
            Xml.setValue(el, getIgnoreCase(source, src));
            Node.removeAttribute(el, "ref");
            Node.removeAttribute(el, "src");
        }
    }

    private Map<String, String> insert(TableMeta table, int newRow) throws SQLException
    {
        List<TableMeta.Col> cols = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<TableMeta.Col, Integer> e : columns(table, newRow).entrySet())
        {
            TableMeta.Col col = e.getKey();
            if (col.generated)
                continue;
            String text = Xml.columnValue(e.getValue());
            Object value = toJdbc(col, text);
            if (value == null && (col.autoIncrement || col.hasDefault))
                continue;
            cols.add(col);
            args.add(value);
        }
        String tableSql = table.sqlName(m_owner.m_con);
        StringBuilder sql = new StringBuilder("insert into ").append(tableSql);
        if (cols.isEmpty())
            sql.append(" default values");
        else
        {
            sql.append(" (");
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < cols.size(); i++)
            {
                sql.append(i == 0 ? "" : ", ").append(SqlText.quote(cols.get(i).name));
                marks.append(i == 0 ? "?" : ", ?");
            }
            sql.append(") values (").append(marks).append(')');
        }
        List<String> generated = new ArrayList<>();
        for (TableMeta.Col col : table.columns.values())
            if ((col.autoIncrement || col.generated || col.hasDefault) && !cols.contains(col))
                generated.add(col.name);
        m_statement = sql.toString();
        Map<String, String> keys = new LinkedHashMap<>();
        try (PreparedStatement ps = generated.isEmpty() ? m_owner.m_con.prepareStatement(m_statement)
                : m_owner.m_con.prepareStatement(m_statement, generated.toArray(new String[0])))
        {
            for (int i = 0; i < args.size(); i++)
                ps.setObject(i + 1, args.get(i));
            ps.executeUpdate();
            if (!generated.isEmpty())
                try (ResultSet rs = ps.getGeneratedKeys())
                {
                    if (rs.next())
                    {
                        QueryRunner.Columns gc = new QueryRunner.Columns(rs.getMetaData(), null);
                        for (int i = 0; i < gc.count; i++)
                            keys.put(gc.labels[i], Values.read(rs, i + 1, gc.types[i], gc.typeNames[i], m_preserve));
                    }
                }
        }
        // The key of the new row: given values, else generated ones.
        Map<String, String> given = values(table, newRow);
        for (Map.Entry<String, String> k : keys.entrySet())
        {
            TableMeta.Col col = table.column(k.getKey());
            if (col != null)
                given.put(col.name, k.getValue());
        }
        complete(table, newRow, given);
        return values(table, newRow);
    }

    private Map<String, String> update(TableMeta table, int oldRow, int newRow) throws Exception
    {
        Map<TableMeta.Col, Integer> oldCols = columns(table, oldRow);
        Map<String, String> oldValues = values(table, oldRow);
        List<TableMeta.Col> set = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<TableMeta.Col, Integer> e : columns(table, newRow).entrySet())
        {
            TableMeta.Col col = e.getKey();
            String text = Xml.columnValue(e.getValue());
            if (col.generated || (oldCols.containsKey(col) && Objects.equals(text, oldValues.get(col.name))))
                continue;
            set.add(col);
            args.add(toJdbc(col, text));
        }
        List<Object> whereArgs = new ArrayList<>();
        String where = where(table, oldValues, set, whereArgs);
        String tableSql = table.sqlName(m_owner.m_con);
        StringBuilder sql = new StringBuilder();
        if (set.isEmpty())
            sql.append("select count(*) from ").append(tableSql).append(" where ").append(where);
        else
        {
            sql.append("update ").append(tableSql).append(" set ");
            for (int i = 0; i < set.size(); i++)
                sql.append(i == 0 ? "" : ", ").append(SqlText.quote(set.get(i).name)).append(" = ?");
            sql.append(" where ").append(where);
        }
        m_statement = sql.toString();
        int rows;
        try (PreparedStatement ps = m_owner.m_con.prepareStatement(m_statement))
        {
            int i = 1;
            for (Object a : args)
                ps.setObject(i++, a);
            for (Object a : whereArgs)
                ps.setObject(i++, a);
            if (set.isEmpty())
                try (ResultSet rs = ps.executeQuery())
                {
                    rows = rs.next() ? rs.getInt(1) : 0;
                }
            else
                rows = ps.executeUpdate();
        }
        if (rows == 0)
            throw changedByOther(table);
        Map<String, String> key = values(table, newRow);
        for (String pk : table.primaryKey)
            if (!key.containsKey(pk))
                key.put(pk, oldValues.get(pk));
        complete(table, newRow, key);
        return values(table, newRow);
    }

    private void delete(TableMeta table, int oldRow) throws Exception
    {
        Map<String, String> oldValues = values(table, oldRow);
        List<Object> whereArgs = new ArrayList<>();
        String where = where(table, oldValues, List.of(), whereArgs);
        m_statement = "delete from " + table.sqlName(m_owner.m_con) + " where " + where;
        try (PreparedStatement ps = m_owner.m_con.prepareStatement(m_statement))
        {
            for (int i = 0; i < whereArgs.size(); i++)
                ps.setObject(i + 1, whereArgs.get(i));
            if (ps.executeUpdate() == 0)
                throw changedByOther(table);
        }
    }

    /** Primary key = old values, plus the old value of each changed column; a table without a key uses all old columns. */
    private String where(TableMeta table, Map<String, String> oldValues, List<TableMeta.Col> changed, List<Object> args)
            throws Exception
    {
        List<TableMeta.Col> cols = new ArrayList<>();
        boolean keyKnown = !table.primaryKey.isEmpty();
        for (String pk : table.primaryKey)
            if (!oldValues.containsKey(pk))
                keyKnown = false;
        if (keyKnown)
        {
            for (String pk : table.primaryKey)
                cols.add(table.columns.get(pk));
            for (TableMeta.Col c : changed)
                if (oldValues.containsKey(c.name) && !cols.contains(c) && !Values.isUncomparable(c.type))
                    cols.add(c);
        }
        else
        {
            for (String name : oldValues.keySet())
            {
                TableMeta.Col c = table.columns.get(name);
                if (!Values.isUncomparable(c.type))
                    cols.add(c);
            }
            if (cols.isEmpty())
                throw new Xml.TupleFailure("Error message: Table " + table.name
                        + " has no primary key and the old row names no comparable column");
        }
        StringBuilder sb = new StringBuilder();
        for (TableMeta.Col c : cols)
        {
            if (sb.length() > 0)
                sb.append(" and ");
            Object v = toJdbc(c, oldValues.get(c.name));
            if (v == null)
                sb.append(SqlText.quote(c.name)).append(" is null");
            else
            {
                sb.append(SqlText.quote(c.name)).append(" = ?");
                args.add(v);
            }
        }
        return sb.toString();
    }

    /** Re-reads the row by its primary key and writes every column into the row element (creating missing ones). */
    private void complete(TableMeta table, int row, Map<String, String> key) throws SQLException
    {
        if (table.primaryKey.isEmpty())
            return;
        StringBuilder sql = new StringBuilder("select * from ").append(table.sqlName(m_owner.m_con)).append(" where ");
        List<Object> args = new ArrayList<>();
        for (String pk : table.primaryKey)
        {
            String v = key.get(pk);
            if (v == null)
                return; // key unknown (e.g. a generated key the driver did not report): keep the row as sent
            Object a = toJdbc(table.columns.get(pk), v);
            if (a == null)
                return;
            sql.append(args.isEmpty() ? "" : " and ").append(SqlText.quote(pk)).append(" = ?");
            args.add(a);
        }
        m_statement = sql.toString();
        try (PreparedStatement ps = m_owner.m_con.prepareStatement(m_statement))
        {
            for (int i = 0; i < args.size(); i++)
                ps.setObject(i + 1, args.get(i));
            try (ResultSet rs = ps.executeQuery())
            {
                if (!rs.next())
                    return;
                QueryRunner.Columns cols = new QueryRunner.Columns(rs.getMetaData(), null);
                Map<TableMeta.Col, Integer> present = columns(table, row);
                for (int i = 0; i < cols.count; i++)
                {
                    String v = Values.read(rs, i + 1, cols.types[i], cols.typeNames[i], m_preserve);
                    TableMeta.Col col = table.column(cols.labels[i]);
                    Integer el = col == null ? null : present.get(col);
                    if (el != null)
                        Xml.setValue(el, v);
                    else
                        Xml.addValue(cols.elementNames[i], v, row);
                }
            }
        }
    }

    private static Object toJdbc(TableMeta.Col col, String text) throws SQLException
    {
        try
        {
            return Values.toJdbc(text, col.type, col.typeName);
        }
        catch (RuntimeException e)
        {
            throw new SQLException("Invalid value for column " + col.name + ": " + e.getMessage(), "22018", e);
        }
    }

    private static Xml.TupleFailure changedByOther(TableMeta table)
    {
        return new Xml.TupleFailure(CHANGED_BY_OTHER, "Error message: " + CHANGED_BY_OTHER + " (no row of table "
                + table.name + " matched the old values)");
    }

    private static boolean containsIgnoreCase(Map<String, String> map, String key)
    {
        if (map.containsKey(key))
            return true;
        for (String k : map.keySet())
            if (k.equalsIgnoreCase(key))
                return true;
        return false;
    }

    private static String getIgnoreCase(Map<String, String> map, String key)
    {
        if (map.containsKey(key))
            return map.get(key);
        for (Map.Entry<String, String> e : map.entrySet())
            if (e.getKey().equalsIgnoreCase(key))
                return e.getValue();
        return null;
    }

    // ---- savepoints: a failing tuple or command undoes only its own statements --------------------------

    private Savepoint savepoint()
    {
        try
        {
            return m_owner.m_con.getAutoCommit() ? null : m_owner.m_con.setSavepoint();
        }
        catch (SQLException e)
        {
            return null;
        }
    }

    private void release(Savepoint sp)
    {
        if (sp != null)
            try
            {
                m_owner.m_con.releaseSavepoint(sp);
            }
            catch (SQLException e)
            {
                // harmless
            }
    }

    private void rollback(Savepoint sp)
    {
        if (sp != null)
            try
            {
                m_owner.m_con.rollback(sp);
            }
            catch (SQLException e)
            {
                // the statement itself was already undone by the database
            }
    }
}
