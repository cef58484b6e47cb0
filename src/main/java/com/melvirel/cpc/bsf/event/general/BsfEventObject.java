package com.melvirel.cpc.bsf.event.general;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.EventTrigger;

import java.util.EventObject;

/**
 * Base event that carries its business object as the EventObject source, together with the
 * triggers that caused it. triggeredBy tests whether a given trigger is among them, and toString
 * lists the class name and the triggers.
 */
public class BsfEventObject extends EventObject 
{
    private EventTrigger[] m_triggers;
    
    public BsfEventObject( BusObject object, EventTrigger[] triggers)
    {
        super(object);

        // The array is kept as passed and may be null.
        m_triggers = triggers;
    }
    
    public BusObject getObject()
    {
        return (BusObject) getSource();
    }

    protected EventTrigger[] getTriggers()
    {
        return m_triggers;
    }    

    public boolean triggeredBy(EventTrigger trigger)
    {
        if (m_triggers != null)
        {
            for (int i = 0; i < m_triggers.length; i++)
            {
                EventTrigger et = m_triggers[i];
                // Checks identity first, then the argument's own equals, so the argument must not
                // be null when a non-null entry is reached.
                if (trigger == et || trigger.equals(et))
                {
                    return true;
                }
            }
        }
        
        // A null or empty trigger array matches nothing.
        return false;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Event object: ");
        sb.append(getClass().getName());
        sb.append("\n");
        
        if (this.m_triggers != null && this.m_triggers.length > 0)
        {
            sb.append("Trigger: ");
            for (int i = 0; i < this.m_triggers.length; i++)
            {
                // Triggers A and B print as "Trigger: A,B" with no trailing newline.
                if (i > 0)
                    sb.append(",");
                sb.append(this.m_triggers[i]);
            }
        }

        return sb.toString();
    }    
}
