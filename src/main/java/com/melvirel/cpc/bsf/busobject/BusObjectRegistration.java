package com.melvirel.cpc.bsf.busobject;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BusObjectRegistration
{
    // Hashtable used to register bus objects earlier created.
    private Hashtable m_registration;

    public BusObjectRegistration ()
    {
        m_registration = new Hashtable();
    }

    /**
     * Returns the object already registered under uid if it is still alive; otherwise registers
     * and returns the given one, so callers must use the result. The lock makes find-then-put
     * atomic against other _register and _unregister calls.
     */
    public BusObject _register (PersistentUID uid, BusObject object)
    {
        BusObject result = null;

        synchronized (m_registration)
        {
            result = find(uid);
            if (result != null)
                object = result;
            else
                _registerAlways(uid, object);
        }

        return object;
    }

    public void _registerAlways (BusObjectUID uid, BusObject object)
    {
        // Held weakly, so the registration never keeps an object alive, and find prunes collected
        // entries lazily. An existing entry for uid is replaced.
        WeakReference wref = new WeakReference(object);
        m_registration.put(uid, wref);
    }

    /**
     * Find an object from its Uid.
     * If this finds an object that has been garbage gollected,
     * it cleans up the registration.
     *
     * @param uid The Uid of the object being searched.
     */
    public BusObject find (BusObjectUID uid)
    {
        BusObject result = null;
        WeakReference wref;

        wref = (WeakReference) m_registration.get(uid);
        if (wref != null) {
            result = (BusObject) wref.get();
            if (result == null) {
                _unregister(uid);
                return null;
            }
            return result;
        }

        return null;
    }

    public void _unregister (BusObjectUID key)
    {
        // m_registration may be accessed from multiple threads.
        synchronized (m_registration)
        {
            m_registration.remove(key);
        }
    }

    /**
     * Return an iterator over all the registered objects.
     * Entries whose object has been garbage collected appear as null.
     */
    public BusObjectIterator getObjects()
    {
        Vector objects = new Vector();
        WeakReference wref;

        for (Enumeration e = m_registration.elements(); e.hasMoreElements();) {
            wref = (WeakReference) e.nextElement();
            objects.addElement(wref.get());
        }

        return new BusObjectArray(objects);
    }

    
    /**
     * Clear all the objects currently registered. 
     */
    public void clearAllObjects()
    {
        if  (m_registration == null) 
            return; 
        m_registration.clear();
    }
}
