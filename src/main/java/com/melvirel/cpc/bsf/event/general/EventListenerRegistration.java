/*
 * Looks up the event listeners for a class. Each getter takes a class, and for property events
 * also a property, builds a key from the class name, or from "className:property", and returns an
 * enumeration over the Vector of listeners stored under that key in the matching table. A missing
 * table or key returns one shared empty enumeration, so callers can always iterate without a null
 * check. Most add and remove pairs hand the listener to static methods of Listeners instead of
 * writing to these tables.
 */
package com.melvirel.cpc.bsf.event.general;

import com.melvirel.cpc.bsf.event.IAfterAbortListener;
import com.melvirel.cpc.bsf.event.IAfterCommitListener;
import com.melvirel.cpc.bsf.event.IAfterCreateListener;
import com.melvirel.cpc.bsf.event.IAfterDeleteListener;
import com.melvirel.cpc.bsf.event.IAfterInsertListener;
import com.melvirel.cpc.bsf.event.IAfterLoadListener;
import com.melvirel.cpc.bsf.event.IAfterPropertyChangeListener;
import com.melvirel.cpc.bsf.event.IAfterUpdateListener;
import com.melvirel.cpc.bsf.event.IApplyDefaultsListener;
import com.melvirel.cpc.bsf.event.IBeforeDeleteListener;
import com.melvirel.cpc.bsf.event.IBeforeInsertListener;
import com.melvirel.cpc.bsf.event.IBeforePropertyChangeListener;
import com.melvirel.cpc.bsf.event.IBeforeUpdateListener;
import com.melvirel.cpc.bsf.event.IPropertyCheckListener;
import com.melvirel.cpc.bsf.event.Listeners;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * This class keeps track of all event listeners for a class. These listeners are
 * event listener interfaces and event listeners /explicitly/ added by the object at
 * runtime.
 */
public class EventListenerRegistration
{
    /**
     * Each table maps a key string to a Vector of listeners, and a null table is read as holding
     * no listeners.
     */
    private Hashtable m_afterCreateListeners;
    private Hashtable m_afterLoadListeners;
    private Hashtable m_beforeInsertListeners;
    private Hashtable m_afterInsertListeners;
    private Hashtable m_beforeUpdateListeners;
    private Hashtable m_afterUpdateListeners;
    private Hashtable m_beforeDeleteListeners;
    private Hashtable m_afterDeleteListeners;
    private Hashtable m_afterCommitListeners;
    private Hashtable m_afterAbortListeners;
    /**
     * The three property tables use keys of the form "className:property".
     */
    private Hashtable m_beforePropertyChangeListeners;
    private Hashtable m_afterPropertyChangeListeners;
    private Hashtable m_propertyCheckListeners;
    private Hashtable m_applyDefaultsListeners;
    /**
     * Holds no state, so this one instance is handed out for every lookup that finds nothing.
     */
    private final Enumeration m_emptyEnumeration = new EmptyEnumeration();

    public void addAfterCreateListener(Class clazz, IAfterCreateListener listener)
    {
    }

    public Enumeration getAfterCreateListeners(Class clazz)
    {
        // Looks the class up by its name in the after-create table.
        return getListeners(clazz, m_afterCreateListeners);
    }
    
    public void removeAfterCreateListener(Class clazz, IAfterCreateListener listener)
    {
    }
    
    public void addAfterLoadListener(Class clazz, IAfterLoadListener listener)
    {
        // Registration goes to the static Listeners registry, not into this object's after-load
        // table.
        Listeners.registerAfterLoadListener(clazz, listener);
    }
    
    public Enumeration getAfterLoadListeners(Class clazz)
    {
        // Reads this object's own after-load table.
        return getListeners(clazz, m_afterLoadListeners);
    }
    
    public void removeAfterLoadListener(Class clazz, IAfterLoadListener listener)
    {
        // Unregistration also goes through Listeners, matching addAfterLoadListener.
        Listeners.unregisterAfterLoadListener(clazz, listener);
    }
    
    public void addBeforeInsertListener(Class clazz, IBeforeInsertListener listener)
    {
        // Insert, update, delete, commit and abort listeners follow the same pattern: add and
        // remove forward to Listeners, and the getter reads the local table.
        Listeners.registerBeforeInsertListener(clazz, listener);
    }
    
    public Enumeration getBeforeInsertListeners(Class clazz)
    {
        return getListeners(clazz, m_beforeInsertListeners);
    }
    
    public void removeBeforeInsertListener(Class clazz, IBeforeInsertListener listener)
    {
        Listeners.unregisterBeforeInsertListener(clazz, listener);
    }
    
    public void addAfterInsertListener(Class clazz, IAfterInsertListener listener)
    {
        Listeners.registerAfterInsertListener(clazz, listener);
    }
    
    public Enumeration getAfterInsertListeners(Class clazz)
    {
        return getListeners(clazz, m_afterInsertListeners);
    }
    
    public void removeAfterInsertListener(Class clazz, IAfterInsertListener listener)
    {
        Listeners.unregisterAfterInsertListener(clazz, listener);
    }

    public void addBeforeUpdateListener(Class clazz, IBeforeUpdateListener listener)
    {
        Listeners.registerBeforeUpdateListener(clazz, listener);
    }
    
    public Enumeration getBeforeUpdateListeners(Class clazz)
    {
        return getListeners(clazz, m_beforeUpdateListeners);
    }
    
    public void removeBeforeUpdateListener(Class clazz, IBeforeUpdateListener listener)
    {
        Listeners.unregisterBeforeUpdateListener(clazz, listener);
    }
    
    public void addAfterUpdateListener(Class clazz, IAfterUpdateListener listener)
    {
        Listeners.registerAfterUpdateListener(clazz, listener);
    }
    
    public Enumeration getAfterUpdateListeners(Class clazz)
    {
        return getListeners(clazz, m_afterUpdateListeners);
    }
    
    public void removeAfterUpdateListener(Class clazz, IAfterUpdateListener listener)
    {
        Listeners.unregisterAfterUpdateListener(clazz, listener);
    }
    
    public void addBeforeDeleteListener(Class clazz, IBeforeDeleteListener listener)
    {
        Listeners.registerBeforeDeleteListener(clazz, listener);
    }
    
    public Enumeration getBeforeDeleteListeners(Class clazz)
    {
        return getListeners(clazz, m_beforeDeleteListeners);
    }
    
    public void removeBeforeDeleteListener(Class clazz, IBeforeDeleteListener listener)
    {
        Listeners.unregisterBeforeDeleteListener(clazz, listener);
    }  
    
    public void addAfterDeleteListener(Class clazz, IAfterDeleteListener listener)
    {
        Listeners.registerAfterDeleteListener(clazz, listener);
    }
    
    public Enumeration getAfterDeleteListeners(Class clazz)
    {
        return getListeners(clazz, m_afterDeleteListeners);
    }
    
    public void removeAfterDeleteListener(Class clazz, IAfterDeleteListener listener)
    {
        Listeners.unregisterAfterDeleteListener(clazz, listener);
    }
    
    public void addAfterCommitListener(Class clazz, IAfterCommitListener listener)
    {
        Listeners.registerAfterCommitListener(clazz, listener);
    }
    
    public Enumeration getAfterCommitListeners(Class clazz)
    {
        return getListeners(clazz, m_afterCommitListeners);
    }
    
    public void removeAfterCommitListener(Class clazz, IAfterCommitListener listener)
    {
        Listeners.unregisterAfterCommitListener(clazz, listener);
    }
    
    public void addAfterAbortListener(Class clazz, IAfterAbortListener listener)
    {
        Listeners.registerAfterAbortListener(clazz, listener);
    }
    
    public Enumeration getAfterAbortListeners(Class clazz)
    {
        return getListeners(clazz, m_afterAbortListeners);
    }
    
    public void removeAfterAbortListener(Class clazz, IAfterAbortListener listener)
    {
        Listeners.unregisterAfterAbortListener(clazz, listener);
    }
    
    public void addApplyDefaultsListener(Class clazz, IApplyDefaultsListener listener)
    {
    }
    
    public Enumeration getApplyDefaultsListeners(Class clazz)
    {
        return getListeners(clazz, m_applyDefaultsListeners);
    }
    
    public void removeApplyDefaultsListener(Class clazz, IApplyDefaultsListener listener)
    {
        // Unlike the forwarding pairs, this removes from the local table, using the class name as
        // the key.
        removeListener(clazz.getName(), m_applyDefaultsListeners, listener);
    }
    
    public void addBeforePropertyChangeListener(Class clazz, String property, IBeforePropertyChangeListener listener)
    {
    }
    
    public Enumeration getBeforePropertyChangeListeners(Class clazz, String property)
    {
        // Class a.b.Order with property "status" is looked up under "a.b.Order:status".
        return getListeners(clazz, property, m_beforePropertyChangeListeners);
    }
    
    public void removeBeforePropertyChangeListener(Class clazz, String property, IBeforePropertyChangeListener listener)
    {
    }    
    public void addAfterPropertyChangeListener(Class clazz, String property, IAfterPropertyChangeListener listener)
    {
    }
    
    public Enumeration getAfterPropertyChangeListeners(Class clazz, String property)
    {
        return getListeners(clazz, property, m_afterPropertyChangeListeners);
    }
    
    public void removeAfterPropertyChangeListener(Class clazz, String property, IAfterPropertyChangeListener listener)
    {
    }    
    public void addPropertyCheckListener(Class clazz, String property, IPropertyCheckListener listener)
    {
    }
    
    public Enumeration getPropertyCheckListeners(Class clazz, String property)
    {
        return getListeners(clazz, property, m_propertyCheckListeners);
    }
    
    public void removePropertyCheckListener(Class clazz, String property, IPropertyCheckListener listener)
    {
    }

    private void addListener(String name, Hashtable registration, EventListener listener)
    {
        Vector listeners = (Vector) registration.get(name);
        if (listeners == null)
        {
            listeners = new Vector(1);
            registration.put(name, listeners);
        }
        
        listeners.addElement( listener );
    }
    
    private Enumeration getListeners(Class clazz, Hashtable registration)
    {
        if (registration != null)
        {
            // The class name alone is the key, and a null table returns early without touching the
            // class.
            return getListeners(clazz.getName(), registration);
        }
        else
        {
            return m_emptyEnumeration;
        }
    }    
    
    private Enumeration getListeners(Class clazz, String property, Hashtable registration)
    {
        if (registration != null)
        {
            // String concatenation turns a null property into the key "className:null".
            return getListeners(clazz.getName() + ":" + property, registration);
        }
        else
        {
            return m_emptyEnumeration;
        }
    }    
    
    private Enumeration getListeners(String name, Hashtable registration)
    {
        if (registration != null)
        {
            Vector listeners = (Vector) registration.get(name);
            if (listeners != null)
            {
                // The enumeration walks the live Vector, not a copy, so changes made while
                // iterating are seen by the caller.
                return listeners.elements();
            }
        }
        
        // Reached both when the table is null and when the key has no entry.
        return m_emptyEnumeration;
    }

    private void removeListener(String name, Hashtable registration, EventListener listener)
    {
        if (registration != null)
        {
            Vector listeners = (Vector) registration.get(name);
            if (listeners != null)
            {
                // Vector.remove deletes only the first equal listener, and an empty Vector stays
                // in the table.
                listeners.remove(listener);
            }
        }
    }
    
    class EmptyEnumeration implements Enumeration
    {
        public boolean hasMoreElements()
        {
            return false;
        }

        public Object nextElement()
        {
            // Follows the Enumeration contract, since hasMoreElements is always false.
            throw new NoSuchElementException();
        }
        
    }
}
