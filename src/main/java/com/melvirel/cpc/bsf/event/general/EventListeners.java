package com.melvirel.cpc.bsf.event.general;

import com.melvirel.cpc.bsf.event.BsfEventListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Static class to hold some utility functions for listeners.
 */
public class EventListeners
{
    
    /**
     * Adds the listener to the vector according to the
     * priority of the listener.
     * @param listeners the listeners to add to, may be null
     * @param listener the listener to add
     */
    public static Vector addListener(Vector listeners, BsfEventListener listener)
    {
        // A null listener leaves the vector unchanged, and the result may still be null.
        if (listener != null)
        {
            if (listeners == null)
            {
                // A new vector takes the first listener without any priority check, so callers
                // must keep the returned vector.
                listeners = new Vector(1);
                listeners.add(listener);
            }
            else
            {                
                int priority = BsfEventListenerInternal.PRIO_UNDEFINED;

                if(listener instanceof BsfEventListenerInternal)
                {
                    priority = ((BsfEventListenerInternal) listener).getPriority();
                }

                // not a priority listener, just add it.
                if (priority == BsfEventListenerInternal.PRIO_UNDEFINED)
                {
                    listeners.add(listener);
                    return listeners;
                }
                
                int nrListeners = listeners.size();
                int pos;
                
                // Existing listeners that carry no priority are passed over and never compared.
                for (pos = 0; pos < nrListeners; pos++)
                {
                    BsfEventListener l = (BsfEventListener) listeners.elementAt(pos);
                    
                    if (l instanceof BsfEventListenerInternal)
                    {
                        int prio = ((BsfEventListenerInternal) l).getPriority();
                        
                        // insert before the first listener with a higher value.
                        if (prio > priority)
                        {
                            listeners.insertElementAt(listener, pos);
                            break;
                        }                                                
                    }
                }
                
                // No higher priority was found, so the listener goes to the end.
                if (pos >= nrListeners)
                {
                    listeners.add(listener);
                }
            }
        }
        
        return listeners;
    }

    public static Enumeration getListeners(Vector listeners)
    {
        // Unlike EventListenerRegistration, a null vector gives null here rather than an empty
        // enumeration.
        return  listeners == null ?
           null : listeners.elements();
    }

    public static void removeListener (Vector listeners, BsfEventListener listener)
    {
        if (listeners != null)
        {
            // Removes only the first equal occurrence.
            listeners.remove(listener);
        }
    }    
}
