package com.melvirel.cpc.bsf.busobject.internal;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.classinfo.AttributeInfo;
import com.melvirel.cpc.bsf.classinfo.ISetMethod;
import com.melvirel.cpc.bsf.classinfo.SetMethod;
import com.melvirel.cpc.bsf.metadata.UnsignedInt;
import com.melvirel.cpc.bsf.types.UnsignedByte;
import com.melvirel.cpc.bsf.util.DataConverter;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.util.logger.MelvirelLogger;
import com.eibus.util.logger.Severity;
import com.eibus.xml.nom.Node;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;

/**
 * This class provides the functionality to access the property of a Business
 * Object using the Set method and/or the Get method internally
 */
public class PropertyAccess {

    /**
     * Shared debug log text for getter or setter lookups that find no matching method.
     */
    private static final String IGNORE_METHOD =  "Ignoring the method";

    /**
     * The logger.
     */
    private static final MelvirelLogger Logger = MelvirelLogger.getMelvirelLogger(PropertyAccess.class);

    /**
     * This variable defines a 2 dimensional array and contains all of the
     * possible data types for a BusObject property.
     */
    private static final Class[][] s_allTypes =
            {
                    { String.class }, { byte.class }, { short.class }, { int.class },
                    { long.class }, { float.class }, { double.class }, { boolean.class },
                    { BigInteger.class }, { BigDecimal.class }, { Date.class },
                    { java.sql.Date.class }, { UnsignedInt.class }, { UnsignedByte.class } };

    /**
     * Sets the value of the specified property of a BusObject given a specified
     * node containing the right information. This method determines the method
     * to be used to set the property from the attribute information
     * (AttributeInfo) of the object (bo). If the set method of the property is
     * not found, the method does nothing.
     * <p>
     * Once the set method is found, it extracts the data from the node and
     * converts it to the proper type using the information on static tables.
     * The set method will not be called if the property value is null.
     *
     * @param bo           BusObject.
     * @param propertySpec The specified node.
     */
    public static void setProperty(BusObject bo, int propertySpec) {
        String propName = Node.getLocalName(propertySpec);
        // A node flagged null is passed on as a null value, so setAttribute marks the attribute
        // null instead of storing the node's text.
        String value = BusObject._isNull(propertySpec) ? null : Node.getData(propertySpec);
        setAttribute(bo, propName, value);
    }

    /**
     * Sets the value of the specified property of a BusObject given an
     * Object. This method determines the method to be used to set the property
     * based in the given object.
     *
     * @param bo    BusObject.
     * @param attr  the attributes to be set
     * @param value the value to be set, converted to a string first
     */
    public static void setProperty(BusObject bo, String attr, Object value) {
        // Every non-null value is turned into a string first, so all types go through the same
        // string-based set methods.
        setAttribute(bo, attr, value == null ? null : DataConverter.Object2String(value));
    }

    /**
     * Sets the value of the specified property of a BusObject given a string
     * value.
     *
     * @param bo        BusObject.
     * @param attribute the attributes to be set
     * @param value     the string data
     */
    public static void setAttribute(BusObject bo, String attribute, String value) {
        // A null value clears the attribute through setNull, and no set method is looked up.
        if (value == null) {
            bo.setNull(attribute);
        } else {
            ISetMethod sset = bo._classInfo().getSetMethod(attribute);
            // An attribute without a set method in the class info is skipped without any error.
            if (sset != null) {
                sset.invoke(bo, value);
            }
        }
    }

    /**
     * This method returns the property value of given business object
     *
     * @param bo   BusObject.
     * @param attr the field name
     * @return the value
     */
    public static Object getProperty(BusObject bo, String attr) {
        // Attributes marked null return null without calling the getter.
        if (bo.isNull(attr)) {
            return null;
        }
        AttributeInfo ai = bo._classInfo().getAttributeInfo(attr);
        String javaAttributeName = null;
        String methodName = null;
        if (ai != null) {
            javaAttributeName = ai.getJavaName();
            // The getter name comes from the Java name when one is set, else from the attribute
            // name, e.g. "orderId" gives "getOrderId".
            if (javaAttributeName != null && javaAttributeName.length() > 0) {
                methodName = "get" + firstToUpper(javaAttributeName);
            } else {
                methodName = "get" + firstToUpper(attr);
            }
        }
        Object value = null;
        try {
            // A null parameter array counts as no parameters, so only a public no-argument getter
            // matches, inherited ones included.
            Method method = bo.getClass().getMethod(methodName, null);
            value = method.invoke(bo, null);
        } catch (NoSuchMethodException nsme) {
            // A missing getter is only logged, and the result is null, the same as for a null
            // attribute.
            Logger.log(Severity.DEBUG, IGNORE_METHOD, nsme);
        } catch (java.lang.reflect.InvocationTargetException t) {
            // The getter's own exception is unwrapped so it becomes the cause, not the reflection
            // wrapper.
            BsfRuntimeException bre = new BsfRuntimeException("Executing getter  " + methodName +
                    " failed ", t.getTargetException());
            bre.setLocalizableMessage(WsAppServerAlertMessages.EXECUTE_GETTER_FAILED,
                    methodName, t.getTargetException());
            throw bre;
        } catch (Throwable t) {
            // Any other failure while looking up or calling the getter is reported as a call
            // failure.
            BsfRuntimeException bre = new BsfRuntimeException("Calling getter  " + methodName +
                    " failed", t);
            bre.setLocalizableMessage(WsAppServerAlertMessages.CALL_GETTER_FAILED,
                    methodName, t);
            throw bre;
        }
        return value;
    }

    private static String firstToUpper(String name) {
        int len;
        // A null or empty name is returned unchanged.
        if (name == null || (len = name.length()) == 0) {
            return name;
        }
        char c = name.charAt(0);
        // A name that is already capitalised stays as it is, e.g. "URL" stays "URL" and "name"
        // becomes "Name".
        if (Character.isUpperCase(c)) {
            return name;
        }
        // A one-character name is uppercased whole, e.g. "x" becomes "X".
        return len == 1 ? name.toUpperCase() : Character.toUpperCase(c) + name.substring(1);
    }

    /**
     * Search the best set method for the specified property in a Java Class
     * using the information from the attribute information (AttributeInfo). It
     * uses the Java name if it is available, otherwise the property name.
     * <p>
     * If the attribute type is not defined, then PropertyAccess uses its own
     * enumeration of the default types (String,int,float...) to detect possible
     * set methods.
     *
     * @param clas Java class.
     * @param ai   Attribute information.
     * @return function of SetMethod.
     */
    public static ISetMethod findMethod(Class clas, AttributeInfo ai) {
        Class attributeClass = ai.getAttributeClass();
        String attributeName = ai.getName();
        String javaAttributeName = ai.getJavaName();
        String methodName = null;
        if (javaAttributeName != null && javaAttributeName.length() > 0) {
            methodName = "set" + firstToUpper(javaAttributeName);
        } else {
            methodName = "set" + firstToUpper(attributeName);
        }
        Method method = null;
        if (attributeClass == null) {
            // With no declared type, each entry of s_allTypes is tried in order and the first
            // setter found wins. If a class has both setX(String) and setX(int), the String one is
            // chosen.
            for (int i = 0; method == null && i < s_allTypes.length; i++) {
                try {
                    Class[] type = s_allTypes[i];
                    method = clas.getMethod(methodName, type);
                    // The matched type is kept so the selection below builds the converter for
                    // that parameter type.
                    attributeClass = type[0];
                } catch (NoSuchMethodException e1) {
                    Logger.log(Severity.DEBUG, IGNORE_METHOD, e1);
                }
            }
        } else {
            try {
                // With a declared type, only a setter whose parameter is exactly that type
                // matches.
                method = clas.getMethod(methodName, attributeClass);
            } catch (SecurityException e) {
                Logger.log(Severity.DEBUG, e);
            } catch (NoSuchMethodException e) {
                Logger.log(Severity.DEBUG, e);
            }
        }
        SetMethod sset = null;
        if (method != null) {
            // attributeClass is non-null here, because it was either declared or set in the same
            // loop step that found the method.
            if (attributeClass.equals(String.class)) {
                sset = new SetMethod.StringSetMethod();
            } else if (attributeClass.equals(int.class)) {
                sset = new SetMethod.intSetMethod();
            } else if (attributeClass.equals(boolean.class)) {
                sset = new SetMethod.booleanSetMethod();
            } else if (attributeClass.equals(java.util.Date.class) ||
                    attributeClass.equals(Timestamp.class)) {
                sset = new SetMethod.DateSetMethod();
            } else if (attributeClass.equals(java.sql.Date.class)) {
                sset = new SetMethod.SqlDateSetMethod();
            } else if (attributeClass.equals(short.class)) {
                sset = new SetMethod.shortSetMethod();
            } else if (attributeClass.equals(byte.class)) {
                sset = new SetMethod.byteSetMethod();
            } else if (attributeClass.equals(long.class)) {
                sset = new SetMethod.longSetMethod();
            } else if (attributeClass.equals(float.class)) {
                sset = new SetMethod.floatSetMethod();
            } else if (attributeClass.equals(double.class)) {
                sset = new SetMethod.doubleSetMethod();
            } else if (attributeClass.equals(UnsignedByte.class)) {
                sset = new SetMethod.UnsignedByteSetMethod();
            } else if (attributeClass.equals(BigInteger.class)) {
                sset = new SetMethod.BigIntegerSetMethod();
            } else if (attributeClass.equals(BigDecimal.class)) {
                sset = new SetMethod.BigDecimalSetMethod();
            } else if (attributeClass.equals(UnsignedInt.class)) {
                sset = new SetMethod.UnsignedIntSetMethod();
            }
        }
        if (sset != null) {
            // The converter calls the reflected setter found above.
            sset.setSetMethod(method);
        } else {
            // With no setter, or a parameter type not listed above, the default set method from
            // SetMethod is returned instead.
            sset = SetMethod.getDefaultSetMethod();
        }
        return sset;
    }
}
