// Stand-in helper for the host platform's XML API: the node model and the global handle table.
package com.eibus.xml.nom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in helper for the host platform's XML API: the in-memory node model and the one global
 * handle table shared by all Documents. A node gets a positive, never reused handle when it is first
 * handed out; 0 means "no node". All access goes through {@link #LOCK}.
 */
final class NodeImpl {
    static final int ELEMENT = 8, DATA = 16;
    static final Object LOCK = new Object();
    private static final Map<Integer, NodeImpl> TABLE = new HashMap<>();
    private static int nextHandle = 1;

    int handle;
    final byte type;
    String name;                     // element qname
    String text;                     // data text
    LinkedHashMap<String, String> attrs;
    NodeImpl parent, first, last, prev, next;
    final Document doc;

    private NodeImpl(int type, String nameOrText, Document doc) {
        this.type = (byte) type;
        if (type == ELEMENT) name = nameOrText; else text = nameOrText == null ? "" : nameOrText;
        this.doc = doc;
    }

    static NodeImpl element(String name, Document doc) { return new NodeImpl(ELEMENT, name, doc); }
    static NodeImpl data(String text, Document doc) { return new NodeImpl(DATA, text, doc); }

    // ---- handle table (callers hold LOCK) ----

    static NodeImpl get(int h) { return h <= 0 ? null : TABLE.get(h); }

    static int h(NodeImpl n) {
        if (n == null) return 0;
        if (n.handle == 0) {
            if (nextHandle == Integer.MAX_VALUE) throw new IllegalStateException("node handles exhausted");
            n.handle = nextHandle++;
            TABLE.put(n.handle, n);
        }
        return n.handle;
    }

    /** Drops the handles of the whole subtree (iterative, the subtree must already be detached). */
    static void free(NodeImpl n) {
        ArrayList<NodeImpl> stack = new ArrayList<>();
        stack.add(n);
        while (!stack.isEmpty()) {
            NodeImpl x = stack.remove(stack.size() - 1);
            if (x.handle != 0) TABLE.remove(x.handle);
            for (NodeImpl c = x.first; c != null; c = c.next) stack.add(c);
        }
    }

    // ---- structure ----

    boolean isElement() { return type == ELEMENT; }

    NodeImpl root() { NodeImpl r = this; while (r.parent != null) r = r.parent; return r; }

    boolean isAncestorOrSelfOf(NodeImpl n) {
        for (NodeImpl x = n; x != null; x = x.parent) if (x == this) return true;
        return false;
    }

    void unlink() {
        if (parent == null) return;
        if (prev != null) prev.next = next; else parent.first = next;
        if (next != null) next.prev = prev; else parent.last = prev;
        parent = prev = next = null;
    }

    void appendChild(NodeImpl c) {
        c.unlink();
        c.parent = this;
        c.prev = last;
        if (last != null) last.next = c; else first = c;
        last = c;
    }

    void insertBefore(NodeImpl c, NodeImpl ref) {
        c.unlink();
        c.parent = this;
        c.next = ref;
        c.prev = ref.prev;
        if (ref.prev != null) ref.prev.next = c; else first = c;
        ref.prev = c;
    }

    /** The siblings first..last; last == null (or not a following sibling) means through the last sibling. */
    static List<NodeImpl> range(NodeImpl first, NodeImpl last) {
        List<NodeImpl> l = new ArrayList<>();
        if (first == null) return l;
        if (first.parent == null) { l.add(first); return l; }
        for (NodeImpl x = first; x != null; x = x.next) {
            l.add(x);
            if (x == last) break;
        }
        return l;
    }

    NodeImpl copy(boolean deep) {
        NodeImpl c = new NodeImpl(type, isElement() ? name : text, doc);
        if (attrs != null) c.attrs = new LinkedHashMap<>(attrs);
        if (deep) for (NodeImpl x = first; x != null; x = x.next) c.appendChild(x.copy(true));
        return c;
    }

    NodeImpl firstElement() { NodeImpl x = first; while (x != null && !x.isElement()) x = x.next; return x; }
    NodeImpl nextElement() { NodeImpl x = next; while (x != null && !x.isElement()) x = x.next; return x; }

    // ---- names and namespaces ----

    String prefix() {
        if (!isElement()) return null;
        int i = name.indexOf(':');
        return i > 0 ? name.substring(0, i) : null;
    }

    String localName() {
        if (!isElement()) return "";
        int i = name.indexOf(':');
        return i >= 0 ? name.substring(i + 1) : name;
    }

    String attr(String n) { return attrs == null ? null : attrs.get(n); }

    void setAttr(String n, String v) {
        if (attrs == null) attrs = new LinkedHashMap<>();
        attrs.put(n, v == null ? "" : v);
    }

    /** The URI bound to prefix p (null or "" = default namespace) in scope at this node, else null. */
    String resolve(String p) {
        if ("xml".equals(p)) return "http://www.w3.org/XML/1998/namespace";
        String a = (p == null || p.isEmpty()) ? "xmlns" : "xmlns:" + p;
        for (NodeImpl x = this; x != null; x = x.parent) {
            String v = x.attr(a);
            if (v != null) return v.isEmpty() ? null : v;
        }
        return null;
    }

    String namespaceURI() { return isElement() ? resolve(prefix()) : null; }

    /** A non-default prefix bound to uri in scope here, else null. */
    String prefixFor(String uri) {
        for (NodeImpl x = this; x != null; x = x.parent) {
            if (x.attrs == null) continue;
            for (Map.Entry<String, String> e : x.attrs.entrySet()) {
                String k = e.getKey();
                if (k.startsWith("xmlns:") && uri.equals(e.getValue())) {
                    String p = k.substring(6);
                    if (uri.equals(resolve(p))) return p;
                }
            }
        }
        return null;
    }

    /** Direct data children concatenated, or null if there are none. */
    String data() {
        if (!isElement()) return text;
        StringBuilder sb = null;
        for (NodeImpl x = first; x != null; x = x.next) {
            if (x.isElement()) continue;
            if (sb == null) sb = new StringBuilder();
            sb.append(x.text);
        }
        return sb == null ? null : sb.toString();
    }

    // ---- serialisation ----

    void write(StringBuilder sb, boolean pretty, int depth) {
        if (!isElement()) { escape(sb, text, false); return; }
        sb.append('<').append(name);
        if (attrs != null) for (Map.Entry<String, String> e : attrs.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"");
            escape(sb, e.getValue(), true);
            sb.append('"');
        }
        if (first == null) { sb.append("/>"); return; }
        sb.append('>');
        boolean indent = pretty;
        if (indent) for (NodeImpl x = first; x != null; x = x.next) if (!x.isElement()) { indent = false; break; }
        for (NodeImpl x = first; x != null; x = x.next) {
            if (indent) newline(sb, depth + 1);
            x.write(sb, indent, depth + 1);
        }
        if (indent) newline(sb, depth);
        sb.append("</").append(name).append('>');
    }

    private static void newline(StringBuilder sb, int depth) {
        sb.append('\n');
        for (int i = 0; i < depth; i++) sb.append("  ");
    }

    static void escape(StringBuilder sb, String s, boolean attr) {
        if (s == null) return;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': if (attr) sb.append(c); else sb.append("&gt;"); break;
                case '"': if (attr) sb.append("&quot;"); else sb.append(c); break;
                case '\r': sb.append("&#13;"); break;
                case '\n': if (attr) sb.append("&#10;"); else sb.append(c); break;
                case '\t': if (attr) sb.append("&#9;"); else sb.append(c); break;
                default: sb.append(c);
            }
        }
    }
}
