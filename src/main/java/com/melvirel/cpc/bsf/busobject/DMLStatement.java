package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerRunTimeException;
import com.melvirel.cpc.bsf.types.Types;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;

public class DMLStatement
{

    private QueryObject queryObject = null;

    /**
     * Constructor of the DMLStatement.
     * @param dml DML Statement.
     */
    public DMLStatement(String dml)
    {
        // Only null is rejected here; an empty DML string is handed to QueryObject as is.
        if (dml == null)
        {
            WSAppServerRunTimeException exception = new WSAppServerRunTimeException("DML Statement Cannot be NULL");
            exception.setLocalizableMessage(WsAppServerAlertMessages.NULL_MESSAGE, "DML Statement");
            throw exception;
        }
        queryObject = new QueryObject(dml);
    }

    /**
     * Add a Parameter to QueryObject.
     * @param parameterName as String.
     * @param columnName as String.
     * @param value as Object.
     */
    public void addParameter(String parameterName, String columnName, Object value) 
    {
        checkParameter(parameterName, value);

        // Whitespace-only column names are rejected the same way as null, because of the trim().
        if ((columnName == null) || columnName.trim().equals(""))
        {
            WSAppServerRunTimeException exception = new WSAppServerRunTimeException("ColumnName Cannot be NULL");
            exception.setLocalizableMessage(WsAppServerAlertMessages.NULL_MESSAGE, "ColumnName");
            throw exception;
        }
        else
            addParameter(parameterName, columnName, null, value);
    }

    /**
     * Add a Parameter to QueryObject.
     * @param parameterName as String.
     * @param type as Types.
     * @param value as Object.
     */
    public void addParameter(String parameterName, Types type, Object value)
    {
        checkParameter(parameterName, value);
        if (type == null)
        {
            WSAppServerRunTimeException exception = new WSAppServerRunTimeException("Type Cannot be NULL");
            exception.setLocalizableMessage(WsAppServerAlertMessages.NULL_MESSAGE, "Type");
            throw exception;
        }
        else
            addParameter(parameterName, null, type, value);
    }

    /**
     * Add a Parameter to QueryObject; a missing type defaults to STRING.
     * @param parameterName as String.
     * @param columnName as String.
     * @param type as Types.
     * @param value as Object.
     */
    private void addParameter(String parameterName, String columnName, Types type, Object value) 
    {
        // Callers that supply only a column name land here; their parameter is sent as STRING.
        if (type == null) 
        {
            type = Types.STRING;
        }
        queryObject.addParameter(parameterName, columnName, type.getValue(), value);
    }

    /**
     * Method to check parameterName and value of DMLStatement.
     * @param parameterName DML Statement parameterName.
     * @param value DML statement value.
     */
    private void checkParameter(String parameterName, Object value) 
    {
        // Every public addParameter checks the name and value first. A null value is never
        // accepted, so SQL NULL cannot be bound this way.
        if ((parameterName == null) || parameterName.trim().equals(""))
        {
            WSAppServerRunTimeException exception = new WSAppServerRunTimeException("ParameterName Cannot be NULL");
            exception.setLocalizableMessage(WsAppServerAlertMessages.NULL_MESSAGE, "ParameterName");
            throw exception;
        }
        if (value == null) 
        {
            WSAppServerRunTimeException exception = new WSAppServerRunTimeException("Value Cannot be NULL");
            exception.setLocalizableMessage(WsAppServerAlertMessages.NULL_MESSAGE, "Value");
            throw exception;
        }
    }

    /**
     * Execute DMLStatement.
     * 
     */
    public void execute()
    {
        execute(BSF.getObjectManager());
    }

    /**
     * Execute DMLStatement.
     * @param bom BusObjectManager.
     * 
     */
    public void execute(BusObjectManager bom)
    {
        if (bom == null)
        {
            WSAppServerRunTimeException exception = new WSAppServerRunTimeException("BusObjectManager Cannot be NULL");
            exception.setLocalizableMessage(WsAppServerAlertMessages.NULL_MESSAGE, "BusObjectManager");
            throw exception;
        }
        try 
        {
            // This check sits inside the try, so its exception is caught by the first catch and
            // rethrown unchanged.
            if(!bom.getTransactionStarted())
            {
                WSAppServerRunTimeException exception = new WSAppServerRunTimeException("WSAppServer Transaction Not Started");
                exception.setLocalizableMessage(WsAppServerAlertMessages.TRANSACTION_NOT_STARTED);
                throw exception;
            }
            bom.getUpdateHandler(true).executeDML(queryObject);
        }
        catch(WSAppServerRunTimeException exception)
        {
            // Our own exceptions are rethrown unchanged so they keep their localized message.
            throw exception;
        }
        catch(Throwable t)
        {
            // Every other Throwable, including Errors, is wrapped and reported as
            // DML_EXECUTION_FAILED.
            WSAppServerRunTimeException exception = new WSAppServerRunTimeException(t.getMessage());
            exception.setLocalizableMessage(WsAppServerAlertMessages.DML_EXECUTION_FAILED, t.getMessage());
            throw exception;
        }
    }

}
