package com.melvirel.cpc.bsf.classinfo;

import com.melvirel.cpc.bsf.busobject.BusObject;
import com.melvirel.cpc.bsf.busobject.BusObjectConfig;
import com.melvirel.cpc.bsf.busobject.ObjectMethodListener;
import com.melvirel.cpc.bsf.busobject.StateBusObject;
import com.melvirel.cpc.bsf.busobject.internal.PropertyAccess;
import com.melvirel.cpc.bsf.event.BsfEventListener;
import com.melvirel.cpc.bsf.event.IAfterAbortObjectListener;
import com.melvirel.cpc.bsf.event.IAfterAttributeChangeListener;
import com.melvirel.cpc.bsf.event.IAfterCommitObjectListener;
import com.melvirel.cpc.bsf.event.IAfterDeleteListener;
import com.melvirel.cpc.bsf.event.IAfterInsertListener;
import com.melvirel.cpc.bsf.event.IAfterLoadListener;
import com.melvirel.cpc.bsf.event.IAfterUpdateListener;
import com.melvirel.cpc.bsf.event.IAttributeAccessListener;
import com.melvirel.cpc.bsf.event.IAttributeAvailabilityListener;
import com.melvirel.cpc.bsf.event.IAttributeConstraintListener;
import com.melvirel.cpc.bsf.event.IAttributeDisplayListener;
import com.melvirel.cpc.bsf.event.IAttributeInitializeListener;
import com.melvirel.cpc.bsf.event.IAttributeValuesListener;
import com.melvirel.cpc.bsf.event.IBeforeAbortObjectListener;
import com.melvirel.cpc.bsf.event.IBeforeAttributeChangeListener;
import com.melvirel.cpc.bsf.event.IBeforeCommitObjectListener;
import com.melvirel.cpc.bsf.event.IBeforeDeleteListener;
import com.melvirel.cpc.bsf.event.IBeforeInsertListener;
import com.melvirel.cpc.bsf.event.IBeforeUpdateListener;
import com.melvirel.cpc.bsf.event.IObjectAccessListener;
import com.melvirel.cpc.bsf.event.IObjectConstraintListener;
import com.melvirel.cpc.bsf.event.IObjectDisplayListener;
import com.melvirel.cpc.bsf.event.IObjectInitializeListener;
import com.melvirel.cpc.bsf.event.access.OnAttributeAccessListener;
import com.melvirel.cpc.bsf.event.access.OnAttributeAvailabilityListener;
import com.melvirel.cpc.bsf.event.access.OnAttributeDisplayListener;
import com.melvirel.cpc.bsf.event.change.OnAfterAttributeChangeListener;
import com.melvirel.cpc.bsf.event.change.OnBeforeAttributeChangeListener;
import com.melvirel.cpc.bsf.event.constraint.OnConstraintHandler;
import com.melvirel.cpc.bsf.event.general.BsfEventListenerInternal;
import com.melvirel.cpc.bsf.event.general.EventListeners;
import com.melvirel.cpc.bsf.event.initialize.OnInitializeHandler;
import com.melvirel.cpc.bsf.event.values.OnAttributeValuesListener;
import com.melvirel.cpc.bsf.query.IMapAttributeStrategy;
import com.melvirel.cpc.bsf.query.IMapClassStrategy;
import com.melvirel.cpc.bsf.query.dbmap.DefaultStrategy;
import com.melvirel.cpc.bsf.query.dbmap.MapStrategyFactory;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Stores information about a specific class representing a bus object.
 */
public class ClassInfo
{
    /**
     * This enumerator is used to specify how the object should be persistent in a database.
     */
    public enum Persistence
    {
        /**
         * The persistence used for the object has not yet been specified, or it can not be specified. Usually this means
         * that either the class is not implemented as a StateBusObject or it is declared as abstract.
         */
        UNDEFINED,
        /**
         * The object maps to a database table. The attributes of the object will by default be mapped to the columns of
         * the table (see {@link AttributeInfo.Persistence}), but the discretion of the user's class the object can be
         * stored, for example, in separate tables instead.
         */
        MAPS_TO_TABLE,
        /**
         * The object does not map to a database table itself. The implementation is free choose any other way to map the
         * object to persistent storage media, but this style is usually used when the object's class has a super-class
         * mapping to a database.
         */
        INHERITED,
        /**
         * The object never needs to be stored in persistent storage media.
         */
        TRANSIENT;
    }

    private Class m_class;
    private LinkedHashMap m_attributeInfo;
    /**
     * This is null whenever it must be rebuilt. It is filled lazily by getAttributeInfos2 and
     * cleared by addAttributeInfo and lookupAttributes.
     */
    private AttributeInfo[] m_attributeInfo2; // cached array of all AttributeInfo
    private Hashtable m_relationInfo;
    /**
     * Maps a class to its BusObjectConfig constructor. Writes happen only while holding this map's
     * lock.
     */
    private HashMap m_busObjectConstructors = new HashMap();
    /** The mapping strategy of this object class. */
    private IMapClassStrategy m_dbMapper;
    /**
     * The persistence strategy of this object class.
     */
    private Persistence m_persistence = Persistence.UNDEFINED;
    /** The parent of this mapping. */
    private ClassInfo m_parent;
    /** The children of this mapping. */
    private ArrayList<ClassInfo> m_children;
    /**
     * This is the parameter list every bus object constructor must accept.
     */
    private static final Class[] s_constructorArgTypes = new Class[] { BusObjectConfig.class };

    private String[] m_uidElements;

    /**
     * Each listener vector stays null until the first listener of its kind is added.
     */
    private Vector m_constraintHandlers;
    private Vector m_accessHandlers;
    private Vector m_displayHandlers;
    private Vector m_initializeHandlers;
    private Vector m_afterCommitListeners;
    private Vector m_beforeInsertListeners;
    private Vector m_afterInsertListeners;
    private Vector m_beforeUpdateListeners;
    private Vector m_afterUpdateListeners;
    private Vector m_beforeDeleteListeners;
    private Vector m_afterDeleteListeners;
    private Vector m_afterAbortListeners;
    private Vector m_afterLoadListeners;
    private Vector m_beforeAbortListeners;
    private Vector m_beforeCommitListeners;

    /**
     * Constructor
     * 
     * @param type The bus object, this ClassInfo represents
     */
    public ClassInfo(Class type)
    {
        // m_class must be set before lookupAttributes, which reflects over it.
        m_class = type;
        // Get all attributes and their handlers up front.
        lookupAttributes();
    }

    /**
     * Sets which attributes are specified as being part of the UID attributes for the object.
     * 
     * @param attributes The attributes to set.
     */
    public void setUIDElements(String[] attributes)
    {
        // The array is stored as given, without copying, and subclasses share it through
        // inheritFrom.
        m_uidElements = attributes;
    }

    /**
     * Returns which attributes are specified as being part of the UID attributes for the object.
     * 
     * @return attributes The attributes.
     */
    public String[] getUIDElements()
    {
        return m_uidElements;
    }

    /**
     * Add new AttributeInfo.
     * 
     * @param attributeInfo The AttributeInfo to be added
     */
    public void addAttributeInfo(AttributeInfo attributeInfo)
    {
        // The owner is set to this class even when the info comes from a parent through inherit(),
        // so the info always points to the class that holds it.
        attributeInfo.setOwner(this);
        // A LinkedHashMap put with an existing name replaces the value but keeps the first
        // insertion position. If an attribute found by lookupAttributes is later inherited under
        // the same name, the inherited info replaces it in its original slot.
        m_attributeInfo.put(attributeInfo.getName(), attributeInfo);
        // This drops the cached array so the next getAttributeInfos2 call rebuilds it with the new
        // attribute.
        m_attributeInfo2 = null;
        initializeHandlers(attributeInfo); // must be done here, in case someone copies super-class attributeinfos
    }

    /**
     * Retrieve AttributeInfo based on the name-parameter. <b>Note:</b> if no matching AttributeInfo is found, null is
     * returned.
     * 
     * @param attributeID Name of the attribute, which AttributeInfo will be returned
     * @return AttributeInfo.
     */
    public AttributeInfo getAttributeInfo(String attributeID)
    {
        // This returns null for an unknown name.
        return (m_attributeInfo == null) ? null : (AttributeInfo) m_attributeInfo.get(attributeID);
    }

    /**
     * Adds a new object constraint handler
     * 
     * @param handler The new handler
     */
    public void addConstraintHandler(IObjectConstraintListener handler)
    {
        // The field starts null, so the vector returned by addListener is stored back. The handler
        // is then added to every child class recursively, so a class must never be its own
        // descendant.
        m_constraintHandlers = EventListeners.addListener(m_constraintHandlers, handler);
        for (ClassInfo child : getChildren())
        {
            child.addConstraintHandler(handler);
        }
    }

    /**
     * Returns a list of all specified BO constraint handlers
     * 
     * @return A list of handlers
     */
    public Enumeration getConstraintHandlers()
    {
        return EventListeners.getListeners(m_constraintHandlers);
    }

    public void removeConstraintHandler(IObjectConstraintListener handler)
    {
        // Removal walks down to all child classes just as adding does.
        EventListeners.removeListener(m_constraintHandlers, handler);
        for (ClassInfo child : getChildren())
        {
            child.removeConstraintHandler(handler);
        }
    }

    public void addAccessHandler(IObjectAccessListener handler)
    {
        m_accessHandlers = EventListeners.addListener(m_accessHandlers, handler);
        for (ClassInfo child : getChildren())
        {
            child.addAccessHandler(handler);
        }
    }

    public Enumeration getAccessHandlers()
    {
        return EventListeners.getListeners(m_accessHandlers);
    }

    public void removeAccessHandler(IObjectAccessListener handler)
    {
        EventListeners.removeListener(m_accessHandlers, handler);
        for (ClassInfo child : getChildren())
        {
            child.removeAccessHandler(handler);
        }
    }

    /**
     * Adds a new object display handler
     * 
     * @param handler The new handler
     */
    public void addDisplayHandler(IObjectDisplayListener handler)
    {
        m_displayHandlers = EventListeners.addListener(m_displayHandlers, handler);
        for (ClassInfo child : getChildren())
        {
            child.addDisplayHandler(handler);
        }
    }

    public Enumeration getDisplayHandlers()
    {
        return EventListeners.getListeners(m_displayHandlers);
    }

    public void removeDisplayHandler(IObjectDisplayListener handler)
    {
        EventListeners.removeListener(m_displayHandlers, handler);
        for (ClassInfo child : getChildren())
        {
            child.removeDisplayHandler(handler);
        }
    }

    public Enumeration getBeforeInsertListeners()
    {
        return EventListeners.getListeners(m_beforeInsertListeners);
    }

    public void addBeforeInsertListener(IBeforeInsertListener listener)
    {
        m_beforeInsertListeners = EventListeners.addListener(m_beforeInsertListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.addBeforeInsertListener(listener);
        }
    }

    public void removeBeforeInsertListener(IBeforeInsertListener listener)
    {
        EventListeners.removeListener(m_beforeInsertListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.removeBeforeInsertListener(listener);
        }
    }

    public Enumeration getAfterInsertListeners()
    {
        return EventListeners.getListeners(m_afterInsertListeners);
    }

    public void addAfterInsertListener(IAfterInsertListener listener)
    {
        m_afterInsertListeners = EventListeners.addListener(m_afterInsertListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.addAfterInsertListener(listener);
        }
    }

    public void removeAfterInsertListener(IAfterInsertListener listener)
    {
        EventListeners.removeListener(m_afterInsertListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.removeAfterInsertListener(listener);
        }
    }

    public Enumeration getBeforeUpdateListeners()
    {
        return EventListeners.getListeners(m_beforeUpdateListeners);
    }

    public void addBeforeUpdateListener(IBeforeUpdateListener listener)
    {
        m_beforeUpdateListeners = EventListeners.addListener(m_beforeUpdateListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.addBeforeUpdateListener(listener);
        }
    }

    public void removeBeforeUpdateListener(IBeforeUpdateListener listener)
    {
        EventListeners.removeListener(m_beforeUpdateListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.removeBeforeUpdateListener(listener);
        }
    }

    public Enumeration getAfterUpdateListeners()
    {
        return EventListeners.getListeners(m_afterUpdateListeners);
    }

    public void addAfterUpdateListener(IAfterUpdateListener listener)
    {
        m_afterUpdateListeners = EventListeners.addListener(m_afterUpdateListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.addAfterUpdateListener(listener);
        }
    }

    public void removeAfterUpdateListener(IAfterUpdateListener listener)
    {
        EventListeners.removeListener(m_afterUpdateListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.removeAfterUpdateListener(listener);
        }
    }

    public Enumeration getBeforeDeleteListeners()
    {
        return EventListeners.getListeners(m_beforeDeleteListeners);
    }

    public void addBeforeDeleteListener(IBeforeDeleteListener listener)
    {
        m_beforeDeleteListeners = EventListeners.addListener(m_beforeDeleteListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.addBeforeDeleteListener(listener);
        }
    }

    public void removeBeforeDeleteListener(IBeforeDeleteListener listener)
    {
        EventListeners.removeListener(m_beforeDeleteListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.removeBeforeDeleteListener(listener);
        }
    }

    public Enumeration getAfterDeleteListeners()
    {
        return EventListeners.getListeners(m_afterDeleteListeners);
    }

    public void addAfterDeleteListener(IAfterDeleteListener listener)
    {
        m_afterDeleteListeners = EventListeners.addListener(m_afterDeleteListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.addAfterDeleteListener(listener);
        }
    }

    public void removeAfterDeleteListener(IAfterDeleteListener listener)
    {
        EventListeners.removeListener(m_afterDeleteListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.removeAfterDeleteListener(listener);
        }
    }

    public Enumeration getAfterCommitListeners()
    {
        return EventListeners.getListeners(m_afterCommitListeners);
    }

    public void addAfterCommitListener(IAfterCommitObjectListener listener)
    {
        m_afterCommitListeners = EventListeners.addListener(m_afterCommitListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.addAfterCommitListener(listener);
        }
    }

    public void removeAfterCommitListener(IAfterCommitObjectListener listener)
    {
        EventListeners.removeListener(m_afterCommitListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.removeAfterCommitListener(listener);
        }
    }

    public Enumeration getBeforeCommitListeners()
    {
        return EventListeners.getListeners(m_beforeCommitListeners);
    }

    public void addBeforeCommitListeners(IBeforeCommitObjectListener listener)
    {
        m_beforeCommitListeners = EventListeners.addListener(m_beforeCommitListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.addBeforeCommitListeners(listener);
        }
    }

    public void removeBeforeCommitListeners(IBeforeCommitObjectListener listener)
    {
        EventListeners.removeListener(m_beforeCommitListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.removeBeforeCommitListeners(listener);
        }
    }

    public Enumeration getAfterAbortListeners()
    {
        return EventListeners.getListeners(m_afterAbortListeners);
    }

    public void addAfterAbortListener(IAfterAbortObjectListener listener)
    {
        m_afterAbortListeners = EventListeners.addListener(m_afterAbortListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.addAfterAbortListener(listener);
        }
    }

    public void removeAfterAbortListener(IAfterAbortObjectListener listener)
    {
        EventListeners.removeListener(m_afterAbortListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.removeAfterAbortListener(listener);
        }
    }

    public Enumeration getBeforeAbortListeners()
    {
        return EventListeners.getListeners(m_beforeAbortListeners);
    }

    public void addBeforeAbortListeners(IBeforeAbortObjectListener listener)
    {
        m_beforeAbortListeners = EventListeners.addListener(m_beforeAbortListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.addBeforeAbortListeners(listener);
        }
    }

    public void removeBeforeAbortListeners(IBeforeAbortObjectListener listener)
    {
        EventListeners.removeListener(m_beforeAbortListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.removeBeforeAbortListeners(listener);
        }
    }

    public Enumeration getAfterLoadListeners()
    {
        return EventListeners.getListeners(m_afterLoadListeners);
    }

    public void addAfterLoadListener(IAfterLoadListener listener)
    {
        m_afterLoadListeners = EventListeners.addListener(m_afterLoadListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.addAfterLoadListener(listener);
        }
    }

    public void removeAfterLoadListener(IAfterLoadListener listener)
    {
        EventListeners.removeListener(m_afterLoadListeners, listener);
        for (ClassInfo child : getChildren())
        {
            child.removeAfterLoadListener(listener);
        }
    }

    /**
     * Returns a list of all specified BO attribute initialize handlers
     * 
     * @return A list of handlers
     */
    public Enumeration getInitializeHandlers()
    {
        return EventListeners.getListeners(m_initializeHandlers);
    }

    /**
     * Adds a new object attribute initialize handler
     * 
     * @param handler The new handler
     */
    public void addInitializeHandler(IObjectInitializeListener handler)
    {
        m_initializeHandlers = EventListeners.addListener(m_initializeHandlers, handler);
        for (ClassInfo child : getChildren())
        {
            child.addInitializeHandler(handler);
        }
    }

    public void removeInitializeHandler(IObjectInitializeListener handler)
    {
        EventListeners.removeListener(m_initializeHandlers, handler);
        for (ClassInfo child : getChildren())
        {
            child.removeInitializeHandler(handler);
        }
    }

    public Enumeration getAttributeInfos()
    {
        // The constructor already fills m_attributeInfo, so this branch is a guard only.
        if (m_attributeInfo == null)
        {
            lookupAttributes();
        }
        // The values are copied into a new Vector, so the enumeration is unaffected by attributes
        // added later.
        return new Vector(m_attributeInfo.values()).elements();
    }

    /**
     * Returns a cached array of all AttributeInfos available in this class.
     * 
     * @return The AttributeInfos of this class
     */
    public AttributeInfo[] getAttributeInfos2()
    {

        // The field is read once into a local, so the value checked is the one returned. Under the
        // lock it is checked again, so only one thread runs storeAttributes while others reuse its
        // result.
        AttributeInfo[] attributeInfo = m_attributeInfo2;
        if (attributeInfo == null)
        {
            synchronized (this)
            {
                attributeInfo = m_attributeInfo2;
                if (attributeInfo == null)
                {
                    // The array follows the insertion order of m_attributeInfo, which is
                    // declaration order followed by any attributes added later.
                    attributeInfo = storeAttributes();
                    m_attributeInfo2 = attributeInfo;
                }
            }
        }
        return attributeInfo;
    }

    /**
     * Adds a new relation- or set method-information to ClassInfo.
     *
     * @param relationInfo The RelationInfo to be added
     */
    public void addRelationInfo(RelationInfo relationInfo)
    {
        if (m_relationInfo == null)
        {
            m_relationInfo = new Hashtable();
        }
        // An entry with the same identifier is replaced.
        m_relationInfo.put(relationInfo.getIdentifier(), relationInfo);
    }

    /**
     * Returns RelationInfo based on the relationID-parameter
     * <b>Note:</b> null is returned, if no matching RelationInfo was found
     * @param relationID Identifier of the relation
     * @return The matching RelationInfo
     */
    public RelationInfo getRelationInfo (String relationID)
    {
        return (m_relationInfo == null) ? null : (RelationInfo)m_relationInfo.get(relationID);
    }

    /**
     * Returns the composite RelationInfo based on the name-parameter.
     * <b>Note:</b> null is returned, if no matching RelationInfo was found.
     *
     * @return The matching RelationInfo
     */
    public RelationInfo getRelationInfoByName (String name)
    {
        // Only RelationInfo_Composite entries are matched, through a linear scan. A null name
        // always gives null. If two composites share a name, the Hashtable order decides which one
        // is returned.
        if (m_relationInfo != null && name != null)
        {
            Enumeration infos = m_relationInfo.elements();
            while (infos.hasMoreElements())
            {
                RelationInfo info = (RelationInfo) infos.nextElement();
                if ((info instanceof RelationInfo_Composite)
                        && name.equals(((RelationInfo_Composite) info).getName()))
                {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Returns an Enumeration of all RelationInfos
     * <b>Note:</b>an empty enumeration will be returned, if no RelationInfos are available
     *
     * @return An Enumeration of all RelationInfos
     */
    public Enumeration getRelationInfos()
    {
        if (m_relationInfo == null)
        {
            // A fresh empty enumeration is returned when no relation was ever added. Otherwise the
            // enumeration runs over the live Hashtable.
            return new Vector(0).elements();
        }
        else
        {
            return m_relationInfo.elements();
        }
    }

    public Constructor getBusObjectConstructor() throws NoSuchMethodException, SecurityException
    {
        return getBusObjectConstructor(m_class);
    }

    public Constructor getBusObjectConstructor(Class aoClass) throws NoSuchMethodException, SecurityException
    {
        // The cache is keyed by class, because the class asked for may differ from m_class. The
        // lookup is repeated under the lock so reflection runs at most once per class.
        Constructor oConstructor = (Constructor) m_busObjectConstructors.get(aoClass);
        if (null == oConstructor)
        {
            synchronized (m_busObjectConstructors)
            {
                oConstructor = (Constructor) m_busObjectConstructors.get(aoClass);
                if (null == oConstructor)
                {
                    // Only a public constructor taking a single BusObjectConfig is found. If none
                    // exists, NoSuchMethodException propagates and nothing is cached, so later
                    // calls try again.
                    oConstructor = aoClass.getConstructor(s_constructorArgTypes);
                    m_busObjectConstructors.put(aoClass, oConstructor);
                }
            }
        }
        return oConstructor;
    }

    /**
     * Looks for attributes defined in the class (using reflection).
     * <P>
     * Attributes are defined by public static String fields named "ATTR_" + attribute name, declared in a class whose
     * name ends with "Base". The attribute name is the part of the field name after "ATTR_".
     */
    private void lookupAttributes()
    {
        // A fresh map is made on every call, so any attributes added before are discarded.
        m_attributeInfo = new LinkedHashMap();

        int modifiers = Modifier.PUBLIC | Modifier.STATIC;
        Field[] fields = m_class.getFields();
        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            // getFields returns public fields declared in the class and all its supertypes. A
            // field counts only if its declaring class name ends with "Base", its type is String
            // and it is both public and static. final is not required. For example, a field
            // ATTR_Name declared in OrderBase yields the attribute "Name". The field's value is
            // never read.
            if (field.getName().startsWith("ATTR_") &&
                    field.getDeclaringClass().getName().endsWith("Base") &&
                    field.getType().equals(String.class) &&
                    (field.getModifiers() & modifiers) == modifiers)
            {
                String attributeName = field.getName().substring("ATTR_".length());
                AttributeInfo attributeInfo = new AttributeInfo(attributeName);
                addAttributeInfo(attributeInfo);
            }
        }
        // This also clears the cache when no field matched and addAttributeInfo was never called.
        m_attributeInfo2 = null;
    }

    private AttributeInfo[] storeAttributes()
    {
        int nr = m_attributeInfo.size();
        AttributeInfo[] attributeInfo = new AttributeInfo[nr];
        Collection entries = m_attributeInfo.values();
        int i = 0;
        for (Iterator iter = entries.iterator(); iter.hasNext(); i++)
        {
            attributeInfo[i] = (AttributeInfo) iter.next();
        }
        return attributeInfo;
    }

    /**
     * Returns the set method of an attribute, looking it up and caching it when needed.
     * 
     * @param attribute attribute name
     * @return ISetMethod or null when the attribute is unknown.
     */
    public ISetMethod getSetMethod(String attribute)
    {
        // An unknown attribute name gives null, with no lookup.
        AttributeInfo ai = getAttributeInfo(attribute);
        if (ai != null)
        {
            ISetMethod setter = ai.getSetMethod();
            if (setter == null)
            {
                // The setter is looked up on first use and stored on the AttributeInfo. If the
                // lookup yields null, nothing is stored and the lookup repeats on the next call.
                setter = PropertyAccess.findMethod(m_class, ai);
                ai.setSetMethod(setter);
            }
            return setter;
        }
        return null;
    }

    /**
     * This method initializes the attributehandlers
     * 
     * @param attributeInfo The AttributeInfo to get the handlers for
     */
    void initializeHandlers(AttributeInfo attributeInfo)
    {
        // Handlers are found by naming convention: a prefix plus the attribute name, for example
        // "onValues_" + "Name". Each kind is added only when a handler is found.
        String attributeName = attributeInfo.getName();

        IAttributeInitializeListener initializeHandler = OnInitializeHandler.getHandler(m_class, "onInitialize_" + attributeName);
        if (initializeHandler != null)
        {
            attributeInfo.addInitializeHandler(initializeHandler);
        }

        IAttributeValuesListener valuesHandler = OnAttributeValuesListener.getHandler(m_class, "onValues_" + attributeName);
        if (valuesHandler != null)
        {
            attributeInfo.addValuesHandler(valuesHandler);
        }

        IAttributeConstraintListener constraintHandler = OnConstraintHandler.getHandler(m_class, "onConstraint_" + attributeName);
        if (constraintHandler != null)
        {
            attributeInfo.addConstraintHandler(constraintHandler);
        }

        IAttributeAvailabilityListener availabilityHandler = OnAttributeAvailabilityListener.getHandler(m_class, "onAvailability_" + attributeName);
        if (availabilityHandler != null)
        {
            attributeInfo.addAvailabilityHandler(availabilityHandler);
        }

        IAttributeAccessListener accessHandler = OnAttributeAccessListener.getHandler(m_class, "onAccess_" + attributeName);
        if (accessHandler != null)
        {
            attributeInfo.addAccessHandler(accessHandler);
        }

        IAttributeDisplayListener displayHandler = OnAttributeDisplayListener.getHandler(m_class, "onDisplay_" + attributeName);
        // falls back to the onEnabling_ handler
        if (displayHandler == null)
        {
            displayHandler = OnAttributeDisplayListener.getHandler(m_class, "onEnabling_" + attributeName);
        }
        // At most one display handler is added. onEnabling_ is used only when no onDisplay_
        // handler exists.
        if (displayHandler != null)
        {
            attributeInfo.addDisplayHandler(displayHandler);
        }
        
        IBeforeAttributeChangeListener beforeChangeHandler = OnBeforeAttributeChangeListener.getHandler(m_class, "onBeforeChange_" + attributeName);
        if (beforeChangeHandler != null)
        {
            attributeInfo.addBeforeChangeHandler(beforeChangeHandler);
        }
        
        IAfterAttributeChangeListener afterChangeHandler = OnAfterAttributeChangeListener.getHandler(m_class, "onAfterChange_" + attributeName);
        if (afterChangeHandler != null)
        {
            attributeInfo.addAfterChangeHandler(afterChangeHandler);
        }
    }

    /**
     * Initializes the object listeners with the standard ObjectMethodListener
     */
    public void initializeObjectListeners()
    {
        // Each add call also passes the listener down to every child already linked through
        // setParent.
        ObjectMethodListener stdListener = ObjectMethodListener.getHandler();

        addAfterAbortListener(stdListener);
        addAfterCommitListener(stdListener);
        addBeforeInsertListener(stdListener);
        addAfterInsertListener(stdListener);
        addBeforeUpdateListener(stdListener);
        addAfterUpdateListener(stdListener);
        addBeforeDeleteListener(stdListener);
        addAfterDeleteListener(stdListener);
        addAfterLoadListener(stdListener);
        addAccessHandler(stdListener);
        addDisplayHandler(stdListener);
        addConstraintHandler(stdListener);
        addInitializeHandler(stdListener);
        addBeforeCommitListeners(stdListener);
        addBeforeAbortListeners(stdListener);
    }

    /**
     * Sets the mapping strategy for this object class.
     * 
     * @param dbMapper The mapper to use to map the object to the database.
     */
    public void setMappingStrategy(IMapClassStrategy dbMapper)
    {
        m_dbMapper = dbMapper;
    }

    /**
     * Sets the mapping strategy for this object class.
     * 
     * @param dbNameMapper The mapper to use to map the object to the database.
     */
    public void setMappingStrategy(IMapAttributeStrategy dbNameMapper)
    {
        // This wraps the attribute strategy in a DefaultStrategy bound to this class, replacing
        // any class strategy set before.
        m_dbMapper = new DefaultStrategy(this, dbNameMapper);
    }

    /**
     * Retrieves the mapping strategy for this object class.
     * 
     * @return The mapping strategy for this object class.
     */
    public IMapClassStrategy getMappingStrategy()
    {
        return m_dbMapper;
    }

    /**
     * Retrieves the defined class.
     * 
     * @return The class which this class info is defined for.
     */
    public Class getDefinedClass()
    {
        return m_class;
    }

    /**
     * Returns the object persistence for this class info.
     * 
     * @return The database persistence for this class info. Defaults to {@link Persistence#UNDEFINED} if it is not explicitly set, or the
     *         class is not implemented as a StateBusObject.
     */
    public Persistence getPersistence()
    {
        return m_persistence;
    }

    /**
     * Sets the object persistence for this class info, including whether the class is mapped to a database, and if so, how.
     * 
     * @param persistence The new persistence for this class info.
     */
    public void setPersistence(Persistence persistence)
    {
        m_persistence = persistence;
    }

    public void afterLoadClassInfo()
    {
        // The flag makes repeated calls a no-op, so the standard listener is registered only once
        // per class. Listeners are registered before the persistence and mapper defaults are
        // applied.
        if (!m_listenersInitialized)
        {
            initializeObjectListeners();
            setDefaultPersistence();
            m_listenersInitialized = true;
        }
    }
    /**
     * This becomes true only after the first afterLoadClassInfo call has finished.
     */
    private boolean m_listenersInitialized = false;

    private void setDefaultPersistence()
    {
        // For classes that are not StateBusObjects, the class and attribute persistence stay as
        // they were set, which is UNDEFINED by default.
        if (StateBusObject.class.isAssignableFrom(m_class))
        {
            if (m_persistence == Persistence.UNDEFINED)
            {
                m_persistence = Persistence.MAPS_TO_TABLE;
            }
            for (AttributeInfo ai : getAttributeInfos2())
            {
                if (ai.getPersistence() == AttributeInfo.Persistence.UNDEFINED)
                {
                    ai.setPersistence(AttributeInfo.Persistence.MAPS_TO_COLUMN);
                }
            }
        }
        // An explicitly set mapping strategy is kept. The factory runs after the persistence
        // defaults above, so it sees the final class and attribute persistence.
        if (m_dbMapper == null)
        {
            setMappingStrategy(MapStrategyFactory.getMapper(this));
        }
    }

    public ClassInfo getParent()
    {
        return m_parent;
    }

    private void setParent(ClassInfo parent)
    {
        m_parent = parent;
        // parent must be non-null, and it learns of this class only through this call. Children
        // are used to propagate listener additions and removals.
        parent.addChild(this);
    }

    private void addChild(ClassInfo child)
    {
        if (m_children == null)
        {
            m_children = new ArrayList<ClassInfo>();
        }
        m_children.add(child);
    }
    /**
     * This shared empty list is returned for classes without children. Callers must not add to it.
     */
    private static final ArrayList<ClassInfo> s_noChildren = new ArrayList<ClassInfo>(0);

    /**
     * This returns the live list, so iterating over it while children are being linked is unsafe.
     */
    public ArrayList<ClassInfo> getChildren()
    {
        return m_children == null ? s_noChildren : m_children;
    }

    @Override
    public String toString()
    {
        return "ClassInfo[" + m_class.getName() + "]";
    }

    public void inheritsFrom(Class parent)
    {
        if (parent != null)
        {
            ClassInfo parentClassInfo = BusObject._getClassInfo(parent);
            // Inherited entries are copied before the parent link is made. Afterwards, any
            // listener added to the parent reaches this class through the child propagation in the
            // add methods. Listeners the parent had before this call reach it only through the
            // copy in inheritFrom.
            inheritFrom(parentClassInfo);
            setParent(parentClassInfo);
            // This always overwrites the persistence with INHERITED, including any value set
            // earlier through setPersistence. setDefaultPersistence only replaces UNDEFINED, so
            // INHERITED survives afterLoadClassInfo. Attributes still in UNDEFINED persistence are
            // set to MAPS_TO_COLUMN there if the class is a StateBusObject.
            m_persistence = Persistence.INHERITED;
        }
    }

    private void inheritFrom(ClassInfo parent)
    {
        Enumeration attributeInfos = parent.getAttributeInfos();
        while (attributeInfos.hasMoreElements())
        {
            AttributeInfo ai = (AttributeInfo)attributeInfos.nextElement();
            addAttributeInfo(ai.inherit());
        }
        Enumeration relationInfos = parent.getRelationInfos();
        while (relationInfos.hasMoreElements())
        {
            RelationInfo ri = (RelationInfo)relationInfos.nextElement();
            // addRelationInfo keys by identifier, so an inherited relation replaces an existing
            // one with the same identifier.
            addRelationInfo(ri.inherit());
        }
        // This shares the parent's array and does not copy it, so changing its elements affects
        // both classes. setUIDElements on either class replaces only that class's reference.
        m_uidElements = parent.m_uidElements;
        // Only the listeners the parent holds at this moment are copied. Each add below also
        // pushes the listener down to this class's own children.
        for (BsfEventListener l : getListenersToCopy(parent.m_constraintHandlers))
        {
            addConstraintHandler((IObjectConstraintListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_accessHandlers))
        {
            addAccessHandler((IObjectAccessListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_displayHandlers))
        {
            addDisplayHandler((IObjectDisplayListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_initializeHandlers))
        {
            addInitializeHandler((IObjectInitializeListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_beforeInsertListeners))
        {
            addBeforeInsertListener((IBeforeInsertListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_afterInsertListeners))
        {
            addAfterInsertListener((IAfterInsertListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_beforeUpdateListeners))
        {
            addBeforeUpdateListener((IBeforeUpdateListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_afterUpdateListeners))
        {
            addAfterUpdateListener((IAfterUpdateListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_beforeDeleteListeners))
        {
            addBeforeDeleteListener((IBeforeDeleteListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_afterDeleteListeners))
        {
            addAfterDeleteListener((IAfterDeleteListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_beforeCommitListeners))
        {
            addBeforeCommitListeners((IBeforeCommitObjectListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_afterCommitListeners))
        {
            addAfterCommitListener((IAfterCommitObjectListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_beforeAbortListeners))
        {
            addBeforeAbortListeners((IBeforeAbortObjectListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_afterAbortListeners))
        {
            addAfterAbortListener((IAfterAbortObjectListener)l);
        }
        for (BsfEventListener l : getListenersToCopy(parent.m_afterLoadListeners))
        {
            addAfterLoadListener((IAfterLoadListener)l);
        }
    }
    /**
     * This is a shared, immutable-by-convention empty result. Adding to it would leak into every
     * later call.
     */
    private static final ArrayList<BsfEventListener> s_noListeners = new ArrayList<BsfEventListener>(0);

    /**
     * Returns the listeners to be copied to a sub-class, skipping internal listeners with priority PRIO_IMPLICIT.
     * 
     * @param listeners The listeners of the parent class, may be null
     * @return The listeners to copy
     */
    static ArrayList<BsfEventListener> getListenersToCopy(Vector listeners)
    {
        if (listeners != null)
        {
            ArrayList<BsfEventListener> al = new ArrayList<BsfEventListener>();
            for (Object listener : listeners)
            {
                if (listener instanceof BsfEventListenerInternal)
                {
                    if (((BsfEventListenerInternal)listener).getPriority() == BsfEventListenerInternal.PRIO_IMPLICIT)
                    {
                        // Skipping these keeps the child from receiving the parent's implicit
                        // listeners as if they were declared ones.
                        continue;
                    }
                }
                al.add((BsfEventListener)listener);
            }
            return al;
        }
        return s_noListeners;
    }
}
