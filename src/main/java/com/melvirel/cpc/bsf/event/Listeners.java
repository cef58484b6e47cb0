package com.melvirel.cpc.bsf.event;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectManager;
import com.melvirel.cpc.bsf.busobject.Config;
import com.melvirel.cpc.bsf.classinfo.AttributeInfo;
import com.melvirel.cpc.bsf.classinfo.ClassInfo;
import com.melvirel.cpc.bsf.event.object.WrapDeprecated;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Static methods to be used to register <em>all</em> event-handlers.
 * To register an event-handler, create a class that implements the handler and
 * create an instance of this class, and pass this instance as an argument
 * into the registration method.
 * <pre>
 *  import com.melvirel.cpc.bsf.event.*;
 *  
 *  class MyConstraintListener implements IObjectConstraintListener {
 *  
 *      void onObjectConstraint(ObjectConstraintEvent event) {
 *          ...
 *      }  
 *  }
 *  
 *  MyConstraintListener myListener = new MyConstraintListener();
 *  Listeners.registerConstraintListener(myBusObjectInstance.getClass(), myListener);
 * </pre>
 * 
 */
public class Listeners {

    /**
     * Register an instance of an object implementing the
     * IObjectConstraintListener interface to fire whenever a Constraint event occurs
     * for any instance of the specified BusObject.
     * <pre>
     * class MyConstraintListener implements IObjectConstraintListener {
     *      void onObjectConstraint(ObjectConstraintEvent event) { ... }
     * }
     * 
     * Listeners.registerConstraintListener(MyBusObject.class, new MyConstraintListener());
     * </pre>
     */
    public static void registerConstraintListener(Class clazz, IObjectConstraintListener listener) {
        // Registration is per class, through its ClassInfo, so the listener fires for every
        // instance of clazz and not for one object.
        getClassInfo(clazz).addConstraintHandler(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IAttributeConstraintListener interface to fire whenever a Constraint event occurs
     * for any instance of the specified BusObject.Attribute.
     */
    public static void registerConstraintListener(Class clazz, String attribute, IAttributeConstraintListener listener) {
        // The attribute name is resolved within the ClassInfo of clazz, and the handler is stored
        // on that AttributeInfo, not on an instance.
        getAttributeInfo(clazz, attribute).addConstraintHandler(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IAttributeAvailabilityListener interface to fire whenever a Availability event occurs
     * for any instance of the specified BusObject.Attribute.
     */
    public static void registerAvailabilityListener(Class clazz, String attribute, IAttributeAvailabilityListener listener) {
        getAttributeInfo(clazz, attribute).addAvailabilityHandler(listener);
    }

    /**
     * Register an instance of an object implementing the
     * IObjectAccessListener interface to fire whenever an Access event occurs
     * for any instance of the specified BusObject.
     */
    public static void registerAccessListener(Class clazz, IObjectAccessListener listener) {
        getClassInfo(clazz).addAccessHandler(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IAttributeAccessListener interface to fire whenever an Access event occurs
     * for any instance of the specified BusObject.Attribute.
     */
    public static void registerAccessListener(Class clazz, String attribute, IAttributeAccessListener listener) {
        getAttributeInfo(clazz, attribute).addAccessHandler(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IObjectDisplayListener interface to fire whenever a Display event occurs
     * for any instance of the specified BusObject.
     */
    public static void registerDisplayListener(Class clazz, IObjectDisplayListener listener) {
        getClassInfo(clazz).addDisplayHandler(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IAttributeDisplayListener interface to fire whenever a Display event occurs
     * for any instance of the specified BusObject.Attribute.
     */
    public static void registerDisplayListener(Class clazz, String attribute, IAttributeDisplayListener listener) {
        getAttributeInfo(clazz, attribute).addDisplayHandler(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IObjectInitializeListener interface to fire whenever an Initialize event occurs
     */
    public static void registerInitializeListener(Class clazz, IObjectInitializeListener listener) {
        getClassInfo(clazz).addInitializeHandler(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IAttributeInitializeListener interface to fire whenever an Initialize event occurs
     * for a BusObject.Attribute.
     */
    public static void registerInitializeListener(Class clazz, String attribute, IAttributeInitializeListener listener) {
        getAttributeInfo(clazz, attribute).addInitializeHandler(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IAttributeValuesListener interface to fire whenever an ValuesEvent occurs
     */
    public static void registerValuesListener(Class clazz, String attribute, IAttributeValuesListener listener) {
        getAttributeInfo(clazz, attribute).addValuesHandler(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IBeforeAttributeChangeListener interface to fire whenever an BeforeAttributeChangeEvent occurs
     */
    public static void registerBeforeChangeListener(Class clazz, String attribute, IBeforeAttributeChangeListener listener) {
        getAttributeInfo(clazz, attribute).addBeforeChangeHandler(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IAfterAttributeChangeListener interface to fire whenever an AfterAttributeChangeEvent occurs
     */
    public static void registerAfterChangeListener(Class clazz, String attribute, IAfterAttributeChangeListener listener) {
        getAttributeInfo(clazz, attribute).addAfterChangeHandler(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IAfterAbortListener interface to fire whenever an Abort occurs
     */
    public static void registerAfterAbortListener(Class clazz, IAfterAbortListener listener) {
        // The old listener type is wrapped in a WrapDeprecated adapter, and the adapter goes into
        // the AfterAbort list instead of the listener itself. That is why the matching unregister
        // call has to search for the adapter by the listener it wraps. Each call creates a new
        // adapter.
        getClassInfo(clazz).addAfterAbortListener(new WrapDeprecated.AfterAbortListener(listener));
    }
        
    /**
     * Register an instance of an object implementing the
     * IAfterCommitListener interface to fire whenever a Commit operation occurs
     */
    public static void registerAfterCommitListener(Class clazz, IAfterCommitListener listener) {
        // Same wrapping as for AfterAbort: the AfterCommit list holds a new adapter, not the
        // listener passed in.
        getClassInfo(clazz).addAfterCommitListener(new WrapDeprecated.AfterCommitListener(listener));        
    }
    
    /**
     * Register an instance of an object implementing the
     * IAfterAbortObjectListener interface to fire whenever an Abort occurs
     */
    public static void registerAfterAbortListener(Class clazz, IAfterAbortObjectListener listener) {
        // The newer listener type is stored directly, so it is removed by passing the same
        // instance to the matching unregister overload.
        getClassInfo(clazz).addAfterAbortListener(listener);
    }
        
    /**
     * Register an instance of an object implementing the
     * IAfterCommitObjectListener interface to fire whenever a Commit operation occurs
     */
    public static void registerAfterCommitListener(Class clazz, IAfterCommitObjectListener listener) {
        getClassInfo(clazz).addAfterCommitListener(listener);        
    }
    
    /**
     * Register an instance of an object implementing the
     * IAfterDeleteListener interface to fire whenever an Delete event occurs
     */    
    public static void registerAfterDeleteListener(Class clazz, IAfterDeleteListener listener) {
        getClassInfo(clazz).addAfterDeleteListener(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IAfterInsertListener interface to fire whenever an Insert event occurs
     */    
    public static void registerAfterInsertListener(Class clazz, IAfterInsertListener listener) {
        getClassInfo(clazz).addAfterInsertListener(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IAfterLoadListener interface to fire whenever an Load event occurs
     */    
    public static void registerAfterLoadListener(Class clazz, IAfterLoadListener listener) {
        getClassInfo(clazz).addAfterLoadListener(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IAfterUpdateListener interface to fire whenever an Update event occurs
     */    
    public static void registerAfterUpdateListener(Class clazz, IAfterUpdateListener listener) {
        getClassInfo(clazz).addAfterUpdateListener(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IBeforeDeleteListener interface to fire whenever a Delete event occurs
     */
    public static void registerBeforeDeleteListener(Class clazz, IBeforeDeleteListener listener) {
        getClassInfo(clazz).addBeforeDeleteListener(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IBeforeInsertListener interface to fire whenever an Insert event occurs
     */
    public static void registerBeforeInsertListener(Class clazz, IBeforeInsertListener listener) {
        getClassInfo(clazz).addBeforeInsertListener(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IBeforeUpdateListener interface to fire whenever an Update event occurs
     */
    public static void registerBeforeUpdateListener(Class clazz, IBeforeUpdateListener listener) {
        getClassInfo(clazz).addBeforeUpdateListener(listener);
    }

    /**
     * Unregister a previously registered instance from handling an Constraint events
     * for any instance of the specified BusObject.
     */
    public static void unregisterConstraintListener(Class clazz, IObjectConstraintListener listener) {
        // Removal goes through the same ClassInfo lookup as registration, so pass the same Class
        // and the same listener instance used to register.
        getClassInfo(clazz).removeConstraintHandler(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an Constraint events
     * for any instance of the specified BusObject.Attribute.
     * 
     */
    public static void unregisterConstraintListener(Class clazz, String attribute, IAttributeConstraintListener listener) {
        // The attribute name must match the one used at registration to reach the same
        // AttributeInfo handler list.
        getAttributeInfo(clazz, attribute).removeConstraintHandler(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an Availability events
     * for any instance of the specified BusObject.Attribute.
     */
    public static void unregisterAvailabilityListener(Class clazz, String attribute, IAttributeAvailabilityListener listener) {
        getAttributeInfo(clazz, attribute).removeAvailabilityHandler(listener);
    }

    /**
     * Unregister a previously registered instance from handling an Access events
     * for any instance of the specified BusObject.
     */
    public static void unregisterAccessListener(Class clazz, IObjectAccessListener listener) {
        getClassInfo(clazz).removeAccessHandler(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an Access events
     * for any instance of the specified BusObject.Attribute.
     */
    public static void unregisterAccessListener(Class clazz, String attribute, IAttributeAccessListener listener) {
        getAttributeInfo(clazz, attribute).removeAccessHandler(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling a Display event
     * for any instance of the specified BusObject.
     */
    public static void unregisterDisplayListener(Class clazz, IObjectDisplayListener listener) {
        getClassInfo(clazz).removeDisplayHandler(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling a Display event
     * for any instance of the specified BusObject.Attribute.
     */
    public static void unregisterDisplayListener(Class clazz, String attribute, IAttributeDisplayListener listener) {
        getAttributeInfo(clazz, attribute).removeDisplayHandler(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an Initialize event
     * for any instance of the specified BusObject.
     */    
    public static void unregisterInitializeListener(Class clazz, IObjectInitializeListener listener) {
        getClassInfo(clazz).removeInitializeHandler(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an Initialize event
     * for any instance of the specified BusObject.Attribute.
     */
    public static void unregisterInitializeListener(Class clazz, String attribute, IAttributeInitializeListener listener) {
        getAttributeInfo(clazz, attribute).removeInitializeHandler(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an Values event
     * for any instance of the specified BusObject.
     */
    public static void unregisterValuesListener(Class clazz, String attribute, IAttributeValuesListener listener) {
        getAttributeInfo(clazz, attribute).removeValuesHandler(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an BeforeChange event
     * for any instance of the specified BusObject.
     */
    public static void unregisterBeforeChangeListener(Class clazz, String attribute, IBeforeAttributeChangeListener listener) {
        getAttributeInfo(clazz, attribute).removeBeforeChangeHandler(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an AfterChange events
     * for any instance of the specified BusObject.
     */
    public static void unregisterAfterChangeListener(Class clazz, String attribute, IAfterAttributeChangeListener listener) {
        getAttributeInfo(clazz, attribute).removeAfterChangeHandler(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an AfterAbort events
     */
    public static void unregisterAfterAbortListener(Class clazz, IAfterAbortListener listener) {
        // The stored entry is the adapter created at registration, so it is found by the listener
        // it wraps, not by the listener itself.
        ClassInfo ci = getClassInfo(clazz);
        // The match comes from the AfterAbort list itself, so it is cast back to that list's
        // listener type.
        IAfterAbortObjectListener l = (IAfterAbortObjectListener)findDeprecatedListener(listener,ci.getAfterAbortListeners());
        // Nothing is removed when no adapter wraps this listener. If the same listener was
        // registered twice, only the first matching adapter found is removed.
        if (l != null)
            ci.removeAfterAbortListener(l);
    }
        
    /**
     * Unregister a previously registered instance from handling an AfterCommit events
     */
    public static void unregisterAfterCommitListener(Class clazz, IAfterCommitListener listener) {
        // Same adapter lookup as for AfterAbort, run against the AfterCommit list.
        ClassInfo ci = getClassInfo(clazz);
        IAfterCommitObjectListener l = (IAfterCommitObjectListener)findDeprecatedListener(listener, ci.getAfterCommitListeners());
        // Nothing happens when no adapter wraps this listener; otherwise only the first matching
        // adapter is removed.
        if (l != null)
            ci.removeAfterCommitListener(l);
    }
    
    /**
     * Unregister a previously registered instance from handling a AfterAbort events
     * for any instance of the specified BusObject.
     */
    public static void unregisterAfterAbortListener(Class clazz, IAfterAbortObjectListener listener) {
        // Removes the instance as it was stored. A listener registered through the deprecated
        // overload sits inside an adapter, so remove it through the deprecated overload.
        getClassInfo(clazz).removeAfterAbortListener(listener);
    }
        
    /**
     * Unregister a previously registered instance from handling a AfterCommit events
     * for any instance of the specified BusObject.
     */
    public static void unregisterAfterCommitListener(Class clazz, IAfterCommitObjectListener listener) {
        // Pass the instance given to the non-deprecated registration; adapters from the deprecated
        // overload are found only by that overload.
        getClassInfo(clazz).removeAfterCommitListener(listener);
    }
    
    
    /**
     * Unregister a previously registered instance from handling an AfterDelete event
     */    
    public static void unregisterAfterDeleteListener(Class clazz, IAfterDeleteListener listener) {
        getClassInfo(clazz).removeAfterDeleteListener(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an AfterInsert event
     */    
    public static void unregisterAfterInsertListener(Class clazz, IAfterInsertListener listener) {
        getClassInfo(clazz).removeAfterInsertListener(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an AfterLoad event
     */    
    public static void unregisterAfterLoadListener(Class clazz, IAfterLoadListener listener) {
        getClassInfo(clazz).removeAfterLoadListener(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an AfterUpdate event
     */    
    public static void unregisterAfterUpdateListener(Class clazz, IAfterUpdateListener listener) {
        getClassInfo(clazz).removeAfterUpdateListener(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an BeforeDelete event
     */
    public static void unregisterBeforeDeleteListener(Class clazz, IBeforeDeleteListener listener) {
        getClassInfo(clazz).removeBeforeDeleteListener(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an BeforeInsert event
     */
    public static void unregisterBeforeInsertListener(Class clazz, IBeforeInsertListener listener) {
        getClassInfo(clazz).removeBeforeInsertListener(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling an BeforeUpdate event
     */
    public static void unregisterBeforeUpdateListener(Class clazz, IBeforeUpdateListener listener) {
        getClassInfo(clazz).removeBeforeUpdateListener(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IBeforeCommitObjectListener interface to fire whenever a BeforeCommit event occurs
     */
    public static void registerBeforeCommitListener(Class clazz, IBeforeCommitObjectListener listener) {
        // BeforeCommit listeners belong to a BusObject class, while the transaction constraint
        // listeners further down attach to a manager or a configuration.
        getClassInfo(clazz).addBeforeCommitListeners(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling BeforeCommit events
     * for any instance of the specified BusObject.
     */
    public static void unregisterBeforeCommitListener(Class clazz, IBeforeCommitObjectListener listener) {
        getClassInfo(clazz).removeBeforeCommitListeners(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * IBeforeAbortObjectListener interface to fire whenever a BeforeAbort event occurs
     */
    public static void registerBeforeAbortListener(Class clazz, IBeforeAbortObjectListener listener) {
        // Per class, like BeforeCommit; registering on one class does not reach instances of other
        // classes through this call.
        getClassInfo(clazz).addBeforeAbortListeners(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling BeforeAbort events
     * for any instance of the specified BusObject.
     */
    public static void unregisterBeforeAbortListener(Class clazz, IBeforeAbortObjectListener listener) {
        getClassInfo(clazz).removeBeforeAbortListeners(listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * ITransactionConstraintListener interface to fire whenever an ValidateConstraint event occurs
     * for the specified BusObjectManager.
     * <pre>
     * class MyConstraintListener implements ITransactionConstraintListener {
     *      void onTransactionConstraint(TransactionConstraintEvent event) { ... }
     * }
     * ...
     * Listeners.registerConstraintListener(m_bom, new MyConstraintListener());
     * </pre>
     */
    public static void registerConstraintListener(BusObjectManager bom, ITransactionConstraintListener listener) {
        // Scoped to this one BusObjectManager. The key _CONSTRAINT_LISTENER selects its constraint
        // list, so listeners on other managers, on a Config, or on a class are unaffected.
        bom._registerListener(BusObjectManager._CONSTRAINT_LISTENER,listener);
    }
    
    /**
     * Unregister a previously registered instance from handling a ValidateConstraint events
     * for the specified BusObjectManager.
     * <pre>
     * class MyConstraintListener implements ITransactionConstraintListener { ... }
     * MyConstraintListener myConstraintListener = new MyConstraintListener();
     * ...
     * Listeners.registerConstraintListener(m_bom, myConstraintListener);
     * ...
     * Listeners.unregisterConstraintListener(m_bom, myConstraintListener);
     * </pre>
     */
    public static void unregisterConstraintListener(BusObjectManager bom, ITransactionConstraintListener listener) {
        // Removal uses the same key as registration, so it only reaches listeners added through
        // the manager overload.
        bom._unregisterListener(BusObjectManager._CONSTRAINT_LISTENER,listener);
    }
    
    /**
     * Register an instance of an object implementing the
     * ITransactionConstraintListener interface on the given configuration to fire
     * whenever an ValidateConstraints event occurs.
     * <pre>
     * class MyConstraintListener implements ITransactionConstraintListener {
     *      void onTransactionConstraint(TransactionConstraintEvent event) { ... }
     * }
     * ...
     * Listeners.registerConstraintListener(myConfig, new MyConstraintListener());
     * </pre>
     */
    public static void registerConstraintListener(Config config, ITransactionConstraintListener listener) {
        // Attached to the Config, not to a manager; it must also be removed through the Config
        // overload.
        config._registerTransactionConstraintListener(listener);
    }
    
    /**
     * Unregister a previously registered instance from handling a ValidateConstraints events
     * on the given configuration.
     * <pre>
     * class MyConstraintListener implements ITransactionConstraintListener { ... }
     * MyConstraintListener myConstraintListener = new MyConstraintListener();
     * ...
     * Listeners.registerConstraintListener(myConfig, myConstraintListener);
     * ...
     * Listeners.unregisterConstraintListener(myConfig, myConstraintListener);
     * </pre>
     */
     public static void unregisterConstraintListener(Config config, ITransactionConstraintListener listener) {
         config._unregisterTransactionConstraintListener(listener);
     }

     /**
      * Returns only the configuration-level constraint listeners, not those registered on a
      * BusObjectManager.
      */
     public static Enumeration<ITransactionConstraintListener> getConstraintListeners(Config config) {
         return config._getTransactionConstraintListeners();
     }
     
     /**
      * Update body block listeners are global: they live in one static list and not on a class,
      * manager or configuration. A listener is refused when the same instance is already present,
      * or when the class of any present listener is its own class or a superclass of it. For
      * example, with a listener of class A present, a new A or a subclass of A is ignored, while a
      * listener of a superclass of A is still added. A null listener fails with a
      * NullPointerException.
      */
     public static void registerUpdateBodyBlockListener(IUpdateBodyBlockListener listener) {
         if(!m_updateBodyBlockListeners.contains( listener ) &&
            !alreadyRegistered(m_updateBodyBlockListeners, listener.getClass()) ) {
            // Appended at the end, so listeners are enumerated in registration order.
            m_updateBodyBlockListeners.addElement( listener );
         }
     }
         
     /**
      * Removes the first element equal to the listener; an unknown listener is ignored.
      */
     public static void unregisterUpdateBodyBlockListener(IUpdateBodyBlockListener listener) {
         m_updateBodyBlockListeners.removeElement( listener );
     }

     /**
      * The enumeration walks the live static list and not a copy, so registering or unregistering
      * while it is in use changes what it returns.
      */
     public static Enumeration<IUpdateBodyBlockListener> getUpdateBodyBlockListeners() {
         return m_updateBodyBlockListeners.elements();
     }

     /**
      * True when some registered listener's runtime class is aClass itself or a superclass of it.
      * Because o.getClass() is always a concrete class, two unrelated classes that share only an
      * interface are both allowed.
      */
     private static boolean alreadyRegistered(Vector listeners, Class aClass) {
         Enumeration lEnum = listeners.elements();
         if (lEnum != null) {
             while (lEnum.hasMoreElements()) {
                 Object o = lEnum.nextElement();
                 if (o.getClass().isAssignableFrom(aClass)) {
                    return true;
                 }
             }
         }
         return false;
     }
     /**
      * Returns the constraint listeners of this manager only; configuration-level ones are read
      * through the Config overload.
      */
     public static Enumeration getConstraintListeners(BusObjectManager bom) {
         return bom._getListeners(BusObjectManager._CONSTRAINT_LISTENER);
     }
    
    
    /**
     * Register an instance of an object implementing the
     * <code>ITransactionErrorListener</code> interface to fire whenever an 
     * error occurs.
     * <pre>
     * class MyListener implements ITransactionErrorListener { ... }
     * ...
     * Listeners.registerTransactionErrorListener(m_bom, new MyListener());
     * </pre>
     */    
    public static void registerTransactionErrorListener(BusObjectManager bom, ITransactionErrorListener listener) {
        // Error listeners are kept per manager under _TRANSACTION_ERROR_LISTENER, separate from
        // its constraint listeners.
        bom._registerListener(BusObjectManager._TRANSACTION_ERROR_LISTENER,listener);
    }

    /**
     * Unregister a previously registered instance from handling
     * <code>TransactionError</code> events. 
     *
     * <pre>
     * class MyListener implements ITransactionErrorListener { ... }
     * MyListener myListener = new MyListener();
     * ...
     * Listeners.unregisterTransactionErrorListener(m_bom, myListener);
     * </pre>
     *
     * @param bom The BusObjectManager instance that generates the event.
     * @param listener The listener implementing the
     *          <code>ITransactionErrorListener</code> interface.
     */
    public static void unregisterTransactionErrorListener(BusObjectManager bom, ITransactionErrorListener listener) {
        // Uses the same manager and key as registration; a listener added to another manager is
        // not affected.
        bom._unregisterListener(BusObjectManager._TRANSACTION_ERROR_LISTENER,listener);
    }

    /**
     * Get the listeners that are registered to handle <code>TransactionError</code>
     * events.
     *
     * @param bom The BusObjectManager instance for which to get the event handlers.
     * @return An enumeration of all listeners that are registered to handle
     *          <code>TransactionError</code> events.
     */
    public static Enumeration getTransactionErrorListeners(BusObjectManager bom) {
        return bom._getListeners(BusObjectManager._TRANSACTION_ERROR_LISTENER);        
    }
    
    
    /* Internal */
    
    private static ClassInfo getClassInfo(Class clazz) {
        // Every class-level registration and removal goes through the ClassInfo that BusObject
        // keeps for the class.
        return BusObject._getClassInfo(clazz);
    }
    private static AttributeInfo getAttributeInfo(Class clazz, String attribute) {
        // Resolves the attribute within that ClassInfo. Register and unregister calls must use the
        // same class and name to reach the same handler list.
        return getClassInfo(clazz).getAttributeInfo(attribute);
    }
    
    /**
     * Linear search for the adapter that wraps the given old-style listener. The comparison is by
     * reference, so an equal but distinct instance is not found. The enumeration is consumed, and
     * the result is null when nothing matches.
     */
    private static BsfEventListener findDeprecatedListener(BsfEventListener deprecatedListener, Enumeration listeners) {
        while (listeners.hasMoreElements()) {
            BsfEventListener listener = (BsfEventListener)listeners.nextElement();
            if (listener instanceof WrapDeprecated && 
                ((WrapDeprecated)listener).getDeprecatedListener() == deprecatedListener) {
                return listener;
            }
        }
        return null;
    }
    
    /**
     * One static list shared by every manager and request in this class loader; Vector
     * synchronizes each single call.
     */
    private static Vector<IUpdateBodyBlockListener> m_updateBodyBlockListeners = new Vector<IUpdateBodyBlockListener>();
}
