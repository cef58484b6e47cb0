// Part of the stand-in for the host platform's SQL connector (package-private helper).
// DBVIEW constructors (select with :name parameters, cursor paging, nested association constructors
// placed by <layout> inside each parent row), DBRPC procedure calls (result rows, then one tuple with
// the parameters, output values filled in) and validation of a statement (with its result columns).
package com.eibus.applicationconnector.sql;

import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.sql.CallableStatement;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class QueryRunner
{
    private static final Pattern FROM = Pattern.compile("(?is)\\bfrom\\s+(\"(?:[^\"]|\"\")+\"|[\\w$#@]+)(?:\\s*\\.\\s*(\"(?:[^\"]|\"\")+\"|[\\w$#@]+))?");
    private static final Pattern RETURN_FORM = Pattern.compile("(?s)^\\s*\\{?\\s*(\\?|:(\\w+))\\s*=");

    private final WCPDBConnection m_owner;
    /** The statement being run, for error reports. */
    String m_statement;

    QueryRunner(WCPDBConnection owner)
    {
        m_owner = owner;
    }

    // ---- DBVIEW -------------------------------------------------------------------------------------------

    void view(int constructor, int dataset) throws SQLException
    {
        boolean preserve = "true".equals(Node.getAttribute(constructor, "preserveSpace", null));
        runView(constructor, preserve, null, dataset, null, true);
    }

    /**
     * Runs a DBVIEW constructor. Top level: rows go to target (the dataset) as <tuple><old><Row>, the cursor is
     * honoured and updated. Nested: rows named rowName go straight into target (the parent row), parameters without
     * a value are taken from parentRow.
     */
    private void runView(int constructor, boolean preserve, Map<String, String> parentRow, int target, String rowName,
            boolean topLevel) throws SQLException
    {
        String text = Xml.text(Xml.child(constructor, "query"));
        int params = Xml.child(constructor, "parameters");
        int cursor = topLevel ? Xml.child(constructor, "cursor") : 0;
        int position = Math.max(0, Xml.intAttr(cursor, "position", 0));
        int numRows = Xml.intAttr(cursor, "numRows", -1);
        int maxRows = Xml.intAttr(cursor, "maxRows", -1);
        List<String[]> layout = layout(constructor);
        SqlText.Parsed parsed = SqlText.parse(text);
        Document doc = Node.getDocument(target);

        m_statement = text;
        int count = 0;
        boolean more = false;
        try (PreparedStatement ps = m_owner.m_con.prepareStatement(parsed.sql))
        {
            bindByName(ps, parsed, params, parentRow);
            long limit = numRows > 0 ? (long) position + numRows + 1 : -1;
            if (maxRows > 0)
                limit = limit < 0 ? maxRows : Math.min(limit, maxRows);
            if (limit > 0 && limit < Integer.MAX_VALUE)
                ps.setMaxRows((int) limit);
            try (ResultSet rs = ps.executeQuery())
            {
                Columns cols = new Columns(rs.getMetaData(), text);
                String name = rowName != null ? rowName : cols.rowName;
                for (int skipped = 0; skipped < position && rs.next(); skipped++)
                {
                    // skip the rows before the cursor position
                }
                while ((numRows <= 0 || count < numRows) && (maxRows <= 0 || position + count < maxRows) && rs.next())
                {
                    int parent = target;
                    if (topLevel)
                    {
                        int tuple = doc.createElement("tuple", target);
                        parent = doc.createElement("old", tuple);
                    }
                    int row = doc.createElement(name, parent);
                    Map<String, String> values = cols.write(rs, row, preserve);
                    for (String[] assoc : layout)
                    {
                        int nested = nestedConstructor(constructor, assoc[1]);
                        if (nested != 0)
                        {
                            String saved = m_statement;
                            runView(nested, preserve, values, row, Xml.encodeName(assoc[0]), false);
                            m_statement = saved;
                        }
                    }
                    count++;
                }
                more = numRows > 0 && count == numRows && (maxRows <= 0 || position + count < maxRows) && rs.next();
            }
        }
        if (cursor != 0)
        {
            Node.setAttribute(cursor, "position", String.valueOf(position + count));
            if (more)
                Node.setAttribute(cursor, "id", m_owner.nextCursorId());
            else
                Node.removeAttribute(cursor, "id");
        }
    }

    /** The layout's associations: {innerName, constructorId} for every <Outer><Inner href="#id"/></Outer>. */
    private static List<String[]> layout(int constructor)
    {
        List<String[]> list = new ArrayList<>();
        int layout = Xml.child(constructor, "layout");
        for (int outer : Xml.children(layout))
            for (int inner : Xml.children(outer))
            {
                String href = Node.getAttribute(inner, "href", "");
                if (href.startsWith("#"))
                    list.add(new String[] { Node.getLocalName(inner), href.substring(1) });
            }
        return list;
    }

    private static int nestedConstructor(int constructor, String id)
    {
        for (int c : Xml.children(constructor))
            if ("constructor".equals(Node.getLocalName(c)) && id.equals(Node.getAttribute(c, "id", null)))
                return c;
        return 0;
    }

    /**
     * Binds each marker: ":name" takes the parameter element of that name, a bare "?" the next unused parameter.
     * A parameter without a value takes the parent row's column (dd column part, else its own name) in nested queries.
     */
    private void bindByName(PreparedStatement ps, SqlText.Parsed parsed, int params, Map<String, String> parentRow)
            throws SQLException
    {
        List<Integer> elements = Xml.children(params);
        int nextUnnamed = 0;
        for (int i = 0; i < parsed.names.size(); i++)
        {
            String name = parsed.names.get(i);
            int el;
            if (name == null)
            {
                el = nextUnnamed < elements.size() ? elements.get(nextUnnamed++) : 0;
                if (el == 0)
                    throw new SQLException("No parameter for marker ? number " + (i + 1), "07001");
            }
            else
                el = findParam(elements, name);
            String value = el == 0 ? null : Xml.paramValue(el);
            String dd = el == 0 ? null : Node.getAttribute(el, "dd", null);
            if (value == null && parentRow != null)
                value = fromRow(parentRow, dd, name);
            else if (el == 0)
                throw new SQLException("Parameter :" + name + " has no element in <parameters>", "07001");
            Object v = convert(value, el == 0 ? null : Node.getAttribute(el, "dt", null), dd, name);
            ps.setObject(i + 1, v);
        }
    }

    static int findParam(List<Integer> elements, String name)
    {
        for (int el : elements)
            if (name.equals(Node.getLocalName(el)) || name.equals(Xml.decodeName(Node.getLocalName(el))))
                return el;
        for (int el : elements)
            if (name.equalsIgnoreCase(Xml.decodeName(Node.getLocalName(el))))
                return el;
        return 0;
    }

    private static String fromRow(Map<String, String> row, String dd, String name)
    {
        List<String> keys = new ArrayList<>();
        if (dd != null && dd.lastIndexOf('.') >= 0)
            keys.add(dd.substring(dd.lastIndexOf('.') + 1));
        if (name != null)
            keys.add(name);
        for (String k : keys)
            if (row.containsKey(k))
                return row.get(k);
        for (String k : keys)
            for (Map.Entry<String, String> e : row.entrySet())
                if (e.getKey().equalsIgnoreCase(k))
                    return e.getValue();
        return null;
    }

    /** By the dd column's type when known, else by dt. */
    Object convert(String value, String dt, String dd, String name) throws SQLException
    {
        try
        {
            TableMeta.Col col = dd == null || dd.isEmpty() ? null : m_owner.m_pool.m_tables.column(m_owner.m_con, dd);
            return col != null ? Values.toJdbc(value, col.type, col.typeName) : Values.fromDt(value, dt);
        }
        catch (RuntimeException e)
        {
            throw new SQLException("Invalid value for parameter " + name + ": " + e.getMessage(), "22018", e);
        }
    }

    // ---- DBRPC --------------------------------------------------------------------------------------------

    /**
     * {? = call F(:a)} or {:ret = call F(:a)} binds the first <parameters> child as the return value (OUT);
     * other markers are bound by name (or, for "?", in order) with types from ParameterMetaData when it knows them.
     */
    void procedure(int constructor, int dataset) throws SQLException
    {
        boolean preserve = "true".equals(Node.getAttribute(constructor, "preserveSpace", null));
        String text = Xml.text(Xml.child(constructor, "query"));
        int params = Xml.child(constructor, "parameters");
        List<Integer> elements = Xml.children(params);
        SqlText.Parsed parsed = SqlText.parse(text);
        Matcher rf = RETURN_FORM.matcher(text);
        boolean returnForm = rf.find() && !elements.isEmpty();
        int returnEl = 0;
        if (returnForm)
            returnEl = rf.group(2) != null && findParam(elements, rf.group(2)) != 0 ? findParam(elements, rf.group(2))
                    : elements.get(0);
        // "call F(:a)" with a return parameter: the first, empty, unreferenced <parameters> child takes the value
        // of a one-cell result (that is how H2 answers a CALL of a scalar function).
        int implicitReturn = 0;
        if (!returnForm && !elements.isEmpty() && !parsed.names.contains(null))
        {
            int first = elements.get(0);
            if (Xml.paramValue(first) == null
                    && Node.getAttribute(first, "null", null) == null && !referenced(parsed, first))
                implicitReturn = first;
        }
        Document doc = Node.getDocument(dataset);
        Map<Integer, Integer> outIndex = new HashMap<>();

        m_statement = text;
        try (CallableStatement cs = m_owner.m_con.prepareCall(parsed.sql))
        {
            ParameterMetaData pmd = null;
            try
            {
                pmd = cs.getParameterMetaData();
            }
            catch (SQLException | RuntimeException e)
            {
                // types unknown: bind strings
            }
            List<Integer> unnamed = new ArrayList<>(elements);
            unnamed.remove((Integer) returnEl);
            int nextUnnamed = 0;
            for (int i = 0; i < parsed.names.size(); i++)
            {
                String name = parsed.names.get(i);
                int el;
                if (i == 0 && returnForm)
                    el = returnEl;
                else if (name == null)
                    el = nextUnnamed < unnamed.size() ? unnamed.get(nextUnnamed++) : 0;
                else
                    el = findParam(elements, name);
                if (el == 0)
                    throw new SQLException("Parameter " + (name == null ? "?" + (i + 1) : ":" + name)
                            + " has no element in <parameters>", "07001");
                int type = parameterType(pmd, i + 1);
                if (el == returnEl)
                {
                    cs.registerOutParameter(i + 1, type == Types.NULL ? Types.OTHER : type);
                    outIndex.put(el, i + 1);
                }
                else
                {
                    String value = Xml.paramValue(el);
                    cs.setObject(i + 1, type == Types.NULL || type == Types.OTHER ? value
                            : convertTyped(value, type, Node.getLocalName(el)));
                }
            }
            boolean isResult = cs.execute();
            // Output values first: H2 reads them from the first result, which it also returns for {? = call F()}.
            Map<Integer, String> outValues = new HashMap<>();
            for (Map.Entry<Integer, Integer> e : outIndex.entrySet())
                outValues.put(e.getKey(), Values.format(cs.getObject(e.getValue())));
            int sets = 0;
            while (true)
            {
                if (isResult)
                {
                    try (ResultSet rs = cs.getResultSet())
                    {
                        sets++;
                        if (sets == 1 && implicitReturn != 0 && isScalarEcho(rs))
                        {
                            if (rs.next())
                            {
                                ResultSetMetaData md = rs.getMetaData();
                                outValues.put(implicitReturn, Values.read(rs, 1, md.getColumnType(1), md.getColumnTypeName(1), true));
                            }
                        }
                        else if (!(returnForm && sets == 1 && isScalarEcho(rs)))
                        {
                            Columns cols = new Columns(rs.getMetaData(), null);
                            while (rs.next())
                            {
                                int old = doc.createElement("old", doc.createElement("tuple", dataset));
                                cols.write(rs, doc.createElement(cols.rowName, old), preserve);
                            }
                        }
                    }
                }
                else if (cs.getUpdateCount() == -1)
                    break;
                isResult = cs.getMoreResults();
            }
            // Always last: the parameters, with the output values filled in.
            int old = doc.createElement("old", doc.createElement("tuple", dataset));
            int row = doc.createElement("parameters", old);
            for (int el : elements)
                Xml.addValue(Node.getLocalName(el), outValues.containsKey(el) ? outValues.get(el) : Xml.paramValue(el), row);
        }
    }

    private static boolean referenced(SqlText.Parsed parsed, int el)
    {
        String name = Node.getLocalName(el);
        for (String n : parsed.names)
            if (n != null && (n.equals(name) || n.equalsIgnoreCase(Xml.decodeName(name))))
                return true;
        return false;
    }

    /** A first result whose single column is the return value itself (H2 answers a CALL with it). */
    private static boolean isScalarEcho(ResultSet rs)
    {
        try
        {
            ResultSetMetaData md = rs.getMetaData();
            return md.getColumnCount() == 1 && (md.getTableName(1) == null || md.getTableName(1).isEmpty());
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    private static int parameterType(ParameterMetaData pmd, int index)
    {
        if (pmd == null)
            return Types.NULL;
        try
        {
            return pmd.getParameterType(index);
        }
        catch (SQLException | RuntimeException e)
        {
            return Types.NULL;
        }
    }

    private static Object convertTyped(String value, int type, String name) throws SQLException
    {
        try
        {
            return Values.toJdbc(value, type, null);
        }
        catch (RuntimeException e)
        {
            throw new SQLException("Invalid value for parameter " + name + ": " + e.getMessage(), "22018", e);
        }
    }

    // ---- validate -----------------------------------------------------------------------------------------

    void validate(int validateNode) throws SQLException
    {
        String text = Xml.text(Xml.child(validateNode, "query"));
        m_statement = text;
        if (text.trim().isEmpty())
            throw new SQLException("Empty query", "42000");
        try (PreparedStatement ps = m_owner.m_con.prepareStatement(SqlText.parse(text).sql))
        {
            ResultSetMetaData md = ps.getMetaData();
            if (md == null)
                return;
            // the result's columns, as the design tools read them (QueryViewClassGenerator)
            Document doc = Node.getDocument(validateNode);
            int result = doc.createElement("result", validateNode);
            for (int i = 1; i <= md.getColumnCount(); i++)
            {
                int tuple = doc.createElement("tuple", result);
                String datatype = MetaReader.datatype(md.getColumnType(i), md.getColumnTypeName(i));
                doc.createTextElement("DBCOLUMN_NAME", md.getColumnLabel(i), tuple);
                doc.createTextElement("DBCOLUMN_TYPE", datatype, tuple);
                if (datatype.equals("string") && md.getPrecision(i) > 0 && md.getPrecision(i) < 1000000000)
                    doc.createTextElement("DBCOLUMN_COLUMNSIZE", String.valueOf(md.getPrecision(i)), tuple);
                if (md.getColumnType(i) == Types.DECIMAL || md.getColumnType(i) == Types.NUMERIC)
                {
                    doc.createTextElement("DBCOLUMN_PRECISION", String.valueOf(md.getPrecision(i)), tuple);
                    doc.createTextElement("DBCOLUMN_SCALE", String.valueOf(md.getScale(i)), tuple);
                }
                doc.createTextElement("DBCOLUMN_BASETABLENAME", md.getTableName(i), tuple);
            }
        }
    }

    // ---- result columns -----------------------------------------------------------------------------------

    /** Labels, types and row name of a result. */
    static final class Columns
    {
        final int count;
        final String[] labels;
        final String[] elementNames;
        final int[] types;
        final String[] typeNames;
        final String rowName;

        Columns(ResultSetMetaData md, String sql) throws SQLException
        {
            count = md.getColumnCount();
            labels = new String[count];
            elementNames = new String[count];
            types = new int[count];
            typeNames = new String[count];
            for (int i = 0; i < count; i++)
            {
                labels[i] = md.getColumnLabel(i + 1);
                elementNames[i] = Xml.encodeName(labels[i]);
                types[i] = md.getColumnType(i + 1);
                typeNames[i] = md.getColumnTypeName(i + 1);
            }
            String table = count > 0 ? md.getTableName(1) : null;
            if ((table == null || table.isEmpty()) && sql != null)
                table = fromTable(sql);
            rowName = Xml.encodeName(table == null || table.isEmpty() ? "row" : table);
        }

        /** Appends the current row's columns to row; returns label -> text. */
        Map<String, String> write(ResultSet rs, int row, boolean preserve) throws SQLException
        {
            Map<String, String> values = new HashMap<>();
            for (int i = 0; i < count; i++)
            {
                String v = Values.read(rs, i + 1, types[i], typeNames[i], preserve);
                Xml.addValue(elementNames[i], v, row);
                values.putIfAbsent(labels[i], v);
            }
            return values;
        }

        /** The first table after FROM (schema part dropped, quotes removed). */
        static String fromTable(String sql)
        {
            Matcher m = FROM.matcher(sql);
            if (!m.find())
                return null;
            String t = m.group(2) != null ? m.group(2) : m.group(1);
            if (t.startsWith("\""))
                t = t.substring(1, t.length() - 1).replace("\"\"", "\"");
            return t;
        }
    }
}
