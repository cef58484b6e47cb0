// Stand-in for the host platform's Node: static operations on XML nodes held as int handles.
package com.eibus.xml.nom;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the host platform's Node: static operations on XML nodes identified by int handles
 * (0 = no node, harmless everywhere). Names are raw qnames; namespaces are resolved dynamically from
 * xmlns attributes. Node types: 8 = element, 16 = data (text).
 */
public final class Node {
    private static final Object L = NodeImpl.LOCK;

    private Node() {}

    private static NodeImpl n(int h) { return NodeImpl.get(h); }
    private static int h(NodeImpl n) { return NodeImpl.h(n); }
    private static NodeImpl el(int h) { NodeImpl x = NodeImpl.get(h); return x != null && x.isElement() ? x : null; }

    // ---------------- structure changes ----------------

    public static int appendToChildren(int child, int parent) {
        synchronized (L) {
            NodeImpl c = n(child), p = el(parent);
            if (c == null || p == null || c.isAncestorOrSelfOf(p)) return child;
            p.appendChild(c);
            return child;
        }
    }

    public static int appendToChildren(int first, int last, int parent) {
        synchronized (L) {
            NodeImpl p = el(parent);
            if (p == null) return first;
            for (NodeImpl c : NodeImpl.range(n(first), n(last))) if (!c.isAncestorOrSelfOf(p)) p.appendChild(c);
            return first;
        }
    }

    public static int duplicateAndAppendToChildren(int first, int last, int parent) {
        synchronized (L) {
            NodeImpl p = el(parent);
            if (p == null) return 0;
            NodeImpl r = null;
            for (NodeImpl c : NodeImpl.range(n(first), n(last))) {
                NodeImpl d = c.copy(true);
                p.appendChild(d);
                if (r == null) r = d;
            }
            return h(r);
        }
    }

    public static int insert(int node, int before) {
        synchronized (L) {
            NodeImpl x = n(node), b = n(before);
            if (x == null || b == null || b.parent == null || x.isAncestorOrSelfOf(b)) return node;
            b.parent.insertBefore(x, b);
            return node;
        }
    }

    public static int unlink(int node) {
        synchronized (L) {
            NodeImpl x = n(node);
            if (x != null) x.unlink();
            return node;
        }
    }

    public static int unlink(int first, int last) {
        synchronized (L) {
            for (NodeImpl c : NodeImpl.range(n(first), n(last))) c.unlink();
            return first;
        }
    }

    public static void delete(int node) {
        synchronized (L) {
            NodeImpl x = n(node);
            if (x == null) return;
            x.unlink();
            NodeImpl.free(x);
        }
    }

    public static void delete(int first, int last) {
        synchronized (L) {
            for (NodeImpl c : NodeImpl.range(n(first), n(last))) {
                c.unlink();
                NodeImpl.free(c);
            }
        }
    }

    public static int duplicate(int node) { return clone(node, true); }

    public static int clone(int node, boolean deep) {
        synchronized (L) {
            NodeImpl x = n(node);
            return x == null ? 0 : h(x.copy(deep));
        }
    }

    // ---------------- creation ----------------

    public static int createElement(String name, int parent) {
        return getDocument(parent).createElement(name, parent);
    }

    public static int createElementNS(String localName, String data, String prefix, String nsURI, int parent) {
        return getDocument(parent).createElementNS(localName, data, prefix, nsURI, parent);
    }

    public static int createElementWithParentNS(String name, String data, int parent) {
        return getDocument(parent).createElementWithParentNS(name, data, parent);
    }

    public static int createTextElement(String name, String text, int parent) {
        return getDocument(parent).createTextElement(name, text, parent);
    }

    // ---------------- attributes ----------------

    public static String getAttribute(int node, String name) { return getAttribute(node, name, null); }

    public static String getAttribute(int node, String name, String dflt) {
        synchronized (L) {
            NodeImpl x = el(node);
            String v = x == null || name == null ? null : x.attr(name);
            return v == null ? dflt : v;
        }
    }

    public static String getAttributeNS(int node, String localName, String nsURI) {
        return getAttributeNS(node, localName, nsURI, null);
    }

    public static String getAttributeNS(int node, String localName, String nsURI, String dflt) {
        synchronized (L) {
            String k = nsAttrName(el(node), localName, nsURI);
            return k == null ? dflt : el(node).attr(k);
        }
    }

    /** Name of the existing attribute with that local name in namespace nsURI (none: unprefixed). */
    private static String nsAttrName(NodeImpl x, String localName, String nsURI) {
        if (x == null || x.attrs == null || localName == null) return null;
        boolean noNs = nsURI == null || nsURI.isEmpty();
        for (String k : x.attrs.keySet()) {
            int i = k.indexOf(':');
            String p = i > 0 ? k.substring(0, i) : null;
            if (!localName.equals(k.substring(i + 1)) || "xmlns".equals(p) || "xmlns".equals(k)) continue;
            if (p == null ? noNs : !noNs && nsURI.equals(x.resolve(p))) return k;
        }
        return null;
    }

    public static void setAttribute(int node, String name, String value) {
        synchronized (L) {
            NodeImpl x = el(node);
            if (x != null && name != null && !name.isEmpty()) x.setAttr(name, value);
        }
    }

    public static void removeAttribute(int node, String name) {
        synchronized (L) {
            NodeImpl x = el(node);
            if (x != null && x.attrs != null) x.attrs.remove(name);
        }
    }

    public static void setAttributeNS(int node, String localName, String nsURI, String value) {
        synchronized (L) {
            NodeImpl x = el(node);
            if (x == null || localName == null) return;
            if (nsURI == null || nsURI.isEmpty()) { x.setAttr(localName, value); return; }
            String k = nsAttrName(x, localName, nsURI);
            if (k == null) {
                String p = x.prefixFor(nsURI);
                if (p == null) {
                    int i = 0;
                    while (x.resolve("ns" + i) != null) i++;
                    p = "ns" + i;
                    x.setAttr("xmlns:" + p, nsURI);
                }
                k = p + ":" + localName;
            }
            x.setAttr(k, value);
        }
    }

    public static void setNSDefinition(int node, String prefix, String nsURI) {
        setAttribute(node, prefix == null || prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, nsURI);
    }

    // ---------------- data ----------------

    public static String getData(int node) { return getDataWithDefault(node, null); }

    public static String getData(int node, String dflt) { return getDataWithDefault(node, dflt); }

    public static String getDataWithDefault(int node, String dflt) {
        synchronized (L) {
            NodeImpl x = n(node);
            String d = x == null ? null : x.data();
            return d == null ? dflt : d;
        }
    }

    public static String getDataElement(int node, String childName, String dflt) {
        synchronized (L) { return getDataWithDefault(getElement(node, childName), dflt); }
    }

    public static String getDataElementNS(int node, String localName, String nsURI, String dflt) {
        synchronized (L) { return getDataWithDefault(getElementNS(node, localName, nsURI), dflt); }
    }

    public static void setData(int node, String text) {
        synchronized (L) {
            NodeImpl x = n(node);
            if (x == null) return;
            if (!x.isElement()) { x.text = text == null ? "" : text; return; }
            replaceData(x, text);
        }
    }

    private static void replaceData(NodeImpl x, String text) {
        NodeImpl c = x.first, at = null;
        while (c != null) {
            NodeImpl nx = c.next;
            if (!c.isElement()) {
                if (at == null) at = c; else { c.unlink(); NodeImpl.free(c); }
            }
            c = nx;
        }
        if (text == null || text.isEmpty()) {
            if (at != null) { at.unlink(); NodeImpl.free(at); }
        } else if (at != null) {
            at.text = text;
        } else {
            x.appendChild(NodeImpl.data(text, x.doc));
        }
    }

    public static int setDataElement(int node, String childName, String text) {
        synchronized (L) {
            NodeImpl x = el(node);
            if (x == null || childName == null) return 0;
            NodeImpl c = child(x, childName);
            if (c == null) { c = NodeImpl.element(childName, x.doc); x.appendChild(c); }
            replaceData(c, text);
            return h(c);
        }
    }

    public static int getFirstDataNode(int node) {
        synchronized (L) {
            NodeImpl x = n(node);
            if (x == null) return 0;
            for (NodeImpl c = x.first; c != null; c = c.next) if (!c.isElement()) return h(c);
            return 0;
        }
    }

    // ---------------- navigation ----------------

    private static NodeImpl child(NodeImpl x, String name) {
        for (NodeImpl c = x.firstElement(); c != null; c = c.nextElement()) if (c.name.equals(name)) return c;
        return null;
    }

    public static int getElement(int node, String name) {
        synchronized (L) {
            NodeImpl x = el(node);
            return x == null || name == null ? 0 : h(child(x, name));
        }
    }

    public static int getElementNS(int node, String localName, String nsURI) {
        synchronized (L) {
            NodeImpl x = el(node);
            if (x == null || localName == null) return 0;
            String ns = nsURI == null || nsURI.isEmpty() ? null : nsURI;
            for (NodeImpl c = x.firstElement(); c != null; c = c.nextElement()) {
                if (localName.equals(c.localName()) && java.util.Objects.equals(ns, c.namespaceURI())) return h(c);
            }
            return 0;
        }
    }

    public static int getFirstChild(int node) {
        synchronized (L) { NodeImpl x = n(node); return x == null ? 0 : h(x.first); }
    }

    public static int getFirstChildElement(int node) {
        synchronized (L) { NodeImpl x = n(node); return x == null ? 0 : h(x.firstElement()); }
    }

    public static int getFirstElement(int node) { return getFirstChildElement(node); }

    public static int getLastChild(int node) {
        synchronized (L) { NodeImpl x = n(node); return x == null ? 0 : h(x.last); }
    }

    public static int getLastChildElement(int node) {
        synchronized (L) {
            NodeImpl x = n(node);
            NodeImpl c = x == null ? null : x.last;
            while (c != null && !c.isElement()) c = c.prev;
            return h(c);
        }
    }

    public static int getNextElement(int node) {
        synchronized (L) { NodeImpl x = n(node); return x == null ? 0 : h(x.nextElement()); }
    }

    public static int getPreviousElement(int node) {
        synchronized (L) {
            NodeImpl x = n(node);
            NodeImpl c = x == null ? null : x.prev;
            while (c != null && !c.isElement()) c = c.prev;
            return h(c);
        }
    }

    public static int getNextSibling(int node) {
        synchronized (L) { NodeImpl x = n(node); return x == null ? 0 : h(x.next); }
    }

    public static int getParent(int node) {
        synchronized (L) { NodeImpl x = n(node); return x == null ? 0 : h(x.parent); }
    }

    public static int getRoot(int node) {
        synchronized (L) { NodeImpl x = n(node); return x == null ? 0 : h(x.root()); }
    }

    public static int getNumChildren(int node) {
        synchronized (L) {
            NodeImpl x = n(node);
            int k = 0;
            if (x != null) for (NodeImpl c = x.first; c != null; c = c.next) k++;
            return k;
        }
    }

    public static int getType(int node) {
        synchronized (L) { NodeImpl x = n(node); return x == null ? 0 : x.type; }
    }

    /** The Document owning the node's tree (its root's), or a shared default Document for 0. */
    public static Document getDocument(int node) {
        synchronized (L) {
            NodeImpl x = n(node);
            return x == null ? Document.DEFAULT : x.root().doc;
        }
    }

    // ---------------- names ----------------

    public static String getName(int node) {
        synchronized (L) { NodeImpl x = el(node); return x == null ? "" : x.name; }
    }

    public static String getLocalName(int node) {
        synchronized (L) { NodeImpl x = n(node); return x == null ? "" : x.localName(); }
    }

    public static String getPrefix(int node) {
        synchronized (L) { NodeImpl x = n(node); return x == null ? null : x.prefix(); }
    }

    public static String getNamespaceURI(int node) {
        synchronized (L) { NodeImpl x = n(node); return x == null ? null : x.namespaceURI(); }
    }

    public static void setName(int node, String qname) {
        synchronized (L) {
            NodeImpl x = el(node);
            if (x != null && qname != null && !qname.isEmpty()) x.name = qname;
        }
    }

    // ---------------- output ----------------

    public static String writeToString(int node, boolean pretty) {
        synchronized (L) {
            NodeImpl x = n(node);
            if (x == null) return "";
            StringBuilder sb = new StringBuilder();
            x.write(sb, pretty, 0);
            return sb.toString();
        }
    }

    /** Writes the sibling range first..last (last 0 = through the last sibling) as UTF-8, indented. */
    public static void writeToFile(int first, int last, String path, int options) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        synchronized (L) {
            List<NodeImpl> r = NodeImpl.range(n(first), n(last));
            if (r.isEmpty()) throw new IOException("writeToFile: no node to write to " + path);
            for (NodeImpl x : r) { x.write(sb, true, 0); sb.append('\n'); }
        }
        java.io.File f = new java.io.File(path);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (Writer w = new OutputStreamWriter(Files.newOutputStream(Paths.get(path)), StandardCharsets.UTF_8)) {
            w.write(sb.toString());
        }
    }
}
