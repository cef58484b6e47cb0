package com.melvirel.cpc.bsf.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.eibus.xml.xpath.XPath;
import com.eibus.xml.xpath.XPathMetaInfo;

/**
 * Evaluates XPath expressions with a shared, process wide table of namespace prefixes.
 * Callers ask for the prefix of a namespace with {@link #getAssociatedBinding(String)}, splice
 * it into the expression and evaluate the expression with {@link #match(int, String)} or
 * {@link #firstMatch(int, String)}. All methods are thread safe.
 */
public final class XPathUtil
{
    /**
     * The namespace uri to prefix table.
     */
    private static final Map<String, String> bindings = new ConcurrentHashMap<String, String>();

    private static int counter = 0;

    private XPathUtil()
    {
    }

    /**
     * Makes sure the namespace has a prefix bound. A <code>null</code> namespace is ignored.
     * @param namespaceUri the namespace uri
     */
    public static void registerNamespace(String namespaceUri)
    {
        getAssociatedBinding(namespaceUri);
    }

    /**
     * Returns the prefix bound to the namespace, binding a new one if there is none yet.
     * @param namespaceUri the namespace uri
     * @return the prefix, or <code>null</code> for a <code>null</code> namespace
     */
    public static String getAssociatedBinding(String namespaceUri)
    {
        if (namespaceUri == null)
        {
            return null;
        }
        String prefix = bindings.get(namespaceUri);
        if (prefix != null)
        {
            return prefix;
        }
        synchronized (bindings)
        {
            prefix = bindings.get(namespaceUri);
            if (prefix == null)
            {
                prefix = "ns" + counter++;
                bindings.put(namespaceUri, prefix);
            }
            return prefix;
        }
    }

    /**
     * Returns all nodes matching the expression.
     * @param node the context node
     * @param xpath the expression
     * @return the matching nodes
     */
    public static int[] match(int node, String xpath)
    {
        XPathMetaInfo metaInfo = createMetaInfo();
        try
        {
            return XPath.getMatchingNodes(xpath, metaInfo, node);
        }
        finally
        {
            metaInfo.delete();
        }
    }

    /**
     * Returns the first node matching the expression.
     * @param node the context node
     * @param xpath the expression
     * @return the first matching node, or 0 if there is none
     */
    public static int firstMatch(int node, String xpath)
    {
        XPathMetaInfo metaInfo = createMetaInfo();
        try
        {
            return XPath.getFirstMatch(xpath, metaInfo, node);
        }
        finally
        {
            metaInfo.delete();
        }
    }

    private static XPathMetaInfo createMetaInfo()
    {
        XPathMetaInfo metaInfo = new XPathMetaInfo();
        for (Map.Entry<String, String> binding : bindings.entrySet())
        {
            metaInfo.addNamespaceBinding(binding.getValue(), binding.getKey());
        }
        return metaInfo;
    }
}
