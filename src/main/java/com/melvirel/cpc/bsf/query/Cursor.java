package com.melvirel.cpc.bsf.query;

import com.melvirel.cpc.bsf.util.DataConverter;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

/**
 * This class contains the information regarding cursors
 * 
 */
public class Cursor
{
    private static final String TAG_CURSOR = "cursor";
    private static final String ATTR_NUMROWS = "numRows";
    private static final String ATTR_ID = "id";
    private static final String ATTR_POSITION = "position";
    private static final String ATTR_MAXROWS = "maxRows";
    private static final String ATTR_SAME_CONNECTION = "sameConnection";
    private static final String[] s_cursorAttributes = { ATTR_NUMROWS, ATTR_ID, ATTR_POSITION, ATTR_MAXROWS,
            ATTR_SAME_CONNECTION };

    /**
     * Node handle for the cursor element. Every getter and setter reads or writes attributes on
     * this node.
     */
    private int m_cursorNode;

    /**
     * Constructor for the cursor data
     * 
     * @param cursorNode
     */
    public Cursor(int cursorNode)
    {
        m_cursorNode = cursorNode;
    }

    /**
     * Constructore to create a cursor data
     * 
     * @param doc
     *            Document on which cursor is to be created.
     */
    public Cursor(Document doc)
    {
        m_cursorNode = doc.createElement(TAG_CURSOR);
    }

    /**
     * Get the number of rows for which cursor should be created.
     * 
     * @return Number of rows for cursor
     */
    public int getNumRows()
    {
        // Returns -1 when the attribute is absent. The int setters remove the attribute for
        // negative values, so -1 stands for "not set" both ways.
        return DataConverter.String2int(Node.getAttribute(m_cursorNode, ATTR_NUMROWS, "-1"));
    }

    /**
     * Get the maximum number of rows for cursor
     * 
     * @return Maximum number of rows for cursor
     */
    public int getMaxRows()
    {
        return DataConverter.String2int(Node.getAttribute(m_cursorNode, ATTR_MAXROWS, "-1"));
    }

    /**
     * Getting the unique id of cursor.
     * 
     * @return The cursor Id
     */
    public String getId()
    {
        // Returns the string "-1" when absent, which setId treats as "remove the attribute".
        return Node.getAttribute(m_cursorNode, ATTR_ID, "-1");
    }

    /**
     * Get the Initial position of cursor.
     * 
     * @return The initial position of cursor.
     */
    public int getPosition()
    {
        return DataConverter.String2int(Node.getAttribute(m_cursorNode, ATTR_POSITION, "-1"));
    }

    /**
     * Check if the same connection is to be used for cursors.
     * 
     * @return true if same connection is to be used, or false.
     */
    public boolean useSameConnection()
    {
        String stSameConnection = Node.getAttribute(m_cursorNode, ATTR_SAME_CONNECTION, "false");
        // Only the exact lowercase "true" counts, so "TRUE" or a missing attribute gives false.
        return stSameConnection.equals("true");
    }

    /**
     * Setting the information regarding using same connection for cursors.
     * 
     * @param useSameConnection
     *            Whether to use same connection or not
     */
    public void setSameConnection(boolean useSameConnection)
    {
        Node.setAttribute(m_cursorNode, ATTR_SAME_CONNECTION, String.valueOf(useSameConnection));
    }

    /**
     * Setting the number of rows for cursor creation.
     * 
     * @param numRows
     *            The number of rows to be set in cursor
     */
    public void setNumRows(int numRows)
    {
        setAttribute(ATTR_NUMROWS, numRows);
    }

    /**
     * Setting maximum number of rows
     * 
     * @param maxRows
     *            The maximum rows of cursor
     */
    public void setMaxRows(int maxRows)
    {
        setAttribute(ATTR_MAXROWS, maxRows);
    }

    /**
     * Setting the cursor Id
     * 
     * @param id
     *            The cursor id
     */
    public void setId(String id)
    {
        setAttribute(ATTR_ID, id);
    }

    /**
     * Setting the position of cursor
     * 
     * @param position
     *            The initial position of cursor
     */
    public void setPosition(int position)
    {
        setAttribute(ATTR_POSITION, position);
    }

    /**
     * Setting the cursor data from the provided cursor
     * 
     * @param newCursorData
     *            Cursor data which needs to be updated to current cursor
     */
    public void updateCursorData(int newCursorData)
    {
        // Copy all the attributes.
        setNumRows(DataConverter.String2int(Node.getAttribute(newCursorData, ATTR_NUMROWS, "-1")));
        // Each attribute missing from newCursorData defaults to -1 and is then removed here. An
        // absent source attribute therefore clears the current value rather than keeping it.
        setMaxRows(DataConverter.String2int(Node.getAttribute(newCursorData, ATTR_MAXROWS, "-1")));
        setPosition(DataConverter.String2int(Node.getAttribute(newCursorData, ATTR_POSITION, "-1")));
        setId(Node.getAttribute(newCursorData, ATTR_ID, "-1"));
        // sameConnection is always written, as "true" or "false", and is never removed.
        String stSameConnection = Node.getAttribute(newCursorData, ATTR_SAME_CONNECTION, "false");
        setSameConnection(stSameConnection.equals("true"));
    }

    /**
     * Setting value of the various attributes of cursor node
     * 
     * @param attributeName
     *            Name of attribute whose value you want to set
     * @param value
     *            Value of attribute
     */
    private void setAttribute(String attributeName, int value)
    {
        // Only set the attribute if it has a value > -1
        if (value < 0)
        {
            // Any negative value removes the attribute, not only -1.
            Node.removeAttribute(m_cursorNode, attributeName);
        }
        else
        {
            Node.setAttribute(m_cursorNode, attributeName, "" + value);
        }
    }

    /**
     * Setting value of the various attributes of cursor node
     * 
     * @param attributeName
     *            Name of attribute whose value you want to set
     * @param value
     *            Value of attribute
     */
    private void setAttribute(String attributeName, String value)
    {
        // Only set the attribute if its value is not "-1"
        if (value.equalsIgnoreCase("-1"))
        {
            // A null value throws here before anything is changed.
            Node.removeAttribute(m_cursorNode, attributeName);
        }
        else
        {
            Node.setAttribute(m_cursorNode, attributeName, "" + value);
        }
    }

    /**
     * Get the XML String of Cursor data.
     * 
     * @return XML String of cursor
     */
    public String getXmlString()
    {
        return Node.writeToString(m_cursorNode, false);
    }
}
