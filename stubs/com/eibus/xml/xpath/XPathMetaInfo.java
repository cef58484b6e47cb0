// Stand-in for the host platform's XPathMetaInfo: prefix to namespace bindings for XPath.
package com.eibus.xml.xpath;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's XPathMetaInfo: the prefix to namespace URI bindings used to resolve
 * prefixed name tests in an {@link XPath}. Thread safe; {@link #delete()} is a no-op.
 */
public class XPathMetaInfo {
    private final ConcurrentHashMap<String, String> bindings = new ConcurrentHashMap<>();

    public XPathMetaInfo() {}

    public void addNamespaceBinding(String prefix, String uri) {
        if (prefix != null && uri != null) bindings.put(prefix, uri);
    }

    /** The URI bound to prefix, or null. */
    String getNamespaceURI(String prefix) { return prefix == null ? null : bindings.get(prefix); }

    public void delete() {}
}
