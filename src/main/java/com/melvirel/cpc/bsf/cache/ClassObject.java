package com.melvirel.cpc.bsf.cache;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * A wrapper class used to cache class information.
 */

public class ClassObject
{
  /**
   * The wrapped class.
   */
  private Class _class;
  /**
   * Methods.
   */
  private Hashtable _methodTable =  new Hashtable(20);
  /**
   * Constructor.
   */
  private Hashtable _constructorTable =  new Hashtable(4);
  /**
   * Fields.
   */
  private Hashtable _fieldTable =  new Hashtable(20);

  /**
   * Delimiter used in the cache keys.
   */
  private static final String DELIM = ":";

  /**
   * Creates a wrapper for the given class.
   *
   * @param clas Class.
   */

  public ClassObject(Class clas)
  {
    _class = clas;
  }

  /**
   * This function provides the cache procedure.
   * Methods are cached by their name with the hashcode of the parameter types appended.
   * This method is for methods with no parameters as well.
   *
   * @param methodName  Name of the method.
   * @param paramTypes Parameter types.
   * @return Method.
   * @throws NoSuchMethodException if method is not found.
   */

  public Method getMethod(String methodName, Class[] paramTypes) throws NoSuchMethodException
  {
      // The key is the name plus Arrays.hashCode of the types, e.g. a no-argument lookup of "run"
      // gives "run:1".
      int hashCode = Arrays.hashCode(paramTypes);
      String key = methodName + DELIM + hashCode;
      Method m = null;
      m = (Method) _methodTable.get(key);
      if (m == null)
      {
       // NoSuchMethodException passes straight out and nothing is cached, so a miss is looked up
       // again on every call.
       m = _class.getMethod(methodName,paramTypes);
        _methodTable.put(key,m);
      }
    return m;
  }

  /**
   * Returns the public methods with the given name and number of arguments.
   *
   * @param methodName The name of the method.
   * @param noOfArgs the number of arguments.
   * @return Method.
   */

  Method[] getMethods(String methodName, int noOfArgs)
  {
    Method[] methods = null;
        // The key is the name followed directly by the count, e.g. "foo2". It contains no ':', so
        // it stays apart from the getMethod keys in the same table.
        methods = (Method[]) _methodTable.get(methodName + String.valueOf(noOfArgs));
        if (methods == null)
        {
            methods = cacheMethods(methodName, noOfArgs);
        }
    return methods;
  }


  /**
   * Caches the public methods with the given name and number of arguments.
   *
   * @param methodName  Name of the method.
   * @param noOfArgs Number of arguments.
   * @return Method, or null if none match.
   */
  private Method[] cacheMethods(String methodName, int noOfArgs)
  {
    ArrayList alMethods = null;
    // Class.getMethods lists public methods, inherited ones included, in no fixed order.
    Method[] methods = _class.getMethods();
    int size = methods.length;
    Method method = null;
    Method[] ret = null;
    for (int i=0; i<size; i++)
    {
      method = methods[i];
            if (method.getName().equals(methodName) && method.getParameterTypes().length == noOfArgs)
            {
                if (alMethods == null)
                {
                    alMethods = new ArrayList();
                }
        alMethods.add(method);
            }
    }

    if (alMethods == null)
    {
      // Nothing is cached when no method matches, so each such call scans the class again.
      return null;
    }

    ret = (Method[]) alMethods.toArray(new Method[0]);
        _methodTable.put(methodName + String.valueOf(noOfArgs), ret);
    return ret;
  }

  /**
   * Same as getMethod
   *
   * @param paramTypes Parameter types.
   * @return Constructor
   * @throws NoSuchMethodException if constructor is not found.
   */

  public Constructor getConstructor(Class[] paramTypes) throws NoSuchMethodException
  {
      // A no-argument constructor gets the key ":1", while count keys are plain numbers such as
      // "0" or "1".
      int hashCode = Arrays.hashCode(paramTypes);
      // prefixed so it cannot clash with the argument-count keys of getConstructors
      String key = DELIM + hashCode;
      Constructor c = null;
      c = (Constructor) _constructorTable.get(key);
      if (c == null)
      {
       c = _class.getConstructor(paramTypes);
        _constructorTable.put(key,c);
      }
    return c;
  }

  /**
   * Returns the public constructors with the given number of arguments.
   *
   * @param noOfArgs Number of arguments.
   * @return Constructor
   */

  Constructor[] getConstructors(int noOfArgs)
  {
    Constructor[] constructors = null;
        // The key is just the count, e.g. "2".
        constructors = (Constructor[]) _constructorTable.get(String.valueOf(noOfArgs));
        if (constructors == null)
        {
            constructors = cacheConstructors(noOfArgs);
        }
    return constructors;
  }

  /**
   * Caches the public constructors with the given number of arguments.
   *
   * @param noOfArgs Number of arguments.
   * @return Constructor, or null if none match.
   */
  private Constructor[] cacheConstructors(int noOfArgs)
  {

    ArrayList alConstructors = null;
    Constructor[] constructors = _class.getConstructors();
    int size = constructors.length;
    Constructor constructor = null;
    Constructor[] ret = null;
    for (int i=0; i<size; i++)
    {
      constructor = constructors[i];
            if (constructor.getParameterTypes().length == noOfArgs)
            {
                if (alConstructors == null)
                {
                    alConstructors = new ArrayList();
                }
        alConstructors.add(constructor);
            }
    }

    if (alConstructors == null)
    {
      // Nothing is cached when no constructor matches, so each such call scans the class again.
      return null;
    }

    ret = (Constructor[]) alConstructors.toArray(new Constructor[0]);
        _constructorTable.put(String.valueOf(noOfArgs), ret);
    return ret;
  }


  /**
   * This method is for getting the public fields.
   *
   * @param fieldName  Name of the field.
   * @return Field.
   * @throws NoSuchFieldException If field is not found.
   */
  public Field getField(String fieldName) throws NoSuchFieldException
  {
    Field f =  null;
    f = (Field) _fieldTable.get(fieldName);
    if (f == null)
    {
      // NoSuchFieldException passes straight out and nothing is cached.
      f = _class.getField(fieldName);
      _fieldTable.put(fieldName,f);
    }
    return f;
  }

  /**
   * Returns the class 'as is'.
   *
   * @return Class.
   */

  public Class getKlas()
  {
    return _class;
  }
}
