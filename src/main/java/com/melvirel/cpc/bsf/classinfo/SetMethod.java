package com.melvirel.cpc.bsf.classinfo;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.exception.BsfRuntimeException;
import com.melvirel.cpc.bsf.busobject.exception.ILocalizableException;
import com.melvirel.cpc.bsf.metadata.UnsignedInt;
import com.melvirel.cpc.bsf.types.UnsignedByte;
import com.melvirel.cpc.bsf.util.DataConverter;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A wrapper for getting the typed setter right.
 * <p>
 * This class contains(wraps) a instance of <tt>java.lang.reflect.Method</tt>. The "setMethod" is
 * the one which set the object's attributes. The exact usage of "setMethod" and "getMethod"
 * pattern is attribute based. For example, an object (a customer object) has several attributes
 * (age: int, name: String). For each attribute, there is a <tt>SetMethod</tt> and
 * <tt>GetMethod</tt> instances.
 * </p>
 * <p>
 * This is an abstract class. For different kinds of setter, there are different type of setters.
 * </p>
 * <ul>
 * <li> StringSetMethod - used for string attributes.</li>
 * <li> intSetMethod - used for integer attributes.</li>
 * <li> booleanSetMethod - used for boolean attributes.</li>
 * <li> DateSetMethod - used for date attributes.</li>
 * <li>shortSetMethod - used for short attributes.</li>
 * <li> byteSetMethod - used for byte attributes.</li>
 * <li> longSetMethod - used for long attributes.</li>
 * <li> floatSetMethod - used for float attributes.</li>
 * <li> doubleSetMethod - used for double attributes.</li>
 * <li> UnsignedByteSetMethod- used for unsignedByte attributes.</li>
 * <li> UnsignedIntSetMethod - used for UnsignedInt attributes.</li>
 * </ul>
 * <p>
 * These subclasses all override the "invokeInner" method on their own.
 * </p>
 */
public abstract class SetMethod implements ISetMethod {
  /**
   * The java method use to set the object's attribute. Method are the java reflection
   * representation of methods on the business object.
   */
  private Method m_method;

  /**
   * Initialize the "setMethod" for the attributes of the business object.
   * 
   * @param method the method representation of the "set" method
   */
  public void setSetMethod(Method method) {
    m_method = method;
  }

  /**
   * Retrieve the "setMethod" of the object's attribute.
   * 
   * @return the method representation of the "set" method to initialze the attribute.
   */
  public Method getSetMethod() {
    return m_method;
  }

  /**
   * return true if invocation done without error. called during initialization of object from a
   * data node value.
   */

  public boolean invoke(BusObject targetObject, String value) {
    // This method only ever returns true. Every failure is rethrown as a BsfRuntimeException, so
    // callers never see false.
    try {
      invokeInner(targetObject, value);
      return true;
    } catch (InvocationTargetException iax) {
      // Exception happened in setter - we keep it as it is
      BsfRuntimeException r = new BsfRuntimeException("Executing setter failed ", iax.getTargetException());
      r.setLocalizableMessage(WsAppServerAlertMessages.EXECUTING_SETTER_FAILED, iax.getTargetException().toString());
      throw r;

    } catch (Throwable t) {
      // This branch covers conversion errors, IllegalAccessException, IllegalArgumentException
      // from a parameter type mismatch, and Errors too.
      BsfRuntimeException ex =  new BsfRuntimeException("Calling setter failed", t);
      // Exceptions that carry their own localizable message ID and parameters keep them. All
      // others get the generic calling-setter message.
      if (ILocalizableException.class.isAssignableFrom(t.getClass()))
      {
        ILocalizableException le = (ILocalizableException) t;
        ex.setLocalizableMessage(le.getLocalizableMessageID(), le.getMessageParameters());
      }
      else
        ex.setLocalizableMessage(WsAppServerAlertMessages.CALLING_SETTER_FAILED, t.toString());

      throw ex;
    }
  }

  /**
   * inner invoke implemented by overriding classes.
   */
  public abstract void invokeInner(BusObject targetObject, String value)
      throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
  
  public static class StringSetMethod extends SetMethod {
    public void invokeInner(BusObject targetObject, String value) 
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      // The string is passed unconverted, so a null value reaches the setter as null.
      getSetMethod().invoke(targetObject, value);
    }
  }
  
  public static class intSetMethod extends SetMethod {
    public void invokeInner(BusObject targetObject, String value) 
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      // If the converted value does not fit the setter's parameter type, or is null for a
      // primitive parameter, Method.invoke throws IllegalArgumentException. invoke reports this as
      // a calling failure.
      getSetMethod().invoke(targetObject, DataConverter.String2Integer(value));
    }
  }
  
  public static class booleanSetMethod extends SetMethod {
    public void invokeInner(BusObject targetObject, String value) 
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      getSetMethod().invoke(targetObject, DataConverter.String2Boolean(value));
    }
  }

  public static class DateSetMethod extends SetMethod {
    public void invokeInner(BusObject targetObject, String value) 
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      getSetMethod().invoke(targetObject, DataConverter.String2Date(value));
    }
  }
  
  public static class SqlDateSetMethod extends SetMethod {
    public void invokeInner(BusObject targetObject, String value) 
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      getSetMethod().invoke(targetObject, DataConverter.String2SqlDate(value));
    }
  }
  
  public static class shortSetMethod extends SetMethod {
    public void invokeInner(BusObject targetObject, String value) 
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      getSetMethod().invoke(targetObject, DataConverter.String2Short(value));
    }
  }

  public static class byteSetMethod extends SetMethod {
      public void invokeInner(BusObject targetObject, String value) 
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      getSetMethod().invoke(targetObject, DataConverter.String2Byte(value));
    }
  }
  
  public static class longSetMethod extends SetMethod {
    public void invokeInner(BusObject targetObject, String value) 
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      getSetMethod().invoke(targetObject, DataConverter.String2Long(value));
    }
  }

  public static class floatSetMethod extends SetMethod {
    public void invokeInner(BusObject targetObject, String value) 
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      getSetMethod().invoke(targetObject, DataConverter.String2Float(value));
    }
  }

  public static class doubleSetMethod extends SetMethod {
    public void invokeInner(BusObject targetObject, String value) 
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      getSetMethod().invoke(targetObject, DataConverter.String2Double(value));
    }
  }
  
  public static class BigIntegerSetMethod extends SetMethod {
      public void invokeInner(BusObject targetObject, String value) 
      throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
          getSetMethod().invoke(targetObject, DataConverter.String2BigInteger(value));
      }
  }
  
  public static class BigDecimalSetMethod extends SetMethod {
      public void invokeInner(BusObject targetObject, String value) 
      throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
          getSetMethod().invoke(targetObject, DataConverter.String2BigDecimal(value));
      }
  }
  
  public static class UnsignedByteSetMethod extends SetMethod {
    public void invokeInner(BusObject targetObject, String value) 
      throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      // The string goes straight to the constructor, and any exception it throws is reported
      // through invoke's Throwable branch.
      getSetMethod().invoke(targetObject, new UnsignedByte(value));
    }
  }
  
  public static class UnsignedIntSetMethod extends SetMethod {
    public void invokeInner(BusObject targetObject, String value) 
      throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
      getSetMethod().invoke(targetObject, new UnsignedInt(value));
    }
  }
  
  /**
   * This subclass does nothing and never uses a Method, so invoke returns true and leaves the
   * target unchanged.
   */
  public static class DefaultSetMethod extends SetMethod {
    public void invokeInner(BusObject targetObject, String value) 
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    }
  }
  
  /** Instance of DefaultSetMethod. */
  private static DefaultSetMethod s_defaultSetMethod = new DefaultSetMethod();

  /**
   * Return the default set method, a instance of DefaultSetMethod.
   */
  public static SetMethod getDefaultSetMethod() {
    // A single shared instance is returned. Setting a Method on it would change it for every
    // caller.
    return s_defaultSetMethod;
  }
}
