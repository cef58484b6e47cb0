package com.melvirel.cpc.bsf.event.access;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.event.AccessMode;
import com.melvirel.cpc.bsf.event.AttributeAccessEvent;
import com.melvirel.cpc.bsf.event.EventTrigger;
import com.melvirel.cpc.bsf.event.ObjectAccessEvent;
import com.melvirel.cpc.bsf.event.StdTriggers;
import com.melvirel.cpc.bsf.event.general.AttributeListenerEventImpl;
import com.melvirel.cpc.bsf.util.Message;
import com.eibus.localization.ILocalizableString;

import java.util.Hashtable;

/**
 * Access event implementation object.
 */
public class AccessEventImpl extends AttributeListenerEventImpl implements ObjectAccessEvent,
                                                                       AttributeAccessEvent
{
    /**
     * Key under which the mode for all attributes is stored. A null attribute name maps to it, so
     * an attribute actually named "*" shares this entry.
     */
    private static final String ALL_ATTRIBUTES = "*";

    /**
     * Created on the first per-attribute set. While null, every per-attribute lookup yields null.
     */
    private Hashtable m_attributeModes;
    private AccessMode m_accessMode;
    private String m_message;

    /**
     *  Creates a new AccessEventImpl object.
     */
    public AccessEventImpl(BusObject object, String attribute, EventTrigger[] triggers,
                           AccessMode initialMode)
    {
        super(object, attribute, triggers);
        m_accessMode = initialMode;
    }

    /**
     * See interface description.
     */
    public void setAccess(AccessMode accessMode)
    {
        // Leaves any stored message unchanged, unlike the two-argument form.
        m_accessMode = accessMode;
    }

    /**
     * See interface description.
     */
    public void setAccess(AccessMode accessMode, String message)
    {
        m_accessMode = accessMode;
        // A null message overwrites a message stored earlier.
        m_message = message;
    }

    /**
     * See interface description.
     */
    public void setAccess(AccessMode accessMode, ILocalizableString message,
                          Object[] messageParams)
    {
        // Only the formatted string is kept; the localizable form and its parameters are not
        // stored.
        setAccess(accessMode, Message.format(message, messageParams));
    }

    /**
     * See interface description.
     */
    public void setAccess(String attribute, AccessMode accessMode)
    {
        setAttributeMode(attribute, accessMode);
    }

    /**
     * See interface description.
     */
    public AccessMode getAccessMode()
    {
        return m_accessMode;
    }

    /**
     * See interface description.
     */
    public String getMessage()
    {
        return m_message;
    }

    /**
     * Retrieve the access mode set for an attribute, or UNDEFINED if none was set.
     *
     * @param   name  attribute name; null for the mode of all attributes
     *
     * @return  the access mode
     */
    public AccessMode getAccessMode(String name)
    {
        AccessMode mode = (AccessMode) getAttributeMode(name);
        // A mode never set for this name reads as UNDEFINED, the same as a stored UNDEFINED.
        return (mode == null) ? AccessMode.UNDEFINED : mode;
    }

    /**
     * Retrieve mode of attribute.
     *
     * @param   attribute   attribute to retrieve the mode
     *
     * @return  mode of attribute
     */
    private Object getAttributeMode(String attribute)
    {
        if (m_attributeModes != null)
        {
            if (attribute == null)
            {
                attribute = ALL_ATTRIBUTES;  // Retrieve all
            }

            return m_attributeModes.get(attribute);
        }

        return null;
    }

    /**
     * Set mode of attribute.
     */
    private void setAttributeMode(String attribute, Object mode)
    {
        if (m_attributeModes == null)
        {
            m_attributeModes = new Hashtable();
        }

        if (attribute == null)
        {
            attribute = ALL_ATTRIBUTES; // Set all
        }

        m_attributeModes.put(attribute, mode);
    }

    /**
     * See interface description.
     */
    public void setAllowed(boolean allowed)
    {
        // Passes a null message, which clears any message set before.
        setAllowed(allowed, null);
    }

    /**
     * See interface description.
     */
    public void setAllowed(boolean allowed, String message)
    {
        setAccess(mapAllowedToAccessMode(allowed), message);
    }

    /**
     * See interface description.
     */
    public void setAllowed(boolean allowed, ILocalizableString message, Object[] messageParams)
    {
        setAllowed(allowed, Message.format(message, messageParams));
    }

    /**
     * See interface description.
     */
    public boolean getAllowed()
    {
        return mapAccessModeToAllowed(getAccessMode());
    }

    /**
     * Denial is stricter while loading the object or calculating display modes: it becomes HIDE
     * there, otherwise READONLY.
     */
    private AccessMode mapAllowedToAccessMode(boolean allowed)
    {
        if (allowed)
        {
            return AccessMode.READWRITE;
        }

        return (triggeredBy(StdTriggers.LOAD_OBJECT) ||
               triggeredBy(StdTriggers.CALC_DISPLAY_MODE)) ? AccessMode.HIDE : AccessMode.READONLY;
    }

    /**
     * UNDEFINED counts as allowed, so an event no listener touched is allowed. READONLY counts as
     * allowed only under the load or display-mode triggers, and HIDE never does.
     */
    private boolean mapAccessModeToAllowed(AccessMode accessMode)
    {
        return ((accessMode == AccessMode.READWRITE) || (accessMode == AccessMode.UNDEFINED) ||
               ((accessMode == AccessMode.READONLY) &&
               (triggeredBy(StdTriggers.LOAD_OBJECT) ||
                    triggeredBy(StdTriggers.CALC_DISPLAY_MODE))));
    }
}
