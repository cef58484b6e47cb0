package com.melvirel.cpc.bsf.cache;

import com.melvirel.cpc.bsf.busobject.exception.WSAppServerException;
import com.melvirel.cpc.bsf.util.WsAppServerAlertMessages;
import com.eibus.management.IAlertDefinition;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * This class allows caching of classes and their introspection. Using this class will only benefit cases with frequent reflection calls on the same class.
 */
public class CachedReflection
{ 

    /**
     * Static and shared by all callers. Entries are keyed by class name only and stay until
     * clearClassCache.
     */
    private static Hashtable _classTable =  new Hashtable(500);                  // keeps references to ClasObjects

    private Hashtable _methodTable =  new Hashtable(20);                    // not used yet

    private static final Class[] EMPTY_ARGLIST = new Class[] {};

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final CachedReflection SINGLETON = new CachedReflection(); 
    
    /**
     * IAlertDefinition is done to raise the Alert
     */
    public IAlertDefinition iAlertDefinition = null;
  

  /**
  * Singleton
  */
  private CachedReflection()
  {
  }

  /**
   * Returns instance of CachedReflection class
   * @return CachedReflection instance
   */
  public static CachedReflection getInstance()
  {
    return SINGLETON;
  }

  /**
   * Here we create a ClassObject which is like a 'wrapper' for java.lang.Class and add it to our Hashtable. To load a specific class into the cache use this method.
   *
   * @param className Name of the class
   * @return ClassObject
   * @throws WSAppServerException if class is not found
   */
  public ClassObject getClassObject(String className) throws WSAppServerException
  {
    // The lookup and the put below are separate Hashtable calls. Two threads can each build a
    // ClassObject for one name, and the later put replaces the earlier one.
    ClassObject co =  (ClassObject) _classTable.get(className);
    if (co == null) {
        try {
        // Uses the calling thread's context loader. Whichever loader first resolves a name decides
        // the class that stays cached under that name.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                co = new ClassObject(classLoader.loadClass(className));
      } catch (ClassNotFoundException e) {
        // The alert is raised before the exception is thrown.
        raiseAlert(className);
        WSAppServerException ex = new WSAppServerException(className + " not found");
        ex.setLocalizableMessage(WsAppServerAlertMessages.CLASS_NOT_FOUND, className);
        throw ex;
      }
      // Only classes that loaded are cached, so a failed name is tried again on the next call.
      _classTable.put(className, co);
    }

    return co;
  }

  /**
   * Here we create a ClassObject which is like a 'wrapper' for java.lang.Class, loaded with the given class loader. The result is not cached.
   *
   * @param className Name of the class
   * @param loader ClassLoader
   * @return ClassObject
   * @throws WSAppServerException if class is not found
   */
  public ClassObject getClassObject(String className, ClassLoader loader) throws WSAppServerException
  {
    ClassObject co =  null;
    if (co == null)
    {
      try {
        // Loads through the given loader every time. The result is not stored in _classTable, so
        // its member caches are not shared with other calls.
        co = new ClassObject(loader.loadClass(className));
      } catch (ClassNotFoundException e) {
        raiseAlert(className);
        WSAppServerException ex = new WSAppServerException(className + " not found");
        ex.setLocalizableMessage(WsAppServerAlertMessages.CLASS_NOT_FOUND, className);
        throw ex;
      }
    }
    return co;
  }

  /**
   * Corresponding method for that of Class. But not all methods in Class are available to cache.
   *
   * @param className     Name of the class
   * @param paramTypes Parameter types
   * @return Constructor
   * @throws WSAppServerException if class is not found
   * @throws java.lang.NoSuchMethodException if method is not found
   */
  public Constructor getConstructor(String className, Class[] paramTypes) throws WSAppServerException, NoSuchMethodException
  {
        // Goes through the cached ClassObject, so the class comes from the context loader.
        return getClassObject(className).getConstructor(paramTypes);
  }

  /**
   * Finds all the constructors that take specified number of parameters.
   *
   * @param className   Name of the class
   * @param noOfArgs  Number of arguments
   * @return Constructor
   * @throws WSAppServerException if class is not found
   * @throws NoSuchMethodException if constructors are not found
   */
  public Constructor[] getConstructors(String className, int noOfArgs) throws WSAppServerException, NoSuchMethodException
  {
        // Returns null rather than throwing when no public constructor has that many parameters.
        return getClassObject(className).getConstructors(noOfArgs);
  }

  /**
   * Returns the default constructor.
   *
   * @param className Name of the class
   * @return Constructor.
   * @throws WSAppServerException if class is not found
   * @throws NoSuchMethodException if constructor is not found
   */
  public Constructor getConstructor(String className) throws WSAppServerException, NoSuchMethodException
  {
        // The shared empty array hashes to 1, so every no-argument constructor lookup uses the
        // same cache key.
        return getClassObject(className).getConstructor(EMPTY_ARGLIST);
  }

  /**
   * Corresponding method for that of Class. But not all methods in Class are available to cache.
   *
   * @param className Name of the class.
   * @param methodName Name of the method.
   * @param paramTypes         Parameter types.
   * @return Method.
   * @throws WSAppServerException if class is not found.
   * @throws java.lang.NoSuchMethodException if method is not found.
   */
  public Method getMethod(String className, String methodName, Class[] paramTypes) throws WSAppServerException, NoSuchMethodException
  {
        return getClassObject(className).getMethod(methodName, paramTypes);
  }

  /**
   * Returns the method without parameters.
   *
   * @param className Name of the class.
   * @param methodName Name of the method.
   * @return Method
   * @throws WSAppServerException if class is not found.
   * @throws java.lang.NoSuchMethodException   if method is not found.
   */
  public Method getMethod(String className, String methodName) throws WSAppServerException, NoSuchMethodException
  {
        return getClassObject(className).getMethod(methodName, EMPTY_ARGLIST);
  }

  /**
   * Currently does nothing.
   *
   * @param className Name of the class.
   */
  public void unload(String className){}

  /**
   * Currently does nothing.
   *
   * @param className Name of the class.
   */
  public void load(String className){}

  /**
   * Finds all the methods that match name and number of parameters.
   *
   * @param className    Name of the class.
   * @param methodName The name of the method.
   * @param noOfParams Number of parameters.
   * @return Methods.
   * @throws WSAppServerException if class is not found.
   * @throws NoSuchMethodException if method is not found.
   */
  public Method[] getMethods(String className, String methodName, int noOfParams) throws WSAppServerException, NoSuchMethodException
  {
        // Returns null when no public method matches the name and count.
        return getClassObject(className).getMethods(methodName, noOfParams);
  }
  /**
   * This method is for raising the alert
   * @param className Name of the class
   */

  private void raiseAlert(String className)
  {
    String[] arParams={className};
    // The alert is issued only after setAlertDefinition has been given a definition. Otherwise the
    // failure is reported only by the exception.
    if(iAlertDefinition != null)
    {
      iAlertDefinition.issueAlert(null,arParams);
    }
  }
  /**
   * set Alert Definition Interface
   * @param iAlert IAlertDefinition
   */
   public void setAlertDefinition(IAlertDefinition iAlert)
   {
      iAlertDefinition=iAlert;
   }
	
   /**
    * This method is used to clear ClassCache 
    */
	public void clearClassCache(){
		// Only the class table is cleared. ClassObjects already handed out keep their own member
		// caches.
		_classTable.clear();
	}
}
