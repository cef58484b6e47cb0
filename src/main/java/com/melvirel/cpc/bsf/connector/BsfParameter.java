/*
 * Turns one parameter definition element and its value element, both held as integer node handles,
 * into a Java type and value. The constructor reads the "scope", "dt" and "ct" attributes of the
 * definition. When a BsfMethodParamHandler is given it is asked first, and only a null answer
 * sends the "dt" name through readJavaTypeAndValue, whose init methods each set m_type and m_value
 * together. Numeric init methods default missing text to zero and recover from a parse failure
 * only when there is no value node. getXML hands the value node back only for out and inout
 * parameters.
 */
package com.melvirel.cpc.bsf.connector;

import com.melvirel.cpc.bsf.metadata.UnsignedInt;
import com.melvirel.cpc.bsf.util.DataConverter;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Node;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

class BsfParameter
{
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(BsfParameter.class);

    /**
     * The Java class the value is meant for; for the built-in numeric and boolean types this is
     * the primitive class (int.class, long.class and so on), while m_value holds the boxed
     * wrapper.
     */
    private Class               m_type;
    private Object              m_value;
    private boolean             m_out;
    /**
     * Node handle of the value element; 0 means there is no value element, which the init methods
     * treat as a case for a default or for null.
     */
    private int                 m_parameterValue;
    private int                 m_parameterDefinition;

    BsfParameter(int parameterDefinition, int parameterValue, BsfMethodParamHandler paramHandler)
    {
        m_parameterValue = parameterValue;
        m_parameterDefinition = parameterDefinition;
        
        String scope = Node.getAttribute(parameterDefinition, "scope");
        // Any other scope, including a missing attribute, makes the parameter input-only.
        m_out = "out".equals(scope) || "inout".equals(scope);

        String xmlType = Node.getAttribute(parameterDefinition, "dt", "");
        String elementType = Node.getAttribute(parameterDefinition, "ct", "");
        
        if (paramHandler != null)
        {
            // The handler gets first say over the type; its array must hold the value at index 0
            // and the Class at index 1, and a null return means the built-in mapping is used
            // instead.
            Object []result = paramHandler.readJavaTypeAndValue(xmlType, elementType, parameterValue);

            if (result == null)
            {
                readJavaTypeAndValue(xmlType);
            }
            else
            {
                m_value = result[0];
                m_type = (Class)result[1];                
            }
        }
        else
        {
            readJavaTypeAndValue(xmlType);            
        }

    }

    Class getType()
    {
        return m_type;
    }

    Object getValue()
    {
        return m_value;
    }

    /**
     * Returns the value node only when the parameter carries a result back (out or inout); for
     * plain input parameters it returns 0, so callers have no node to write into.
     */
    int getXML()
    {
        return m_out ? m_parameterValue : 0;
    }
    
    /**
     * Maps a "dt" name to one init method, with several aliases sharing a branch: "i4" and "ui2"
     * both become int while "ui4" becomes long. Any name not listed, including the empty default,
     * is read as a string.
     */
    private void readJavaTypeAndValue(String xmlType)
    {
        if ("string".equals(xmlType) || "String".equals(xmlType))
        {
            initString();
        }
        else if ("int".equals(xmlType) || "i4".equals(xmlType) || "ui2".equals(xmlType))
        {
            initInteger();
        }
        else if ("boolean".equals(xmlType))
        {
            initBoolean();
        }
        else if ("number".equals(xmlType))
        {
            initBigDecimal();
        }
        else if ("ui8".equals(xmlType))
        {
            initBigInteger();
        }
        else if ("byte".equals(xmlType) || "i1".equals(xmlType))
        {
            initByte();
        }
        else if ("dateTime".equals(xmlType) || "java.util.Date".equals(xmlType))
        {
            initDate();
        }
        else if ("double".equals(xmlType) || "r8".equals(xmlType))
        {
            initDouble();
        }
        else if ("float".equals(xmlType) || "r4".equals(xmlType))
        {
            initFloat();
        }
        else if ("short".equals(xmlType) || "i2".equals(xmlType))
        {
            initShort();
        }
        else if ("long".equals(xmlType) || "i8".equals(xmlType) || "ui4".equals(xmlType))
        {
            initLong();
        }
        else if ("ui1".equals(xmlType) || UnsignedInt.CLASS.equals(xmlType))
        {
            initUI1();          
        }
        else
        {
            //undefined, is string
            initString();
        }    	
    }

    private void initUI1()
    {
    	m_type = UnsignedInt.class;
        try
        {
            m_value = new UnsignedInt(Node.getDataWithDefault(m_parameterValue, "0"));
        }
        catch (NumberFormatException nfe)
        {
            // A bad number in a real value node propagates as an error; only when there is no
            // value node (handle 0) is the failure replaced by zero and logged.
            if (m_parameterValue != 0)
                throw nfe;
            m_value = new UnsignedInt("0");
            if (Logger.isEnabled(Severity.ERROR))
                Logger.log(Severity.ERROR, "NumberFormatException : parameter initialised to zero");
        }
    }
    
    private void initString()
    {
        m_type = String.class;
        // A missing node or null="true" gives a Java null, whereas an element with no text gives
        // the empty string.
        if(isNull(m_parameterValue))
            m_value = null;
        else
            m_value = Node.getDataWithDefault(m_parameterValue, "");

    }

    private void initInteger()
    {
        m_type = int.class;

        // With ct="elements" the value node handle itself is boxed as the Integer instead of its
        // text being parsed, so the int passed on is a node reference.
        if ("elements".equals(Node.getAttribute(m_parameterDefinition, "ct")))
        {
            m_value = new Integer(m_parameterValue);
        }
        else
        {
            try
            {
                m_value = new Integer(Node.getDataWithDefault(m_parameterValue, "0"));
            }
            catch (NumberFormatException nfe)
            {
                if (m_parameterValue != 0)
                    throw nfe;
                m_value = new Integer(0);
                if (Logger.isEnabled(Severity.ERROR))
                    Logger.log(Severity.ERROR, "NumberFormatException : parameter initialised to zero");
            }
        }
    }

    private void initBigInteger()
    {
        m_type = BigInteger.class;
        try
        {
            m_value = new BigInteger(Node.getDataWithDefault(m_parameterValue, "0"));
        }
        catch (NumberFormatException nfe)
        {
            if (m_parameterValue != 0)
                throw nfe;
            m_value = new BigInteger("0");
            if (Logger.isEnabled(Severity.ERROR))
                Logger.log(Severity.ERROR, "NumberFormatException : parameter initialised to zero");
        }
    }

    private void initBigDecimal()
    {
        m_type = BigDecimal.class;
        try
        {
            m_value = new BigDecimal(Node.getDataWithDefault(m_parameterValue, "0"));
        }
        catch (NumberFormatException nfe)
        {
            if (m_parameterValue != 0)
                throw nfe;
            m_value = new BigDecimal("0");
            if (Logger.isEnabled(Severity.ERROR))
                Logger.log(Severity.ERROR, "NumberFormatException : parameter initialised to zero");
        }
    }

    private void initLong()
    {
        m_type = long.class;
        try
        {
            m_value = new Long(Node.getDataWithDefault(m_parameterValue, "0"));
        }
        catch (NumberFormatException nfe)
        {
            if (m_parameterValue != 0)
                throw nfe;
            m_value = new Long(0);
            if (Logger.isEnabled(Severity.ERROR))
                Logger.log(Severity.ERROR, "NumberFormatException : parameter initialised to zero");
        }
    }

    private void initShort()
    {
        m_type = short.class;
        try
        {
            m_value = new Short(Node.getDataWithDefault(m_parameterValue, "0"));
        }
        catch (NumberFormatException nfe)
        {
            if (m_parameterValue != 0)
                throw nfe;
            m_value = new Short((short) 0);
            if (Logger.isEnabled(Severity.ERROR))
                Logger.log(Severity.ERROR, "NumberFormatException : parameter initialised to zero");
        }
    }

    private void initByte()
    {
        m_type = byte.class;
        try
        {
            m_value = new Byte(Node.getDataWithDefault(m_parameterValue, "0"));
        }
        catch (NumberFormatException nfe)
        {
            if (m_parameterValue != 0)
                throw nfe;
            m_value = new Byte((byte) 0);
            if (Logger.isEnabled(Severity.ERROR))
                Logger.log(Severity.ERROR, "NumberFormatException : parameter initialised to zero");
        }
    }

    private void initBoolean()
    {
        m_type = boolean.class;
        // Boolean(String) is true only for text equal to "true" ignoring case, so "1", "yes" or a
        // missing value all give false, and no exception can occur here.
        m_value = new Boolean(Node.getDataWithDefault(m_parameterValue, "false"));
    }

    private void initDate()
    {
        m_type = Date.class;
        // Unlike the numeric types, the default passed here is null rather than a text, so
        // DataConverter.String2Date decides what an empty value becomes.
        m_value = DataConverter.String2Date(Node.getDataWithDefault(m_parameterValue, null));
    }
    
    /**
     * Pattern of year-month-day, a literal T, then hour:minute:second with no zone suffix; the
     * static block pins it to GMT with offset 0 so text is not read in the server's local zone.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    static {
        simpleDateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
    }

    private void initDouble()
    {
        m_type = double.class;
        try
        {
            m_value = new Double(Node.getDataWithDefault(m_parameterValue, "0"));
        }
        catch (NumberFormatException nfe)
        {
            if (m_parameterValue != 0)
                throw nfe;
            m_value = new Double(0);
            if (Logger.isEnabled(Severity.ERROR))
                Logger.log(Severity.ERROR, "NumberFormatException : parameter initialised to zero");
        }
    }

    private void initFloat()
    {
        m_type = float.class;
        try
        {
            m_value = new Float(Node.getDataWithDefault(m_parameterValue, "0"));
        }
        catch (NumberFormatException nfe)
        {
            if (m_parameterValue != 0)
                throw nfe;
            m_value = new Float(0);
            if (Logger.isEnabled(Severity.ERROR))
                Logger.log(Severity.ERROR, "NumberFormatException : parameter initialised to zero");
        }
    }
    
    public String toString()
    {
        StringBuffer ret = new StringBuffer();
        // An int parameter prints as "[int=5, out=false]"; for object types the Class prints with
        // its "class " prefix.
        ret.append("[").append(getType()).append("=").append(getValue());
        ret.append(", out=").append(m_out).append("]");
        
        return ret.toString();
    }

    /**
     * A missing node and an explicit null="true" attribute count the same; any other value of that
     * attribute, such as "false", is not null.
     */
    private boolean isNull(int paramNode)
    {
        if(paramNode == 0 || "true".equals(Node.getAttribute(paramNode, "null")))
        {
            return true;
        }

        return false;
    }
}
