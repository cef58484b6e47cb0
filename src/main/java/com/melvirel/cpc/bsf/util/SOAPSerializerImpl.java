/*
 * Turns a value into a NOM XML fragment for a SOAP reply and returns the handle of the one return
 * element it builds, or 0 when it builds nothing. The Object overload checks the value's runtime
 * class and hands it to a typed overload. Scalars and dates become the text of the return element,
 * a bus object adds its object data, and arrays and iterators add one item element per entry. All
 * elements are created through the caller's Document, so a handle is only meaningful within that
 * document.
 */
package com.melvirel.cpc.bsf.util;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Document;
import com.eibus.xml.nom.Node;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * SOAP Serializer class for data objects.
 *
 */
public class SOAPSerializerImpl implements ISOAPSerializer
{
    /** Name of the return XML element. */
    public static final String ELEM_NAME_RETURN = "return";
    /** Name of the item XML element. */
    public static final String ELEM_NAME_ITEM = "item";

    /**
     * One static logger shared by every instance; it is used only for debug traces of the values
     * being serialized.
     */
    private static MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(SOAPSerializerImpl.class);

    /*
     * @see ISOAPSerializer#serialize(java.lang.Object, com.eibus.xml.nom.Document)
     */
    @Override
    public int serialize(Object obj, Document doc)
    {
        // The level check keeps the string concatenation of the value from running when debug
        // logging is off.
        if (Logger.isEnabled(Severity.DEBUG))
        {
            Logger.log(Severity.DEBUG, "SOAPSerializerImpl.serialize(Object,Document) : " + obj);
        }

        int retNode = 0;

        // A null value produces no element, and 0 tells the caller, as the ISOAPSerializer
        // contract says, that nothing was appended.
        if(obj == null)
        {
            return retNode;
        }
        
        // All wrapper scalars, and every Number subclass including BigInteger and BigDecimal, are
        // reduced to their String.valueOf text. For example, Boolean.TRUE gives "true", and new
        // BigDecimal("1E+3") gives "1E+3", because BigDecimal.toString can use exponent notation.
        if (obj.getClass() == boolean.class || obj instanceof Boolean || obj.getClass() == char.class
              || obj instanceof Character || obj instanceof String
              || obj instanceof Number)
        {
           retNode = serialize(String.valueOf(obj), doc);
        }
        else if(obj instanceof Date)
        {
            // The cast picks the Date overload, which formats the date through
            // DataConverter.Date2String and then serializes it as a string. Subclasses of Date
            // also pass this instanceof test.
            retNode = serialize((Date) obj, doc);
        }
        else if(obj instanceof BusObject)
        {
            // Any subclass of BusObject is matched here, whereas the array branches below compare
            // exact classes.
            retNode = serialize((BusObject) obj, doc);
        }
        else if(obj.getClass() == char[].class)
        {
            // The array branches test the exact runtime class, so each array type reaches only the
            // overload written for that element type.
            retNode = serialize((char[])obj, doc);
        }
        else if(obj.getClass() == byte[].class)
        {
            retNode = serialize((byte[])obj, doc);
        }
        else if(obj.getClass() == short[].class)
        {
            retNode = serialize((short[])obj, doc);
        }
        else if(obj.getClass() == int[].class)
        {
            retNode = serialize((int[])obj, doc);
        }
        else if(obj.getClass() == long[].class)
        {
            retNode = serialize((long[])obj, doc);
        }
        else if(obj.getClass() == float[].class)
        {
            retNode = serialize((float[])obj, doc);
        }
        else if(obj.getClass() == double[].class)
        {
            retNode = serialize((double[])obj, doc);
        }
        else if(obj.getClass() == Boolean[].class)
        {
            retNode = serialize((Boolean[])obj, doc);
        }
        else if(obj.getClass() == Character[].class)
        {
            retNode = serialize((Character[])obj, doc);
        }
        else if(obj.getClass() == Short[].class)
        {
            retNode = serialize((Short[])obj, doc);
        }
        else if(obj.getClass() == Byte[].class)
        {
            retNode = serialize((Byte[])obj, doc);
        }
        else if(obj.getClass() == Integer[].class)
        {
            retNode = serialize((Integer[])obj, doc);
        }
        else if(obj.getClass() == Long[].class)
        {
            retNode = serialize((Long[])obj, doc);
        }
        else if(obj.getClass() == Float[].class)
        {
            retNode = serialize((Float[])obj, doc);
        }
        else if(obj.getClass() == Double[].class)
        {
            retNode = serialize((Double[])obj, doc);
        }
        else if(obj.getClass() == BigInteger[].class)
        {
            retNode = serialize((BigInteger[])obj, doc);
        }
        else if(obj.getClass() == BigDecimal[].class)
        {
            retNode = serialize((BigDecimal[])obj, doc);
        }
        else if(obj.getClass() == Date[].class)
        {
            retNode = serialize((Date[])obj, doc);
        }
        else if(obj.getClass() == BusObject[].class)
        {
            // The test only matches an array created as BusObject[]; an array created as
            // SomeSubclass[] has a different class, misses this branch, and ends in the exception
            // below. Date[] works the same way.
            retNode = serialize((BusObject[])obj, doc);
        }
        else if(obj.getClass() == BusObjectIterator.class || obj instanceof BusObjectIterator)
        {
            // The instanceof test lets any BusObjectIterator implementation through, not only the
            // exact interface class.
            retNode = serialize((BusObjectIterator)obj, doc);
        }
        else if(obj.getClass() == String[].class)
        {
            retNode = serialize((String[])obj, doc);
        }
        else if(obj.getClass() == boolean[].class)
        {
            retNode = serialize((boolean[])obj, doc);
        }
        else
        {
            // Any type without a branch ends here, for example Object[], List or a two-dimensional
            // int array. The exception carries a plain message, and a localizable message with the
            // object and its class as parameters.
            BsfRuntimeException exception = new BsfRuntimeException(
                "Default SOAPSerializer failed to serialize " + obj + " for the type : " + obj.getClass());
            exception.setLocalizableMessage(WsAppServerAlertMessages.SOAP_SERIALIZER_FAILED_TO_SERIALIZE, obj,
                obj.getClass());
            throw exception;
        }
        return retNode;
    }

    /**
     * Serialize a string value to be XML.
     *
     * @param val The value to set.
     * @param doc The document where this will be added.
     *
     * @return The node containing the value.
     */
    public int serialize(String val, Document doc)
    {
        if (Logger.isEnabled(Severity.DEBUG))
        {
            Logger.log(Severity.DEBUG, "SOAPSerializerImpl.serialize(String) : " + val);
        }
        // The return element is created without a parent argument, unlike the item elements, which
        // are created under it.
        int retNode = doc.createElement(ELEM_NAME_RETURN);
        // A null string is marked with the attribute null="true" and given no text, so a reader
        // can tell it apart from a present value.
        if (val == null)
        {
            Node.setAttribute(retNode, "null", "true");
        }
        else
        {
            doc.createText(val, retNode);
        }
        return retNode;
    }

    /**
     * Serialize a date value to be XML.
     *
     * @param val The value to set.
     * @param doc The document where this will be added.
     *
     * @return The node containing the value.
     */
    public int serialize(Date val, Document doc)
    {
        // Dates are reduced to text first, so the resulting XML has the same shape as for any
        // other scalar.
        return serialize(DataConverter.Date2String(val), doc);
    }

    /**
     * Serialize a bus object.
     *
     * @param val The bus object.
     * @param doc The document to which this will be added.
     *
     * @return The node containing the value.
     */
    public int serialize(BusObject val, Document doc)
    {
        // The bus object's data is placed under the return element through the Node helper, using
        // its own object data node rather than building new markup.
        int retNode = doc.createElement(ELEM_NAME_RETURN);
        Node.duplicateAndAppendToChildren(val._getObjectData(), 0, retNode);
        return retNode;
    }

    /**
     * Serialize an iterator of bus objects.
     *
     * @param val The iterator.
     * @param doc The document to which to add the bus objects.
     *
     * @return The the node containing the value.
     */
    public int serialize(BusObjectIterator val, Document doc)
    {
        // Unlike the array overloads, this one always creates a return element, so an empty
        // iterator yields an empty return element rather than 0.
        int retNode = doc.createElement(ELEM_NAME_RETURN);

        // The loop consumes the iterator, so after this call the caller cannot walk the same
        // iterator again.
        while (val.hasMoreElements())
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            BusObject o = val.nextElement();
            Node.appendToChildren(Node.duplicate(o._getObjectData()), itemNode);
        }

        return retNode;
    }

    public int serialize(String[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        // An empty array builds no element at all and returns 0, the same result as a null value.
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode;
            itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            // Only this array overload marks a null entry with null="true". In the wrapper-type
            // overloads, String.valueOf(Object) turns a null element into the text "null".
            if (val[i] == null)
            {
                Node.setAttribute(itemNode, "null", "true");
            }
            else
            {
                doc.createText(val[i], itemNode);
            }
        }

        return retNode;
    }

    public int serialize(char[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            // Each character becomes its own item, so {'a','b'} gives two items holding "a" and
            // "b", not one string.
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(boolean[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            // The booleans are written as the texts "true" and "false".
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    /**
     * This overload is private, so a byte array can reach it only through serialize(Object). Each
     * byte is written as a signed decimal number, one item per byte, so (byte)0xFF gives "-1".
     */
    private int serialize(byte[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(short[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(int[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(long[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(float[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            // String.valueOf(float) produces Java's float text, for example 1.0f gives "1.0", and
            // special values appear as "NaN" or "Infinity".
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(double[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(Character[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            // Here val[i] has the static type Character, so String.valueOf(Object) is chosen, and
            // a null element becomes the text "null".
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(Boolean[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(Short[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    /**
     * Like the byte[] overload, this one is private and is reached only through the Object
     * dispatcher.
     */
    private int serialize(Byte[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(Integer[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(Long[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(Float[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(Double[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(BigInteger[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            // BigInteger.toString gives plain decimal digits, with no exponent or grouping.
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(BigDecimal[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            // String.valueOf uses BigDecimal.toString, so values with a negative scale or a very
            // small magnitude may appear in exponent form.
            doc.createText(String.valueOf(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(Date[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            // Each date goes through the same Date2String conversion as the single Date overload,
            // so array items and single values share one text format.
            doc.createText(DataConverter.Date2String(val[i]), itemNode);
        }

        return retNode;
    }

    public int serialize(BusObject[] val, Document doc)
    {
        int retNode = 0;

        int len = val.length;
        if (len == 0)
        {
            return retNode;
        }

        retNode = doc.createElement(ELEM_NAME_RETURN);
        for (int i = 0; i < len; i++)
        {
            int itemNode = doc.createElement(ELEM_NAME_ITEM, retNode);
            // Each bus object's data goes under its own item element, in array order.
            Node.duplicateAndAppendToChildren(val[i]._getObjectData(), 0, itemNode);
        }

        return retNode;
    }
}
