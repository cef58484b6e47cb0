package com.melvirel.cpc.bsf.ccm;

import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.util.Hashtable;

/**
 * The RepositoryRoot is the baseclass for all document and section readers/writers.
 *
 */
public abstract class RepositoryRoot
{
    // property names
	/** Tag name for the java node */
    protected static final String PROP_JAVA_DETAILS = "java";
    /** Attribute name for the name */
    protected static final String PROP_JAVA_NAME = "name";
    /** Field name for the name */
    protected static final String PROP_NAME = "name";

    /**
     * Node handle. It is 0 when the object wraps a model element that has no XML.
     */
    private int m_xml;
    private Document m_document;

    /**
     * Instantiates a new repository root.
     */
    public RepositoryRoot()
    {
        this(0);
    }

    /**
     * Creates a new RepositoryRoot object.
     *
     * @param xml The XML node this object is based on.
     */
    public RepositoryRoot(int xml)
    {
        m_xml = xml;
        m_document = Node.getDocument(xml);
    }

    /**
     * Return the XML for this object.
     *
     * @return The XML document as an integer.
     */
    protected int getXML()
    {
        return m_xml;
    }

    /**
     * Get an attribute value from the Node.
     *
     * @param attribute The name of the attribute to use.
     * @param node The integer that represents the node.
     *
     * @return The attribute value.
     */
    protected static String getAttrValue(String attribute, int node)
    {
        // Returns null, not an empty string, when the attribute is absent.
        return Node.getAttribute(node, attribute, null);
    }

    /**
     * Get an element within the node.
     *
     * @param property The name of the property to use.
     * @param node The node to look at.
     *
     * @return The first element with the given name.
     */
    protected static int getNode(String property, int node)
    {
        return Node.getElement(node, property);
    }

    /**
     * Get the data value of an element within the node.
     *
     * @param property The name of the property to use.
     * @param node The node to look at.
     *
     * @return The first element data value (not cdata).
     */
    protected static String getValue(String property, int node)
    {
        // The value is trimmed. It is null when the element is missing.
        return formatData(Node.getDataElement(node, property, null));
    }

    /**
     * Get the integer value of an element within the node.
     *
     * @param property The name of the property to use.
     * @param node The node to look at.
     * @param defaultValue The value to use if the data is not a number.
     *
     * @return The integer value.
     */
    protected static int getIntValue(String property, int node, int defaultValue)
    {
        try
        {
            // A missing element gives null, which parseInt rejects with NumberFormatException. The
            // default therefore covers both missing and non-numeric values. Example: " 12 " gives
            // 12, and "abc" gives defaultValue.
            return Integer.parseInt(getValue(property, node));
        }
        catch (NumberFormatException nfe)
        {
            return defaultValue;
        }
    }

    /**
     * Get the data (not cdata)
     *
     * @param node The node to look at.
     *
     * @return Retrieve the data value.
     */
    protected static String getValue(int node)
    {
        return formatData(Node.getData(node));
    }

    /**
     * Put a node within a node
     *
     * @param property The name of the property to use.
     * @param parentNode The node to add the value to.
     * @param doc The Document (needed to create nodes).
     *
     * @return A node that contains the property.
     */
    protected static int putNode(String property, int parentNode, Document doc)
    {
        return doc.createElement(property, parentNode);
    }

    /**
     * Put a value inside a node for a specific property.
     *
     * @param property The property to set the value to.
     * @param value The value to use.
     * @param parentNode The node to add the value to.
     * @param doc The Document (needed to create nodes).
     *
     * @return The newly created property node.
     */
    protected static int putValue(String property, String value, int parentNode, Document doc)
    {
        // A null value creates no element and returns 0, so optional properties are simply left
        // out. Callers get 0 back in that case.
        if (value != null)
        {
            return doc.createTextElement(property, value, parentNode);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Set an attribute on a node.
     *
     * @param attribute The name of the attribute.
     * @param value The attribute value.
     * @param node The node to set the attribute on.
     */
    protected static void putAttrValue(String attribute, String value, int node)
    {
        Node.setAttribute(node, attribute, value);
    }

    /**
     * Add a key,value pair to the Map (and the inverse value, key pair).
     *
     * @param map The Hashtable
     * @param asInt The integer to map.
     * @param asText The text to map.
     */
    protected static void addMap(Hashtable map, int asInt, String asText)
    {
        // One table serves both directions: Integer keys map to text, and String keys map to
        // integers. Example: addMap(m, 2, "x") makes m.get(2) return "x" and m.get("x") return 2.
        Integer asInteger = new Integer(asInt);
        map.put(asInteger, asText);
        map.put(asText, asInteger);
    }

    /**
     * Retrieve the integer value from a string.
     *
     * @param map The Hashmap that contains the mappings to use.
     * @param strValue The string to convert.
     * @param defaultValue The default value to use.
     *
     * @return The newly mapped value.
     */
    protected static int mapToInt(Hashtable map, String strValue, int defaultValue)
    {
        // Null or unknown text falls back to defaultValue instead of failing.
        if (strValue != null)
        {
            Integer intValue = (Integer)map.get(strValue);

            if (intValue != null)
            {
                return intValue.intValue();
            }
        }

        return defaultValue;
    }

    /**
     * Retrieve the integer value from a string.
     *
     * @param map The Hashmap that contains the mappings to use.
     * @param asString The string to convert.
     *
     * @return The newly mapped value.
     */
    protected static int mapToInt(Hashtable map, String asString)
    {
        try
        {
            // Null or empty text returns the fixed value 6 without looking at the map.
            if ((asString != null) && !"".equals(asString))
            {
                // For an unknown key the map returns null, and unboxing it throws. The catch turns
                // that into a RepositoryException that names the text.
                return ((Integer)map.get(asString)).intValue();
            }
            else
            {
                return 6;
            }
        }
        catch (Throwable t)
        {
            RepositoryException exception = new RepositoryException("mapToInt failed (" + 
                                                                    asString + ")");
            exception.setLocalizableMessage(WsAppServerAlertMessages.MAP_TO_INT_FAILED, asString);
            throw exception;
        }
    }

    /**
     * Retrieve the string value for an integer.
     *
     * @param map The Hashmap that contains the mappings to use.
     * @param asInt The integer to convert.
     *
     * @return The string that represents the integer.
     */
    protected static String mapToString(Hashtable map, int asInt)
    {
        try
        {
            // An unknown integer returns null rather than throwing.
            return (String)map.get(new Integer(asInt));
        }
        catch (Throwable t)
        {
            RepositoryException exception = new RepositoryException("mapToString failed (" + 
                                                                    asInt + ")");
            exception.setLocalizableMessage(WsAppServerAlertMessages.MAP_TO_STRING_FAILED, asInt);
            throw exception;
        }
    }

    /**
     * Removes whitespaces at beginning and end of a string.
     *
     * @param data The string to trim, may be null.
     *
     * @return The formatted version of the data.
     */
    private static String formatData(String data)
    {
        return (data == null) ? null : data.trim();
    }
}
