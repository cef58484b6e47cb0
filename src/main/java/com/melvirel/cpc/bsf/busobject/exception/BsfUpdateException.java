package com.melvirel.cpc.bsf.busobject.exception;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.NodeObject;

import java.util.Vector;

/**
 * This exception reports failed updates, inserts or deletes. For each failure
 * the object, its old and new data, the error data and the error details can be stored.
 */

public class BsfUpdateException extends BsfRuntimeException
{
    /**
     * Holds one entry per addError call, in call order. Getter indices refer to this order.
     */
    private Vector m_data = new Vector();
    private String m_errorCode;

    public BsfUpdateException()
    {
    }

    public BsfUpdateException(String message)
    {
        // The cast selects the (String, Throwable) constructor. A bare null would be ambiguous
        // with (String, String).
        this(message, (Throwable) null);
    }

    public BsfUpdateException(Throwable nestedException)
    {
        this(null, nestedException);
    }

    public BsfUpdateException(String message, Throwable nestedException)
    {
        super(message, nestedException);
        // Every constructor except the no-argument one reaches this line, so the message is also
        // recorded under XQY_EXCEPTION.
        setLocalizableMessage(WsAppServerAlertMessages.XQY_EXCEPTION, message);
    }
    
    public BsfUpdateException(String message, String errorcode)
    {
        this(message);
        // Set after delegation. For all other constructors getErrorCode returns null.
        this.m_errorCode = errorcode;
    }
    

    /**
     * This method defines an exception for the update/insert or delete for the
     * current BSF runtime.
     * 
     * @param object
     *            Object that is being processed.
     * @param oldObjectData
     *            Old data of object this row/update defines an exception for
     * @param newObjectData
     *            New data of object this row/update defines an exception for
     * @param errorData
     *            Reference XML tree describing node of row/update this entry defines an exception for
     * @param errorDetails
     *            Error message of row/update this entry defines an exception for
     */
    public void addError(BusObject object, int oldObjectData,
            int newObjectData, int errorData, String errorDetails)
    {
        // Node handles of 0 or less are not wrapped, and the matching getter then returns 0.
        BsfUpdateExceptionData data = new BsfUpdateExceptionData(object, oldObjectData, newObjectData,
                errorData, errorDetails);
        
        // An entry starts out marked as disposed. Clearing the mark here is what lets dispose()
        // release it.
        data._disposed = false;
        m_data.addElement(data);
    }

    /**
     * This method returns the number of errors.
     * 
     * @return Number of errors.
     */
    public int getNrErrors()
    {
        return m_data.size();
    }

    /**
     * This method gets the BusObject corresponding to a specific error data.
     * @param i Index of the update to check for the object.
     * @return Object for that update.
     */
    public BusObject getObject(int i)
    {
        // An index at or past the end gives null. A negative index is not checked and makes
        // elementAt throw.
        return i < m_data.size() ? ((BsfUpdateExceptionData) m_data
                .elementAt(i)).object : null;
    }

    /**
     * This method returns the old data of the update.
     * 
     * @param i
     *            Index of failure.
     * @return The OldData node.
     */
    public int getOldObjectData(int i)
    {
        // 0 means no node. It is returned for an index past the end, for a handle that was not
        // positive, and after dispose().
        int ret = 0;
        if (i < m_data.size())
        {
            NodeObject nodeObject = ((BsfUpdateExceptionData) m_data
                    .elementAt(i)).oldData;
            if (nodeObject != null)
            {
                ret = nodeObject.getNode();
            }
        }

        return ret;
    }

    /**
     * This method returns the new data of the update.
     * 
     * @param i
     *            Index of failure.
     * @return The NewData node.
     */
    public int getNewObjectData(int i)
    {
        // Same rules as getOldObjectData: 0 when the index is past the end or no node is held.
        int ret = 0;

        if (i < m_data.size())
        {
            NodeObject nodeObject = ((BsfUpdateExceptionData) m_data
                    .elementAt(i)).newData;

            if (nodeObject != null)
            {
                ret = nodeObject.getNode();
            }
        }
        return ret;
    }
    /**
     * This method returns the XML error data for a certain update, as passed to
     * {@link #addError(BusObject, int, int, int, String)}.
     * @param index which of the updates you are interested in
     * @return the error data for that data deck / row.
     */
    public int getErrorData(int index)
    {
        // Same rules as getOldObjectData: 0 when the index is past the end or no node is held.
        int ret = 0;

        if (index < m_data.size())
        {
            NodeObject nodeObject = ((BsfUpdateExceptionData) m_data
                    .elementAt(index)).errorData;

            if (nodeObject != null)
            {
                ret = nodeObject.getNode();
            }
        }
        return ret;
    }

    /**
     * This method returns the error message of failure i.
     * 
     * @param i
     *            Index of failure.
     * @return The error message.
     */
    public String getErrorDetails(int i)
    {
        // Null for an index past the end. The message survives dispose().
        return i < m_data.size() ? ((BsfUpdateExceptionData) m_data
                .elementAt(i)).errorMessage : null;
    }

    /**
     * Gets the errorcode
     * 
     * @return errorcode.
     */
    public String getErrorCode()
    {
        return m_errorCode;
    }

    /**
     * Drops each entry's node references but keeps the entries. getNrErrors, getObject and
     * getErrorDetails still work; node getters then return 0.
     */
    public void dispose()
    {
        int dataCount = m_data.size();
        for (int i = 0; i < dataCount; i++)
        {
            ((BsfUpdateExceptionData) m_data.elementAt(i)).dispose();
        }
    }

    public String toString()
    {
        // Builds the whole text itself instead of calling super.toString(), so the nested
        // exception and its trace are not included.
        String ret = "Exception Type = " + this.getClass().getName();
        ret += "  \nDescription: " + this.getMessage();
        ret += "  \nErrorCode: " + this.m_errorCode;
        ret += "  \nNr errors: " + m_data.size();
        for (int i = 0; i < m_data.size(); i++)
        {
            // Failures are numbered from 1 in the text, while the getters are indexed from 0.
            ret += "    \nFailure " + (i + 1);
            ret += "    \nObject " + this.getObject(i);
            // For missing or disposed data the getters yield 0, which is passed to
            // Node.writeToString unchanged.
            ret += "    \nOldData "
                    + Node.writeToString(this.getOldObjectData(i), true);
            ret += "    \nNewData "
                    + Node.writeToString(this.getNewObjectData(i), true);
            ret += "    \nErrData "
                    + Node.writeToString(this.getErrorData(i), true);
            ret += "    \nErrDetails " + this.getErrorDetails(i);
        }
        return ret;
    }

    class BsfUpdateExceptionData
    {
        public BusObject object;
        public NodeObject oldData;
        public NodeObject newData;
        public NodeObject errorData;
        public String errorMessage;
        /**
         * Stays true until addError marks the entry, so dispose() only clears entries that were
         * added.
         */
        private boolean _disposed = true;

        public BsfUpdateExceptionData(BusObject busObject, int oldObjectNode,
                int newObjectNode, int errorNode, String errorMessage)
        {
            this.object = busObject;
            
            if (oldObjectNode > 0)
            {
                this.oldData = new NodeObject(oldObjectNode);
            }
            if (newObjectNode > 0)
            {
                this.newData = new NodeObject(newObjectNode);
            }
            if (errorNode > 0)
            {
                this.errorData = new NodeObject(errorNode);
            }

            this.errorMessage = errorMessage;
            
        }
        
        void dispose()
        {
            // A repeated call does nothing.
            if (_disposed)
            {
                return;
            }
            this.oldData = null;
            this.newData = null;
            this.errorData = null;
            this._disposed = true;  
        }
    }
}
