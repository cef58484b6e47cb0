package com.melvirel.cpc.bsf.classinfo;

import com.melvirel.cpc.bsf.event.BsfEventListener;
import com.melvirel.cpc.bsf.event.IAfterAttributeChangeListener;
import com.melvirel.cpc.bsf.event.IAttributeAccessListener;
import com.melvirel.cpc.bsf.event.IAttributeAvailabilityListener;
import com.melvirel.cpc.bsf.event.IAttributeConstraintListener;
import com.melvirel.cpc.bsf.event.IAttributeDisplayListener;
import com.melvirel.cpc.bsf.event.IAttributeInitializeListener;
import com.melvirel.cpc.bsf.event.IAttributeValuesListener;
import com.melvirel.cpc.bsf.event.IBeforeAttributeChangeListener;
import com.melvirel.cpc.bsf.event.general.EventListeners;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Describes an attribute of a business object class together with its event handlers.
 */
public class AttributeInfo
{
	public static final int TYPE_BYTE		=1;
	public static final int TYPE_CHAR 	=2;
	public static final int TYPE_SHORT	=3;
	public static final int TYPE_INT		=4;
	public static final int TYPE_LONG		=5;
	public static final int TYPE_FLOAT	=6;
	public static final int TYPE_DOUBLE	=7;
	public static final int TYPE_BOOLEAN=8;
	public static final int TYPE_STRING	=9;
	public static final int TYPE_DATE		=10;
	public static final int TYPE_OBJECT	=11;

	/**
	 * The default is CHANGEABILITY_CHANGEABLE. setChangeability stores any int without checking it
	 * against these three values.
	 */
	public static final int CHANGEABILITY_CHANGEABLE	=1;	//Attribute can be changed anytime.
	public static final int CHANGEABILITY_ADD_ONLY		=2;	//Attribute can be changed while in ADD mode.
	public static final int CHANGEABILITY_FROZEN			=3;	//Once set, the value of the attribute can't be changed.

	private String m_name;			//Name of the attribute
	private String m_javaName;
	/**
	 * Stays null until setSOAPName is called, since the constructor sets only the name.
	 */
	private String m_soapName;	//This updated name is used in SOAP messages and the user interface.
	private Class m_attributeClass;
	private int m_changeability=CHANGEABILITY_CHANGEABLE;	//Possible values are defined above.
	private Vector m_accessHandlers;						// Is the attribute read only or read/write
	private Vector m_availabilityHandlers;					// Is the attribute displayed, irrelevant or inaccessible
	private Vector m_constraintHandlers;					// Constraint checking on the value
	private Vector m_displayHandlers;						// Method of displaying the value
	private Vector m_initializeHandlers;					// Value initializer.
	private boolean m_required=false;
	private Vector m_valuesHandlers;						// Set an attribute from a predefined set of values
	private Vector m_beforeChangeHandlers;				// Handlers notified before the value changes
	private Vector m_afterChangeHandlers;				// Handlers notified after the value changes
	private ISetMethod m_setMethod;
	private String []m_dependsOn;
	private Persistence m_persistence=Persistence.UNDEFINED;
	private ClassInfo m_owner;

	/**
	 * The default is UNDEFINED. Only TRANSIENT makes isTransient return true.
	 */
	public enum Persistence {UNDEFINED, MAPS_TO_COLUMN, TRANSIENT};
	
	public AttributeInfo(String name)
	{
		m_name=name;
	}

	/**
	 * Gets the name of the attribute.
	 * @return The name of the attribute.
	 */
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * Returns the Java name of this attribute.
	 *
	 * @return The Java name - may be either the attribute name or a
	 *		public member variable in the BusObject class.
	 */
	public String getJavaName()
	{
		return m_javaName;
	}

	/**
	 * Changes the Java name for this attribute.
	 *
	 * @param javaName Name of the public member variable
	 *		that corresponds with this attribute in the BusObject class or null
	 *		if this attribute corresponds with method invocation results.
	 */
	public void setJavaName(String javaName)
	{
		m_javaName=javaName;
	}
	
	/**
	 * Returns the name of the attribute which should be used with SOAP messages.
	 * Normally the name is the same but it is possible that there is a conflict
	 * between e.g. two attribute names and one of them should be modified for
	 * output.
	 *
	 * @return Name of the attribute in SOAP messages.
	 */
	public String getSOAPName()
	{
		return m_soapName;
	}
	
	/**
	 * Changes the name of the output attribute name (the XML element name)
	 * for this attribute.
	 *
	 * @param soapName New SOAP name.
	 */
	public void setSOAPName(String soapName)
	{
		m_soapName=soapName;
	}
	
	/**
	 * Returns the class of the attribute handled by this instance.
	 * @return The class of the attribute.
	 */
	public Class getAttributeClass()
	{
		return m_attributeClass;
	}

	/**
	 * Gets the changeability of the attribute. Changeability determines whether
	 * or not the Application classes allows setting the value once it is set at
	 * least once.
	 *
	 * @return The changeability of the attribute. Possible values are:
	 *		<ul>
	 *			<li>CHANGEABILITY_CHANGEABLE - The value of the attribute can be changed at any time</li>
	 *			<li>CHANGEABILITY_ADD_ONLY - The value of the attribute can only be changed while
	 *				the objects <a href="doc-files/bo-model/boStates.htm">state</a>
	 *				is BusObject.STATE_NEW.</li>
	 *			<li>CHANGEABILITY_FROZEN - Once an attribute has a value it can not be changed
	 *				because it is frozen into that value.</li>
	 *		</ul>
	 */
	public int getChangeability()
	{
		return m_changeability;
	}

	/**
	 * Sets the changeability of the attribute. The default changeability is
	 * {@link AttributeInfo#CHANGEABILITY_CHANGEABLE}.
	 *
	 * @param changeability The possible changeability values are.
	 *		<ul>
	 *			<li>{@link AttributeInfo#CHANGEABILITY_CHANGEABLE} - The value of the attribute can be changed at any time</li>
	 *			<li>{@link AttributeInfo#CHANGEABILITY_ADD_ONLY} - The value of the attribute can only be changed while
	 *				the objects <a href="doc-files/bo-model/boStates.htm">state</a>
	 *				is BusObject.STATE_NEW.</li>
	 *			<li>{@link AttributeInfo#CHANGEABILITY_FROZEN} - Once an attribute has a value it can not be changed
	 *				because it is frozen into that value.</li>
	 *		</ul>
	 */
	public void setChangeability(int changeability)
	{
		m_changeability=changeability;
	}

	/**
	 * Gets whether or not this attribute is required. A required attribute must
	 * be set before the bus object may be used. The bus object is responsible
	 * be checking this rule.
	 *
	 * @return Boolean value indicating whether or not this attribute must be
	 * set for the instance to be used.
	 */
	public boolean getRequired()
	{
		return m_required;
	}

	/**
	 * Sets whether the value of this attribute is required by the instance.
	 *
	 * @param required true if a value must be specified for this attribute.
	 */
	public void setRequired(boolean required)
	{
		m_required=required;
	}

	/**
	 * Gets whether or not null values are allowed for this attribute. This value
	 * determines whether null (or empty for in-metaclass attributes) is an allowed
	 * value for this attribute. Default value for this is <b>true</b>.
	 * @return Boolean value indicating whether or not null is an allowed value for
	 * this attribute.
	 */
	public boolean getNullAllowed()
	{
		// Not stored separately. Null is allowed exactly when the attribute is not required, so
		// the default is true and setting either flag always flips the other.
		return (!getRequired());
	}

	/**
	 * Sets whether null (for in metaclass attriubutes empty string) is allowed value
	 * for this attribute. The default value of this is <b>true</b>.
	 * @param nullAllowed Set this to true if you allow attribute be set to null.
	 */
	public void setNullAllowed(boolean nullAllowed)
	{
		setRequired(!nullAllowed);
	}
	
	/**
	 * Until an owner is set, getChildren returns an empty list, so handler changes affect only
	 * this instance.
	 */
	void setOwner(ClassInfo classInfo)
	{
		m_owner=classInfo;
	}
	
	/**
	 * Gets the handlers that determine the read/write permission for the attribute.
	 *
	 * @return Enumeration of the access handlers.
	 */
	public Enumeration getAccessHandlers()
	{
		return EventListeners.getListeners(m_accessHandlers);
	}
	/**
	 * Adds a listener to o handler that tells whether the attribute is read, write, read/write or closed to users.
	 */
	public void addAccessHandler(IAttributeAccessListener handler)
	{
		// A handler list starts as null and is created by EventListeners on the first add, so the
		// returned list must be stored back. The same handler is then added to the attribute of
		// this name in every child class of the owner. That attribute passes it on to its own
		// children if it has an owner. Every child class must have an attribute info under this
		// name.
		m_accessHandlers=EventListeners.addListener(m_accessHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).addAccessHandler(handler);
	}

	public void removeAccessHandler(IAttributeAccessListener handler)
	{
		// Removal cascades the same way to the same-named attribute in every child class.
		EventListeners.removeListener(m_accessHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).removeAccessHandler(handler);
	}

	public Enumeration getAvailabilityHandlers()
	{
		return EventListeners.getListeners(m_availabilityHandlers);
	}
	/**
	 * Adds a listener to a handler that tells whether the attribute is visible or invisible to users.
	 */
	public void addAvailabilityHandler(IAttributeAvailabilityListener handler)
	{
		m_availabilityHandlers=EventListeners.addListener(m_availabilityHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).addAvailabilityHandler(handler);
	}

	public void removeAvailabilityHandler(IAttributeAvailabilityListener handler)
	{
		EventListeners.removeListener(m_availabilityHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).removeAvailabilityHandler(handler);
	}

	public Enumeration getConstraintHandlers()
	{
		return EventListeners.getListeners(m_constraintHandlers);
	}
	/**
	 * Adds a listener for checking contraints to the value of the attribute.
	 */
	public void addConstraintHandler(IAttributeConstraintListener handler)
	{
		m_constraintHandlers=EventListeners.addListener(m_constraintHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).addConstraintHandler(handler);
	}
	
	public void removeConstraintHandler(IAttributeConstraintListener handler)
	{
		EventListeners.removeListener(m_constraintHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).removeConstraintHandler(handler);
	}

	public Enumeration getInitializeHandlers()
	{
		return EventListeners.getListeners(m_initializeHandlers);
	}
	/**
	 * Adds a listener for initializing the value for the attribute initially.
	 */
	public void addInitializeHandler(IAttributeInitializeListener handler)
	{
		m_initializeHandlers=EventListeners.addListener(m_initializeHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).addInitializeHandler(handler);
	}
	
	public void removeInitializeHandler(IAttributeInitializeListener handler)
	{
		EventListeners.removeListener(m_initializeHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).removeInitializeHandler(handler);
	}

	public Enumeration getDisplayHandlers()
	{
		return EventListeners.getListeners(m_displayHandlers);
	}
	/**
	 * Adds a listener for displaying the value of an attribute.
	 */
	public void addDisplayHandler(IAttributeDisplayListener handler)
	{
		m_displayHandlers=EventListeners.addListener(m_displayHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).addDisplayHandler(handler);
	}

	public void removeDisplayHandler(IAttributeDisplayListener handler)
	{
		EventListeners.removeListener(m_displayHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).removeDisplayHandler(handler);
	}

	/**
	 * Choice handlers are the values handlers under another name. Both sets of methods work on one
	 * list.
	 */
	public Enumeration getChoiceHandlers()
	{
	  return getValuesHandlers();
	}

	public void addChoiceHandler(IAttributeValuesListener handler)
	{
		addValuesHandler(handler);
	}

	public void removeChoiceHandler(IAttributeValuesListener handler)
	{
	  removeValuesHandler(handler);
	}
	
	public Enumeration getValuesHandlers()
	{
		return EventListeners.getListeners(m_valuesHandlers);
	}
	/**
	 * Adds a listener for fetching the available values for the attribute.
	 */
	public void addValuesHandler(IAttributeValuesListener listener)
	{
		m_valuesHandlers=EventListeners.addListener(m_valuesHandlers,listener);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).addValuesHandler(listener);
	}

	public void removeValuesHandler(IAttributeValuesListener listener)
	{
		EventListeners.removeListener(m_valuesHandlers,listener);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).removeValuesHandler(listener);
	}

	public Enumeration getBeforeChangeHandlers()
	{
		return EventListeners.getListeners(m_beforeChangeHandlers);
	}
	/**
	 * Adds a listener for notifying before the attribute's value is changed.
	 */
	public void addBeforeChangeHandler(IBeforeAttributeChangeListener handler)
	{
		m_beforeChangeHandlers=EventListeners.addListener(m_beforeChangeHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).addBeforeChangeHandler(handler);
	}
	
	public void removeBeforeChangeHandler(IBeforeAttributeChangeListener handler)
	{
		EventListeners.removeListener(m_beforeChangeHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).removeBeforeChangeHandler(handler);
	}

	public Enumeration getAfterChangeHandlers()
	{
		return EventListeners.getListeners(m_afterChangeHandlers);
	}
	/**
	 * Adds a listener for notifying after the attribute's value is changed.
	 */
	public void addAfterChangeHandler(IAfterAttributeChangeListener handler)
	{
		m_afterChangeHandlers=EventListeners.addListener(m_afterChangeHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).addAfterChangeHandler(handler);
	}

	public void removeAfterChangeHandler(IAfterAttributeChangeListener handler)
	{
		EventListeners.removeListener(m_afterChangeHandlers,handler);
		ArrayList<ClassInfo> children=getChildren();
		for (ClassInfo child : children)
			child.getAttributeInfo(m_name).removeAfterChangeHandler(handler);
	}

	public void setAttributeClass(Class attributeType)
	{
		m_attributeClass=attributeType;
	}
	
	public ISetMethod getSetMethod()
	{
		return m_setMethod;
	}
	
	public void setSetMethod(ISetMethod setMethod)
	{
		m_setMethod=setMethod;
	}
	
	public String []getDependsOn()
	{
		return m_dependsOn;
	}
	
	public void setDependsOn(String []srcAttributes)
	{
		m_dependsOn=srcAttributes;
	}
	
	public Persistence getPersistence()
	{
		return m_persistence;
	}

	public void setPersistence(Persistence persistence)
	{
		m_persistence=persistence;
	}

	public boolean isTransient()
	{
		return (m_persistence == Persistence.TRANSIENT);
	}

	/**
	 * Builds the copy for a subclass. Names, class, changeability, persistence and the required
	 * flag are copied. The dependsOn array is passed as is, so parent and copy share one array.
	 */
	public AttributeInfo inherit()
	{
		AttributeInfo childAi=new AttributeInfo(m_name);

		childAi.setJavaName(m_javaName);
		childAi.setSOAPName(m_soapName);

		childAi.setAttributeClass(m_attributeClass);
		childAi.setChangeability(m_changeability);
		childAi.setDependsOn(m_dependsOn);
		childAi.setPersistence(m_persistence);
		childAi.setRequired(m_required);

		// The copy has no owner yet, so these adds reach only the copy and do not cascade. Only
		// the listeners that getListenersToCopy returns are carried over.
		for (BsfEventListener l : ClassInfo.getListenersToCopy(m_accessHandlers))
			childAi.addAccessHandler((IAttributeAccessListener)l);

		for (BsfEventListener l : ClassInfo.getListenersToCopy(m_availabilityHandlers))
			childAi.addAvailabilityHandler((IAttributeAvailabilityListener)l);

		for (BsfEventListener l : ClassInfo.getListenersToCopy(m_constraintHandlers))
			childAi.addConstraintHandler((IAttributeConstraintListener)l);

		for (BsfEventListener l : ClassInfo.getListenersToCopy(m_displayHandlers))
			childAi.addDisplayHandler((IAttributeDisplayListener)l);

		for (BsfEventListener l : ClassInfo.getListenersToCopy(m_initializeHandlers))
			childAi.addInitializeHandler((IAttributeInitializeListener)l);

		for (BsfEventListener l : ClassInfo.getListenersToCopy(m_valuesHandlers))
			childAi.addValuesHandler((IAttributeValuesListener)l);

		for (BsfEventListener l : ClassInfo.getListenersToCopy(m_beforeChangeHandlers))
			childAi.addBeforeChangeHandler((IBeforeAttributeChangeListener)l);

		for (BsfEventListener l : ClassInfo.getListenersToCopy(m_afterChangeHandlers))
			childAi.addAfterChangeHandler((IAfterAttributeChangeListener)l);
		
		return childAi;
	}

	/**
	 * A single empty list shared by all calls when there is no owner, so the cascade loops run
	 * zero times.
	 */
	private final ArrayList<ClassInfo> m_noChildren=new ArrayList<ClassInfo>();
	
	private ArrayList<ClassInfo> getChildren()
	{
		return (m_owner == null ? m_noChildren : m_owner.getChildren());
	}
}
