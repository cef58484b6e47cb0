package com.melvirel.cpc.bsf.busobject;

import com.melvirel.cpc.bsf.query.xqy.XqyException;
import com.melvirel.cpc.bsf.query.xqy.XqyResultSet;
import com.melvirel.cpc.bsf.util.DataConverter;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Find;
import com.eibus.xml.nom.Node;
import com.eibus.xml.nom.NodeObject;

import java.util.Date;
import java.util.Vector;

/**
 * Defines a Stored Procedure in the data source.
 */
public class StoredProcedure
{

    /**
     * Thrown both when a parameter is set and when one is read with a null or empty name.
     */
    private static final String EX_MSG_INVALID_PARAM_NAME = "Invalid parameter name";

    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(StoredProcedure.class);

    private static final int FUNCTION = 1;

    private static final int PROCEDURE = 2;

    private java.lang.String _name = null;

    private int _type = FUNCTION;

    private Parameter _returnParam = null;

    private Vector _parameters = null;

    private String _statement = null;

    private NodeObject resultNode = null;

    private BusObjectManager _busObjectManager = null;

    /**
     * Creates a StoredProcedure object.
     * 
     * @param name The name of the Stored Procedure as in the data source.
     */
    public StoredProcedure(java.lang.String name)
    {

        this._name = name;
    }

    /**
     * Returns the name of the stored procedure.
     * 
     * @return the name of the stored procedure.
     */
    public java.lang.String getName()
    {

        return this._name;
    }

    /**
     * Changes the BusObjectManager.
     * 
     * @param bom the new manager.
     */
    public void setBusObjectManager(BusObjectManager bom)
    {

        this._busObjectManager = bom;
    }

    private Vector _resultClasses = null;

    /**
     * Registers a class that defines the structure of a resultset entry. A class is registered
     * only once.
     * 
     * @param clazz the java.lang.Class object defining a resultset entry.
     */
    public void addResultClass(Class clazz)
    {

        if (_resultClasses == null)
        {
            _resultClasses = new Vector<Class>();
        }
        // contains compares with Class.equals, so registering the same class twice keeps one
        // entry, in first-registration order.
        if (!_resultClasses.contains(clazz))
        {
            _resultClasses.add(clazz);
        }
    }

    /**
     * Sets the statement for this StoredProcedure.
     * 
     * @param statement the statement for this StoredProcedure.
     * @throws XqyException
     */
    public void prepareCall(String statement) throws XqyException
    {

        if (Logger.isEnabled(Severity.INFO))
        {
            Logger.log(Severity.INFO, "In method prepareCall of StoredProcedure with statement "
                    + statement);
        }
        // An invalid statement is rejected before assignment, so a previously prepared statement
        // stays in place.
        if (statement == null || "".equals(statement))
        {
            if (Logger.isEnabled(Severity.ERROR))
            {
                Logger.log(Severity.ERROR, "Invalid call statement for " + statement);
            }
            // Here we have to throw a localizable error
            XqyException exception = new XqyException("Invalid call statement");
            exception
                    .setLocalizableMessage(WsAppServerAlertMessages.INVALID_CALL_STATEMENT_FOR_STORED_PROCEDURE);
            throw exception;
        }
        else
        {
            _statement = statement;
        }
    }

    /**
     * Registers a parameter as a return type of the function call for this StoredProcedure.
     * 
     * @param paramName the name of the return parameter.
     */
    public void setReturnParameter(java.lang.String paramName)
    {

        // Null or empty names are ignored without error, keeping any earlier return parameter; any
        // other name replaces it.
        if (paramName == null || "".equals(paramName))
        {
            return;
        }

        this._returnParam = new Parameter(paramName);
    }

    /**
     * Specifies the value of a parameter in this StoredProcedure. The value can be retrieved from
     * the StoredProcedure instance later.
     * 
     * @param name the name of the parameter.
     * @param value the value of the parameter.
     */
    private void setParam(String name, Object value)
    {

        if (name == null || "".equals(name))
        {
            if (Logger.isEnabled(Severity.ERROR))
            {
                Logger.log(Severity.ERROR, EX_MSG_INVALID_PARAM_NAME);
            }
            // setParam declares no throws clause, so XqyException is unchecked and reaches the
            // public setParameter callers unchanged.
            XqyException exception = new XqyException(EX_MSG_INVALID_PARAM_NAME);
            exception
                    .setLocalizableMessage(WsAppServerAlertMessages.INVALID_PARAMETER_NAME_FOR_STORED_PROCEDURE);
            throw exception;
        }

        if (_parameters == null)
        {
            _parameters = new Vector();
        }

        Parameter parameter = null;
        int paramCount = _parameters.size();

        // Names match case-sensitively. An existing name keeps its slot and only takes the new
        // value, so toXqyNode emits parameters in first-set order. Example: setting a, b, then a
        // again gives a, b with a's latest value.
        for (int i = 0; i < paramCount; i++)
        {
            Parameter param = (Parameter) _parameters.get(i);
            if (name.equals(param.getName()))
            {
                parameter = param;
                parameter.setValue(value);
                return;
            }
        }
        if (parameter == null)
        {
            parameter = new Parameter(name);
            parameter.setValue(value);
            _parameters.add(parameter);
        }
    }

    /**
     * Sets a parameter's value if the parameter can be cast to String.
     * 
     * @param name the name of the parameter.
     * @param value the String value of the parameter.
     */
    public void setParameter(java.lang.String name, java.lang.String value)
    {

        setParam(name, value);
    }

    /**
     * Sets a parameter's value if the parameter is a boolean value.
     * 
     * @param name the name of the parameter.
     * @param value the boolean value of the parameter.
     */
    public void setParameter(java.lang.String name, boolean value)
    {

        // Primitives are boxed so every value fits the single Object slot of Parameter;
        // DataConverter.Object2String renders it in toXqyNode.
        setParam(name, new Boolean(value));
    }

    /**
     * Sets a parameter's value if the parameter is an int value.
     * 
     * @param name the name of the parameter.
     * @param value the int value of the parameter.
     */
    public void setParameter(java.lang.String name, int value)
    {

        setParam(name, new Integer(value));
    }

    /**
     * Sets a parameter's value if the parameter is a java.lang.Long.
     * 
     * @param name the name of the parameter.
     * @param value the Long value of the parameter.
     */
    public void setParameter(java.lang.String name, long value)
    {

        setParam(name, new Long(value));
    }

    /**
     * Sets a parameter's value if the parameter is a float.
     * 
     * @param name the name of the parameter.
     * @param value the float value of the parameter.
     */
    public void setParameter(java.lang.String name, float value)
    {

        setParam(name, new Float(value));
    }

    /**
     * Sets a parameter's value if the parameter is a double.
     * 
     * @param name the name of the parameter.
     * @param value the double value of the parameter.
     */
    public void setParameter(java.lang.String name, double value)
    {

        setParam(name, new Double(value));
    }

    /**
     * Sets a parameter's value if the parameter is a date value.
     * 
     * @param name the name of the parameter.
     * @param value the date value of the parameter.
     */
    public void setParameter(java.lang.String name, Date value)
    {

        setParam(name, value);
    }

    /**
     * Sets the node that will be used for forming return value and resultset.
     */
    private void setResultNode(int nd)
    {

        if (resultNode != null)
        {
            resultNode = null;
        }
        // Unlinking takes the node out of the response, so it is not counted or deleted with it. A
        // 0 node is still wrapped, leaving resultNode non-null but holding 0.
        if (nd != 0)
        {
            Node.unlink(nd);
        }
        resultNode = new NodeObject(nd);
    }

    /**
     * Retrieves the parameter value of a parameter as String provided that it can be cast to a
     * String.
     * 
     * @param name the name of the parameter.
     * @return the String value of this parameter.
     */
    public java.lang.String getString(java.lang.String name) throws XqyException
    {

        if (name == null || "".equals(name))
        {

            if (Logger.isEnabled(Severity.ERROR))
            {
                Logger.log(Severity.ERROR, EX_MSG_INVALID_PARAM_NAME);
            }
            XqyException exception = new XqyException(EX_MSG_INVALID_PARAM_NAME);
            exception
                    .setLocalizableMessage(WsAppServerAlertMessages.INVALID_PARAMETER_NAME_FOR_STORED_PROCEDURE);
            throw exception;
        }

        int resultValueNd = 0;

        int resultData = 0;
        if (resultNode != null)
        {
            resultData = resultNode.getNode();
        }

        // Output values are looked up as children of the old element of the result tuple. The name
        // is spliced into the pattern, and only the first match is used.
        resultValueNd = Find.firstMatch(resultData, "<tuple><old><><" + name + ">"); // looking for
        // any parameter
        // of type name

        if (resultValueNd == 0)
        { // we've not been able to find the result
            if (Logger.isEnabled(Severity.ERROR))
            {
                Logger.log(Severity.ERROR, "Parameter not found : " + name);
            }
            XqyException exception = new XqyException("Parameter not found : " + name);
            exception
                    .setLocalizableMessage(WsAppServerAlertMessages.PARAMETER_NOT_FOUND_FOR_STORED_PROCEDURE);
            throw exception;

        }

        String value = null;

        value = Node.getDataWithDefault(resultValueNd, null);
        if (value == null)
        {
            // With no text, an element marked null="true" (as toXqyNode marks null inputs) yields
            // Java null; any other empty element yields "".
            if ("true".equals(Node.getAttribute(resultValueNd, "null")))
            {
                return null;
            }
            else
            {
                // If the value does not have null as an attribute, we consider it an empty string.
                value = "";
            }
        }

        return value;
    }

    /**
     * Retrieves the parameter value of a parameter as boolean provided that it can be cast to a
     * String.
     * 
     * @param name the name of the parameter.
     * @return the boolean value of this parameter.
     */
    public boolean getBoolean(java.lang.String name)
    {

        String sVal = getString(name);
        // Only "true" in any case or "1" count as true; null, "" and any other text give false.
        return ("true".equalsIgnoreCase(sVal) || "1".equals(sVal));
    }

    /**
     * Retrieves the parameter value of a parameter as short provided that it can be cast to a
     * String.
     * 
     * @param name the name of the parameter.
     * @return the short value of this parameter.
     */
    public short getShort(java.lang.String name)
    {

        return DataConverter.String2short(getString(name));
    }

    /**
     * Retrieves the parameter value of a parameter as int provided that it can be cast to a String.
     * 
     * @param name the name of the parameter.
     * @return the int value of this parameter.
     */
    public int getInt(java.lang.String name)
    {

        // A null value makes Integer.parseInt throw NumberFormatException, and "" does too.
        return Integer.parseInt(this.getString(name));
    }

    /**
     * Retrieves the parameter value of a parameter as long provided that it can be cast to a
     * String.
     * 
     * @param name the name of the parameter.
     * @return the long value of this parameter.
     */
    public long getLong(java.lang.String name)
    {

        // A null value makes Long.parseLong throw NumberFormatException, and "" does too.
        return Long.parseLong(this.getString(name));
    }

    /**
     * Retrieves the parameter value of a parameter as float provided that it can be cast to a
     * String.
     * 
     * @param name the name of the parameter.
     * @return the float value of this parameter.
     */
    public float getFloat(java.lang.String name)
    {

        // A null value makes Float.parseFloat throw NullPointerException, while "" throws
        // NumberFormatException.
        return Float.parseFloat(this.getString(name));
    }

    /**
     * Retrieves the parameter value of a parameter as double provided that it can be cast to a
     * String.
     * 
     * @param name the name of the parameter.
     * @return the double value of this parameter.
     */
    public double getDouble(java.lang.String name)
    {

        // A null value makes Double.parseDouble throw NullPointerException, while "" throws
        // NumberFormatException.
        return Double.parseDouble(this.getString(name));
    }

    /**
     * Retrieves the parameter value of a parameter as Date provided that it can be cast to a String.
     * 
     * @param name the name of the parameter.
     * @return the Date value of this parameter.
     */
    public Date getDate(java.lang.String name)
    {

        return DataConverter.String2Date(this.getString(name));
    }

    private static String PARAM_DELIM = ":";

    static final String DATASET = "dataset";

    static final String CONSTRUCTOR = "constructor";

    static final String LANG = "language";

    static final String DT = "dt";

    static final String DBRPC = "DBRPC";

    static final String QUERY = "query";

    static final String PARAMETERS = "parameters";

    static final String LAYOUT = "layout";

    /**
     * Builds the dataset request node for this stored procedure.
     * 
     * @return the dataset node, or 0 when no statement has been prepared.
     */
    public int toXqyNode()
    {

        // Without a prepared statement no request is built and 0 is returned; execute rejects that
        // case on its own.
        if (_statement != null && !"".equals(_statement))
        {
            Document document = BSF.getXMLDocument();

            int datasetNode = 0;
            int constructorNode = 0;
            int queryNode = 0;

            int parametersNode = 0;
            int layoutNode = 0;

            Parameter parameter = null;
            int paramCount = 0;
            // Builds dataset/constructor[language=DBRPC] holding a query text element, an optional
            // parameters element and an empty layout element.
            datasetNode = document.createElement(DATASET);

            constructorNode = document.createElement(CONSTRUCTOR, datasetNode);
            Node.setAttribute(constructorNode, LANG, DBRPC);

            queryNode = document.createTextElement(QUERY, _statement, constructorNode);

            int parameterNode = 0;

            // The return parameter goes first inside parameters, as an empty element with no
            // value.
            if (_returnParam != null)
            {
                parametersNode = document.createElement(PARAMETERS, constructorNode);

                // Add the return Parameter
                parameterNode = document.createElement(_returnParam.getName(), parametersNode);

            }

            Object value = null;

            // An empty parameter list adds no parameters element unless a return parameter exists.
            if (_parameters != null)
            {
                paramCount = _parameters.size();
                if (paramCount == 0)
                {
                    // do nothing
                }
                else
                {
                    // One parameters element holds both the return parameter and the inputs; it is
                    // created here only if the return parameter did not create it already.
                    if (parametersNode == 0)
                    {
                        parametersNode = document.createElement(PARAMETERS, constructorNode);
                    }
                    for (int i = 0; i < paramCount; i++)
                    {
                        parameter = (Parameter) _parameters.get(i);
                        value = parameter.getValue();
                        parameterNode = document.createTextElement(parameter.getName(),
                                DataConverter.Object2String(value), parametersNode);
                        // A null value is marked null="true" so it can be told apart from an empty
                        // string, the same marker getString reads back.
                        if (value == null)
                        {
                            Node.setAttribute(parameterNode, "null", "true");
                        }
                    }
                }
            }

            layoutNode = document.createElement(LAYOUT, constructorNode);

            int resultSetCount = 0;
            if (_resultClasses != null)
            {
                resultSetCount = _resultClasses.size();
            }

            return datasetNode;
        }

        return 0;
    }

    /**
     * Executes the stored procedure and returns a XqyResultSet object.
     * 
     * @return a XqyResultSet object containing the resultset from the stored procedure.
     * @throws XqyException
     */
    public XqyResultSet execute() throws XqyException
    {

        if (Logger.isEnabled(Severity.INFO))
        {
            Logger.log(Severity.INFO, "In method execute of StoredProcedure");
        }

        // Checked here as well because prepareCall may never have been called; this fails before
        // the handler is reached.
        if (_statement == null || "".equals(_statement))
        {
            if (Logger.isEnabled(Severity.ERROR))
            {
                Logger.log(Severity.ERROR, "Invalid call statement");
            }
            XqyException exception = new XqyException("Invalid call statement");
            exception
                    .setLocalizableMessage(WsAppServerAlertMessages.INVALID_CALL_STATEMENT_FOR_STORED_PROCEDURE);
            throw exception;
        }

        // Without an explicit manager, the one from the current context is used and kept for later
        // calls.
        if (_busObjectManager == null)
        {
            _busObjectManager = BSF.getMyContext().getObjectManager();
        }

        int xqy = _busObjectManager.getXqyHandler().execute(this, BSF.getMyContext().getUserCredentials());

        if (xqy > 0)
        {
            // Removes the constructor element from the response so it is neither picked as the
            // last child nor counted as result data below.
            int ctor = Find.firstMatch(xqy, "<><constructor>");
            if (ctor > 0)
            {
                Node.delete(ctor);
            }
        }

        // Detaches the last child element of the response and keeps it as the result node, so the
        // output values read by getString outlive whatever happens to the rest of the response.
        // Because it is detached first, a response holding only that element has no children left
        // when counted below.
        setResultNode(Node.getLastChildElement(xqy));

        // Detaches the response from any parent tree before it is either deleted or handed to the
        // result set.
        if (xqy != 0)
        {
            Node.unlink(xqy);
        }

        // Nothing besides the result node came back, so there is no result set: the response node
        // is freed and the caller gets null, while getString can still read the result node.
        if (Node.getNumChildren(xqy) == 0)
        {
            Node.delete(xqy);
            return null;
        }

        return new XqyResultSetImpl(xqy);
    }

    /**
     * Class that defines a parameter of a stored procedure or a function.
     */
    public static final class Parameter implements java.lang.Comparable
    {

        public static final int PARAM_IN = 1;

        public static final int PARAM_OUT = 2;

        public static final int PARAM_INOUT = 3;

        public static final int PARAM_RETURN = 0; // used only in case of function calls.

        private java.lang.String _name = null;

        private int _dataType;

        private int _paramType;

        private int _position = -1;

        private Object _value = null;

        /**
         * Constructs a Parameter object.
         * 
         * @param name The name of the parameter.
         * @param paramType The direction of the parameter (PARAM_IN, PARAM_OUT, PARAM_INOUT).
         * @param dataType The data type of the parameter.
         * @param position The position of the parameter in the stored procedure definition
         * @param value The value of the parameter.
         */
        public Parameter(java.lang.String name, int paramType, int dataType, int position,
                Object value)
        {

            this._name = name;
            this._paramType = paramType;
            this._dataType = dataType;
            this._position = position;
            this._value = value;
        }

        /**
         * Constructs a Parameter object given just the name.
         * 
         * @param name
         */
        private Parameter(java.lang.String name)
        {

            // Data type and direction stay 0 and position stays -1; a direction of 0 equals
            // PARAM_RETURN.
            this._name = name;
        }

        /**
         * Sets the name of the parameter.
         * 
         * @param name The name of the parameter.
         */
        public void setName(java.lang.String name)
        {

            this._name = name;
        }

        /**
         * Gets the name of the parameter.
         * 
         * @return the name of the parameter.
         */
        public java.lang.String getName()
        {

            return this._name;
        }

        /**
         * Sets the data type of the parameter.
         * 
         * @param dataType the data type of the parameter.
         */
        public void setDataType(int dataType)
        {

            this._dataType = dataType;
        }

        /**
         * Gets the data type of the parameter.
         * 
         * @return the data type of the parameter.
         */
        public int getDataType()
        {

            return this._dataType;
        }

        /**
         * Sets the direction of the parameter.
         * 
         * @param paramType Parameter.PARAM_IN, Parameter.PARAM_OUT, Parameter.PARAM_INOUT
         */
        public void setParamType(int paramType)
        {

            this._paramType = paramType;
        }

        /**
         * Gets the direction of the parameter.
         * 
         * @return the direction of the parameter.
         */
        public int getParamType()
        {

            return this._paramType;
        }

        /**
         * Sets the position of the parameter in the parameter list of the Stored Procedure.
         * 
         * @param position the position of the parameter in the parameter list of the Stored
         *            Procedure.
         */
        public void setPosition(int position)
        {

            this._position = position;
        }

        /**
         * Gets the position of the parameter in the parameter list of the Stored Procedure.
         * 
         * @return the position of the parameter in the parameter list of the Stored Procedure.
         */
        public int getPosition()
        {

            return this._position;
        }

        /**
         * Sets the value of the parameter.
         * 
         * @param value the value of the parameter.
         */
        public void setValue(Object value)
        {

            this._value = value;
        }

        /**
         * Gets the value of the parameter.
         * 
         * @return the value of the parameter.
         */
        public Object getValue()
        {

            return this._value;
        }

        /*
         * Orders parameters by their position.
         */
        public int compareTo(Object o)
        {

            int ret = 0;
            // A null or non-Parameter argument always sorts this parameter first (-1).
            if (o == null)
            {
                return -1;
            }

            if (!(o instanceof Parameter))
            {
                return -1;
            }

            if (this == o)
            {
                return 0;
            }

            // Ascending by position: positions 2 and 5 give -1, and equal positions give 0 even
            // for different names. Parameters made from a name only keep position -1 and sort
            // ahead of positioned ones.
            return (this._position == ((Parameter) o)._position ? 0
                    : (this._position < ((Parameter) o)._position ? -1 : 1));
        }

    }
}
