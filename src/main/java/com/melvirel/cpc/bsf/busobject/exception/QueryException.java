package com.melvirel.cpc.bsf.busobject.exception;

import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.NodeObject;

import java.util.Vector;

/**
 *  This class represents an exception which is thrown during the 
 *  process of a query construction or retrieval
 */

public class QueryException extends BsfRuntimeException
{
    /**
     * Created by the first addError call, so it is null while no error has been added.
     */
    private Vector m_errors;

    public QueryException(String message)
    {
        this(message, null);
    }

    public QueryException(String message, Throwable exception)
    {
        super(message, exception);
    }
    
    /**
     * Adds an error to this objects error XML.
     * @param errorAsXML Error node to add.
     */
    public void addError(int errorAsXML) 
    {
        if (m_errors == null)
        {
            m_errors = new Vector();
        }
        m_errors.addElement(new NodeObject(errorAsXML));
    }
    
    /**
     * Add a list of errors from Query execution.
     * @param errorsAsXML Error nodes to add.
     */
    public void addError(int[] errorsAsXML)
    {
        // A null array throws NullPointerException. An empty one adds nothing.
        for (int i=0;i<errorsAsXML.length;i++)
        {
            addError(errorsAsXML[i]);
        }
    }
    
    /**
     * Gets clones of the errors passed to this exception.
     * @return Array of errors passed to this exception.
     */
    public int[] getErrors()
    {
        int nrErrors = (m_errors == null) ? 0 : m_errors.size();
        int[] errors = new int[nrErrors];
        
        for (int i=0;i<nrErrors;i++)
        {
            // Returns deep clones that the caller owns and must delete, as toString does. An
            // exception with no errors yields an empty array.
            errors[i] = Node.clone(((NodeObject)m_errors.elementAt(i)).getNode(), true);
        }
        return errors;
    }
    
    public String toString() 
    {
        String ret = super.toString();
        int[] errors = getErrors();
        for (int i=0;i<errors.length;i++)
        {
            ret += "\nError[" + i + "] " + Node.writeToString(errors[i], true);
            // Each clone is deleted right after it is written, so toString leaves no nodes behind.
            Node.delete(errors[i]);
        }
        return ret;
    }

}
