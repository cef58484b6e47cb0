package com.melvirel.cpc.bsf.util;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectIterator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Registry of the SOAP serializers used for the results of Java calls, by exact class.
 * The default {@link SOAPSerializerImpl} is registered for every type it can serialize.
 */
public class SOAPSerializerRegistry
{
    /** The serializers by class. */
    private static final Map<Class, ISOAPSerializer> s_serializers = new Hashtable<Class, ISOAPSerializer>();

    static
    {
        ISOAPSerializer defaultSerializer = new SOAPSerializerImpl();
        Class[] defaultTypes = {
            String.class, Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class,
            Float.class, Double.class, BigInteger.class, BigDecimal.class,
            Date.class, java.sql.Date.class, java.sql.Timestamp.class,
            char[].class, byte[].class, short[].class, int[].class, long[].class, float[].class, double[].class,
            Boolean[].class, Character[].class, Short[].class, Byte[].class, Integer[].class, Long[].class,
            Float[].class, Double[].class, BigInteger[].class, BigDecimal[].class, Date[].class, BusObject[].class,
            BusObject.class, BusObjectIterator.class };
        for (int i = 0; i < defaultTypes.length; i++)
        {
            s_serializers.put(defaultTypes[i], defaultSerializer);
        }
    }

    private SOAPSerializerRegistry()
    {
        // Prevents instantiation.
    }

    /**
     * Returns the serializer registered for exactly this class.
     * @param clazz the class of the object to serialize.
     * @return the serializer, or null if none is registered for the class.
     */
    public static ISOAPSerializer getSOAPSerializer(Class clazz)
    {
        return s_serializers.get(clazz);
    }
}
