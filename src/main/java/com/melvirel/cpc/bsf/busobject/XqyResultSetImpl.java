package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.query.xqy.XqyException;
import com.melvirel.cpc.bsf.query.xqy.XqyResultSet;
import com.melvirel.cpc.bsf.util.DataConverter;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.NodeObject;

import java.util.Date;

/**
 * Stores the XQuery resultset in-memory.
 */
public class XqyResultSetImpl implements XqyResultSet
{

    private NodeObject _datasetNodeObject = null;

    private int currentTuple = 0;

    private static final int STATE_START = 0;

    private static final int STATE_IN = 1;

    private static final int STATE_END = 2;

    private static final int STATE_EMPTY = 3;

    private static final String EX_START_STATE = "Before start of the ResultSet";

    private static final String EX_END_STATE = "After end of the ResultSet";

    private static final String EX_EMPTY_RESULTSET = "ResultSet is empty";

    private static final String EX_EMPTY_ROW = "Current tuple is empty";

    private static final String EX_NO_COLUMN = "Column not found : ";

    private int state = STATE_START;

    /**
     * Constructor for XqyResultSetImpl. Stores a <dataset> node.
     * 
     * @param ndSet the <dataset> node.
     */
    protected XqyResultSetImpl(int ndSet)
    {

        // A 0 node leaves the dataset null, which next and getString both treat as an empty set.
        if (ndSet == 0)
        {
            return;
        }

        this._datasetNodeObject = new NodeObject(ndSet);
        this.state = STATE_START;
    }

    /**
     * Gives the node that represents the internal structures in the resultset. The returned node is
     * a duplicate node. A return value of 0 indicates an empty resultset.
     * 
     * @return a <dataset></dataset> node.
     */
    public int getDatasetNode()
    {

        if (this._datasetNodeObject == null)
        {
            return 0;
        }

        // A copy is returned so the caller can change or delete it without touching the rows being
        // iterated; this object keeps no reference to the copy.
        return Node.duplicate(_datasetNodeObject.getNode());
    }

    /**
     * Moves the resultset pointer to the next record in the resultset. Note that when this method
     * is called the first time after creation of the resultset, it points to the first record in
     * the resultset. Returns boolean true if there are more records in the resultset. Returns
     * boolean false when the resultset is exhausted. When this method returns false, no more
     * records can be retrieved from the resultset.
     * 
     * @return boolean true if there are more records in the resultset.
     */
    public boolean next()
    {

        // A set built from node 0 has no dataset and is reported empty on every call.
        if (this._datasetNodeObject == null)
        {
            this.state = STATE_EMPTY;
            return false;
        }

        // START finds the first tuple and IN moves to the next sibling element; END and EMPTY fall
        // to default, so next keeps returning false. A set in EMPTY that is asked again moves to
        // END, after which getString reports after-end rather than empty.
        switch (state)
        {
            case STATE_START:
                // Iteration starts at the first tuple found under the dataset node; with none the
                // set is marked EMPTY.
                currentTuple = Find.firstMatch(this._datasetNodeObject.getNode(), "<><tuple>");
                if (currentTuple == 0)
                {
                    state = STATE_EMPTY;
                    return false;
                }
                break;
            case STATE_IN:
                // Every following sibling element is taken as the next row, whatever its name.
                currentTuple = Node.getNextElement(currentTuple);
                break;
            default:
                currentTuple = 0;
        }

        boolean ret = (currentTuple != 0);

        state = (ret ? STATE_IN : STATE_END);

        return ret;
    }

    /**
     * Retrieves the value of a column as String provided that it can be cast to a String.
     * 
     * @param columnName the name of the column in the resultset.
     * @return the String value of this column.
     */
    public java.lang.String getString(java.lang.String columnName) throws XqyException
    {

        if (this._datasetNodeObject == null)
        {
            XqyException emptyResultSetException = new XqyException(EX_EMPTY_RESULTSET);
            emptyResultSetException
                    .setLocalizableMessage(WsAppServerAlertMessages.XQY_RESULTSET_EXCEPTION_EMPTY_RESULTSET);
            throw emptyResultSetException;
        }

        // Values are readable only after next has returned true; before the first next, after the
        // end, or on an empty set an XqyException is thrown.
        switch (state)
        {
            case STATE_START:
                XqyException beforeStart = new XqyException(EX_START_STATE);
                beforeStart
                        .setLocalizableMessage(WsAppServerAlertMessages.XQY_RESULTSET_EXCEPTION_BEFORE_START_OF_THE_RESULTSET);
                throw beforeStart;
            case STATE_END:
                XqyException afterEnd = new XqyException(EX_END_STATE);
                afterEnd
                        .setLocalizableMessage(WsAppServerAlertMessages.XQY_RESULTSET_EXCEPTION_AFTER_END_OF_THE_RESULTSET);
                throw afterEnd;
            case STATE_EMPTY :
            {
                XqyException emptyResultSetException = new XqyException(EX_EMPTY_RESULTSET);
                emptyResultSetException
                        .setLocalizableMessage(WsAppServerAlertMessages.XQY_RESULTSET_EXCEPTION_EMPTY_RESULTSET);
                throw emptyResultSetException;
            }
            default:
                if (this.currentTuple == 0)
                {
                    XqyException emptyRowException = new XqyException(EX_EMPTY_ROW);
                    emptyRowException
                            .setLocalizableMessage(WsAppServerAlertMessages.XQY_RESULTSET_EXCEPTION_EMPTY_CURRENT_TUPLE);
                    throw emptyRowException;
                }

                // Column values are children of the old element inside the current tuple; only the
                // first match is used.
                int valueNode = Find.firstMatch(this.currentTuple, "<tuple><old><><" + columnName
                        + ">");

                if (valueNode == 0)
                {
                    XqyException noColumnException = new XqyException(EX_NO_COLUMN
                            + columnName);
                    noColumnException
                            .setLocalizableMessage(WsAppServerAlertMessages.XQY_RESULTSET_EXCEPTION_COLUMN_NOT_FOUND,
                                    columnName);
                    throw noColumnException;
                }

                String value = null;
                value = Node.getDataWithDefault(valueNode, null);
                if (value == null)
                {
                    // With no text, a column marked null="true" yields Java null, and any other
                    // empty column yields "".
                    if ("true".equals(Node.getAttribute(valueNode, "null")))
                    {
                        return null;
                    }
                    else
                    {
                        value = "";
                    }
                } // If the value does not have null as an attribute, we consider it an empty
                // string.
                return value;
        }
    }

    /**
     * Retrieves the value of a column as boolean provided that it can be cast to a String.
     * 
     * @param columnName the name of the column in the resultset.
     * @return the boolean value of this column.
     */
    public boolean getBoolean(java.lang.String columnName)
    {

        String sVal = this.getString(columnName);
        // Only "true" in any case or "1" count as true; null, "" and any other text give false.
        return ("true".equalsIgnoreCase(sVal) || "1".equals(sVal));
    }

    /**
     * Retrieves the value of a column as short provided that it can be cast to a String.
     * 
     * @param columnName the name of the column in the resultset.
     * @return the short value of this column.
     */
    public short getShort(java.lang.String columnName)
    {

        return DataConverter.String2short(this.getString(columnName));
    }

    /**
     * Retrieves the value of a column as int provided that it can be cast to a String.
     * 
     * @param columnName the name of the column in the resultset.
     * @return the int value of this column.
     */
    public int getInt(java.lang.String columnName) throws java.lang.NumberFormatException
    {

        // A null or "" value makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(this.getString(columnName));
    }

    /**
     * Retrieves the value of a column as long provided that it can be cast to a String.
     * 
     * @param columnName the name of the column in the resultset.
     * @return the long value of this column.
     */
    public long getLong(java.lang.String columnName) throws java.lang.NumberFormatException
    {

        return Long.parseLong(this.getString(columnName));
    }

    /**
     * Retrieves the value of a column as float provided that it can be cast to a String.
     * 
     * @param columnName the name of the column in the resultset.
     * @return the float value of this column.
     */
    public float getFloat(java.lang.String columnName) throws java.lang.NumberFormatException
    {

        // A null value makes Float.parseFloat throw NullPointerException, while "" throws
        // NumberFormatException.
        return Float.parseFloat(this.getString(columnName));
    }

    /**
     * Retrieves the value of a column as double provided that it can be cast to a String.
     * 
     * @param columnName the name of the column in the resultset.
     * @return the double value of this column.
     */
    public double getDouble(java.lang.String columnName) throws java.lang.NumberFormatException
    {

        return Double.parseDouble(this.getString(columnName));
    }

    /**
     * Retrieves the value of a column as Date provided that it can be cast to a String.
     * 
     * @param columnName the name of the column in the resultset.
     * @return the Date value of this column.
     */
    public Date getDate(java.lang.String columnName)
    {

        return DataConverter.String2Date(this.getString(columnName));

    }
}
