// Stand-in for the host platform's Document: creates nodes and parses XML into them.
package com.eibus.xml.nom;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the host platform's Document: a node factory and parser. Nodes of all Documents live in
 * one global handle table and may move freely between Documents. Parsing is not namespace aware (qnames
 * and xmlns attributes stay plain), CDATA becomes text, comments/PIs are dropped, and whitespace-only text
 * is dropped from elements that also have element children. Instances are thread safe.
 */
public class Document {
    static final Document DEFAULT = new Document();
    private static final Object L = NodeImpl.LOCK;

    public Document() {}

    // ---------------- creation ----------------

    public int createElement(String name) { return createElement(name, 0); }

    public int createElement(String name, int parent) {
        synchronized (L) {
            NodeImpl e = NodeImpl.element(name == null ? "" : name, this);
            NodeImpl p = parentOf(parent);
            if (p != null) p.appendChild(e);
            return NodeImpl.h(e);
        }
    }

    public int createElementNS(String localName, String data, String prefix, String nsURI, int parent) {
        synchronized (L) {
            boolean noPrefix = prefix == null || prefix.isEmpty();
            NodeImpl p = parentOf(parent);
            NodeImpl e = NodeImpl.element(noPrefix ? localName : prefix + ":" + localName, this);
            if (nsURI != null) {
                String inScope = p == null ? null : p.resolve(prefix);
                String want = nsURI.isEmpty() ? null : nsURI;
                if (!java.util.Objects.equals(inScope, want) && !(want == null && noPrefix && inScope == null)) {
                    e.setAttr(noPrefix ? "xmlns" : "xmlns:" + prefix, nsURI);
                }
            }
            if (p != null) p.appendChild(e);
            addText(e, data);
            return NodeImpl.h(e);
        }
    }

    public int createElementWithParentNS(String name, String data, int parent) {
        synchronized (L) {
            NodeImpl p = parentOf(parent);
            String pre = p == null ? null : p.prefix();
            String qn = name == null ? "" : name;
            if (pre != null && qn.indexOf(':') < 0) qn = pre + ":" + qn;
            NodeImpl e = NodeImpl.element(qn, this);
            if (p != null) p.appendChild(e);
            addText(e, data);
            return NodeImpl.h(e);
        }
    }

    public int createText(String text, int parent) {
        synchronized (L) {
            NodeImpl t = NodeImpl.data(text, this);
            NodeImpl p = parentOf(parent);
            if (p != null) p.appendChild(t);
            return NodeImpl.h(t);
        }
    }

    public int createTextElement(String name, String text) { return createTextElement(name, text, 0); }

    public int createTextElement(String name, String text, int parent) {
        synchronized (L) {
            NodeImpl e = NodeImpl.element(name == null ? "" : name, this);
            addText(e, text);
            NodeImpl p = parentOf(parent);
            if (p != null) p.appendChild(e);
            return NodeImpl.h(e);
        }
    }

    private static NodeImpl parentOf(int parent) {
        NodeImpl p = NodeImpl.get(parent);
        return p != null && p.isElement() ? p : null;
    }

    private void addText(NodeImpl e, String text) {
        if (text != null && !text.isEmpty()) e.appendChild(NodeImpl.data(text, this));
    }

    // ---------------- parsing ----------------

    public int parseString(String xml) throws UnsupportedEncodingException, XMLException {
        if (xml == null) throw new XMLException("Cannot parse a null string");
        return parse(new InputSource(new StringReader(xml)), "string");
    }

    public int load(String fileName) throws XMLException {
        if (fileName == null) throw new XMLException("No file name given");
        File f = new File(fileName);
        try (InputStream in = new FileInputStream(f)) {
            InputSource src = new InputSource(in);
            src.setSystemId(f.toURI().toString());
            return parse(src, fileName);
        } catch (IOException e) {
            throw new XMLException("Cannot read file " + fileName + ": " + e.getMessage(), e);
        }
    }

    public int load(byte[] xml) throws XMLException {
        if (xml == null) throw new XMLException("Cannot parse null bytes");
        return parse(new InputSource(new ByteArrayInputStream(xml)), "bytes");
    }

    private int parse(InputSource src, String what) throws XMLException {
        Builder b = new Builder(this);
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(false);
            f.setValidating(false);
            trySet(f, "http://xml.org/sax/features/external-general-entities", false);
            trySet(f, "http://xml.org/sax/features/external-parameter-entities", false);
            trySet(f, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser p = f.newSAXParser();
            p.getXMLReader().setEntityResolver((pub, sys) -> new InputSource(new StringReader("")));
            p.parse(src, b);
        } catch (SAXParseException e) {
            throw new XMLException("XML parse error in " + what + " at line " + e.getLineNumber()
                    + ", column " + e.getColumnNumber() + ": " + e.getMessage(), e);
        } catch (Exception e) {
            throw new XMLException("XML parse error in " + what + ": " + e.getMessage(), e);
        }
        if (b.root == null) throw new XMLException("No root element in " + what);
        synchronized (L) { return NodeImpl.h(b.root); }
    }

    private static void trySet(SAXParserFactory f, String feature, boolean v) {
        try { f.setFeature(feature, v); } catch (Exception ignored) { /* not supported: fine */ }
    }

    /** Builds a detached tree; nodes get handles only when handed out. */
    private static final class Builder extends DefaultHandler {
        final Document doc;
        final ArrayDeque<NodeImpl> stack = new ArrayDeque<>();
        final StringBuilder text = new StringBuilder();
        NodeImpl root;

        Builder(Document doc) { this.doc = doc; }

        private void flush() {
            if (text.length() > 0 && !stack.isEmpty()) stack.peek().appendChild(NodeImpl.data(text.toString(), doc));
            text.setLength(0);
        }

        @Override public void startElement(String uri, String local, String qName, Attributes atts) {
            flush();
            NodeImpl e = NodeImpl.element(qName, doc);
            for (int i = 0; i < atts.getLength(); i++) e.setAttr(atts.getQName(i), atts.getValue(i));
            if (stack.isEmpty()) root = e; else stack.peek().appendChild(e);
            stack.push(e);
        }

        @Override public void endElement(String uri, String local, String qName) {
            flush();
            NodeImpl e = stack.pop();
            if (e.firstElement() == null) return;
            for (NodeImpl c = e.first, nx; c != null; c = nx) {
                nx = c.next;
                if (!c.isElement() && c.text.isBlank()) c.unlink();
            }
        }

        @Override public void characters(char[] ch, int start, int length) {
            if (!stack.isEmpty()) text.append(ch, start, length);
        }

        @Override public void ignorableWhitespace(char[] ch, int start, int length) {
            characters(ch, start, length);
        }
    }
}
