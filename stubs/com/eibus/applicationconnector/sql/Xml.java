// Part of the stand-in for the host platform's SQL connector (package-private helper).
// The XML side of the protocol, over com.eibus.xml.nom: element names encoded as _xHHHH_, values with
// null="true" for SQL NULL, and the <error><elem>...</elem></error> shape the callers parse.
package com.eibus.applicationconnector.sql;

import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Xml
{
    private static final int ELEMENT = 8;
    private static final Pattern ENCODED = Pattern.compile("_x([0-9A-Fa-f]{4})_");
    private static final Pattern H2_CODE = Pattern.compile("\\s*\\[\\d+-\\d+\\]\\s*$");

    private Xml()
    {
    }

    /** SQL name -> XML element name: space # $ @ : and every character not allowed in a name become _xHHHH_. */
    static String encodeName(String name)
    {
        if (name == null || name.isEmpty())
            return "_";
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            boolean ok = Character.isLetter(c) || c == '_'
                    || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
            if (ok && c == '_' && name.startsWith("_x", i) && ENCODED.matcher(name).region(i, name.length()).lookingAt())
                ok = false; // a literal "_xHHHH_" would decode wrongly: escape its underscore
            if (ok)
                sb.append(c);
            else
                sb.append(String.format("_x%04X_", (int) c));
        }
        return sb.toString();
    }

    static String decodeName(String name)
    {
        if (name == null || name.indexOf("_x") < 0)
            return name;
        Matcher m = ENCODED.matcher(name);
        StringBuilder sb = new StringBuilder();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        m.appendTail(sb);
        return sb.toString();
    }

    /** Drops characters that XML 1.0 does not allow. */
    static String clean(String s)
    {
        if (s == null)
            return null;
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            boolean ok = c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
                    || (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1)))
                    || (Character.isLowSurrogate(c) && i > 0 && Character.isHighSurrogate(s.charAt(i - 1)));
            if (!ok && sb == null)
                sb = new StringBuilder(s.substring(0, i));
            else if (ok && sb != null)
                sb.append(c);
        }
        return sb == null ? s : sb.toString();
    }

    // ---- navigation -----------------------------------------------------------------------------------

    static List<Integer> children(int node)
    {
        List<Integer> list = new ArrayList<>();
        for (int c = Node.getFirstChildElement(node); c != 0; c = Node.getNextElement(c))
            list.add(c);
        return list;
    }

    /** First child element with this local name (prefixes and namespaces ignored). */
    static int child(int node, String localName)
    {
        for (int c = Node.getFirstChildElement(node); c != 0; c = Node.getNextElement(c))
            if (localName.equals(Node.getLocalName(c)))
                return c;
        return 0;
    }

    static String text(int node)
    {
        return Node.getDataWithDefault(node, "");
    }

    static int intAttr(int node, String name, int dflt)
    {
        String v = Node.getAttribute(node, name, null);
        if (v == null || v.trim().isEmpty())
            return dflt;
        try
        {
            return Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return dflt;
        }
    }

    // ---- values -----------------------------------------------------------------------------------------

    /** A request parameter: null="true" or no content at all is NULL; an empty text (CDATA) node is "". */
    static String paramValue(int el)
    {
        if ("true".equals(Node.getAttribute(el, "null", null)))
            return null;
        String data = Node.getData(el);
        if (data != null)
            return data;
        for (int c = Node.getFirstChild(el); c != 0; c = Node.getNextSibling(c))
            if (Node.getType(c) != ELEMENT)
                return "";
        return null;
    }

    /** A column of object data: null="true" is NULL; an element without text is "". */
    static String columnValue(int el)
    {
        if ("true".equals(Node.getAttribute(el, "null", null)))
            return null;
        return Node.getDataWithDefault(el, "");
    }

    /** Appends <name>value</name>, or <name null="true"/> for NULL. */
    static int addValue(String name, String value, int parent)
    {
        Document doc = Node.getDocument(parent);
        if (value == null)
        {
            int el = doc.createElement(name, parent);
            Node.setAttribute(el, "null", "true");
            return el;
        }
        return doc.createTextElement(name, clean(value), parent);
    }

    /** Replaces the text of an element (its element children stay), setting or clearing null="true". */
    static void setValue(int el, String value)
    {
        int c = Node.getFirstChild(el);
        while (c != 0)
        {
            int next = Node.getNextSibling(c);
            if (Node.getType(c) != ELEMENT)
                Node.delete(c);
            c = next;
        }
        if (value == null)
            Node.setAttribute(el, "null", "true");
        else
        {
            Node.removeAttribute(el, "null");
            if (!value.isEmpty())
                Node.getDocument(el).createText(clean(value), el);
        }
    }

    // ---- errors -----------------------------------------------------------------------------------------

    /** Appends <error> with one <elem> per line. */
    static int addError(int parent, List<String> elems)
    {
        Document doc = Node.getDocument(parent);
        int error = doc.createElement("error", parent);
        for (String e : elems)
            doc.createTextElement("elem", clean(e), error);
        return error;
    }

    /** The <elem> lines for an exception: "Error message: ...", SQLState and, for integrity violations, DB_E_INTEGRITYVIOLATION. */
    static List<String> describe(Throwable t, String statement)
    {
        List<String> elems = new ArrayList<>();
        if (t instanceof TupleFailure)
        {
            elems.addAll(((TupleFailure) t).elems);
            return elems;
        }
        elems.add("Error message: " + message(t));
        if (t instanceof SQLException)
        {
            SQLException se = (SQLException) t;
            elems.add("SQLState: " + se.getSQLState() + "; vendor code: " + se.getErrorCode());
            if (isIntegrityViolation(se))
                elems.add("DB_E_INTEGRITYVIOLATION");
        }
        if (statement != null)
            elems.add("Statement: " + statement);
        return elems;
    }

    /** The first line of the message, without H2's "; SQL statement:" tail and error-code suffix. */
    static String message(Throwable t)
    {
        String m = t.getMessage();
        if (m == null || m.trim().isEmpty())
            m = t.getClass().getName();
        int cut = m.indexOf("; SQL statement:");
        if (cut >= 0)
            m = m.substring(0, cut);
        int nl = m.indexOf('\n');
        if (nl >= 0)
            m = m.substring(0, nl);
        return H2_CODE.matcher(m).replaceFirst("").trim();
    }

    /** Class-23 states that point at foreign keys (an ordering problem a retry can solve), not unique/not-null/check. */
    static boolean isIntegrityViolation(SQLException e)
    {
        String state = e.getSQLState();
        if (state == null || !state.startsWith("23"))
            return false;
        return !(state.equals("23505") || state.equals("23502") || state.equals("23513") || state.equals("23514"));
    }

    /** A failure of one tuple or request with ready-made <elem> lines. */
    static final class TupleFailure extends Exception
    {
        private static final long serialVersionUID = 1L;
        final List<String> elems;

        TupleFailure(String... elems)
        {
            super(elems.length > 0 ? elems[0] : "");
            this.elems = java.util.Arrays.asList(elems);
        }
    }
}
